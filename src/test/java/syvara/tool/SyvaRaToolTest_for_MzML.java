/*
 * Runs a file-set match of a feature matrix against zipped MZID identifications with a zipped mzML
 * spectra file. It then checks that the APML output unmarshals and that the matcher's counts are
 * as expected.
 */
package syvara.tool;

import com.pri.jaxb.JaxbUtils;

import java.io.File;

import javax.xml.bind.Unmarshaller;

import junit.framework.TestCase;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.ObjectFactory;

public class SyvaRaToolTest_for_MzML extends TestCase {
  
  public void test_basic_mzMLMzIdentML_atMS2_APMLOut_SyvaRaTool() throws Exception {
    String msPeaksFile = "test/data/mzML_CSF/CSF_featureMatrix.apml";
    String annotatedPeaksFile = "test/data/mzML_CSF/MSMS_XTANDEM_fileSet.out.zip.mzid.zip";
    String spectraMzMLFile = "test/data/mzML_CSF/CSF_MSMS.zip";
    String outputFile = "test/data/mzML_CSF/msPeaks_annotated_fromMzIdentML.apml";

    int[] listOfChargeStatesToGenerate = new int[]{1,2,3,4};

    // A non-null outUnmatchedMS2 path ending in .csv is passed to the writer along with the APML
    // output.
    PeaksAndPeptidesMatcher result = SyvaRaTool.runSyvaRaTool(
        "fileSet", msPeaksFile, "APML",
        annotatedPeaksFile, new File(annotatedPeaksFile).getName(), "MZID", spectraMzMLFile,
            60, 50, 10, false, null,
            listOfChargeStatesToGenerate,
        outputFile, outputFile + ".csv", outputFile + ".html",
        "test/data/mzML_CSF/", null);

    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    unmarshaller.unmarshal(new File(outputFile));
    
    // From 11719 MS peaks and 69 source annotated peaks, the run is expected to give 144 matched
    // peaks with 589 matches, about four matches per matched peak.
    assertTrue(result.getNrMsPeaks() == 11719);
    assertTrue(result.getNrSourceAnnotatedPeaks() == 69);
    assertTrue(result.getNrMatchedMsPeaks() == 144);
    assertTrue(result.getTotalNrMatches() == 589);

  }
  
}
