/*
 * Runs the whole tool end to end on small data sets and checks counts, written files and error
 * messages. Every run goes through run, which fixes the numeric settings and the charge list {1,
 * 2, 3, 4}. It writes all outputs into target/jobs/ under the given name, so later reads find them
 * by that name.
 */
package syvara.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;

import syvara.core.PeaksAndPeptidesMatcher;

/**
 * Runs each job of the tool on the small data sets under test/data, writing into target/jobs/.
 */
public class SyvaRaToolJobsTest extends TestCase {
  private static final String S1 = "test/data/dummy/debugSet/scenario1/";
  private static final String S2 = "test/data/dummy/debugSet/scenario2/";
  private static final String MODIF = "test/data/mzML_MODIF/";
  private static final String OUT = "target/jobs/";

  private static PeaksAndPeptidesMatcher run(String msPeaks, String ids, String format,
      String spectra, boolean sameSourceOnly, String codes, String name, Troubleshooter t)
      throws Exception {
    // Only the inputs, matching options, output name and troubleshooter vary between runs.
    return SyvaRaTool.runSyvaRaTool("fileSet", msPeaks, "APML", ids, "ids", format, spectra, 60,
        50, 10, sameSourceOnly, codes, new int[] {1, 2, 3, 4}, OUT + name + ".apml",
        OUT + name + ".csv", OUT + name + ".html", OUT, t);
  }

  private static String read(String name) throws Exception {
    // Reads an output written by an earlier run in the same test.
    return new String(Files.readAllBytes(Paths.get(OUT + name)), "UTF-8");
  }

  public void test_mzid_fileSet() throws Exception {
    PeaksAndPeptidesMatcher m = run(MODIF + "featureMatrix.apml", MODIF + "fileSet/mzid.zip",
        "MZID", MODIF + "fileSet/mzML.zip", false, null, "fileSet", null);
    // b.mzid's identification has no charge, so it stands once for each of the four charges.
    assertEquals(5, m.getNrSourceAnnotatedPeaks());
    assertEquals(2, m.getTotalNrMatches());
    // This passes only if the written APML carries a peptide with this sequence, so a match
    // reached the output.
    assertTrue(read("fileSet.apml").contains("sequence=\"PAPTIDEK\""));
  }

  public void test_troubleshooter_and_unknown_format() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is captured so the troubleshooter's lines can be compared. It is restored in
    // finally even if the run throws.
    System.setOut(new PrintStream(printed, true));
    try {
      run(S1 + "msPeaks.apml", S1 + "annotatedPeaks.apml", "APML", null, false, null, "t",
          new Troubleshooter(500, 501, 1000, 1300, "mzid"));
    } finally {
      System.setOut(stdout);
    }
    // Exactly one coordinate lies in the window with a source containing mzid, and it comes from
    // the identifications.
    assertEquals("identification run1.mzid id=p1 mz=500.251 rt=1210.0 charge=2 peptide=PEPTIDEK",
        printed.toString().trim());
    try {
      // An unknown identifications format must fail with an IllegalArgumentException that names
      // it.
      run(S1 + "msPeaks.apml", S1 + "annotatedPeaks.apml", "CSV", null, false, null, "t", null);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("CSV"));
    }
  }

  public void test_match_table_shift_and_outputs() throws Exception {
    String peaks = S2 + "msPeaks.apml";
    String ids = S2 + "annotatedPeaks.apml";
    // The identifications lie two minutes after their peaks: they match through the shift alone.
    assertEquals(6, run(peaks, ids, "APML", null, false, null, "r", null).getTotalNrMatches());
    // Same-source matching leaves fewer pairs. Adding the codes further limits sources to names
    // containing run1 or xyz.
    assertEquals(4, run(peaks, ids, "APML", null, true, null, "same", null).getTotalNrMatches());
    PeaksAndPeptidesMatcher coded = run(peaks, ids, "APML", null, true, "run1,xyz", "code", null);
    // getNrMsPeaks counts the peak list this matcher was given, here 2.
    assertEquals(2, coded.getNrMsPeaks());
    assertEquals(2, coded.getTotalNrMatches());

    // p5 is the only identification that matched nothing. Its empty modifications appear as quoted
    // empty text.
    assertEquals("source,id,mz,rt,charge,peptide,modifications\n"
        + "run2.mzid,p5,900.5,1500.0,2,MMMK,\"\"\n", read("r.csv"));
    String html = read("r.html");
    assertTrue(html.contains("Matched peaks: 4"));
    assertTrue(html.contains("Matches: 6"));
    assertTrue(html.contains("Feature f1 of run1.mzML matches several peptides: AAAK, GGGK"));
    // The picture is written beside the report and named after the report file.
    assertTrue(new File(OUT + "r.html.png").length() > 0);
  }

  public void test_main_needs_its_options() throws Exception {
    try {
      SyvaRaTool.main(new String[0]);
      fail();
    } catch (RuntimeException e) {
      assertEquals("wrong arguments", e.getMessage());
    }
    try {
      // A peak list given without its format must fail with a message naming the missing
      // -plInputFormat option.
      SyvaRaTool.main(new String[] {"-pl", "x.apml"});
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("-plInputFormat"));
    }
  }
}
