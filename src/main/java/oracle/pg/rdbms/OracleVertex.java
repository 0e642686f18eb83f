/*
 * Represents one vertex of a graph kept in relational vertex and edge tables, and answers
 * questions about its edges, neighbours and degree with SQL. Instances come from getInstance,
 * which looks in the graph's vertex cache before building a new object. The public edge, neighbour
 * and degree methods first flush the graph's pending updates. They then build a query on the edge
 * table with an optional label filter from generateLabel. Parameters are bound through the setArgs
 * family in the same order the placeholders were written. Edge and neighbour queries hand their
 * open result set to an iterator, while degree reads one count and closes everything itself.
 */
package oracle.pg.rdbms;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.Direction;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;

public class OracleVertex extends OracleVertexBase {

  // static logger
  static SimpleLog ms_log = SimpleLog.getLog(OracleVertex.class);
  // flag if we have debug
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  // empty vertex for optimization
  private static OracleVertex ms_emptyVertex = null;
  
  /**
   * The same graph as the base class's m_opg, kept with the relational type so table names, the
   * connection and flushing are reachable without casting.
   */
  private OraclePropertyGraph m_opgRdbms;

  /**
   * getEmptyInstance builds its placeholder through this constructor; no graph, id or label is
   * set.
   */
  OracleVertex() {

  }

  OracleVertex(OraclePropertyGraph opg, Long vid, String label) {
    super(opg, vid, label);
    // m_opg is filled in by the base constructor, so this cast has to come after super.
    m_opgRdbms = (OraclePropertyGraph) m_opg;
  }

  public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid) {
    return getInstance(opg, vid, true);
  }

  public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid,
      boolean bCreateIfAbsentFromCache) {
    return getInstance(opg, vid, bCreateIfAbsentFromCache, false);
  }

  public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid,
      boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return getInstance(opg, vid, bCreateIfAbsentFromCache, bSkipStoreToCache, null);
  }

  /**
   * A cached vertex is returned as is, even if its label differs from the one passed. On a miss, a
   * new vertex is built only when bCreateIfAbsentFromCache is true; otherwise null is returned.
   * The new vertex enters the cache unless there is no cache or bSkipStoreToCache is set. Example:
   * getInstance(opg, 7L, true, true) on a miss gives a fresh uncached vertex, so a second
   * identical call builds another distinct object.
   */
  public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid,
      boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache, String label) {
    OracleVertex ov = null;

    VertexCache vc = opg.getVertexCache();
    if (vc != null) {
      ov = (OracleVertex) vc.get(vid);
    }

    if (ov != null) {
      ms_log.debug("getInstance: fetched one vertex from the cache");
      return ov;
    }

    if (bCreateIfAbsentFromCache) {
      ov = new OracleVertex(opg, vid, label);
      if ((vc != null) && (!bSkipStoreToCache)) {
        ms_log.debug("getInstance: start a new vertex and put into the cache");
        vc.put(ov);
      }
      else {
        ms_log.debug("getInstance: start a new vertex. skip caching");
      }
    }
    else {
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }

    return ov;
  }

  /**
   * Builds the label clause appended after the id condition. It writes one placeholder per
   * non-null label and turns any null entry into an EL IS NULL test. Example: {"a", null, "b"}
   * gives " and ( EL IS NULL  or  EL in (?,?) ) ", {null} gives " and ( EL IS NULL ) ", and a null
   * or empty array gives an empty string, so no filter applies. The placeholder count must match
   * what the setArgs methods bind, and they skip nulls the same way.
   */
  private String generateLabel(String... labels) {
    StringBuilder sb = new StringBuilder(" and (");
    StringBuilder sbLbls = new StringBuilder();
    boolean bNullLbl = false;
    String szNullLbl = " EL IS NULL ";
    if (labels != null && labels.length > 0) {
      sbLbls.append(" EL in (");
    }
    else {
      return ("");
    }
    int iCount = 0;
    for (String szLbl : labels) {
      if (szLbl == null) {
        bNullLbl = true;
        continue;
      }
      if (iCount > 0)
        sbLbls.append(",");
      sbLbls.append("?");
      iCount++;
    }
    sbLbls.append(") ");
    if (iCount == 0 && bNullLbl) {
      return sb.append(szNullLbl).append(") ").toString();
    }

    if (!bNullLbl) {
      return sb.append(sbLbls).append(") ").toString();
    }
    else {
      return sb.append(szNullLbl).append(" or ").append(sbLbls).append(") ").toString();
    }
  }

  /**
   * Binds the vertex id as parameter 1 and each non-null label after it as a national character
   * string, then runs the query. Nulls are skipped because generateLabel wrote no placeholder for
   * them. The caller must close the returned result set and the statement.
   */
  ResultSet setArgs(PreparedStatement ps, String vid, String... labels) throws SQLException {
    int iCount = 1;
    ps.setString(iCount++, vid);
    if (labels != null && labels.length > 0) {
      for (String szLbl : labels) {
        if (szLbl != null) {
          ((OraclePreparedStatement) ps).setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }
    ResultSet rs = ps.executeQuery();
    return rs;
  }

  /**
   * Two-id variant for the "(DVID=? or SVID=?)" form, where both ids come before the labels. With
   * labels {"a","b"} the positions are vid=1, vid2=2, a=3, b=4.
   */
  ResultSet setArgs(PreparedStatement ps, String vid, String vid2, String... labels)
      throws SQLException {
    int iCount = 1;
    ps.setString(iCount++, vid);
    ps.setString(iCount++, vid2);

    if (labels != null && labels.length > 0) {
      for (String szLbl : labels) {
        if (szLbl != null) {
          ((OraclePreparedStatement) ps).setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }
    ResultSet rs = ps.executeQuery();
    return rs;
  }

  /**
   * Matches the union query, where each branch has its own id test followed by its own label
   * clause, so the labels are bound twice. With labels {"a"} the positions are vid=1, a=2, vid2=3,
   * a=4.
   */
  ResultSet setArgsUnion(PreparedStatement ps, String vid, String vid2, String... labels)
      throws SQLException {
    int iCount = 1;
    ps.setString(iCount++, vid);
    if (labels != null && labels.length > 0) {
      for (String szLbl : labels) {
        if (szLbl != null) {
          ((OraclePreparedStatement) ps).setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }
    ps.setString(iCount++, vid2);
    if (labels != null && labels.length > 0) {
      for (String szLbl : labels) {
        if (szLbl != null) {
          ((OraclePreparedStatement) ps).setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }
    ResultSet rs = ps.executeQuery();
    return rs;
  }

  @Deprecated
  public Iterator<OracleEdgeBase> edges(Direction direction,
      OraclePropertyGraphBase.OptimizationFlag flag, String... labels) {
    // Flushes the graph's pending updates before querying, then delegates.
    m_opgRdbms.flushUpdates();
    return edgesNoFlush(direction, flag, labels);
  }

  /**
   * Runs the edge query without flushing. OUT matches SVID, IN matches DVID, and BOTH matches
   * either. Rows are ordered by eid, so rows sharing an eid come back adjacent.
   */
  @Deprecated
  Iterator<OracleEdgeBase> edgesNoFlush(Direction direction,
      OraclePropertyGraphBase.OptimizationFlag flag, String... labels) {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("edges: for vertex ", id() + " , start with direction and labels. Direction is "
          + direction);
      if (labels != null && labels.length > 0) {
        ms_log.debug("edges: labels specified ");
      }
      else {
        ms_log.debug("edges: no label specified ");
      }
    }

    // Empty label strings are replaced with OracleEdge.EMPTY_LBL in the caller's own array, so the
    // caller sees the changed array afterwards. Null entries are left for generateLabel to treat
    // as EL IS NULL.
    if (labels != null && labels.length > 0) {
      for (int i = 0; i < labels.length; i++) {
        if (labels[i] != null && labels[i].isEmpty()) {
          labels[i] = OracleEdge.EMPTY_LBL;
        }
      }
    }

    ResultSet rs = null;
    OracleEdgeIteratorImpl iterator = null;
    PreparedStatement ps = null;

    try {

      if (Direction.OUT.equals(direction)) {
        ms_log.debug("edges: OUT");

        StringBuilder sbQuery = new StringBuilder(
            "select /*+ parallel(1) */ eid,SVID,DVID,el,k,t,v,vn," + m_opgRdbms.processVT("vt")
                + ",vts,vte from ").append(m_opgRdbms.getEdgeTabName()).append(" where SVID=? ")
            .append(generateLabel(labels)).append(" order by eid ");

        ps = m_opgRdbms.getOracle().getConnection().prepareStatement(sbQuery.toString());

        rs = setArgs(ps, id().toString(), labels);
      }
      else if (Direction.IN.equals(direction)) {
        ms_log.debug("edges: IN");

        ps = m_opgRdbms
            .getOracle()
            .getConnection()
            .prepareStatement(
                "select /*+ parallel(1) */ eid,SVID,DVID,el,k,t,v,vn,"
                    + m_opgRdbms.processVT("vt") + ",vts,vte from "
                    + m_opgRdbms.getEdgeTabName() + " where DVID=? " + generateLabel(labels)
                    + " order by eid ");

        rs = setArgs(ps, id().toString(), labels);
      }
      else if (Direction.BOTH.equals(direction)) {
        ms_log.debug("edges: BOTH");

        StringBuilder sbQuery = new StringBuilder(
            "select /*+ parallel(1) */ eid,SVID,DVID,el,k,t,v,vn," + m_opgRdbms.processVT("vt")
                + ",vts,vte from ").append(m_opgRdbms.getEdgeTabName())
            .append(" where (DVID=? or SVID=?) ").append(generateLabel(labels))
            .append(" order by eid ");

        ps = m_opgRdbms.getOracle().getConnection().prepareStatement(sbQuery.toString());

        // Both placeholders of the disjunction take this vertex's id.
        rs = setArgs(ps, id().toString(), id().toString(), labels);
      }

      // On success the result set is not closed here; it stays open for the returned iterator to
      // read.
      iterator = new OracleEdgeIteratorImpl(m_opgRdbms, rs, flag);
      iterator.setQueryFetchSize(m_opgRdbms.getQueryFetchSize());

    }
    catch (SQLException e) {
      ms_log.error("edges:", e);
      // No iterator is returned on failure, so the result set and statement are closed here before
      // the exception is wrapped.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally {
      ms_log.debug("edges: done ________");
    }

    return iterator;
  }

  /**
   * Returns neighbouring vertices by selecting vertex rows whose vid is among the far endpoints of
   * this vertex's edges, ordered by VID. Unlike edgesNoFlush, every label, null or not, gets a
   * placeholder, and the id is bound as a long.
   */
  @Deprecated
  public Iterator<OracleVertexBase> vertices(Direction direction,
      OraclePropertyGraphBase.OptimizationFlag flag, String... labels) {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("vertices: start with direction and labels. Direction is ", direction);
    }

    // iLblCount counts every entry, null or not, and decides whether an el IN list is written at
    // all.
    int iLblCount = 0;
    if (labels != null && labels.length > 0) {
      for (int i = 0; i < labels.length; i++) {
        if (labels[i] != null && labels[i].isEmpty()) {
          labels[i] = OracleEdge.EMPTY_LBL;
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("vertices: label used is ", labels[i]);
          }

        }
        iLblCount++;
      }
    }

    m_opgRdbms.flushUpdates();

    ResultSet rs = null;
    PreparedStatement ps = null;
    OracleVertexIteratorImpl iterator = null;

    try {

      String szStmt = null;

      StringBuilder sb = new StringBuilder();

      sb.append(" select /*+ parallel(1) */ ").append(m_opgRdbms.getVerticesProjectedVars())
          .append(" from ").append(m_opgRdbms.getVertexTabName()).append(" where vid in (");

      if (direction.equals(Direction.OUT)) {
        sb.append("    select DVID from ").append(m_opgRdbms.getEdgeTabName())
            .append("     where ");
        if (iLblCount > 0) {
          sb.append(" el in (");
          int iCount = 0;
          for (int idx = 0; idx < labels.length; idx++) {
            if (++iCount == 1) {
              sb.append("?");
            }
            else {
              sb.append(",?");
            }
          }
          sb.append(" ) and ");
        }
        sb.append(" SVID = ? ) order by VID ");
      }
      else if (direction.equals(Direction.IN)) {
        sb.append("    select SVID from ").append(m_opgRdbms.getEdgeTabName())
            .append("     where ");
        if (iLblCount > 0) {
          sb.append(" el in (");
          int iCount = 0;
          for (int idx = 0; idx < labels.length; idx++) {
            if (++iCount == 1) {
              sb.append("?");
            }
            else {
              sb.append(",?");
            }
          }
          sb.append(" ) and ");
        }
        sb.append(" DVID = ? ) order by VID ");
      }
      else {// BOTH
        // decode picks the far endpoint: when SVID equals the bound id the row yields DVID,
        // otherwise SVID. For an edge 5->9 queried from vertex 9, SVID 5 differs from 9, so the
        // result is 5.
        sb.append("    select decode(SVID, ?, DVID, SVID) from ")
            .append(m_opgRdbms.getEdgeTabName()).append("     where ");
        if (iLblCount > 0) {
          sb.append(" el in (");
          int iCount = 0;
          for (int idx = 0; idx < labels.length; idx++) {
            if (++iCount == 1) {
              sb.append("?");
            }
            else {
              sb.append(",?");
            }
          }
          sb.append(" ) and ");
        }
        sb.append(" (DVID=? or SVID = ?)) order by VID ");
      }

      szStmt = sb.toString();

      ps = m_opgRdbms.getOracle().getConnection().prepareStatement(szStmt);

      // Binding follows placeholder order in the text. For BOTH with labels {"a","b"} the
      // positions are decode id=1, a=2, b=3, DVID id=4, SVID id=5. For OUT or IN with no labels,
      // only position 1 is used.
      int iCount = 0;

      if (direction.equals(Direction.BOTH)) {
        // SVID
        iCount++;
        ps.setLong(iCount, ((java.lang.Long) id()).longValue());
      }
      if (iLblCount > 0) {

        for (String szLabel : labels) {
          ((OraclePreparedStatement) ps).setFormOfUse(++iCount,
              OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount, szLabel);
        }
      }
      iCount++;
      ps.setLong(iCount, ((java.lang.Long) id()).longValue());

      if (direction.equals(Direction.BOTH)) {
        iCount++;
        ps.setLong(iCount, ((java.lang.Long) id()).longValue());
      }

      rs = ps.executeQuery();
      iterator = new OracleVertexIteratorImpl(m_opgRdbms, rs, flag);
      iterator.setQueryFetchSize(m_opgRdbms.getQueryFetchSize());

    }
    catch (SQLException e) {
      ms_log.error("vertices:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally {
      ms_log.debug("vertices: done .................... ");
    }

    return iterator;

  }

  /**
   * Counts distinct edge ids rather than rows, so an edge stored in several rows counts once.
   */
  @Deprecated
  public long degree(Direction direction, String... labels) {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("degree: for vertex ", id() + " , start with direction and labels. Direction is "
          + direction);
      if (labels != null && labels.length > 0) {
        ms_log.debug("edges: labels specified ");
      }
      else {
        ms_log.debug("degree: no label specified ");

      }
    }

    if (labels != null && labels.length > 0) {
      for (int i = 0; i < labels.length; i++) {
        if (labels[i] != null && labels[i].isEmpty()) {
          labels[i] = OracleEdge.EMPTY_LBL;
        }
      }
    }

    m_opgRdbms.flushUpdates();

    ResultSet rs = null;
    PreparedStatement ps = null;

    try {

      if (Direction.OUT.equals(direction)) {
        ms_log.debug("degree: OUT");
        StringBuilder sbQuery = new StringBuilder(
            "select count(*) from (select distinct eid from ").append(m_opgRdbms.getEdgeTabName())
            .append(" where SVID=? ").append(generateLabel(labels)).append(" )");

        ms_log.debug("degree: Dir=OUT query stmt ", sbQuery.toString());

        ps = m_opgRdbms.getOracle().getConnection().prepareStatement(sbQuery.toString());

        rs = setArgs(ps, id().toString(), labels);
      }
      else if (Direction.IN.equals(direction)) {
        ms_log.debug("degree: IN");

        ps = m_opgRdbms
            .getOracle()
            .getConnection()
            .prepareStatement(
                "select count(*) from (select distinct eid from "
                    + m_opgRdbms.getEdgeTabName() + " where DVID=? " + generateLabel(labels)
                    + ")");

        rs = setArgs(ps, id().toString(), labels);
      }
      else if (Direction.BOTH.equals(direction)) {
        ms_log.debug("degree: BOTH");

        StringBuilder sbQuery = null;

        // Parameters chooses between one disjunctive query and a union of an IN query and an OUT
        // query. The union removes duplicate eids, so a self-loop whose SVID and DVID are both
        // this vertex counts once in either form.
        if (Parameters.getInstance().getUseDisjunctionInGetDegree()) {
          sbQuery = new StringBuilder("select count (*) from (select distinct eid from ")
              .append(m_opgRdbms.getEdgeTabName()).append(" where (DVID=? or SVID=?) ")
              .append(generateLabel(labels)).append(" )");
          ms_log.debug("degree: Dir=BOTH query stmt ", sbQuery.toString());

          ps = m_opgRdbms.getOracle().getConnection().prepareStatement(sbQuery.toString());
          rs = setArgs(ps, id().toString(), id().toString(), labels);
        }
        else {
          sbQuery = new StringBuilder("select count (*) from ((select eid from ")
              .append(m_opgRdbms.getEdgeTabName()).append(" where DVID=? ")
              .append(generateLabel(labels)).append(" )")
              .append(" union ( select eid from ").append(m_opgRdbms.getEdgeTabName())
              .append(" where SVID=? ").append(generateLabel(labels)).append(" ))");
          ms_log.debug("degree: Dir=BOTH query stmt ", sbQuery.toString());

          ps = m_opgRdbms.getOracle().getConnection().prepareStatement(sbQuery.toString());
          // Needs the union binder because each branch repeats the label placeholders.
          rs = setArgsUnion(ps, id().toString(), id().toString(), labels);
        }
      }

      // A count(*) query yields one row, so the zero fallback is reached only when no direction
      // branch ran and rs stayed null.
      if (rs != null && rs.next()) {
        return (rs.getLong(1));
      }
      else {
        ms_log.debug("degree: no elements found, return 0");
      }

    }
    catch (SQLException e) {
      ms_log.error("degree:", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally {
      // Runs after the return above as well, so the statement and result set are closed on every
      // path.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      ms_log.debug("degree: done ________");
    }

    return 0;

  }

  /**
   * Synchronized so concurrent first calls share a single placeholder. Every caller gets the same
   * object, marked as created under an optimization flag.
   */
  public static synchronized OracleVertex getEmptyInstance() {
    if( ms_emptyVertex == null ) {
      ms_emptyVertex = new OracleVertex();
      ms_emptyVertex.setCreatedWithOptFlag(true);
    }
    return ms_emptyVertex;
  }
}
