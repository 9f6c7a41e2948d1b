/*
 * Reads named command-line options, works out which ones are required from the chosen formats and
 * switches, and passes them to runSyvaRaTool. runSyvaRaTool parses the MS peak list and the
 * annotated peak file through one SyvaRaInput and builds a MatchTable from both lists. It then
 * runs PeaksAndPeptidesMatcher on the table's filtered lists and writes the results through
 * SyvaRaOutput. If a report path is set, it also writes an HTML report that receives the same
 * matcher, the result list and the output's warnings.
 */
package syvara.tool;

import com.pri.general.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;
import syvara.io.SyvaRaOutput;
import syvara.io.report.SyvaRaReport;

/**
 * Command-line entry point that reads named options, then hands them to runSyvaRaTool, which
 * parses both inputs, matches them and writes the results.
 */
public class SyvaRaTool {

  public static void main(String[] args)
      throws JAXBException, IOException, URISyntaxException, Exception {

    // With no arguments at all, the usage text goes to stderr and the run stops with a
    // RuntimeException rather than a process exit, so callers such as tests see it as a thrown
    // error.
    if (args.length == 0) {
      System.err.println(
          "Usage: java -jar SyvaRaTool.jar -plInputFormat format -pl filename -ppidsInputFormat format -ppids filename -ppidsFileDescription description -ppidsFileGrouping ppidsFileGrouping [-spectraDataFile filename] -out filename -mtol value -rttol value -rtShiftDetectionWindow value -outReport outReportHtmlfilename");

      throw new RuntimeException("wrong arguments");
    }

    Date startDate = new Date();

    String plInputFormat = Utils.getCmdParameter(args, "plInputFormat", true);
    String peaksFileName = Utils.getCmdParameter(args, "pl", true);
    String ppidsInputFormat = Utils.getCmdParameter(args, "ppidsInputFormat", true);
    String peaksWithPeptideIdsFileName = Utils.getCmdParameter(args, "ppids", true);
    String peaksWithPeptideIdsFileDescription = Utils.getCmdParameter(args, "ppidsFileDescription", true);
    String outputFile = Utils.getCmdParameter(args, "out", true);

    // Tolerances and the window must be whole numbers; a value like 50.5 makes Integer.parseInt
    // throw NumberFormatException before any file is read.
    int mTol = Integer.parseInt(Utils.getCmdParameter(args, "mtol", true));
    int rtTol = Integer.parseInt(Utils.getCmdParameter(args, "rttol", true));
    int rtShiftDetectionWindow = Integer.parseInt(Utils.getCmdParameter(args, "rtShiftDetectionWindow", true));
    //---- Optional parameters based on the MS2 source file type

    boolean spectraFileRequired = false;
    // Every annotated-peak format except APML, matched case-insensitively, makes the spectra file
    // a required lookup, so an MZID run needs -spectraDataFile.
    if (!ppidsInputFormat.equalsIgnoreCase("APML")) {
      spectraFileRequired = true;
    }
    String spectraDataFile = Utils.getCmdParameter(args, "spectraDataFile", spectraFileRequired);
    String ppidsFileGrouping = Utils.getCmdParameter(args, "ppidsFileGrouping", true);

    String outUnmatchedMS2 = Utils.getCmdParameter(args, "outUnmatchedMS2", false);

    String outReport = Utils.getCmdParameter(args, "outReport", false);
    String outReportPicturesPath = Utils.getCmdParameter(args, "outReportPicturesPath", false);

    // "None" is folded into the empty string, which runSyvaRaTool reads as "no report".
    if ("None".equalsIgnoreCase(outReport)) {
      outReport = "";
    }

    String sameSourceOnly = Utils.getCmdParameter(args, "matchOnSameSourceOnly", false);
    boolean matchOnSameSourceOnly = sameSourceOnly.equalsIgnoreCase("true");
    
    String chargeStatesToGenerate = Utils.getCmdParameter(args, "chargeStatesToGenerate", false);
    int[] listOfChargeStatesToGenerate = null;
    // The charge list stays null unless the option holds text other than None; for example,
    // 1,2,3,4 goes to Utils.intSplit with a comma separator, and the result goes unchanged to
    // annotated-peak parsing.
    if (chargeStatesToGenerate.length() > 0 && !chargeStatesToGenerate.equalsIgnoreCase("None")) {
      listOfChargeStatesToGenerate = Utils.intSplit(chargeStatesToGenerate, ",");
    }

    //---- Optional troubleshooting
    
    String troubleshootPeakLocations = Utils.getCmdParameter(args, "troubleshootPeakLocations", false);
    Troubleshooter troubleshooter = null;
    // The four window bounds are looked up as required only when troubleshooting is set to yes;
    // otherwise a null troubleshooter goes to SyvaRaInput.
    if (troubleshootPeakLocations.equalsIgnoreCase("yes")) {
      int mStart = Integer.parseInt(Utils.getCmdParameter(args, "mStart", true));
      int mEnd = Integer.parseInt(Utils.getCmdParameter(args, "mEnd", true));
      int rtStart = Integer.parseInt(Utils.getCmdParameter(args, "rtStart", true));
      int rtEnd = Integer.parseInt(Utils.getCmdParameter(args, "rtEnd", true));
      String filterSourceName = Utils.getCmdParameter(args, "filterSourceName", false);
      troubleshooter = new Troubleshooter(mStart, mEnd, rtStart, rtEnd, filterSourceName);
    }

    String matchOnNamingConvention = Utils.getCmdParameter(args, "matchOnNamingConvention", false);
    String namingConventionCodesForMatching = null;
    if (matchOnNamingConvention.equalsIgnoreCase("yes")) {
      namingConventionCodesForMatching = Utils.getCmdParameter(args, "namingConventionCodesForMatching", true);
    }

    runSyvaRaTool(ppidsFileGrouping,
        peaksFileName, plInputFormat,
        peaksWithPeptideIdsFileName, peaksWithPeptideIdsFileDescription, ppidsInputFormat, spectraDataFile,
        rtTol, mTol, rtShiftDetectionWindow, matchOnSameSourceOnly, namingConventionCodesForMatching,
        listOfChargeStatesToGenerate,
        outputFile, outUnmatchedMS2,
        outReport, outReportPicturesPath,
        troubleshooter);

    
    Date endDate = new Date();
    // Integer division truncates to whole seconds: a run of 2999 ms prints Took 2 seconds.
    System.out.println("Took " + (endDate.getTime() - startDate.getTime()) / 1000 + " seconds");
  }

  /**
   * Runs one full pass from already parsed options and returns the matcher so callers can read its
   * counts; note that process takes rtTol before mTol, the reverse of their order in this
   * parameter list.
   */
  public static PeaksAndPeptidesMatcher runSyvaRaTool(
      String ppidsFileGrouping,
      String peaksFileName, String plInputFormat,
      String peaksWithPeptideIdsFileName, String peaksWithPeptideIdsFileDescription,
      String ppidsInputFormat, String spectraDataFile, int rtTol, int mTol,
      int rtShiftDetectionWindow, boolean matchOnSameSourceOnly, String namingConventionCodesForMatching,
      int[] listOfChargeStatesToGenerate,
      String outputFile, String outUnmatchedMS2,
      String outReport, String outReportPicturesPath, Troubleshooter troubleshooter)
      throws Exception {

    SyvaRaInput input = new SyvaRaInput(troubleshooter);
    // Only the value fileSet, in any case, switches on file-set reading; single or any other value
    // leaves the SyvaRaInput default.
    if ("fileSet".equalsIgnoreCase(ppidsFileGrouping)) {
      input.setReadAsFileSets(true);
    }

    List<AnnotatedFeatureCoordinate> msPeakLists
        = input.parsePeaksFile(peaksFileName, plInputFormat);
    List<AnnotatedFeatureCoordinate> annotatedPeakList
        = input.parseAnnotatedPeaksFile(peaksWithPeptideIdsFileName, ppidsInputFormat,
            spectraDataFile,
            listOfChargeStatesToGenerate
        );
    // The table gets the raw parsed lists plus the naming codes and the same-source flag, and the
    // matcher is built from the table's filtered lists, so entries the table leaves out are never
    // matched.
    SyvaRaInput.MatchTable matchTable = new SyvaRaInput.MatchTable(
        msPeakLists, annotatedPeakList, namingConventionCodesForMatching, matchOnSameSourceOnly);

    Object unmarshalledMsPeaks = input.unmarshalledMsPeaks;

    PeaksAndPeptidesMatcher matcher = new PeaksAndPeptidesMatcher(
        matchTable.getFilteredMsPeakLists(), matchTable.getFilteredAnnotatedPeakList());
    List<AnnotatedFeatureCoordinate> result
        = matcher.process(rtTol, mTol, rtShiftDetectionWindow, matchTable);

    SyvaRaOutput output = new SyvaRaOutput();
    output.writeToOutput(matcher, unmarshalledMsPeaks, plInputFormat, ppidsInputFormat,
        result, outputFile, outUnmatchedMS2, peaksWithPeptideIdsFileDescription);

    // A null or empty path skips the report; main turns None into an empty path, so that case ends
    // here too.
    if (outReport != null && !outReport.equals("")) {
      SyvaRaReport report = new SyvaRaReport(outReport, outReportPicturesPath, matchTable, mTol,
          rtShiftDetectionWindow, output.warnings);
      report.writeReport(matcher, result);
    }
    
    return matcher;
  }

}
