/*
 * Prints to standard output each coordinate whose m/z and retention time lie within the inclusive
 * bounds and whose source contains the filter. Every source contains the empty string, so "" lets
 * all sources through.
 */
package syvara.tool;

import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Prints each coordinate read that lies in an m/z and retention-time window and whose source
 * contains a filter ("" = any source).
 */
public class Troubleshooter {
  private final int mStart;
  private final int mEnd;
  private final int rtStart;
  private final int rtEnd;
  private final String filterSourceName;

  public Troubleshooter(int mStart, int mEnd, int rtStart, int rtEnd, String filterSourceName) {
    this.mStart = mStart;
    this.mEnd = mEnd;
    this.rtStart = rtStart;
    this.rtEnd = rtEnd;
    this.filterSourceName = filterSourceName;
  }

  public void show(String origin, List<AnnotatedFeatureCoordinate> coordinates) {
    for (AnnotatedFeatureCoordinate c : coordinates) {
      // For example, bounds 500–501 and 1000–1300 s with the filter mzid keep run1.mzid p1 at m/z
      // 500.251 and 1210 s.
      if (mStart <= c.mz && c.mz <= mEnd && rtStart <= c.rt && c.rt <= rtEnd
          && c.source.contains(filterSourceName)) {
        System.out.println(origin + " " + c.source + " id=" + c.id + " mz=" + c.mz + " rt=" + c.rt
            + " charge=" + c.charge + " peptide=" + c.peptide);
      }
    }
  }
}
