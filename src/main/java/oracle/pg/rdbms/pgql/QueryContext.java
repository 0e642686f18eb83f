package oracle.pg.rdbms.pgql;

import java.sql.Connection;

/**
 * What a translation needs to know about the graph it runs on (its vertex and edge tables), plus
 * the options set by {@link PgqlUtils#setQueryOptions}.
 */
public class QueryContext
{
  /** When set, vertices read back from a result (an edge's two ends for an edge) are flagged partial. */
  public boolean edgeSetPartial;

  final String m_szEdgeTabName;
  final String m_szVertexTabName;

  private QueryContext(String szEdgeTabName, String szVertexTabName)
  {
    m_szEdgeTabName = szEdgeTabName;
    m_szVertexTabName = szVertexTabName;
  }

  /**
   * Only the edge table (&lt;graph&gt;GE$) and the vertex table (&lt;graph&gt;VT$) are used by the
   * translation; the table names are taken as given, already qualified by the caller.
   */
  public static QueryContext getQueryContext(Connection conn, String szGraphName, String szGraphOwner, String szEdgeTabName,
      String szSkeletonTabName, String szVertexTabName, String szDistinctVertexTabName)
  {
    return new QueryContext(szEdgeTabName, szVertexTabName);
  }
}
