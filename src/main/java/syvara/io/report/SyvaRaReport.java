/*
 * Produces a scatter picture and an HTML page for one matching run. Each match is plotted with its
 * mass error in ppm across and its raw retention-time difference in minutes up, with the axes
 * crossing at the centre. The page lists the matcher's counters, the shift per source, the match
 * table and the warnings, then embeds the picture. All figures come from the matcher, so process
 * must have run first.
 */
package syvara.io.report;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.imageio.ImageIO;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput.MatchTable;
import syvara.io.SyvaRaOutput;

/**
 * Writes the HTML report: counts, retention-time shifts, match table, warnings, and a picture of
 * each match's mass error against its retention-time difference.
 */
public class SyvaRaReport {
  private final String outReport;
  private final String outReportPicturesPath;
  private final MatchTable matchTable;
  private final int mTol;
  private final int rtShiftDetectionWindow;
  private final List<String> warnings;

  public SyvaRaReport(String outReport, String outReportPicturesPath, MatchTable matchTable,
      int mTol, int rtShiftDetectionWindow, List<String> warnings) {
    this.outReport = outReport;
    this.outReportPicturesPath = outReportPicturesPath;
    this.matchTable = matchTable;
    this.mTol = mTol;
    this.rtShiftDetectionWindow = rtShiftDetectionWindow;
    this.warnings = warnings;
  }

  public void writeReport(PeaksAndPeptidesMatcher matcher,
      List<AnnotatedFeatureCoordinate> result) throws Exception {
    BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.fillRect(0, 0, 400, 400);
    g.setColor(Color.BLUE);
    g.drawLine(200, 0, 200, 400);
    // These axes mark zero error and zero difference at pixel 200.
    g.drawLine(0, 200, 400, 200);
    for (AnnotatedFeatureCoordinate p : result) {
      for (AnnotatedFeatureCoordinate a : p.matches) {
        double ppm = (a.mz - p.mz) / p.mz * 1e6;
        // The difference is not shift-corrected, so the cloud of points sits off centre by the
        // source's shift.
        double minutes = (a.rt - p.rt) / 60;
        // Values are scaled so that ±mTol and ±window reach the image edges. The offset of 2
        // centres each 5-pixel dot on its point: 25 ppm with mTol 50 gives x 298, and +5 min with
        // a window of 10 gives y 98. Points beyond the range fall outside the image.
        g.fillOval((int) (198 + 200 * ppm / mTol), (int) (198 - 200 * minutes / rtShiftDetectionWindow),
            5, 5);
      }
    }
    File picture = SyvaRaOutput.newFile(
        outReportPicturesPath + new File(outReport).getName() + ".png");
    ImageIO.write(image, "png", picture);

    try (PrintWriter html = new PrintWriter(SyvaRaOutput.newFile(outReport))) {
      html.println("<html><body><h1>SyvaRa report</h1><ul>");
      html.println("<li>Peak-list peaks: " + matcher.getNrMsPeaks());
      html.println("<li>Identifications: " + matcher.getNrSourceAnnotatedPeaks());
      html.println("<li>Matched peaks: " + matcher.getNrMatchedMsPeaks());
      html.println("<li>Matched peaks with a peptide: " + matcher.getNrAnnotatedMsPeaks());
      html.println("<li>Matches: " + matcher.getTotalNrMatches());
      html.println("</ul><h2>Retention-time shift (s)</h2><ul>");
      matcher.rtShifts.forEach((source, shift) -> html.println("<li>" + source + ": " + shift));
      html.println("</ul><h2>Match table</h2><ul>");
      matchTable.partners.forEach((source, ids) -> html.println("<li>" + source + ": " + ids));
      html.println("</ul><h2>Warnings</h2><ul>");
      warnings.forEach(warning -> html.println("<li>" + warning));
      html.println("</ul><h2>Mass error (ppm, -" + mTol + " to " + mTol
          + ") across, retention-time difference (min, -" + rtShiftDetectionWindow + " to "
          + rtShiftDetectionWindow + ") up</h2>");
      // The picture is linked by its absolute file URI.
      html.println("<img src=\"" + picture.toURI() + "\"></body></html>");
    }
  }
}
