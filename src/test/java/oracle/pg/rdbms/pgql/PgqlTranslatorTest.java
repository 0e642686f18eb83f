/*
 * Checks, with JUnit, what the PGQL-to-SQL translator makes of queries over one fixed query
 * context. Each test translates a query through the tr helpers. It then asserts on fragments of
 * the SQL text, the ordered bind-value list, the column descriptors or the exception message.
 * Pattern variables are numbered by position, so (a)-[e]->(b) gives V1, E2, V3. The last test also
 * sets options on the context and clears them again with null.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The translator's rules: labels, directions, bound filters, projection layout, refusals, options. */
public class PgqlTranslatorTest
{
  /**
   * Of these tables only S.GVT$ appears in the asserted SQL, where it serves both vertex-label
   * lookups and property joins.
   */
  private final QueryContext m_ctx = QueryContext.getQueryContext(null, "G", "S", "S.GGE$", "S.GGT$", "S.GVT$", "S.GVD$");

  private PgqlSqlQueryTrans tr(String szPgql, BindValueInfo bv) throws PgqlToSqlException
  {
    return PgqlTranslator.getPgqlTranslator(m_ctx).translateQuery(szPgql, bv);
  }

  private PgqlSqlQueryTrans tr(String szPgql) throws PgqlToSqlException
  {
    // A fresh BindValueInfo binds nothing, so this overload suits only queries without ?
    // parameters.
    return tr(szPgql, BindValueInfo.getBindValueInfo());
  }

  private static void assertHas(String szSql, String szPart)
  {
    assertTrue(szSql, szSql.contains(szPart));
  }

  @Test
  public void labelsBecomeBoundConditions() throws Exception
  {
    PgqlSqlQueryTrans t = tr("SELECT a FROM MATCH (a:Person)-[e:knows]->(b), (b)-[:likes]->(c)");
    String sql = t.getSqlTranslation();
    // Vertex labels become a lookup in S.GVT$, and edge labels a test on the edge's EL column. The
    // unnamed edge still takes the number E4, and b, met a second time, keeps V3.
    assertHas(sql, "V1.VID IN (SELECT VID FROM S.GVT$ WHERE VL = ?)");
    assertHas(sql, "E2.EL = ?");
    assertHas(sql, "E4.EL = ?");
    // Labels travel as bind values in pattern order and are never inlined in the SQL text.
    assertEquals(Arrays.asList("Person", "knows", "likes"), t.getSqlBvList());
    assertFalse(sql, sql.contains("Person"));
  }

  @Test
  public void directionPicksSourceAndDestination() throws Exception
  {
    // With -> the left vertex V1 is the source (SVID) and the right vertex V3 the destination; <-
    // swaps them.
    assertHas(tr("SELECT a FROM MATCH (a)-[e]->(b)").getSqlTranslation(), "E2.SVID = V1.VID AND E2.DVID = V3.VID");
    assertHas(tr("SELECT a FROM MATCH (a)<-[e]-(b)").getSqlTranslation(), "E2.SVID = V3.VID AND E2.DVID = V1.VID");
    assertHas(tr("SELECT a FROM MATCH (a)->(b)").getSqlTranslation(), "E2.SVID = V1.VID AND E2.DVID = V3.VID");
    // a chain: b is the destination of the first edge and the source of the second
    assertHas(tr("SELECT a FROM MATCH (a)<-(b)->(c)").getSqlTranslation(),
        "E2.SVID = V3.VID AND E2.DVID = V1.VID AND E4.SVID = V3.VID AND E4.DVID = V5.VID");
  }

  @Test
  public void boundFilterComparesTheColumnOfItsType() throws Exception
  {
    BindValueInfo bv = BindValueInfo.getBindValueInfo();
    Timestamp ts = Timestamp.valueOf("2020-01-01 00:00:00");
    bv.setInt(1, 5);
    bv.setString(2, "x");
    bv.setTimestamp(3, ts);
    bv.setBoolean(4, false);
    PgqlSqlQueryTrans t = tr("SELECT a FROM MATCH (a) WHERE (a.n >= ? OR a.s <> ?) AND NOT a.t < ? AND a.f = ? AND ID(a) = 9", bv);
    // Each property reference joins its own alias, P1 to P4 in order of appearance. The bound
    // value's type picks the column: the int on VN, the String and the boolean on V, the Timestamp
    // on VT.
    assertHas(t.getSqlTranslation(), "WHERE ((P1.VN >= ? OR P2.V <> ?) AND NOT P3.VT < ? AND P4.V = ? AND V1.VID = ?)");
    List<Object> binds = t.getSqlBvList();
    // Property keys are bound before the filter values. false binds as "N", the int stays an
    // Integer, and the literal 9 becomes 9L.
    assertEquals(Arrays.asList("n", "s", "t", "f", 5, "x", ts, "N", 9L), binds);

    // the list reads the values when read: a value bound again reaches a translation already made
    bv.setInt(1, 6);
    assertEquals(6, binds.get(4));

    // property with property: numbers on VN, else strings on V
    assertHas(tr("SELECT a FROM MATCH (a) WHERE a.x = a.y").getSqlTranslation(),
        "((P1.VN = P2.VN) OR (P1.VN IS NULL AND P2.VN IS NULL AND P1.V = P2.V))");

    BindValueInfo one = BindValueInfo.getBindValueInfo();
    one.setLong(1, 1L);
    try {
      // Only parameter 1 has a value, so translation fails on parameter 2.
      tr("SELECT a FROM MATCH (a) WHERE a.x = ? AND a.y = ?", one);
      fail("second parameter has no value");
    } catch (PgqlToSqlException ex) {
      assertEquals("No value bound to parameter 2", ex.getMessage());
    }
  }

  @Test
  public void projectionColumnLayout() throws Exception
  {
    PgqlSqlQueryTrans t = tr("SELECT a, a.name, ID(b) AS bid, e FROM MATCH (a)-[e]->(b) LIMIT 3");
    // A vertex or edge takes one column and a value four (type code, V, VN, VT): a is C1, a.name
    // C2 to C5, bid C6 to C9 and e C10. ID(b) has the constant type code 7 with the id in its VN
    // slot.
    assertTrue(t.getSqlTranslation(), t.getSqlTranslation().startsWith("SELECT V1.VID AS C1, P1.T AS C2, P1.V AS C3, P1.VN AS C4, "
        + "P1.VT AS C5, 7 AS C6, NULL AS C7, V3.VID AS C8, NULL AS C9, E2.EID AS C10 FROM "));
    assertHas(t.getSqlTranslation(), " LEFT OUTER JOIN S.GVT$ P1 ON (P1.VID = V1.VID AND P1.K = ?) WHERE ");
    // LIMIT 3 becomes a ROWNUM bound, with 3L bound last, after the property key "name".
    assertTrue(t.getSqlTranslation(), t.getSqlTranslation().endsWith(" AND ROWNUM <= ?"));
    assertEquals(Arrays.asList("name", 3L), t.getSqlBvList());

    // a vertex or edge has its id at offset + 1, a value its type code at offset
    PgqlColumnDescriptor[] c = t.getReturnTypes();
    String[] names = { "a", "a.name", "bid", "e" };
    PgqlColumnDescriptor.Type[] types = { PgqlColumnDescriptor.Type.VERTEX, PgqlColumnDescriptor.Type.VALUE,
        PgqlColumnDescriptor.Type.VALUE, PgqlColumnDescriptor.Type.EDGE };
    int[] offsets = { 0, 2, 6, 9 };
    assertEquals(4, c.length);
    for (int i = 0; i < c.length; i++) {
      assertEquals(names[i], c[i].getColName());
      assertEquals(types[i], c[i].getColType());
      assertEquals(names[i], offsets[i], c[i].getSqlOffset());
    }
  }

  @Test
  public void unsupportedConstructsAreRefusedByName() throws Exception
  {
    // Each case pairs a query with text that its exception message must contain.
    String[][] cases = {
      { "SELECT a FROM MATCH (a) ORDER BY a.x", "'ORDER'" },
      { "SELECT a FROM MATCH (a) GROUP BY a", "'GROUP'" },
      { "SELECT DISTINCT a FROM MATCH (a)", "'DISTINCT'" },
      { "SELECT * FROM MATCH (a)", "character '*'" },
      { "SELECT a FROM MATCH (a)-[e]-(b)", "undirected edge" },
      { "SELECT a FROM MATCH (a)-/:knows*/->(b)", "character '/'" },
      { "SELECT a FROM MATCH (a) WHERE a.x IS NULL", "'IS'" },
      { "SELECT b FROM MATCH (a)", "Unknown variable: b" },
      { "SELECT a FROM MATCH (a) WHERE a = 1", "comparison of a whole variable" },
      { "SELECT a FROM MATCH (a)-[a]->(b)", "both as vertex and edge: a" },
      { "SELECT a FROM MATCH (a) WHERE a.x = 'abc", "Unterminated string literal" },
    };
    for (String[] c : cases) {
      try {
        tr(c[0]);
        fail(c[0]);
      } catch (PgqlToSqlException ex) {
        assertTrue(c[0] + " -> " + ex.getMessage(), ex.getMessage().contains(c[1]));
      }
    }

    // Surrounding spaces and a trailing comma are accepted, null turns edgeSetPartial off again,
    // and a word that is not a known option fails with a message naming that word.
    PgqlUtils.setQueryOptions(m_ctx, " edge_set_partial, ");
    assertTrue(m_ctx.edgeSetPartial);
    PgqlUtils.setQueryOptions(m_ctx, null);
    assertFalse(m_ctx.edgeSetPartial);
    try {
      PgqlUtils.setQueryOptions(m_ctx, "EDGE_SET_PARTIAL PARALLEL");
      fail("unknown option");
    } catch (PgqlToSqlException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("PARALLEL"));
    }
  }
}
