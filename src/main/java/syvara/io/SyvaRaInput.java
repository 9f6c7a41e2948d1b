/*
 * Reads the peak list and the identifications into coordinates, with retention times in seconds.
 * The peak list must be APML. Its unmarshalled tree is kept in unmarshalledMsPeaks, and each
 * coordinate keeps its feature, so the output can annotate and rewrite that same tree. mzIdentML
 * identifications take their times from mzML spectra by spectrum reference, either from one pair
 * of files or from two zip archives paired by base name. Each list read is passed to the
 * troubleshooter, if one is set, before it is returned, and MatchTable then decides which sources
 * may be compared.
 */
package syvara.io;

import com.pri.general.Utils;
import com.pri.jaxb.JaxbUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.Feature;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PeakList;
import syvara.tool.Troubleshooter;

/**
 * Reads the peak list (APML) and the identifications (APML, or mzIdentML 1.1 with mzML spectra,
 * single files or zipped file sets) into coordinates.
 */
public class SyvaRaInput {
  public Apml unmarshalledMsPeaks;
  private final Troubleshooter troubleshooter;
  /**
   * When set, APML identifications keep each peak list's own source, and mzIdentML input is read
   * from zip archives.
   */
  private boolean readAsFileSets;

  public SyvaRaInput(Troubleshooter troubleshooter) {
    this.troubleshooter = troubleshooter;
  }

  public void setReadAsFileSets(boolean readAsFileSets) {
    this.readAsFileSets = readAsFileSets;
  }

  public List<AnnotatedFeatureCoordinate> parsePeaksFile(String fileName, String format)
      throws Exception {
    if (!format.equalsIgnoreCase("APML")) {
      throw new IllegalArgumentException("Unknown peak list format: " + format);
    }
    // The tree is kept for the output, which marshals it after adding peptides to its features.
    unmarshalledMsPeaks = readApml(fileName);
    return show("peak list", fromApml(unmarshalledMsPeaks, null));
  }

  public List<AnnotatedFeatureCoordinate> parseAnnotatedPeaksFile(String fileName, String format,
      String spectraDataFile, int[] chargeStatesToGenerate) throws Exception {
    List<AnnotatedFeatureCoordinate> coordinates = new ArrayList<>();
    if (format.equalsIgnoreCase("APML")) {
      // As a single file, every APML identification takes the file name as its source. As a file
      // set, the source stored in each peak list is used instead.
      coordinates = fromApml(readApml(fileName), readAsFileSets ? null : new File(fileName).getName());
    } else if (format.equalsIgnoreCase("MZID") && !readAsFileSets) {
      coordinates = fromMzid(parse(new FileInputStream(fileName)), new File(fileName).getName(),
          readSpectra(new FileInputStream(spectraDataFile)));
    } else if (format.equalsIgnoreCase("MZID")) {
      Map<String, Map<String, Double>> spectra = new HashMap<>();
      // Both archives are closed when the block ends, also on failure.
      try (ZipFile mzids = new ZipFile(fileName); ZipFile mzmls = new ZipFile(spectraDataFile)) {
        for (ZipEntry e : entries(mzmls)) {
          // Spectra are keyed by base name, so the entry folder/run1.mzML is found under run1.
          spectra.put(baseName(e.getName()), readSpectra(mzmls.getInputStream(e)));
        }
        for (ZipEntry e : entries(mzids)) {
          Document mzid = parse(mzids.getInputStream(e));
          // Only the first SpectraData location selects the spectra for an mzIdentML entry. Its
          // base name must equal the base name of some mzML entry.
          String location = elements(mzid.getDocumentElement(), "SpectraData").get(0)
              .getAttribute("location");
          coordinates.addAll(fromMzid(mzid, e.getName(), spectra.get(baseName(location))));
        }
      }
    } else {
      throw new IllegalArgumentException("Unknown identifications format: " + format);
    }
    if (chargeStatesToGenerate != null) {
      // Each identification without a charge (0) is replaced by one copy per requested charge,
      // keeping the order, so with {1, 2, 3, 4} one becomes four. Each copy starts with its own
      // empty match list.
      coordinates = coordinates.stream().flatMap(c -> c.charge != 0 ? Stream.of(c)
          : Arrays.stream(chargeStatesToGenerate).mapToObj(charge -> new AnnotatedFeatureCoordinate(
              c.source, c.id, c.mz, c.rt, charge, c.peptide, c.modifications)))
          .collect(Collectors.toList());
    }
    return show("identification", coordinates);
  }

  /** A file name without its folders and extensions. */
  public static String baseName(String name) {
    // The greedy first pattern removes everything up to the last slash or backslash, and the
    // second removes everything from the first dot on, so dir/sub/run1.raw.mzML gives run1.
    return name.replaceAll(".*[/\\\\]", "").replaceAll("\\..*", "");
  }

  private List<AnnotatedFeatureCoordinate> show(String origin,
      List<AnnotatedFeatureCoordinate> coordinates) {
    // The same list it was given is returned, so this call can wrap a return value.
    if (troubleshooter != null) {
      troubleshooter.show(origin, coordinates);
    }
    return coordinates;
  }

  private static Apml readApml(String fileName) throws Exception {
    return (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory())
        .unmarshal(new File(fileName));
  }

  /** Source null = the peak list's source. */
  private static List<AnnotatedFeatureCoordinate> fromApml(Apml apml, String source) {
    List<AnnotatedFeatureCoordinate> coordinates = new ArrayList<>();
    for (PeakList peakList : apml.getPeakList()) {
      for (Feature f : peakList.getFeature()) {
        // Only the first peptide of an annotated feature is read. A feature with none gets a null
        // peptide and null modifications.
        boolean annotated = !f.getPeptide().isEmpty();
        AnnotatedFeatureCoordinate c = new AnnotatedFeatureCoordinate(
            source == null ? peakList.getSource() : source, f.getId(), f.getMz(), f.getRt(),
            f.getCharge() == null ? 0 : f.getCharge(),
            annotated ? f.getPeptide().get(0).getSequence() : null,
            annotated ? f.getPeptide().get(0).getModifications() : null);
        // The JAXB feature is kept so the output can add peptides to it in place.
        c.feature = f;
        coordinates.add(c);
      }
    }
    return coordinates;
  }

  private static List<ZipEntry> entries(ZipFile zip) {
    // Directory entries are skipped so that only files are parsed.
    return zip.stream().filter(e -> !e.isDirectory()).collect(Collectors.toList());
  }

  private static Document parse(InputStream in) throws Exception {
    // The default factory is not namespace aware, so later lookups by tag name compare the names
    // exactly as they are written in the file.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
  }

  /** Scan start time in seconds by spectrum id and by "index=N". */
  private static Map<String, Double> readSpectra(InputStream mzml) throws Exception {
    Map<String, Double> rts = new HashMap<>();
    for (Element spectrum : elements(parse(mzml).getDocumentElement(), "spectrum")) {
      // getElementsByTagName searches all descendants, so cvParams nested inside a spectrum's scan
      // elements are found too.
      for (Element p : elements(spectrum, "cvParam")) {
        if (p.getAttribute("accession").equals("MS:1000016")) {
          double rt = Double.parseDouble(p.getAttribute("value"))
              * (p.getAttribute("unitName").startsWith("minute") ? 60 : 1);
          rts.put(spectrum.getAttribute("id"), rt);
          // The time is stored under both keys, so a spectrumID given either as the spectrum id or
          // as index=N resolves.
          rts.put("index=" + spectrum.getAttribute("index"), rt);
        }
      }
    }
    return rts;
  }

  private static List<AnnotatedFeatureCoordinate> fromMzid(Document mzid, String source,
      Map<String, Double> rts) {
    Map<String, Element> peptides = new HashMap<>();
    for (Element p : elements(mzid.getDocumentElement(), "Peptide")) {
      peptides.put(p.getAttribute("id"), p);
    }
    List<AnnotatedFeatureCoordinate> coordinates = new ArrayList<>();
    for (Element result : elements(mzid.getDocumentElement(), "SpectrumIdentificationResult")) {
      // Only the first identification item of each result is used.
      Element item = elements(result, "SpectrumIdentificationItem").get(0);
      Element peptide = peptides.get(item.getAttribute("peptide_ref"));
      String sequence = elements(peptide, "PeptideSequence").get(0).getTextContent().trim();
      for (Element s : elements(peptide, "SubstitutionModification")) {
        // Substitution locations are 1-based, so location 2 with residue A turns PEPTIDEK into
        // PAPTIDEK.
        sequence = Utils.replaceAtLocation(sequence,
            Integer.parseInt(s.getAttribute("location")) - 1, s.getAttribute("replacementResidue"));
      }
      List<String> modifications = new ArrayList<>();
      for (Element m : elements(peptide, "Modification")) {
        // Each modification is written as location:name from its first cvParam. The list is joined
        // with commas, or left null when it is empty.
        modifications.add(m.getAttribute("location") + ":"
            + elements(m, "cvParam").get(0).getAttribute("name"));
      }
      coordinates.add(new AnnotatedFeatureCoordinate(source, result.getAttribute("id"),
          Double.parseDouble(item.getAttribute("experimentalMassToCharge")),
          rts.get(result.getAttribute("spectrumID")),
          Integer.parseInt(item.getAttribute("chargeState")), sequence,
          modifications.isEmpty() ? null : String.join(",", modifications)));
    }
    return coordinates;
  }

  private static List<Element> elements(Element parent, String tag) {
    List<Element> list = new ArrayList<>();
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      // Copying the NodeList into a List lets callers use for-each loops and get(0).
      list.add((Element) nodes.item(i));
    }
    return list;
  }

  /** Which peak-list sources may match which identification sources. */
  public static class MatchTable {
    /**
     * Maps each peak-list source to the identification sources it may match. It is a TreeMap, so
     * the report lists sources in sorted order.
     */
    public final Map<String, Set<String>> partners = new TreeMap<>();
    private final List<AnnotatedFeatureCoordinate> msPeaks;
    private final List<AnnotatedFeatureCoordinate> annotatedPeaks;

    public MatchTable(List<AnnotatedFeatureCoordinate> msPeakLists,
        List<AnnotatedFeatureCoordinate> annotatedPeakList, String namingConventionCodesForMatching,
        boolean matchOnSameSourceOnly) {
      Set<String> idSources = sources(annotatedPeakList);
      for (String p : sources(msPeakLists)) {
        Set<String> allowed = new TreeSet<>();
        for (String a : idSources) {
          // Both conditions must hold. Same-source matching compares base names, so run1.mzML
          // pairs with run1.mzid. With codes such as run1,xyz, some code must occur in both names:
          // run1.mzML with run1.mzid passes, but run2.mzid does not.
          if ((!matchOnSameSourceOnly || baseName(p).equals(baseName(a)))
              && (namingConventionCodesForMatching == null
              || Arrays.stream(namingConventionCodesForMatching.split(","))
                  .anyMatch(code -> p.contains(code) && a.contains(code)))) {
            allowed.add(a);
          }
        }
        // Every peak-list source gets an entry, possibly empty.
        partners.put(p, allowed);
      }
      // Peaks whose source has no partner are dropped, as are identifications that no peak source
      // accepts. The filtered lists keep only coordinates that could match something.
      msPeaks = msPeakLists.stream().filter(p -> !partners.get(p.source).isEmpty())
          .collect(Collectors.toList());
      annotatedPeaks = annotatedPeakList.stream()
          .filter(a -> partners.values().stream().anyMatch(s -> s.contains(a.source)))
          .collect(Collectors.toList());
    }

    private static Set<String> sources(List<AnnotatedFeatureCoordinate> coordinates) {
      return coordinates.stream().map(c -> c.source).collect(Collectors.toSet());
    }

    public boolean allows(String peakSource, String idSource) {
      // The peak source must be one of the sources this table was built from.
      return partners.get(peakSource).contains(idSource);
    }

    public List<AnnotatedFeatureCoordinate> getFilteredMsPeakLists() {
      return msPeaks;
    }

    public List<AnnotatedFeatureCoordinate> getFilteredAnnotatedPeakList() {
      return annotatedPeaks;
    }
  }
}
