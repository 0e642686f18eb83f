// Stand-in for the in-memory graph analyst's vertex/edge ID type enum: only the constants this
// project uses.
package oracle.pgx.common.types;

public enum IdType
{
  INTEGER,
  LONG,
  STRING
}
