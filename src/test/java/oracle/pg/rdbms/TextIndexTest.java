/*
 * Exercises the automatic text indexes of a graph against StandInDatabase. Creating and dropping
 * an index sends opg_apis calls with the expected binds, text queries turn into contains(V, ?, 1)
 * SQL, and a reopened graph rebuilds its index from queued index-table rows. StandInDatabase
 * answers a query by matching a SQL fragment, so each test queues the rows a read will see before
 * the call, in the order the reads happen. indexTableListsStar answers the key lookup that the
 * query and drop paths make, and queueIndexTable answers the reads an index manager makes when it
 * starts. After createKeyIndex most tests clear the record, so only sees just the statements of
 * the call under test.
 */
package oracle.pg.rdbms;

import static oracle.pg.rdbms.TestGraphs.only;
import static oracle.pg.rdbms.TestGraphs.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.common.CloseableIterator;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.rdbms.index.oratext.OracleTextParameters;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject.Direction;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject.ScoreRange;
import oracle.pg.text.OracleIndexManager;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.Test;

/** The automatic text indexes of a graph, run on the stand-in database. */
public class TextIndexTest
{
  /**
   * Vertex and edge answer rows stop at VN, shorter than TestGraphs.VCOLS and ECOLS. ITROW is the
   * column layout of one index-table row.
   */
  static final String[] VROW = {"VID", "VL", "K", "T", "V", "VN"};
  static final String[] EROW = {"EID", "SVID", "DVID", "EL", "K", "T", "V", "VN"};
  static final String[] ITROW = {"EIN", "ET", "IT", "SE", "K", "PO", "DS", "FIL", "STR", "WL", "SL", "LXR", "OPTS"};

  /** The index table answers that the auto index covers "*" (the next key lookup). */
  static void indexTableListsStar()
  {
    // One lookup of the indexed keys answers a single row with K set to *.
    StandInDatabase.queueRows("select K from", new String[] {"K"}, new Object[] {"*"});
  }

  /** Queues the index-table rows that a graph's index manager reads when it starts. */
  static void queueIndexTable(String szTab, Object[] vertexRow, Object[] edgeRow)
  {
    // all_tables answers with the table name, so the manager finds its index table already there;
    // the reopen test shows nothing is then created.
    StandInDatabase.queueRows("all_tables", new String[] {"TABLE_NAME"}, new Object[] {szTab});
    // Both rows share one fragment, so they are queued vertex first and edge second, and the reads
    // that match get them in that order.
    for (Object[] row : new Object[][] {vertexRow, edgeRow}) {
      if (row == null) {
        // A null row queues an empty answer to the name lookup, so no index of that kind is found.
        StandInDatabase.queueRows("where  ET = ? and IT = ?", new String[] {"EIN"});
      } else {
        // Otherwise the name lookup answers the row's EIN, and the detail read for that name
        // answers the full row.
        StandInDatabase.queueRows("where  ET = ? and IT = ?", new String[] {"EIN"}, new Object[] {row[0]});
        StandInDatabase.queueRows("where EIN = ?  and  ET = ? and IT = ?", ITROW, row);
      }
    }
  }

  /**
   * Drains the iterator in order into id:value strings, for example 7:alice.
   */
  static List<String> names(Iterator<? extends OracleElementBase> it, String szKey)
  {
    List<String> list = new ArrayList<String>();
    while (it.hasNext()) {
      OracleElementBase e = it.next();
      list.add(e.id() + ":" + e.value(szKey));
    }
    return list;
  }

  @Test
  public void createVertexIndexWithBuiltSettings() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_create");
    String o = g.getGraphOwner();
    // The built settings are the preference owner, six preference names, DOP 4 and the sync
    // string.
    g.createKeyIndex("*", Vertex.class, OracleTextIndexParameters.buildOracleText(
        "CTXSYS", "DS", "FIL", "STR", "WL", "SL", "LX", 4, "SYNC (ON COMMIT)").getParameters());

    // The create call binds the graph owner and name first, then the settings in the order they
    // were built.
    assertEquals(Arrays.asList(o, "ti_create", "CTXSYS", "DS", "FIL", "STR", "WL", "SL", "LX", 4,
                               "SYNC (ON COMMIT)"),
                 only("opg_apis.create_vertices_text_idx(").binds);
    // The metadata call sends the index name, the element code 1 for vertices (2 for edges below)
    // and the values 1 and 2, then the key * and the settings without the DOP, with owner and
    // graph last.
    assertEquals(Arrays.asList("VERTEX_AUTO_INDEX", 1, 1, 2, "*", "CTXSYS", "DS", "FIL", "STR", "WL",
                               "SL", "LX", "SYNC (ON COMMIT)", o, "ti_create"),
                 only("opg_apis.add_index_metadata_oratext(").binds);
    // Creating the vertex index enables only the vertex auto indexer.
    assertTrue(g.getOracleIndexManager().isVertexAutoIndexerEnabled());
    assertFalse(g.getOracleIndexManager().isEdgeAutoIndexerEnabled());
  }

  @Test
  public void createEdgeIndexWithDefaultSettings() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_edefault");
    String o = g.getGraphOwner();
    // Without parameters the defaults are sent: owner MDSYS, no preference names, lexer
    // OPG_AUTO_LEXER, DOP 1 and no sync value.
    g.createKeyIndex("*", Edge.class);

    assertEquals(Arrays.asList(o, "ti_edefault", "MDSYS", null, null, null, null, null, "OPG_AUTO_LEXER",
                               1, null),
                 only("opg_apis.create_edges_text_idx(").binds);
    // The edge metadata uses EDGE_AUTO_INDEX and element code 2, with the same default settings.
    assertEquals(Arrays.asList("EDGE_AUTO_INDEX", 2, 1, 2, "*", "MDSYS", null, null, null, null, null,
                               "OPG_AUTO_LEXER", null, o, "ti_edefault"),
                 only("opg_apis.add_index_metadata_oratext(").binds);
    assertTrue(g.getOracleIndexManager().isEdgeAutoIndexerEnabled());
    // Only the edge index is created; no vertex text index call was made.
    assertTrue(sent("create_vertices_text_idx").isEmpty());
  }

  @Test
  public void verticesByTextQuery() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_vsearch");
    g.createKeyIndex("*", Vertex.class);
    StandInDatabase.clear();
    indexTableListsStar();
    // Two rows answer the contains query, both of type 1 with null VN.
    StandInDatabase.queueRows("contains(V, ?, 1)", VROW,
                              new Object[] {7L, "person", "name", 1, "alice", null},
                              new Object[] {9L, "person", "name", 1, "alina", null});

    // ScoreRange.POSITIVE gives > 0 in the SQL, and Direction.DESC orders by score(1) DESC and
    // then vid. String.class is sent as type code 1.
    Iterator<OracleVertexBase> it = g.verticesByProperty(
        "name", new OracleTextQueryObject("name", "ali%", null, ScoreRange.POSITIVE, Direction.DESC),
        String.class, true, true);

    assertEquals(Arrays.asList("7:alice", "9:alina"), names(it, "name"));
    StandInDatabase.Executed q = only("contains(V, ?, 1)");
    // The text query is bound first, then the key and the type code.
    assertTrue(q.sql, q.sql.contains(g.getVertexTabName() + " where contains(V, ?, 1)  > 0 and K = ?  and T = ?"));
    assertTrue(q.sql, q.sql.contains("order by  score(1)  DESC, vid"));
    assertEquals(Arrays.asList("ali%", "name", 1), q.binds);
  }

  @Test
  public void edgesByTextQueryAndCount() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_esearch");
    g.createKeyIndex("*", Edge.class);
    StandInDatabase.clear();
    indexTableListsStar();
    // A single edge with T 2 and the number 2005 in VN.
    StandInDatabase.queueRows("contains(V, ?, 1)", EROW, new Object[] {10L, 1L, 2L, "knows", "since", 2, null, 2005});

    // the data type comes from the query object; the score range selects negative scores
    Iterator<OracleEdgeBase> it = g.edgesByProperty(
        "since", new OracleTextQueryObject("since", "20%", Integer.class, ScoreRange.NEGATIVE, null),
        null, true, true);
    // Type code 2 reads the number back, so the value prints as 2005.
    assertEquals(Arrays.asList("10:2005"), names(it, "since"));
    StandInDatabase.Executed q = only("contains(V, ?, 1)");
    // ScoreRange.NEGATIVE turns the score condition into < 0; type Integer is bound as 2.
    assertTrue(q.sql, q.sql.contains(g.getEdgeTabName() + " where contains(V, ?, 1)  < 0 and K = ?  and T = ?"));
    assertEquals(Arrays.asList("20%", "since", 2), q.binds);

    StandInDatabase.clear();
    // The count query answers 3, and count returns it as a long.
    StandInDatabase.queueRows("count(distinct eid)", new String[] {"C"}, new Object[] {3});
    OracleTextAutoIndex<?> ei = (OracleTextAutoIndex<?>) g.getAutoIndex(Edge.class);
    // Long.class is sent as type code 7, as the binds show.
    assertEquals(3L, ei.count("since", new OracleTextQueryObject("since", "x", null, ScoreRange.POSITIVE, null),
                              Long.class, true));
    assertEquals(Arrays.asList("x", "since", 7), only("count(distinct eid)").binds);
  }

  @Test
  public void edgesByTextQueryPartitionedOverConnections() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_epart");
    g.createKeyIndex("*", Edge.class);
    OracleTextAutoIndex<OracleEdgeBase> ei = (OracleTextAutoIndex<OracleEdgeBase>) g.getAutoIndex(Edge.class);
    StandInDatabase.clear();
    TestGraphs.partitions(2, 3); // the vertex table, then the edge table twice: 2 partitions each
    StandInDatabase.queueRows("partition (p2)", EROW, new Object[] {10L, 1L, 2L, "knows", "since", 2, null, 2005});
    // Three connections are offered, one more than there are partitions.
    Connection[] conns = new Connection[3];
    for (int i = 0; i < conns.length; i++) {
      conns[i] = TestGraphs.oracle().getConnection();
    }

    // One iterator is returned for each partition, up to the number of connections, so two here.
    CloseableIterator<OracleEdgeBase>[] its = ei.getPartitioned(
        conns, "since", new OracleTextQueryObject("since", "20%", null, ScoreRange.POSITIVE, null),
        Integer.class, true, 0);

    // three connections, but only two partitions: one statement for each
    assertEquals(2, its.length);
    // Partition p1 had no queued row, so its iterator is empty, and p2 yields the one edge.
    assertEquals(Arrays.asList(), names(its[0], "since"));
    assertEquals(Arrays.asList("10:2005"), names(its[1], "since"));
    // Each partition gets its own statement, with the same condition and binds.
    for (int p = 1; p <= 2; p++) {
      StandInDatabase.Executed q = only("partition (p" + p + ")");
      assertTrue(q.sql, q.sql.contains("contains(V, ?, 1)  > 0"));
      assertEquals(Arrays.asList("20%", "since", 2), q.binds);
    }
  }

  @Test
  public void dropIndexRemovesMetadataThenDatabaseIndex() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_drop");
    String o = g.getGraphOwner();
    g.createKeyIndex("*", Vertex.class);
    g.createKeyIndex("*", Edge.class);
    StandInDatabase.clear();
    // One key lookup for each of the two drops, each answering *.
    indexTableListsStar();
    indexTableListsStar();

    g.dropKeyIndex("*", Vertex.class);
    g.dropKeyIndex("*", Edge.class);

    List<String> calls = new ArrayList<String>();
    // Reduces each call to its opg_apis procedure name followed by its binds, in the order they
    // were sent.
    for (StandInDatabase.Executed e : sent("opg_apis.")) {
      calls.add(e.sql.replaceAll("(?s).*opg_apis\\.(\\w+).*", "$1") + e.binds);
    }
    // For each kind, the metadata row is deleted before the database index is dropped.
    assertEquals(Arrays.asList("delete_index_metadata_key" + Arrays.asList("VERTEX_AUTO_INDEX", "*", o, "ti_drop"),
                               "drop_vertices_text_idx" + Arrays.asList(o, "ti_drop"),
                               "delete_index_metadata_key" + Arrays.asList("EDGE_AUTO_INDEX", "*", o, "ti_drop"),
                               "drop_edges_text_idx" + Arrays.asList(o, "ti_drop")),
                 calls);
  }

  @Test
  public void reopenRebuildsAutoIndexFromIndexTable() throws Exception
  {
    // The index-table answers are queued before the graph is opened, since the manager's startup
    // reads consume them.
    StandInDatabase.clear();
    // A vertex index row with preference owner CTXSYS, lexer LX2 and search engine 2, and no edge
    // row.
    queueIndexTable("TI_REOPENIT$",
                    new Object[] {"VERTEX_AUTO_INDEX", 1, 1, 2, "*", "CTXSYS", null, null, null, null, null, "LX2", null},
                    null);

    OraclePropertyGraph g = OraclePropertyGraph.getInstance(TestGraphs.oracle(), "ti_reopen");
    OracleIndexManager m = g.getOracleIndexManager();

    assertTrue(m.isVertexAutoIndexerEnabled());
    assertFalse(m.isEdgeAutoIndexerEnabled());
    OracleTextAutoIndex<?> vi = (OracleTextAutoIndex<?>) g.getAutoIndex(Vertex.class);
    assertEquals("VERTEX_AUTO_INDEX", vi.getIndexName());
    OracleTextParameters p = vi.getIndexParameters();
    // The parameters come from the row's PO, DS and LXR columns; getDOP gives 1, and the row has
    // no DOP column.
    assertEquals(Arrays.asList("CTXSYS", null, "LX2"), Arrays.asList(p.getPrefOwner(), p.getDatastore(), p.getLexerList()));
    assertEquals(1, p.getDOP());
    // The detail read is bound with the index name and the two codes 1 and 1.
    assertEquals(Arrays.asList("VERTEX_AUTO_INDEX", 1, 1), only("where EIN = ?  and  ET = ? and IT = ?").binds);
    // the table and the index exist already: nothing is created
    assertEquals(Arrays.asList("TI_REOPENIT$", "SCOTT"), only("from all_tables").binds);
    assertTrue(sent("create_pg_textidx_tab").isEmpty());
    assertTrue(sent("_text_idx").isEmpty());
  }

  @Test
  public void commitRefreshesAndCommitsIndices() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_commit");
    g.createKeyIndex("*", Vertex.class);
    StandInDatabase.clear();

    // Commit rereads the index table twice, bound with 0 and then 1 and 2 in turn, and the vertex
    // indexer stays enabled.
    g.commit();

    List<StandInDatabase.Executed> reads = sent("where IT = ?  and ET = ?");
    assertEquals(2, reads.size());
    assertEquals(Arrays.asList(0, 1), reads.get(0).binds);
    assertEquals(Arrays.asList(0, 2), reads.get(1).binds);
    assertTrue(g.getOracleIndexManager().isVertexAutoIndexerEnabled());
  }

  @Test
  public void refusals() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("ti_refuse");
    g.createKeyIndex("*", Vertex.class);
    StandInDatabase.clear();

    // only "*" may be dropped from a text index
    StandInDatabase.queueRows("select K from", new String[] {"K"}, new Object[] {"name"});
    // The key lookup answers name, not *, so the drop is refused before any opg_apis call.
    try {
      g.dropKeyIndex("name", Vertex.class);
      fail("key name dropped");
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("only the key *"));
    }
    assertTrue(sent("opg_apis.").isEmpty());

    // a text index takes only the key "*", which it can drop: any other is refused with nothing sent
    for (String szKey : new String[] {"name", null}) {
      try {
        // A null key is refused just like name.
        g.createKeyIndex(szKey, Vertex.class);
        fail("key " + szKey + " indexed");
      } catch (OraclePropertyGraphException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("only the key *"));
      }
    }
    assertTrue(sent("opg_apis.").isEmpty());

    // a data type with no type code, and a value that is no text query
    indexTableListsStar();
    try {
      // BigDecimal has no type code, so the query is refused before any SQL is sent.
      g.verticesByProperty("name", new OracleTextQueryObject("name", "a", null, ScoreRange.POSITIVE, null),
                           BigDecimal.class, true, true);
      fail("BigDecimal accepted");
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("unsupported type"));
    }
    indexTableListsStar();
    try {
      // A plain String value is not a text query and is refused; the message names
      // OracleTextQueryObject.
      g.verticesByProperty("name", "alice", String.class, true, true);
      fail("plain value accepted");
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("OracleTextQueryObject"));
    }
    // Neither refusal sent a contains query.
    assertTrue(sent("contains(").isEmpty());

    // an index table row with another search engine stops the manager
    StandInDatabase.clear();
    // This row has search engine 1, where the reopen test had 2.
    queueIndexTable("TI_OTHERIT$",
                    new Object[] {"VERTEX_AUTO_INDEX", 1, 1, 1, "*", null, null, null, null, null, null, null, null},
                    null);
    // Opening still succeeds; the refusal comes only when the index manager is asked for.
    OraclePropertyGraph g2 = OraclePropertyGraph.getInstance(TestGraphs.oracle(), "ti_other");
    try {
      g2.getOracleIndexManager();
      fail("search engine 1 accepted");
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Only Oratext"));
    }
  }
}
