/*
 * Drives OraclePropertyGraph, OracleVertex and OracleEdge against StandInDatabase and checks the
 * SQL text and binds the database was sent. Each test opens a graph, queues the rows or errors
 * that queries whose text holds a given fragment should get back, calls the graph, and then
 * compares the recorded statements picked out by TestGraphs.sent. Rows are built by vrow and erow
 * in the column orders of VCOLS and ECOLS, and all drains iterators into lists so the results can
 * be compared directly. StandInDatabase keeps its recordings between calls, so tests clear it
 * before the step whose statements they count.
 */
package oracle.pg.rdbms;

import static oracle.pg.rdbms.TestGraphs.ECOLS;
import static oracle.pg.rdbms.TestGraphs.VCOLS;
import static oracle.pg.rdbms.TestGraphs.elements;
import static oracle.pg.rdbms.TestGraphs.partitions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.StandInDatabase;
import oracle.jdbc.pool.StandInDatabase.Executed;
import oracle.pg.common.Direction;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase.OptimizationFlag;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pgx.config.PgRdbmsGraphConfig;

import org.junit.Before;
import org.junit.Test;

/** The graph core jobs of OraclePropertyGraph, OracleVertex and OracleEdge on the stand-in. */
public class GraphCoreTest
{
  /** The stand-in answers its default database version (19): vertex labels, tablespace sets. */
  @Before
  public void defaultVersion()
  {
    // Other tests set this property; clearing it here stops a version chosen there from changing
    // which features these graphs see.
    System.clearProperty("standin.db.major.version");
  }

  /**
   * Vertex-table row: vertex id, label, key, type code, text value, numeric value, then three null
   * columns; the seventh slot carries a timestamp, as the hand-built type 5 row in
   * readValueTypesFromRows shows.
   */
  static Object[] vrow(long vid, String vl, String k, int t, String v, Object vn)
  {
    return new Object[] {vid, vl, k, t, v, vn, null, null, null};
  }

  /**
   * Edge-table row of eleven values: edge id, source id, destination id, label, key, type code,
   * text value, numeric value, then three null columns.
   */
  static Object[] erow(long eid, long svid, long dvid, String el, String k, int t, String v, Object vn)
  {
    return new Object[] {eid, svid, dvid, el, k, t, v, vn, null, null, null};
  }

  /**
   * Consumes the iterator, so it cannot be read again; elements keep their iteration order.
   */
  static <T> List<T> all(Iterator<T> it)
  {
    List<T> list = new ArrayList<T>();
    while (it.hasNext())
      list.add(it.next());
    return list;
  }

  @Test
  public void openGraphCreatesTypesAndGraphTables() throws SQLException
  {
    // Clearing first makes the counts below see only the statements of this one open.
    StandInDatabase.clear();
    OraclePropertyGraph.getInstance(TestGraphs.oracle(), "hr", "g1", 16, 2, "TBS1", "TSET", "OPT");
    // Opening a graph sends four type creations before the graph itself is created.
    assertEquals(4, TestGraphs.sent("CREATE OR REPLACE TYPE").size());
    List<Executed> create = TestGraphs.sent("opg_apis.create_pg(");
    assertEquals(1, create.size());
    // The owner is upper-cased and quoted, and the two numbers come out swapped against the call:
    // the arguments 16, 2 are bound as 2, 16.
    assertEquals(Arrays.asList("\"HR\"", "g1", 2, 16, "TBS1", "TSET", "OPT"), create.get(0).binds);

    StandInDatabase.clear();
    // Without an owner, the owner still comes out as "SCOTT", and the two numbers default to 4 and
    // 8 with empty strings for the three text settings.
    OraclePropertyGraph.getInstance(TestGraphs.oracle(), "g2");
    assertEquals(Arrays.asList("\"SCOTT\"", "g2", 4, 8, "", "", ""),
                 TestGraphs.sent("opg_apis.create_pg(").get(0).binds);
  }

  @Test
  public void openGraphFromConfigSetsLabelsAndOwnsTheConnection() throws SQLException
  {
    Map<PgRdbmsGraphConfig.Field, Object> values = new EnumMap<>(PgRdbmsGraphConfig.Field.class);
    values.put(PgRdbmsGraphConfig.Field.NAME, "cfg");
    values.put(PgRdbmsGraphConfig.Field.JDBC_URL, TestGraphs.URL);
    values.put(PgRdbmsGraphConfig.Field.USERNAME, "scott");
    values.put(PgRdbmsGraphConfig.Field.PASSWORD, "tiger");
    values.put(PgRdbmsGraphConfig.Field.SECURITY_POLICY, "pol");
    values.put(PgRdbmsGraphConfig.Field.LABEL, "L1");
    values.put(PgRdbmsGraphConfig.Field.ROW_LABEL, "R1");
    values.put(PgRdbmsGraphConfig.Field.OPTIONS, "INMEMORY=T");
    StandInDatabase.clear();
    // Opening from a configuration sets the session labels under the security policy before the
    // graph is created.
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(new PgRdbmsGraphConfig(values));

    assertEquals(Arrays.asList("pol", "L1"), TestGraphs.sent("sa_session.set_label(").get(0).binds);
    assertEquals(Arrays.asList("pol", "R1"), TestGraphs.sent("sa_session.set_row_label(").get(0).binds);
    // The OPTIONS field of the configuration ends up as the last create_pg bind; the tablespace
    // binds stay empty.
    assertEquals(Arrays.asList("\"SCOTT\"", "cfg", 4, 8, "", "", "INMEMORY=T"),
                 TestGraphs.sent("opg_apis.create_pg(").get(0).binds);
    // The graph opened its own connection from the URL and credentials, so dispose closes it,
    // unlike close on a graph given a caller's connection.
    Connection conn = opg.getOracle().getConnection();
    opg.dispose();
    assertTrue(conn.isClosed());
  }

  @Test
  public void addVertexAndEdgeBindsEachValueType() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    OracleVertexBase v1 = opg.addVertexById(1L);
    v1.setLabel("person", false, false);
    // The ten values that follow are of ten different Java types; their type codes 1 to 10 in the
    // bind checks below follow this same order.
    v1.property("s", "Alice");
    v1.property("i", 31);
    v1.property("f", 1.5f);
    v1.property("d", 2.5d);
    v1.property("t", new Date(0L));
    v1.property("b", true);
    v1.property("l", 7L);
    v1.property("sh", (short) 3);
    v1.property("by", (byte) 4);
    v1.property("c", 'x');
    // The numeric string "2" resolves to the long id 2, as the vid bind of the second vertex write
    // shows.
    OracleVertexBase v2 = opg.addVertexById("2");
    OracleEdgeBase e = opg.addEdge(10L, v1, v2, "knows");
    e.property("since", 2010);
    opg.addEdge(11L, v2, v1, "");
    assertTrue(StandInDatabase.executed().isEmpty());   // queued until the flush
    opg.commit();

    // In a vertex write, binds 0 to 5 are owner, table, a 1, vertex id, label and TM9; bind 9
    // holds the keys, 10 the type codes, 11 the text values, 12 the numeric values.
    List<Executed> vs = TestGraphs.sent("pn_array := :10");
    assertEquals(2, vs.size());
    List<Object> b = vs.get(0).binds;
    assertEquals(Arrays.asList("\"SCOTT\"", "g1VT$", 1, 1L, "person", "TM9"), b.subList(0, 6));
    assertEquals(Arrays.asList("s", "i", "f", "d", "t", "b", "l", "sh", "by", "c"), elements(b.get(9)));
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), elements(b.get(10)));
    // Text, date, boolean and char go into the text array: the date as ISO-8601 UTC text and true
    // as "Y", while the numeric array holds null at those positions.
    assertEquals(Arrays.asList("Alice", null, null, null, "1970-01-01T00:00:00.000+00:00", "Y", null,
                               null, null, "x"), elements(b.get(11)));
    // Numbers go only into the numeric array, keeping their own Java types, with null in the text
    // array at the same positions.
    assertEquals(Arrays.asList(null, 31, 1.5f, 2.5d, null, null, 7L, (short) 3, (byte) 4, null),
                 elements(b.get(12)));
    assertEquals(2L, vs.get(1).binds.get(3));
    // A vertex without properties still gets a write, with an empty key array.
    assertEquals(Arrays.asList(), elements(vs.get(1).binds.get(9)));

    List<Executed> es = TestGraphs.sent("pvn_array := :16");
    assertEquals(2, es.size());
    // An edge write starts with owner, edge table, edge id, source id, destination id and label;
    // its keys are at bind 10 and numeric values at bind 13.
    assertEquals(Arrays.asList("\"SCOTT\"", "g1GE$", 10L, 1L, 2L, "knows"), es.get(0).binds.subList(0, 6));
    assertEquals(Arrays.asList("since"), elements(es.get(0).binds.get(10)));
    assertEquals(Arrays.asList(2010), elements(es.get(0).binds.get(13)));
    assertEquals(OracleEdge.EMPTY_LBL, es.get(1).binds.get(5));   // an empty label is stored as " "
  }

  @Test
  public void flushSendsTheQueueAndCommitOrRollbackEndTheTransaction() throws SQLException
  {
    final List<String> calls = new ArrayList<String>();
    // The proxy logs each commit and rollback with the count of statements already executed, so
    // the order of flush and transaction end can be checked.
    final OracleConnection real = TestGraphs.oracle().getConnection();
    OracleConnection conn = (OracleConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {OracleConnection.class}, (p, m, a) -> {
          if (m.getName().equals("commit") || m.getName().equals("rollback"))
            calls.add(m.getName() + " after " + StandInDatabase.executed().size());
          return m.invoke(real, a);
        });
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(new Oracle(conn), "tx");
    // Cleared after the open so the open's own statements do not enter the counts.
    StandInDatabase.clear();

    opg.addVertexById(1L).property("k", "v");
    opg.flushUpdates();
    assertEquals(1, TestGraphs.sent("pn_array := :10").size());
    opg.flushUpdates();                                   // nothing left to send
    assertEquals(1, TestGraphs.sent("pn_array := :10").size());

    opg.addVertexById(2L);
    int iBefore = StandInDatabase.executed().size();
    opg.rollback();                                       // leaves the queue as it is
    opg.commit();
    // The rollback is logged with the count taken before it, so it sent no statements and flushed
    // nothing.
    assertEquals("rollback after " + iBefore, calls.get(0));
    int iSent = StandInDatabase.executed().size();
    assertEquals("commit after " + iSent, calls.get(1));   // the flush goes first
    // The vertex added before the rollback is the second vertex write, so the queued work survived
    // the rollback and went out with the commit.
    assertEquals(2L, TestGraphs.sent("pn_array := :10").get(1).binds.get(3));
    // the first commit looks up the text index table under the owner's dictionary name
    assertEquals(Arrays.asList("TXIT$", "SCOTT"), TestGraphs.sent("from all_tables where").get(0).binds);
  }

  @Test
  public void getVertexAndEdgeBuildThemFromTheirRows() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    StandInDatabase.queueRows("where VID = ?", VCOLS,
        vrow(1L, "person", "name", 1, "Alice", null), vrow(1L, "person", "age", 2, null, 31));
    OracleVertex v = opg.getVertex(1L);
    assertEquals(Arrays.asList(1L), TestGraphs.sent("where VID = ?").get(0).binds);
    assertEquals("person", v.label());
    assertEquals("Alice", v.property("name").value());
    assertEquals(31, v.property("age").value());
    // The string "1" finds the cached object for the long id 1.
    assertSame(v, opg.getVertex("1"));                  // cached: no second query
    assertEquals(1, TestGraphs.sent("where VID = ?").size());

    // This query is answered without the EID column, so the first column name and the first row
    // value are both cut off.
    StandInDatabase.queueRows("where EID = ?", Arrays.copyOfRange(ECOLS, 1, ECOLS.length),
        Arrays.copyOfRange(erow(10L, 1L, 2L, "knows", "since", 2, null, 2010), 1, 11));
    OracleEdge e = opg.getEdge(10L);
    assertEquals(Arrays.asList(10L), TestGraphs.sent("where EID = ?").get(0).binds);
    assertEquals("knows", e.label());
    // The out vertex is the cached vertex 1 object, not a new one built from the edge row.
    assertSame(v, e.outVertex());
    assertEquals(2L, e.inVertex().id());
    assertEquals(2010, e.property("since").value());

    assertNull(opg.getVertex(5L));                      // no rows: no such id
    assertNull(opg.getEdge(50L));
    // Existing comment covers the hash; the binds below show the string and a null as the two
    // arguments of the hash call.
    assertNull(opg.getVertex("alice"));                 // not a number: its internal id is hashed
    assertEquals(Arrays.asList("alice", null), TestGraphs.sent("sys_op_combined_hash(:1)").get(0).binds);
    try {
      // A null id is refused before any query is sent.
      opg.getVertex(null);
      fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
    try {
      opg.getEdge(null);
      fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
  }

  @Test
  public void vertexEdgesNeighboursAndDegree() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    OracleVertex v = (OracleVertex) opg.getVertexInstance(1L, true, false);
    StandInDatabase.queueRows("where SVID=?", ECOLS,
        erow(10L, 1L, 2L, "knows", "since", 2, null, 2010), erow(11L, 1L, 3L, "knows", " ", 0, null, null));
    List<OracleEdgeBase> out = all(v.edges(Direction.OUT, null, "knows"));
    Executed q = TestGraphs.sent("where SVID=?").get(0);
    assertTrue(q.sql.contains("g1GE$"));
    // The edge query binds the vertex id as the text "1"; the neighbour query below binds it as
    // the long 1.
    assertEquals(Arrays.asList("1", "knows"), q.binds);
    assertEquals(2, out.size());
    assertEquals(3L, out.get(1).inVertex().id());
    assertEquals(2010, out.get(0).property("since").value());

    StandInDatabase.queueRows("decode(SVID, ?, DVID, SVID)", VCOLS, vrow(2L, "person", "name", 1, "Bob", null));
    List<OracleVertexBase> nb = all(v.vertices(Direction.BOTH, null, "knows"));
    // The id is bound once before the label and twice after it.
    assertEquals(Arrays.asList(1L, "knows", 1L, 1L), TestGraphs.sent("decode(SVID, ?, DVID, SVID)").get(0).binds);
    assertEquals("Bob", nb.get(0).property("name").value());

    StandInDatabase.queueRows("count (*)", new String[] {"C"}, new Object[] {3L});
    assertEquals(3L, v.degree(Direction.BOTH, "knows"));   // each branch of the union has its labels
    // The id and label pair appears twice, once per branch of the degree query.
    assertEquals(Arrays.asList("1", "knows", "1", "knows"), TestGraphs.sent("count (*)").get(0).binds);
  }

  @Test
  public void removeVertexAndEdge() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    OracleVertex v = (OracleVertex) opg.getVertexInstance(1L, true, false);
    OracleEdgeBase e = opg.getEdgeInstance(v, opg.getVertexInstance(2L, true, false), "knows", 10L, true, false);
    // The edge is removed before its vertex, so the edge walk answers with only edge 11.
    opg.removeEdge(e);
    // the edge walk of removeVertex builds the end vertices again; the removed one stays out
    StandInDatabase.queueRows("(DVID=? or SVID=?)", ECOLS, erow(11L, 2L, 1L, "knows", null, 0, null, null));
    opg.removeVertex(v);
    opg.removeVertex(null);                             // no-op
    opg.commit();
    // The commit deletes edge 10 by its edge id and vertex 1 by its vertex id.
    assertEquals(Arrays.asList(10L), TestGraphs.sent("where eid = :1").get(0).binds);
    assertEquals(Arrays.asList(1L), TestGraphs.sent("where VID = n").get(0).binds);
    assertNull(OracleVertex.getInstance(opg, 1L, false));   // gone from the cache
    assertNull(opg.getVertex(1L));

    // a commit that fails after the removal of vertex 3 was handed on keeps only what is left
    opg.removeVertex(opg.getVertexInstance(3L, true, false));
    OracleVertexBase w = opg.addVertexById(4L);
    // A plain Object has no type code, so the commit below fails while writing this value.
    w.property("k", new Object());
    try {
      opg.commit();
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("unsupported type"));
    }
    // With a string value the next commit succeeds, and exactly one vertex write goes out after
    // the clear.
    w.property("k", "v");
    StandInDatabase.clear();
    opg.commit();
    assertEquals(1, TestGraphs.sent("vertextab := :2").size());
  }

  @Test
  public void iterateVerticesAndEdgesOnTheGraphConnection() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    // partitions is set again before each read, as each iteration starts by asking for the
    // partition layout.
    partitions(8, 1);
    StandInDatabase.queueRows("order by vid", VCOLS, vrow(1L, "p", "name", 1, "A", null),
        vrow(1L, "p", "age", 2, null, 5), vrow(2L, "p", "name", 1, "B", null));
    List<OracleVertexBase> vs = all(opg.vertices());
    assertEquals(2, vs.size());
    // Keys keep the order of the rows: name first, then age.
    assertEquals(Arrays.asList("name", "age"), new ArrayList<>(vs.get(0).keys()));

    partitions(8, 1);
    StandInDatabase.queueRows("order by vid", VCOLS, vrow(1L, "p", "name", 1, "A", null),
        vrow(2L, "p", "name", 1, "B", null));
    // The SCN read restricts to vertices holding one of the given names, binding each name, and
    // the filter then keeps only vertex 2 of the two rows.
    vs = all(opg.verticesBySCN(77L, new String[] {"name", "age"}, v -> v.id().equals(2L), null));
    Executed q = TestGraphs.sent("as of scn 77").get(0);
    assertTrue(q.sql.contains("WHERE VID in (SELECT VID FROM \"SCOTT\".g1VT$ where ( K in ("));
    assertEquals(Arrays.asList("name", "age"), q.binds);
    assertEquals(1, vs.size());
    assertEquals(2L, vs.get(0).id());

    partitions(8, 1);
    StandInDatabase.queueRows("distinct vid", new String[] {"VID"}, new Object[] {3L}, new Object[] {4L});
    // With JUST_VERTEX_ID only the distinct ids are read, so the rows need just a VID column.
    vs = all(opg.verticesByPropertyKey(null, null, OptimizationFlag.JUST_VERTEX_ID));
    assertEquals(4L, vs.get(1).id());

    partitions(8, 1);
    StandInDatabase.queueRows("order by svid", ECOLS,
        erow(10L, 1L, 2L, "knows", "w", 4, null, 0.5d), erow(11L, 2L, 1L, " ", "w", 4, null, 1.5d));
    // A stored label of " " reads back as empty, so only edge 11 passes the filter and its weight
    // 1.5 comes back.
    List<OracleEdgeBase> es = all(opg.edgesByPropertyKey(new String[] {"w"}, ed -> ed.label().isEmpty(), null));
    assertEquals(Arrays.asList("w"), TestGraphs.sent("order by svid").get(0).binds);
    assertEquals(1, es.size());
    assertEquals(1.5d, es.get(0).property("w").value());

    // a filter that creates no objects hands out the shared empty edge
    partitions(8, 1);
    StandInDatabase.queueRows("order by svid", ECOLS, erow(10L, 1L, 2L, "knows", "w", 4, null, 0.5d));
    assertSame(OracleEdge.getEmptyInstance(),
               opg.edgesByPropertyKey(null, ed -> true, OptimizationFlag.DO_NOT_CREATE_OBJECT).next());
  }

  @Test
  public void iteratePartitionedOverSeveralConnections() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    Connection[] conns = {TestGraphs.oracle().getConnection(), TestGraphs.oracle().getConnection(),
                          TestGraphs.oracle().getConnection()};
    // Iterator i reads partition i + 1: p1 gives vertex 2, p2 gives vertices 1 and 3.
    partitions(2, 3);                                    // 2 partitions: the third connection is idle
    StandInDatabase.queueRows("partition (p1)", VCOLS, vrow(2L, "p", "k", 1, "a", null));
    StandInDatabase.queueRows("partition (p2)", VCOLS, vrow(1L, "p", "k", 1, "b", null),
                              vrow(3L, "p", "k", 1, "c", null));
    Iterator<OracleVertexBase>[] its = opg.verticesPartitioned(conns, null, false, 0, new String[] {"k"}, null, null);
    assertEquals(2, its.length);
    assertEquals(2L, all(its[0]).get(0).id());
    assertEquals(2, all(its[1]).size());
    assertEquals(Arrays.asList("k"), TestGraphs.sent("partition (p2)").get(0).binds);

    // as of an SCN, with property names: the flashback clause follows the partition
    StandInDatabase.clear();
    partitions(2, 8);
    opg.verticesPartitioned(conns, 77L, new String[] {"k"});
    opg.edgesPartitioned(conns, true, 77L, new String[] {"k"});
    // Vertices and edges each query two partitions, so four statements carry the flashback clause.
    assertEquals(4, TestGraphs.sent("as of scn 77 where").size());

    // a failing partition query fails the read
    StandInDatabase.clear();
    partitions(2, 3);
    StandInDatabase.queueError("partition (p2)", new SQLException("ORA-00942", "42000", 942));
    try {
      // The ORA-00942 of partition p2 comes back wrapped in an OraclePropertyGraphException whose
      // message keeps the code.
      opg.verticesPartitioned(conns, false, 0);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("ORA-00942"));
    }

    StandInDatabase.clear();
    // With no partitions, the three connections each take one remainder of EID mod 3: edge 4 has
    // remainder 1, so it lands in the second iterator and the first stays empty.
    partitions(0, 1);                                    // no partitions: split by mod(eid)
    StandInDatabase.queueRows("mod(EID, 3)=1", ECOLS, erow(4L, 1L, 2L, "e", "w", 2, null, 1));
    Iterator<OracleEdgeBase>[] eits = opg.edgesPartitioned(conns, true, 0);
    assertEquals(3, eits.length);
    assertEquals(0, all(eits[0]).size());
    assertEquals(4L, all(eits[1]).get(0).id());
  }

  @Test
  public void findVerticesAndEdgesByPropertyValue() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    StandInDatabase.queueRows("where k = ?", VCOLS, vrow(1L, "p", "name", 1, "Alice", null));
    List<OracleVertexBase> vs = all(opg.verticesByProperty("name", "Alice", String.class, false, false));
    Executed q = TestGraphs.sent("where k = ?").get(0);
    // A String value is compared in the text column with type 1, an Integer in the numeric column
    // with type 2.
    assertTrue(q.sql.contains("V=? and T=1"));
    assertEquals(Arrays.asList("name", "Alice"), q.binds);
    assertEquals("Alice", vs.get(0).property("name").value());

    StandInDatabase.queueRows("where k = ?", ECOLS, erow(10L, 1L, 2L, "knows", "since", 2, null, 2010));
    List<OracleEdgeBase> es = all(opg.edgesByProperty("since", 2010, Integer.class, false, false));
    q = TestGraphs.sent("where k = ?").get(1);
    assertTrue(q.sql.contains("VN=? and T=2"));
    assertEquals(Arrays.asList("since", 2010), q.binds);
    assertEquals(10L, es.get(0).id());

    // the condition and the bound value follow the value's type as it is stored
    Object[][] cases = {{"A%", "V like ? and T=1", "A%"}, {false, "V=? and T=6", "N"},
                        {'c', "V=? and T=10", "c"}, {new Date(5L), "VT=? and T=5", new Timestamp(5L)},
                        {(short) 2, "VN=? and T=8", (short) 2}};
    for (Object[] c : cases) {
      StandInDatabase.clear();
      // With the fourth argument true, a String holding % becomes a like condition.
      opg.verticesByProperty("k", c[0], null, true, false);
      q = TestGraphs.sent("where k = ?").get(0);
      assertTrue(q.sql, q.sql.contains((String) c[1]));
      assertEquals(Arrays.asList("k", c[2]), q.binds);
    }
    StandInDatabase.clear();
    // A null value drops the type test and binds only the key.
    opg.verticesByProperty("k", null, null, false, false);   // any value
    q = TestGraphs.sent("where k = ?").get(0);
    assertFalse(q.sql.contains("T="));
    assertEquals(Arrays.asList("k"), q.binds);

    try {
      opg.verticesByProperty("name", "Al*", String.class, true, true);   // no auto index for Lucene syntax
      fail();
    } catch (OraclePropertyGraphException ex) {
      // expected
    }
  }

  @Test
  public void clearRepositoryAndClose() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    opg.getVertexInstance(1L, true, false);
    opg.clearRepository();
    // The index cleanup is called with the graph name alone, without the owner.
    assertEquals(Arrays.asList("g1"), TestGraphs.sent("opg_apis.clear_pg_indices").get(0).binds);
    List<String> truncated = new ArrayList<String>();
    for (Executed e : TestGraphs.sent("TRUNCATE TABLE"))
      truncated.add(e.sql);
    // The four graph tables are truncated in this order: edges, vertex properties, distinct
    // vertices, distinct edges.
    assertEquals(Arrays.asList("TRUNCATE TABLE \"SCOTT\".g1GE$", "TRUNCATE TABLE \"SCOTT\".g1VT$",
                               "TRUNCATE TABLE \"SCOTT\".g1VD$", "TRUNCATE TABLE \"SCOTT\".g1GT$"), truncated);
    // Clearing the repository also empties the vertex cache.
    assertNull(OracleVertex.getInstance(opg, 1L, false));

    opg.addVertexById(2L);
    opg.close();                                         // commits the pending vertex first
    assertEquals(1, TestGraphs.sent("pn_array := :10").size());
    opg.close();                                         // a second close does nothing
    // The graph was handed this connection, so closing the graph leaves it open.
    assertFalse(opg.getOracle().getConnection().isClosed());   // the caller's connection stays open
    try {
      opg.commit();
      fail();
    } catch (OraclePropertyGraphException ex) {
      // expected: the graph is closed
    }
  }

  /** Value types read back from the T/V/VN/VT columns, as readObjFromResultSet decodes them. */
  @Test
  public void readValueTypesFromRows() throws SQLException
  {
    OraclePropertyGraph opg = TestGraphs.open("g1");
    Timestamp ts = new Timestamp(1000L);
    // Each row tries one type code: an empty text value, null numbers and type 0 test how missing
    // values are read.
    StandInDatabase.queueRows("where VID = ?", VCOLS,
        vrow(1L, null, "s", 1, "x", null), vrow(1L, null, "e", 1, null, null),
        vrow(1L, null, "i", 2, null, 3), vrow(1L, null, "f", 3, null, 1.5),
        vrow(1L, null, "d", 4, null, 2.5), vrow(1L, null, "l", 7, null, 9L),
        vrow(1L, null, "sh", 8, null, 4), vrow(1L, null, "by", 9, null, 5),
        vrow(1L, null, "ni", 2, null, null), vrow(1L, null, "y", 6, "Y", null),
        vrow(1L, null, "n", 6, "N", null), vrow(1L, null, "c", 10, "zq", null),
        new Object[] {1L, null, "t", 5, null, null, ts, null, null}, vrow(1L, null, "none", 0, null, null));
    OracleVertex v = opg.getVertex(1L);
    assertNull(v.label());
    // Keys "ni" (type 2 with a null number) and "none" (type 0) are left out, so twelve of
    // fourteen rows become properties.
    assertEquals(Arrays.asList("s", "e", "i", "f", "d", "l", "sh", "by", "y", "n", "c", "t"),
                 new ArrayList<>(v.keys()));
    // Worked: text null reads as "", 1.5 in a type 3 row as the float 1.5, 4 as type 8 becomes a
    // short, "Y"/"N" become booleans, "zq" as type 10 gives its first char 'z', and type 5 takes
    // the timestamp column.
    Object[] expected = {"x", "", 3, 1.5f, 2.5d, 9L, (short) 4, (byte) 5, true, false, 'z', ts};
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], v.property(new ArrayList<>(v.keys()).get(i)).value());

    // Type code 99 has no mapping, so building the vertex fails with the code in the message.
    StandInDatabase.queueRows("where VID = ?", VCOLS, vrow(2L, null, "bad", 99, null, null));
    try {
      opg.getVertex(2L);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage().contains("unknown T col value: 99"));
    }
  }
}
