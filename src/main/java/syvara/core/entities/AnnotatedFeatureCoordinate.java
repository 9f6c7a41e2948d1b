package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

import syvara.parsers.apml.jaxb.Feature;

/**
 * One peak or identification: its source, id, m/z, retention time (seconds), charge (0 = unknown),
 * peptide (null when it has none) and the coordinates it matched.
 */
public class AnnotatedFeatureCoordinate {
  public String source;
  public String id;
  public double mz;
  public double rt;
  /**
   * A charge of 0 is expanded into copies, one per requested charge, when identifications are
   * read.
   */
  public int charge;
  public String peptide;
  public String modifications;
  /** The APML feature of a peak-list coordinate, annotated in place by the output. */
  public Feature feature;
  /**
   * Filled by the matcher: a peak lists the identifications it matched, and an identification
   * lists its peaks.
   */
  public List<AnnotatedFeatureCoordinate> matches = new ArrayList<>();

  public AnnotatedFeatureCoordinate(String source, String id, double mz, double rt, int charge,
      String peptide, String modifications) {
    this.source = source;
    this.id = id;
    this.mz = mz;
    this.rt = rt;
    this.charge = charge;
    this.peptide = peptide;
    this.modifications = modifications;
  }
}
