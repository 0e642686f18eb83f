// Stand-in for the in-memory graph analyst's property type enum: only the constants this
// project uses.
package oracle.pgx.common.types;

public enum PropertyType
{
  STRING,
  INTEGER,
  LONG,
  FLOAT,
  DOUBLE,
  TIMESTAMP,
  TIMESTAMP_WITH_TIMEZONE,
  BOOLEAN
}
