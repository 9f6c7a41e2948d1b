/*
 * Pairs peak-list peaks with identifications in two passes over the same lists. The first pass
 * collects, per identification source, the retention-time differences of pairs that the match
 * table allows, that share a charge, and that lie within the m/z tolerance and the detection
 * window; their median is stored in rtShifts. The second pass repeats the tests against the
 * shift-corrected time and records each match on both coordinates. The counters and rtShifts are
 * filled only by process, so the getters report zero before it runs.
 */
package syvara.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput.MatchTable;

/**
 * Matches peak-list peaks to identifications by charge, m/z and retention time, after finding the
 * retention-time shift of each identification source: the median of a.rt - p.rt over its pairs
 * that pass every other test and lie within the detection window.
 */
public class PeaksAndPeptidesMatcher {
  public final List<AnnotatedFeatureCoordinate> msPeaks;
  public final List<AnnotatedFeatureCoordinate> annotatedPeaks;
  /** The retention-time shift in seconds found for each identification source. */
  public final Map<String, Double> rtShifts = new TreeMap<>();
  private int nrMatchedMsPeaks;
  private int nrAnnotatedMsPeaks;
  private int totalNrMatches;

  public PeaksAndPeptidesMatcher(List<AnnotatedFeatureCoordinate> msPeaks,
      List<AnnotatedFeatureCoordinate> annotatedPeaks) {
    this.msPeaks = msPeaks;
    this.annotatedPeaks = annotatedPeaks;
  }

  /** mTol in ppm, rtTol in seconds, rtShiftDetectionWindow in minutes. */
  public List<AnnotatedFeatureCoordinate> process(int rtTol, int mTol, int rtShiftDetectionWindow,
      MatchTable matchTable) {
    Map<String, List<Double>> differences = new HashMap<>();
    for (AnnotatedFeatureCoordinate a : annotatedPeaks) {
      // A list is created for each source even when no pair qualifies, so every identification
      // source gets a shift and the lookup in the second pass always finds one.
      List<Double> d = differences.computeIfAbsent(a.source, s -> new ArrayList<>());
      for (AnnotatedFeatureCoordinate p : msPeaks) {
        // The window is in minutes, so 10 allows ±600 s. No shift is applied yet, so the window
        // must be wide enough to hold the true offset.
        if (near(p, a, mTol, matchTable) && Math.abs(a.rt - p.rt) <= rtShiftDetectionWindow * 60) {
          d.add(a.rt - p.rt);
        }
      }
    }
    for (Map.Entry<String, List<Double>> e : differences.entrySet()) {
      List<Double> d = e.getValue();
      Collections.sort(d);
      int n = d.size();
      // This takes the median of the sorted differences. For n = 4, [-10, 110, 120, 130] gives
      // (110 + 120) / 2 = 115. For odd n both indices point to the middle value. With no pairs the
      // shift is 0.
      rtShifts.put(e.getKey(), n == 0 ? 0 : (d.get((n - 1) / 2) + d.get(n / 2)) / 2);
    }
    List<AnnotatedFeatureCoordinate> result = new ArrayList<>();
    for (AnnotatedFeatureCoordinate p : msPeaks) {
      boolean annotated = false;
      for (AnnotatedFeatureCoordinate a : annotatedPeaks) {
        if (near(p, a, mTol, matchTable)
            && Math.abs(a.rt - rtShifts.get(a.source) - p.rt) <= rtTol) {
          // Matches are recorded on both sides because the output later reads a.matches to find
          // identifications that matched nothing.
          p.matches.add(a);
          a.matches.add(p);
          annotated |= a.peptide != null;
          totalNrMatches++;
        }
      }
      if (!p.matches.isEmpty()) {
        result.add(p);
        // A peak counts here once if at least one of its matches carries a peptide.
        nrAnnotatedMsPeaks += annotated ? 1 : 0;
      }
    }
    nrMatchedMsPeaks = result.size();
    return result;
  }

  private static boolean near(AnnotatedFeatureCoordinate p, AnnotatedFeatureCoordinate a, int mTol,
      MatchTable matchTable) {
    return matchTable.allows(p.source, a.source) && a.charge == p.charge
        && Math.abs(a.mz - p.mz) <= p.mz * mTol / 1e6;
  }

  public int getNrMsPeaks() {
    return msPeaks.size();
  }

  public int getNrSourceAnnotatedPeaks() {
    return annotatedPeaks.size();
  }

  public int getNrMatchedMsPeaks() {
    return nrMatchedMsPeaks;
  }

  public int getNrAnnotatedMsPeaks() {
    return nrAnnotatedMsPeaks;
  }

  public int getTotalNrMatches() {
    return totalNrMatches;
  }
}
