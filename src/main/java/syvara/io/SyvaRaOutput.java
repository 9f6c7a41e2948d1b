/*
 * Writes the results after matching. Each matched peak's APML feature gets one Peptide element per
 * distinct sequence and modification string among its matches, and a warning is kept when there is
 * more than one. The whole peak-list tree, including unmatched features, is then marshalled to the
 * output file. If a CSV path is given, identifications that matched no peak are listed there.
 */
package syvara.io;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.Peptide;

/**
 * Writes the peak list annotated with the peptides of its matches, and the identifications that
 * matched nothing as CSV; collects a warning for each feature that matches several peptides.
 */
public class SyvaRaOutput {
  public List<String> warnings = new ArrayList<>();

  public void writeToOutput(PeaksAndPeptidesMatcher matcher, Object unmarshalledMsPeaks,
      String plInputFormat, String ppidsInputFormat, List<AnnotatedFeatureCoordinate> result,
      String outputFile, String outUnmatchedMS2, String peaksWithPeptideIdsFileDescription)
      throws Exception {
    for (AnnotatedFeatureCoordinate p : result) {
      Set<String> peptides = new LinkedHashSet<>();
      for (AnnotatedFeatureCoordinate a : p.matches) {
        // The label includes the modifications, so one sequence with two different modifications
        // counts as two peptides. The insertion-ordered set keeps the warning in first-seen order.
        if (a.peptide != null && peptides.add(a.peptide
            + (a.modifications == null ? "" : " (" + a.modifications + ")"))) {
          Peptide peptide = new Peptide();
          peptide.setSequence(a.peptide);
          peptide.setModifications(a.modifications);
          peptide.setSource(peaksWithPeptideIdsFileDescription);
          p.feature.getPeptide().add(peptide);
        }
      }
      if (peptides.size() > 1) {
        warnings.add("Feature " + p.id + " of " + p.source + " matches several peptides: "
            + String.join(", ", peptides));
      }
    }
    Marshaller marshaller = JAXBContext.newInstance(Apml.class).createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    marshaller.marshal(unmarshalledMsPeaks, newFile(outputFile));

    if (outUnmatchedMS2 != null && !outUnmatchedMS2.isEmpty()) {
      Set<String> done = new HashSet<>();
      for (AnnotatedFeatureCoordinate a : matcher.annotatedPeaks) {
        if (!a.matches.isEmpty()) {
          // Entries are keyed by source and id, so if any charge copy of an identification
          // matched, none of its copies is listed.
          done.add(a.source + "\t" + a.id);
        }
      }
      try (PrintWriter out = new PrintWriter(newFile(outUnmatchedMS2))) {
        out.println("source,id,mz,rt,charge,peptide,modifications");
        for (AnnotatedFeatureCoordinate a : matcher.annotatedPeaks) {
          // add returns false for keys already seen, so the unmatched copies of one identification
          // are written only once.
          if (done.add(a.source + "\t" + a.id)) {
            // Modifications are quoted because they may contain commas. A null peptide is written
            // as empty text.
            out.println(a.source + "," + a.id + "," + a.mz + "," + a.rt + "," + a.charge + ","
                + Objects.toString(a.peptide, "") + ",\"" + Objects.toString(a.modifications, "")
                + "\"");
          }
        }
      }
    }
  }

  /** The file, with its missing parent folders created. */
  public static File newFile(String fileName) {
    // The absolute path has a parent even for a bare file name, so mkdirs has a folder to create.
    File file = new File(fileName).getAbsoluteFile();
    file.getParentFile().mkdirs();
    return file;
  }
}
