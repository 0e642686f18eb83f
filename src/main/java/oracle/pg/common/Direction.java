package oracle.pg.common;

/**
 * The direction of the edges of a vertex: outgoing, incoming or both.
 */
public enum Direction {
  OUT,
  IN,
  BOTH
}
