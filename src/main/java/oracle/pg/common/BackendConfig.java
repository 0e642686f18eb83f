package oracle.pg.common;

/**
 * The size limits of a back end: for vertex labels, edge labels, property
 * names and property string values, each with a flag saying whether the
 * limit applies.
 */
public interface BackendConfig {

  /** @return whether there is a vertex label size limit */
  boolean hasVectorLabelSizeLimit();

  /** @return vertex label size limit */
  int getVectorLabelSizeLimit();

  /** @return whether there is an edge label size limit */
  boolean hasEdgeLabelSizeLimit();

  /** @return edge label size limit */
  int getEdgeLabelSizeLimit();

  /** @return whether there is a property name size limit */
  boolean hasPropertyNameSizeLimit();

  /** @return property name size limit */
  int getPropertyNameSizeLimit();

  /** @return whether there is a property string value size limit */
  boolean hasPropertyStringValueSizeLimit();

  /** @return property string value size limit */
  int getPropertyStringValueSizeLimit();
}
