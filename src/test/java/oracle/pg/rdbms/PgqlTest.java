/*
 * Checks PGQL translation and execution for graphs opened through TestGraphs. Translation is
 * checked by its SQL text, the hints in the outer wrapper and the list of bind values; for
 * execution the test queues rows under a fragment of the translated SQL, along with rows for the
 * vertex and edge lookups that reading a row triggers. Results are read both as an iterable of
 * rows and through a cursor with typed getters; once the cursor is used, getResults is refused.
 * Each test opens a graph under its own name.
 */
package oracle.pg.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pgql.lang.PgqlException;

/** The PGQL jobs (translate, execute, iterate, cursor, binds, close) on the stand-in database. */
public class PgqlTest
{
  /** Column names C1..Cn of a translated query. */
  private static String[] cols(int n)
  {
    // Column names C1 to Cn, to match the aliases the translation gives its select list.
    String[] a = new String[n];
    for (int i = 0; i < n; i++)
      a[i] = "C" + (i + 1);
    return a;
  }

  @Test
  public void translateAdHocAndPrepared() throws Exception
  {
    OraclePropertyGraph opg = TestGraphs.open("PGT1");
    String pgql = "SELECT v, e.weight, ID(w) AS wid FROM MATCH (v:Person)-[e:knows]->(w) WHERE v.name = 'Ann' LIMIT 5";

    OraclePgqlSqlTrans t = OraclePgqlExecutionFactory.createStatement(opg).translateQuery(pgql, null);
    String sql = t.getSqlTranslation();
    // With no options, the wrapper carries DYNAMIC_SAMPLING(2) and no parallel hint.
    assertTrue(sql, sql.startsWith("SELECT /*+ DYNAMIC_SAMPLING(2) */ * FROM (SELECT "));
    assertTrue(sql, sql.contains("FROM (SELECT DISTINCT VID FROM " + opg.getVertexTabName() + ") V1"));
    assertTrue(sql, sql.contains("E2.SVID = V1.VID AND E2.DVID = V3.VID"));
    // The bind list holds the property names first, then the labels, then the literal Ann and the
    // limit 5 as a Long, so no literal is written into the SQL.
    assertEquals(Arrays.asList("name", "weight", "Person", "knows", "Ann", 5L), t.getSqlBvList());
    OraclePgqlColumnDescriptor[] rt = t.getReturnTypes();
    assertEquals(3, rt.length);
    assertEquals(OraclePgqlColumnDescriptor.Type.VERTEX, rt[0].getColType());
    assertEquals("e.weight", rt[1].getColName());
    assertEquals(OraclePgqlColumnDescriptor.Type.VALUE, rt[1].getColType());
    assertEquals("wid", rt[2].getColName());

    // prepared, with parallel degree, sampling level and row limit in the wrapper
    OraclePgqlPreparedStatement ps = OraclePgqlExecutionFactory.prepareStatement(opg, "SELECT v FROM MATCH (v) WHERE ID(v) = ?");
    ps.setLong(1, 42L);
    // The arguments 4, 1 and 10 become PARALLEL(4), DYNAMIC_SAMPLING(1) and the outer ROWNUM <=
    // 10.
    OraclePgqlSqlTrans pt = ps.translateQuery(4, 1, 10, null);
    assertTrue(pt.getSqlTranslation(), pt.getSqlTranslation().startsWith("SELECT /*+ PARALLEL(4) DYNAMIC_SAMPLING(1) */ * FROM (SELECT V1.VID AS C1 FROM"));
    assertTrue(pt.getSqlTranslation(), pt.getSqlTranslation().endsWith("WHERE (V1.VID = ?)) WHERE ROWNUM <= 10"));
    // ID(v) maps to V1.VID, so the only bind is the value 42.
    assertEquals(Arrays.asList((Object) 42L), pt.getSqlBvList());
    // StandInDatabase records nothing, so translateQuery sends no statement.
    assertTrue("translation alone runs nothing", StandInDatabase.executed().isEmpty());
  }

  @Test
  public void executeAndIterateRowsAsObjects() throws Exception
  {
    OraclePropertyGraph opg = TestGraphs.open("PGT2");
    OraclePgqlStatement st = OraclePgqlExecutionFactory.createStatement(opg);
    // Ten columns for four projections; the values checked below are vertex 1, edge 10, the name
    // Ann with value type 1, and w's id 2 given as a BigDecimal.
    StandInDatabase.queueRows("E2.SVID = V1.VID", cols(10),
        new Object[] { new BigDecimal("1"), new BigDecimal("10"), 1, "Ann", null, null, 7, null, new BigDecimal("2"), null });
    StandInDatabase.queueRows("where VID = ?", new String[] { "vid", "vl", "k", "t", "v", "vn", "vt", "vts", "vte" },
        new Object[] { 1L, "person", "name", 1, "Ann", null, null, null, null });
    // Answers the edge lookup, giving its ends 1 and 2, label knows and weight 0.5.
    StandInDatabase.queueRows("where EID = ?", new String[] { "svid", "dvid", "el", "k", "t", "v", "vn", "vt", "vts", "vte" },
        new Object[] { 1L, 2L, "knows", "weight", 4, null, 0.5, null, null, null });

    OraclePgqlResultSet rs = st.executeQuery("SELECT v, e, v.name, ID(w) FROM MATCH (v)-[e]->(w)", "EDGE_SET_PARTIAL");
    List<StandInDatabase.Executed> sent = TestGraphs.sent("E2.SVID = V1.VID");
    assertEquals(1, sent.size());
    assertTrue(sent.get(0).sql, sent.get(0).sql.startsWith("SELECT /*+ DYNAMIC_SAMPLING(2) */ * FROM (SELECT V1.VID AS C1, E2.EID AS C2, P1.T AS C3"));
    // Only the property name is bound; the match itself has no labels or literals.
    assertEquals(Arrays.asList((Object) "name"), sent.get(0).binds);

    Iterator<OraclePgqlResult> it = rs.getResults().iterator();
    assertTrue(it.hasNext());
    OraclePgqlResult row = it.next();
    OracleVertex v = (OracleVertex) row.getValue(1);
    assertEquals(1L, v.id());
    assertEquals("Ann", v.<Object>value("name"));
    assertEquals(Arrays.asList((Object) 1L), TestGraphs.sent("where VID = ?").get(0).binds);
    OracleEdge e = (OracleEdge) row.getValue(2);
    assertEquals(10L, e.id());
    assertEquals("knows", e.label());
    assertEquals(Double.valueOf(0.5), e.<Object>value("weight"));
    assertEquals(2L, e.inVertex().id());
    // EDGE_SET_PARTIAL: a vertex read back, and both ends of an edge, are flagged partial
    assertTrue(v.isPartial() && ((OracleVertex) e.inVertex()).isPartial() && ((OracleVertex) e.outVertex()).isPartial());
    assertEquals(OraclePgqlColumnDescriptor.Type.EDGE, row.getColumnType(2));
    assertEquals("Ann", row.getValue(3));
    assertEquals(1, row.getValueType(3));
    // The id arrives as BigDecimal 2 and comes back as the Long 2.
    assertEquals(2L, row.getValue(4));
    assertFalse(it.hasNext());
  }

  @Test
  public void cursorTypedGettersAndMetadata() throws Exception
  {
    OraclePropertyGraph opg = TestGraphs.open("PGT3");
    Timestamp ts = Timestamp.valueOf("2020-01-02 03:04:05");
    // Two rows over seventeen columns: Ann with age 30, score 1.5 and a since time, and Bob with
    // no age and Y in the score column.
    StandInDatabase.queueRows("P4.K = ?", cols(17),
        new Object[] { 1, "Ann", null, null, 2, null, 30, null, 4, null, 1.5, null, 5, null, null, ts, 1L },
        new Object[] { 1, "Bob", null, null, 0, null, null, null, 6, "Y", null, null, 0, null, null, null, 2L });
    OraclePgqlResultSet rs = OraclePgqlExecutionFactory.createStatement(opg)
        .executeQuery("SELECT v.name, v.age, v.score AS score, v.since, v FROM MATCH (v)", null);

    OraclePgqlResultSetMetaData md = rs.getMetaData();
    assertEquals(5, md.getColumnCount());
    // Column 3 is named by its alias; columns without an alias are named by their text, such as
    // v.age at 458.
    assertEquals("score", md.getColumnName(3));
    assertEquals(OraclePgqlColumnDescriptor.Type.VERTEX, md.getColumnType(5));

    assertTrue(rs.next());
    assertEquals("Ann", rs.getString(1));
    assertEquals(Integer.valueOf(30), rs.getInteger("v.age"));
    assertEquals(Double.valueOf(1.5), rs.getDouble("score"));
    assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5), rs.getTimestamp(4));
    // with the offset of the session (the stand-in's session runs in this JVM's zone)
    assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5).atOffset(ZoneId.systemDefault().getRules().getOffset(Instant.now())),
        rs.getTimestampWithTimezone("v.since"));
    assertEquals(2, rs.getValueType(2));
    assertTrue(rs.last());
    assertEquals("Bob", rs.getString("v.name"));
    // Bob's null age comes back as a null Integer, not zero.
    assertEquals(null, rs.getInteger(2));
    assertEquals(Boolean.TRUE, rs.getBoolean(3));
    assertTrue(rs.previous());
    assertEquals("Ann", rs.getObject(1));
    assertTrue(rs.absolute(2));
    // From row 2 of 2, a step of one goes past the end and returns false.
    assertFalse(rs.relative(1));
    rs.beforeFirst();
    assertTrue(rs.first());

    // refused: a vertex through getObject, an unknown name, a cast without conversion, the iterable
    // after cursor access
    for (String bad : new String[] { "vertex", "name", "cast" }) {
      try {
        switch (bad) {
        case "vertex": rs.getObject(5); break;
        case "name": rs.getString("nope"); break;
        // Column 2 holds an integer, and getLong does not convert it.
        default: rs.getLong(2); break;
        }
        fail(bad);
      } catch (PgqlException ex) {
        // expected
      }
    }
    try {
      // Cursor methods were used above, so the iterable is refused with SQLException, not
      // PgqlException.
      rs.getResults();
      fail("iterable after cursor");
    } catch (SQLException ex) {
      // expected
    }
  }

  @Test
  public void prepareAndBindEachType() throws Exception
  {
    OraclePropertyGraph opg = TestGraphs.open("PGT4");
    OraclePgqlPreparedStatement ps = OraclePgqlExecutionFactory.prepareStatement(opg,
        "SELECT v FROM MATCH (v) WHERE v.a = ? AND v.b = ? AND v.c = ? AND v.d > ? AND v.e = ? AND v.f = ? AND v.g < ?");
    Timestamp ts = Timestamp.valueOf("2021-05-06 07:08:09");
    ps.setInt(1, 7);
    ps.setLong(2, 8L);
    ps.setDouble(3, 1.25);
    ps.setFloat(4, 2.5f);
    ps.setString(5, "x");
    ps.setBoolean(6, true);
    ps.setTimestamp(7, ts);
    ps.executeQuery(null);

    StandInDatabase.Executed ex = TestGraphs.sent("P7.K = ?").get(0);
    // The comparison column follows the bound type: VN for numbers, V for the string and the
    // boolean, VT for the timestamp.
    assertTrue(ex.sql, ex.sql.contains("(P1.VN = ? AND P2.VN = ? AND P3.VN = ? AND P4.VN > ? AND P5.V = ? AND P6.V = ? AND P7.VT < ?)"));
    // Seven property names come first, then the values in parameter order; the float stays a Float
    // and true is bound as Y.
    assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g", 7, 8L, 1.25, 2.5f, "x", "Y", ts), ex.binds);

    // bound again after the first run: the cached translation runs with the new value, here with
    // a parallel degree, a sampling level and a row limit
    StandInDatabase.clear();
    ps.setString(5, "y");
    // The SQL shows 4, 1 and 10 as PARALLEL(4), DYNAMIC_SAMPLING(1) and ROWNUM <= 10 in an extra
    // wrapping select.
    ps.executeQuery(30, 4, 7L, 1, 10, null);
    ex = TestGraphs.sent("P7.K = ?").get(0);
    assertTrue(ex.sql, ex.sql.startsWith("SELECT /*+ PARALLEL(4) DYNAMIC_SAMPLING(1) */ * FROM (SELECT * FROM (SELECT V1.VID AS C1 FROM "));
    assertTrue(ex.sql, ex.sql.endsWith(") WHERE ROWNUM <= 10)"));
    // Seven names and four earlier values put parameter 5 at bind index 11.
    assertEquals("y", ex.binds.get(11));
  }

  @Test
  public void closeResultSetsAndStatement() throws Exception
  {
    OraclePropertyGraph opg = TestGraphs.open("PGT5");
    OraclePgqlStatement st = OraclePgqlExecutionFactory.createStatement(opg);
    Object[][] rows = { { 1L }, { 2L } };
    OraclePgqlResultSet[] rs = new OraclePgqlResultSet[3];
    for (int i = 0; i < rs.length; i++) {
      // Rows are queued before each run because each queued set answers one query.
      StandInDatabase.queueRows("V1.VID AS C1", cols(1), rows);
      rs[i] = st.executeQuery("SELECT v FROM MATCH (v)", null);
    }
    rs[0].close();
    assertFalse(rs[0].next());
    // Closing the statement also ends the two result sets still open, so their next() returns
    // false.
    st.close();
    assertFalse(rs[1].next());
    assertFalse(rs[2].next());
    // All three queries were sent before any close.
    assertEquals(3, TestGraphs.sent("V1.VID AS C1").size());
  }
}
