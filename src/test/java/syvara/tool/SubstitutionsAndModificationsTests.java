/*
 * Tests Utils.replaceAtLocation, then two end-to-end runs of runSyvaRaTool on data with
 * substitutions and modifications. One run is all APML; the other reads MZID identifications with
 * an mzML spectra file. Each run passes when the written result unmarshals as APML.
 */
package syvara.tool;

import com.pri.general.Utils;
import com.pri.jaxb.JaxbUtils;

import java.io.File;

import javax.xml.bind.Unmarshaller;

import junit.framework.TestCase;

import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.ObjectFactory;

public class SubstitutionsAndModificationsTests extends TestCase {

  public void test_subs_utils_lib() throws Exception {
    String test = "ABCDEF";
    // Index 1 replaces the second character; indices 0 and 5 below cover the first and last
    // positions of the six-character string.
    String newValue = Utils.replaceAtLocation(test, 1, "K");
    assertEquals("AKCDEF", newValue);

    newValue = Utils.replaceAtLocation(test, 0, "K");
    assertEquals("KBCDEF", newValue);

    newValue = Utils.replaceAtLocation(test, 5, "K");
    assertEquals("ABCDEK", newValue);

  }

  public void test_subs_and_modif_in_APML_out() throws Exception {
    String annotatedMs2PeaksFile = "test/data/dummy/debugSet/scenario_subs_modif/annotatedPeaks.apml";
    String alignedMs1PeaksFile = "test/data/dummy/debugSet/scenario_subs_modif/msPeaks.apml";
    String resultFile = "test/data/dummy/debugSet/scenario_subs_modif/result/RESULT.apml";

    int[] listOfChargeStatesToGenerate = new int[]{1,2,3,4};

    // Arguments map to grouping single, rtTol 60, mTol 50, window 10, matching across sources
    // allowed and no naming codes; the spectra file is null because APML annotated peaks do not
    // require one.
    SyvaRaTool.runSyvaRaTool(
        "single", alignedMs1PeaksFile, "APML",
        annotatedMs2PeaksFile, new File(annotatedMs2PeaksFile).getName(), "APML", null,
            60, 50, 10, false, null,
            listOfChargeStatesToGenerate,
        resultFile, null, resultFile + ".html",
        "test/data/dummy/debugSet/scenario_subs_modif/result/", null);

    // Unmarshalling throws if the result file cannot be read as APML, which fails the test.
    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    unmarshaller.unmarshal(new File(resultFile));

  }

  public void test_basic_mzMLMzIdentML_WITH_MODIFICATIONS() throws Exception {
    String msPeaksFile = "test/data/mzML_MODIF/featureMatrix.apml";
    String annotatedPeaksFile = "test/data/mzML_MODIF/MSMS_XTANDEM_out.mzid";
    String spectraMzMLFile = "test/data/mzML_MODIF/MSMS.mzML";
    String outputFile = "test/data/mzML_MODIF/result/featureMatrix_annotated_fromMzIdentML.apml";

    int[] listOfChargeStatesToGenerate = new int[]{1,2,3,4};

    // MZID is not APML, so the mzML spectra file has to be supplied here.
    SyvaRaTool.runSyvaRaTool(
        "single", msPeaksFile, "APML",
        annotatedPeaksFile, new File(annotatedPeaksFile).getName(), "MZID", spectraMzMLFile,
            60, 50, 10, false, null,
            listOfChargeStatesToGenerate,
        outputFile, null, outputFile + ".html",
        "test/data/mzML_MODIF/result/", null);

    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
    unmarshaller.unmarshal(new File(outputFile));

  }

}
