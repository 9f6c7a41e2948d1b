/*
 * Runs the tool on small APML-only debug scenarios: twice through main with command-line
 * arguments, and twice through runSyvaRaTool directly with file-set grouping. Each test checks
 * that the written file unmarshals as APML, and the direct runs also check the matcher's counts.
 */
package syvara.tool;

import com.pri.jaxb.JaxbUtils;

import java.io.File;

import javax.xml.bind.Unmarshaller;

import junit.framework.TestCase;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.ObjectFactory;

public class SyvaRaToolDebugTest extends TestCase {
  

  // ----------------------- All formats are APML

  public void test_basic_allAPML_SyvaRaTool() throws Exception {
    
    String annotatedPeaksFile = "test/data/dummy/debugSet/scenario1/annotatedPeaks.apml";
    String msPeaksFile = "test/data/dummy/debugSet/scenario1/msPeaks.apml";
    String msPeaksFileAnnotated = "test/data/dummy/debugSet/scenario1/msPeaks_annotated.apml";

    // No -spectraDataFile is given, which main accepts because the annotated-peak format is APML;
    // -mtol 50 and -rttol 60 equal the values that the direct calls below pass.
    String[] args = new String[] {
      "-pl", msPeaksFile
      , "-ppids", annotatedPeaksFile
      , "-ppidsFileDescription", new File(annotatedPeaksFile).getName()
      , "-ppidsFileGrouping", "single"
      , "-out", msPeaksFileAnnotated
      , "-mtol", "50"
      , "-rttol", "60"
      , "-rtShiftDetectionWindow", "10"
      , "-outReport", msPeaksFileAnnotated + ".html"
      , "-outReportPicturesPath", "test/data/dummy/debugSet/scenario1/"
      , "-plInputFormat", "APML"
      , "-ppidsInputFormat", "APML"
    };
     
    // main returns nothing, so this test can inspect only the written file, not match counts.
    SyvaRaTool.main(args);
     
    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    // Unmarshalling throws if the output cannot be read as APML, which fails the test.
    unmarshaller.unmarshal(new File(msPeaksFileAnnotated));
    
    
  }
 
  public void test_basic_allAPML_SyvaRaTool2() throws Exception {
    
    String annotatedPeaksFile = "test/data/dummy/debugSet/scenario2/annotatedPeaks.apml";
    String msPeaksFile = "test/data/dummy/debugSet/scenario2/msPeaks.apml";
    String msPeaksFileAnnotated = "test/data/dummy/debugSet/scenario2/msPeaks_annotated.apml";

    // Same options as the first scenario, pointed at the scenario2 files and pictures path.
    String[] args = new String[] {
      "-pl", msPeaksFile
      , "-ppids", annotatedPeaksFile
      , "-ppidsFileDescription", new File(annotatedPeaksFile).getName()
      , "-ppidsFileGrouping", "single"
      , "-out", msPeaksFileAnnotated
      , "-mtol", "50"
      , "-rttol", "60"
      , "-rtShiftDetectionWindow", "10"
      , "-outReport", msPeaksFileAnnotated + ".html"
      , "-outReportPicturesPath", "test/data/dummy/debugSet/scenario2/"
      , "-plInputFormat", "APML"
      , "-ppidsInputFormat", "APML"
    };
     
    SyvaRaTool.main(args);
     
    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    unmarshaller.unmarshal(new File(msPeaksFileAnnotated));
    
    
  }
  
  public void test_basic_allAPML_SyvaRaTool3() throws Exception {
    
    String annotatedPeaksFile = "test/data/dummy/debugSet/scenario3/annotatedPeaks.apml";
    String msPeaksFile = "test/data/dummy/debugSet/scenario3/msPeaks.apml";
    String msPeaksFileAnnotated = "test/data/dummy/debugSet/scenario3/msPeaks_annotated.apml";
    
    // fileSet grouping switches on file-set reading, and the null charge list means no charge
    // states are passed for generation.
    PeaksAndPeptidesMatcher result = SyvaRaTool.runSyvaRaTool(
        "fileSet", msPeaksFile, "APML", 
        annotatedPeaksFile, new File(annotatedPeaksFile).getName(), "APML", null, 
            60, 50, 10, false, null, null,
        msPeaksFileAnnotated, null, msPeaksFileAnnotated + ".html",
        "test/data/dummy/debugSet/scenario3/", null);
     
    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    unmarshaller.unmarshal(new File(msPeaksFileAnnotated));
    
    // All seven MS peaks are expected to match, and because the total is also seven, each one has
    // exactly one match.
    assertTrue(result.getNrMsPeaks() == 7);
    assertTrue(result.getNrMatchedMsPeaks() == 7);
    assertTrue(result.getTotalNrMatches() == 7);
    
    
  }
  
  public void test_basic_allAPML_SyvaRaTool3B() throws Exception {
    
    String annotatedPeaksFile = "test/data/dummy/debugSet/scenario3/annotatedPeaks.apml";
    // The annotated file also serves as the MS peak list, so both sides come from the same data.
    String msPeaksFile = annotatedPeaksFile;
    String msPeaksFileAnnotated = "test/data/dummy/debugSet/scenario3b/msPeaks_annotated.apml";
    
    // Output goes to scenario3b, so scenario3's results are not overwritten.
    PeaksAndPeptidesMatcher result = SyvaRaTool.runSyvaRaTool(
        "fileSet", msPeaksFile, "APML", 
        annotatedPeaksFile, new File(annotatedPeaksFile).getName(), "APML", null, 
            60, 50, 10, false, null, null,
        msPeaksFileAnnotated, null, msPeaksFileAnnotated + ".html",
        "test/data/dummy/debugSet/scenario3b/", null);
     
    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    unmarshaller.unmarshal(new File(msPeaksFileAnnotated));
    
    // All four peaks match, but only three count as annotated, so the matched and annotated counts
    // are checked separately.
    assertTrue(result.getNrMsPeaks() == 4);
    assertTrue(result.getNrMatchedMsPeaks() == 4);
    assertTrue(result.getNrAnnotatedMsPeaks() == 3);
    
    
  }
  
}
