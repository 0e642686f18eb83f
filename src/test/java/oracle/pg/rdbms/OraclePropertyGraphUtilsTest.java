/*
 * Checks the static helpers of OraclePropertyGraphUtils against StandInDatabase. Each test clears
 * what was recorded, queues result rows keyed by a SQL fragment, calls a helper, then checks the
 * SQL text and bind values the helper sent, found through TestGraphs.only and TestGraphs.sent.
 * Rows queued once answer one matching query only, so a repeated call sees an empty result;
 * existsGraph returning true and then false shows this. The last test points the JNDI initial
 * context factory at a reflective proxy through a system property and puts the old value back in a
 * finally block.
 */
package oracle.pg.rdbms;

import static oracle.pg.rdbms.TestGraphs.elements;
import static oracle.pg.rdbms.TestGraphs.only;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.junit.Test;

/** Graph utilities of OraclePropertyGraphUtils, run on the stand-in database. */
public class OraclePropertyGraphUtilsTest
{
  private static final String EXISTS = "from all_tables where table_name = ? or";

  @Test
  public void listsGraphsAndChecksThatOneExists() throws Exception
  {
    Oracle oracle = TestGraphs.oracle();
    StandInDatabase.clear();
    // GVT$ comes back twice, yet getGraphNames yields G and H once each, with the VT$ suffix taken
    // off.
    StandInDatabase.queueRows("user_views where view_name like '%VT$'",
        new String[] {"TABLE_NAME"}, new Object[] {"GVT$"}, new Object[] {"HVT$"},
        new Object[] {"GVT$"});
    assertEquals(Arrays.asList("G", "H"), OraclePropertyGraphUtils.getGraphNames(oracle));

    StandInDatabase.queueRows(EXISTS, new String[] {"TABLE_NAME"}, new Object[] {"GVT$"});
    assertTrue(OraclePropertyGraphUtils.existsGraph(oracle, "g"));
    // The lower-case name is upper-cased and given each of the five suffixes VT$, GE$, GT$, IT$
    // and SS$, in that order.
    assertEquals(Arrays.asList("GVT$", "GGE$", "GGT$", "GIT$", "GSS$"), only(EXISTS).binds);
    // The queued row was used by the call above, so the same lookup now finds nothing.
    assertFalse(OraclePropertyGraphUtils.existsGraph(oracle, "g"));
    try {
      // A name with a space in it is refused with OraclePropertyGraphException.
      OraclePropertyGraphUtils.existsGraph(oracle, "no graph");
      fail();
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Invalid graph name"));
    }
  }

  @Test
  public void renamesCopiesClonesClearsAndDropsGraphs() throws Exception
  {
    Oracle oracle = TestGraphs.oracle();
    StandInDatabase.clear();
    // Nothing is queued, so H counts as absent and rename_pg gets the old name, then the new one.
    OraclePropertyGraphUtils.renameGraph(oracle, "G", "H");
    assertEquals(Arrays.asList("G", "H"), only("opg_apis.rename_pg(").binds);

    StandInDatabase.clear();
    // The degree 3 becomes the parallel(3) hint; four inserts follow, the target qualified with
    // the connection's user SCOTT and the source left unqualified, vertex table first and edge
    // table second.
    OraclePropertyGraphUtils.copyGraph(oracle, "G", "H", 3);
    List<StandInDatabase.Executed> copies = TestGraphs.sent("insert /*+ append parallel(3) */ into");
    assertEquals(4, copies.size());
    assertTrue(copies.get(0).sql, copies.get(0).sql.endsWith("\"SCOTT\".HVT$ select * from \"GVT$\""));
    assertTrue(copies.get(1).sql, copies.get(1).sql.endsWith("\"SCOTT\".HGE$ select * from \"GGE$\""));

    StandInDatabase.clear();
    // cloneGraph takes a connection and passes all six values to clone_graph as binds, in argument
    // order.
    OraclePropertyGraphUtils.cloneGraph(oracle.getConnection(), "G", "H", 2, 4, "TBS", "O");
    assertEquals(Arrays.asList("G", "H", 2, 4, "TBS", "O"), only("opg_apis.clone_graph(").binds);
    OraclePropertyGraphUtils.clearPropertyGraph(oracle, "G");
    assertEquals(Arrays.asList("G"), only("opg_apis.clear_pg(").binds);
    // a graph that does not exist is not dropped
    OraclePropertyGraphUtils.dropPropertyGraph(oracle, "G");
    // With no queued row, existsGraph is false and drop_pg is never sent.
    assertTrue(TestGraphs.sent("opg_apis.drop_pg(").isEmpty());
    StandInDatabase.queueRows(EXISTS, new String[] {"TABLE_NAME"}, new Object[] {"GVT$"});
    OraclePropertyGraphUtils.dropPropertyGraph(oracle, "G");
    assertEquals(Arrays.asList("G"), only("opg_apis.drop_pg(").binds);

    // the target of a rename must not exist yet
    StandInDatabase.clear();
    // Queuing HVT$ makes H exist, which the rename must refuse.
    StandInDatabase.queueRows(EXISTS, new String[] {"TABLE_NAME"}, new Object[] {"HVT$"});
    TestGraphs.partitions(8, 2);
    try {
      OraclePropertyGraphUtils.renameGraph(oracle, "G", "H");
      fail();
    } catch (OraclePropertyGraphException e) {
      assertEquals("The property graph H already exists.", e.getMessage());
    }
    // The refusal comes before rename_pg, so nothing is sent.
    assertTrue(TestGraphs.sent("opg_apis.rename_pg(").isEmpty());
    try {
      // A null new name is refused as an IllegalArgumentException, not
      // OraclePropertyGraphException.
      OraclePropertyGraphUtils.cloneGraph(oracle.getConnection(), "G", null, 2, 4, null, null);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("new graph name"));
    }
  }

  @Test
  public void storesAndReadsInMemorySnapshots() throws Exception
  {
    Connection conn = TestGraphs.oracle().getConnection();
    StandInDatabase.clear();
    ByteArrayInputStream is = new ByteArrayInputStream(new byte[] {1, 2, 3});
    // Snapshot id 5 and time 1000 ms; the last argument, 2, reaches create_pg_snapshot_tab as its
    // third bind.
    OraclePropertyGraphUtils.storeBinaryInMemGraphSnapshot("G", "scott", conn, is, 5L, 1000L, 2);
    // no snapshot table yet: it is created first
    assertEquals(Arrays.asList("GSS$", "SCOTT"), only("where table_name = ? and owner=?").binds);
    // The table lookup binds the owner upper-cased as SCOTT, while create_pg_snapshot_tab gets it
    // as passed, in lower case; the two trailing empty strings are bound as shown.
    assertEquals(Arrays.asList("scott", "G", 2, "", ""), only("create_pg_snapshot_tab(").binds);
    StandInDatabase.Executed merge = TestGraphs.sent("merge into \"SCOTT\".\"GSS$\"").get(0);
    // The merge binds the stream, the id twice and the time twice, each Timestamp built from the
    // same 1000 ms.
    assertEquals(Arrays.asList(is, 5L, 5L, new Timestamp(1000L), new Timestamp(1000L)), merge.binds);

    StandInDatabase.clear();
    // The queued CONTENTS bytes 7 and 8 must reach the single output stream unchanged.
    StandInDatabase.queueRows("select CONTENTS from \"SCOTT\".\"GSS$\"", new String[] {"CONTENTS"},
        new Object[] {new byte[] {7, 8}});
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    OraclePropertyGraphUtils.readBinaryInMemGraphSnapshot("G", "scott", conn,
        new OutputStream[] {os}, 5L, 2);
    assertArrayEquals(new byte[] {7, 8}, os.toByteArray());
    // The read binds only the snapshot id.
    assertEquals(Arrays.asList(5L), only("select CONTENTS from").binds);
    try {
      // No row is queued for id 6, so the read fails naming that id.
      OraclePropertyGraphUtils.readBinaryInMemGraphSnapshot("G", null, conn,
          new OutputStream[] {os}, 6L, 2);
      fail();
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No entry for snapshot ID 6"));
    }
    // checkSnapshotExist is true while a row is queued and false once the first call has used it.
    StandInDatabase.queueRows("select SSID from \"GSS$\"", new String[] {"SSID"}, new Object[] {5L});
    assertTrue(OraclePropertyGraphUtils.checkSnapshotExist("G", null, conn, 5L));
    assertFalse(OraclePropertyGraphUtils.checkSnapshotExist("G", null, conn, 5L));

    // a null owner is the connection's user, and the table name stays unqualified
    StandInDatabase.clear();
    OraclePropertyGraphUtils.storeBinaryInMemGraphSnapshot("G", null, conn, is, 6L, 1000L, 2);
    // The owner lookup still binds SCOTT, taken from the connection's user, while the merge target
    // stays unqualified.
    assertEquals(Arrays.asList("GSS$", "SCOTT"), only("where table_name = ? and owner=?").binds);
    assertEquals(6L, only("merge into \"GSS$\"").binds.get(1));
  }

  @Test
  public void createsTwoTablesGraphTables() throws Exception
  {
    Connection conn = TestGraphs.oracle().getConnection();
    StandInDatabase.clear();
    // IdType.STRING makes the VID column nvarchar2(15000); the false flag and the value S give the
    // options bind ",NOLOGGING=F,S".
    OraclePropertyGraphUtils.prepareTwoTablesGraphVertexTab(conn, "SCOTT", "PV",
        Arrays.asList("NAME", "AGE"), Arrays.asList(PropertyType.STRING, PropertyType.INTEGER),
        "TBS", "S", false, null, IdType.STRING);
    List<Object> v = only("create_two_tables_vertex(").binds;
    assertEquals(Arrays.asList("SCOTT", "PV", "VID", "nvarchar2(15000)"), v.subList(0, 4));
    // Property names and types go as array binds, which TestGraphs.elements unpacks.
    assertEquals(Arrays.asList("NAME", "AGE"), elements(v.get(4)));
    assertEquals(Arrays.asList("nvarchar2(15000)", "integer"), elements(v.get(5)));
    assertEquals(Arrays.asList("TBS", ",NOLOGGING=F,S"), v.subList(6, 8));

    Map<String, String> mapping = Collections.singletonMap("SVID", "SRC");
    // The mapping renames the source id column SVID to SRC; the destination keeps DVID.
    OraclePropertyGraphUtils.prepareTwoTablesGraphEdgeTab(conn, "SCOTT", "PE",
        Arrays.asList("W"), Arrays.asList(PropertyType.DOUBLE), null, "S", true, mapping,
        IdType.LONG, IdType.INTEGER, true, false);
    List<Object> e = only("create_two_tables_edge(").binds;
    // no edge id column; the label column; the mapped source column; edge and vertex id types
    assertEquals(Arrays.asList("SCOTT", "PE", null, "EL", "SRC", "DVID", "number", "integer"),
        e.subList(0, 8));
    // PropertyType.DOUBLE maps to the number column type.
    assertEquals(Arrays.asList("number"), elements(e.get(9)));
    // The null tablespace and the option S sit at binds 10 and 11; bind 8 is not checked.
    assertEquals(Arrays.asList(null, "S"), e.subList(10, 12));

    // an existing table is only cleared
    StandInDatabase.clear();
    // A row on the owner lookup makes PV exist, and this overload takes no id type.
    StandInDatabase.queueRows("where table_name = ? and owner=?", new String[] {"TABLE_NAME"},
        new Object[] {"PV"});
    OraclePropertyGraphUtils.prepareTwoTablesGraphVertexTab(conn, "SCOTT", "PV",
        Arrays.asList("NAME"), Arrays.asList(PropertyType.STRING), null, null, true);
    assertTrue(TestGraphs.sent("create_two_tables_vertex(").isEmpty());
    assertEquals(Arrays.asList("PV"), only("clear_twotables_graph_table(").binds);
  }

  @Test
  public void readsTwoTablesGraphInSplits() throws Exception
  {
    Connection[] conns = {TestGraphs.oracle().getConnection(), TestGraphs.oracle().getConnection(),
        TestGraphs.oracle().getConnection()};
    StandInDatabase.clear();
    // Rows are queued only for split 3, so only the second connection's result set has data.
    StandInDatabase.queueRows("mod(\"VID\", 4)=3", new String[] {"VID", "NAME"},
        new Object[] {3L, "Ann"});
    // Four splits starting at 2 over three connections: connection 0 reads mod(VID, 4)=2,
    // connection 1 reads =3, and connection 2 would need split 4, which is past the last, so it
    // gets null and only two statements are sent.
    ResultSet[] rs = OraclePropertyGraphUtils.readTwoTablesGraphVertexAndProperties(conns,
        "SCOTT", "PV", Arrays.asList("NAME"), 4, 2);
    assertEquals(3, rs.length);
    assertNull(rs[2]); // split 4 of 4 does not exist
    List<StandInDatabase.Executed> sent = StandInDatabase.executed();
    assertEquals(2, sent.size());
    // With one split per connection the hint is parallel(1), and the owner SCOTT qualifies the
    // inner select.
    assertTrue(sent.get(0).sql, sent.get(0).sql.contains(
        "select /*+  parallel(1)  */ \"VID\", \"NAME\" from  ( select * from \"SCOTT\".\"PV\" ) t where mod(\"VID\", 4)=2"));
    assertTrue(rs[1].next());
    assertEquals("Ann", rs[1].getString("NAME"));

    // edges without an edge id split on the source vertex: long ids by value, others hashed
    StandInDatabase.clear();
    // A null owner leaves the table unqualified; 2 splits starting at 0 give the predicate =0, and
    // an empty property list selects only the id columns.
    OraclePropertyGraphUtils.readTwoTablesGraphEdgeAndProperties(new Connection[] {conns[0]},
        null, "PE", Collections.<String>emptyList(), 2, 0, null, null, false, false, IdType.LONG);
    OraclePropertyGraphUtils.readTwoTablesGraphEdgeAndProperties(new Connection[] {conns[0]},
        null, "PE", null, 2, 0, null, null, true, false, IdType.STRING);
    sent = StandInDatabase.executed();
    assertTrue(sent.get(0).sql, sent.get(0).sql.contains(
        "\"SVID\",\"DVID\" from  ( select * from \"PE\" ) t where mod(\"SVID\", 2)=0"));
    // For IdType.STRING the source id goes through ora_hash with bucket 99 before the mod.
    assertTrue(sent.get(1).sql, sent.get(1).sql.contains("where mod(ora_hash(\"SVID\", 99), 2)=0"));
  }

  @Test
  public void writesTwoTablesGraphInBatches() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    Timestamp ts = new Timestamp(1234567L);
    OracleVertexBase a = g.addVertexById(1L);
    a.property("NAME", "Ann");
    a.property("SEEN", ts);
    OracleVertexBase b = g.addVertexById(2L);
    // The timestamp is held at 1234567 ms, which is not a whole second, so the check at 251 also
    // covers its time of day.
    b.property("NAME", "Bob");                         // no SEEN: its row binds a null
    // an edge whose id is a string, as a two-tables graph may have
    OracleEdgeBase e = new OracleEdge(g, a, b, "knows", 10L) {
      @Override
      public Object id()
      {
        return "e10";
      }
    };
    e.property("W", 0.5);
    Connection[] conns = {TestGraphs.oracle().getConnection(), TestGraphs.oracle().getConnection()};
    StandInDatabase.clear();
    // the property columns come from the table's metadata
    StandInDatabase.queueRows("\"PV\" where rownum <= 1", new String[] {"VID", "SEEN", "NAME"});
    @SuppressWarnings("unchecked")
    Iterable<OracleVertexBase>[] vertices = new Iterable[] {Arrays.asList(a), Arrays.asList(b)};
    OraclePropertyGraphUtils.writeTwoTablesGraphVertexAndProperties(conns, null, "PV", 10, vertices);
    List<StandInDatabase.Executed> rows = TestGraphs.sent("insert into \"PV\"");
    assertEquals(2, rows.size());
    String szSql = rows.get(0).sql;
    assertTrue(szSql, szSql.contains("(\"VID\", \"") && szSql.contains("values(?, ?, ?)"));
    // one thread a vertex: either may come first; the timestamp keeps its time of day
    List<Object> ann = rows.get(rows.get(0).binds.get(0).equals(1L) ? 0 : 1).binds;
    boolean bNameFirst = szSql.indexOf("\"NAME\"") < szSql.indexOf("\"SEEN\"");
    assertEquals(bNameFirst ? Arrays.asList(1L, "Ann", ts) : Arrays.asList(1L, ts, "Ann"), ann);
    // The bound value must be exactly a Timestamp, not a subclass or a date.
    assertEquals(Timestamp.class, ann.get(bNameFirst ? 2 : 1).getClass());
    List<Object> bob = rows.get(rows.get(0).binds.get(0).equals(2L) ? 0 : 1).binds;
    assertEquals(bNameFirst ? Arrays.asList(2L, "Bob", null) : Arrays.asList(2L, null, "Bob"), bob);

    StandInDatabase.clear();
    // Column X is not a property of the edge, so its bind at 262 is null.
    StandInDatabase.queueRows("\"PE\" where rownum <= 1", new String[] {"EID", "EL", "SVID", "DVID", "W", "X"});
    @SuppressWarnings("unchecked")
    Iterable<OracleEdgeBase>[] edges = new Iterable[] {Arrays.asList(e)};
    // IdType.STRING for edge ids keeps "e10" as a string; the vertex ids bind as longs 1 and 2.
    OraclePropertyGraphUtils.writeTwoTablesGraphEdgeAndProperties(conns, null, "PE", 10, edges,
        null, IdType.STRING, IdType.LONG, true);
    assertEquals(Arrays.asList("e10", "knows", 1L, 2L, 0.5, null), only("insert into \"PE\"").binds);
    try {
      // An empty array of edge iterables is refused with a message containing "cannot be null".
      OraclePropertyGraphUtils.writeTwoTablesGraphEdgeAndProperties(conns, null, "PE", 10,
          new Iterable[0]);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage().contains("cannot be null"));
    }
    // a thread that fails on a value it cannot bind fails the write
    b.property("NAME", (short) 7);
    // Queued again because the earlier metadata rows were used up.
    StandInDatabase.queueRows("\"PV\" where rownum <= 1", new String[] {"VID", "NAME"});
    try {
      OraclePropertyGraphUtils.writeTwoTablesGraphVertexAndProperties(conns, null, "PV", 10, vertices);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("unsupported type"));
    }
  }

  /** A naming context that knows one data source, as DS1 and as java:jboss/datasources/DS3. */
  public static class OneDataSourceContextFactory implements InitialContextFactory
  {
    static final OracleDataSource[] ms_ds = new OracleDataSource[1];
    static final List<String> ms_lookups = new java.util.ArrayList<String>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> env)
    {
      // Only lookup does anything: DS1 and the prefixed DS3 name return the stored data source,
      // any other name throws NameNotFoundException, and every other Context method returns null.
      return (Context) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {Context.class}, (proxy, m, args) -> {
            if ("lookup".equals(m.getName()))
              ms_lookups.add(String.valueOf(args[0]));
            if ("lookup".equals(m.getName()) && Arrays.asList("DS1", "java:jboss/datasources/DS3")
                .contains(String.valueOf(args[0])))
              return ms_ds[0];
            if ("lookup".equals(m.getName()))
              throw new NameNotFoundException(String.valueOf(args[0]));
            return null;
          });
    }
  }

  @Test
  public void looksUpDataSourceByName() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(TestGraphs.URL);
    ds.setUser("scott");
    OneDataSourceContextFactory.ms_ds[0] = ds;
    // The old value is kept so the finally block can restore or clear it for other tests.
    String szOld = System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
        OneDataSourceContextFactory.class.getName());
    try {
      assertSame(ds, OraclePropertyGraphUtils.getDataSource("DS1"));
      assertTrue(OraclePropertyGraph.getOracle("DS1").getConnection() != null);
      // a name found only under the application server's prefix: its connections are unwrapped
      Oracle oracle3 = OraclePropertyGraph.getOracle("DS3");
      assertTrue(oracle3.getConnection() instanceof oracle.jdbc.OracleConnection);
      assertTrue(OraclePropertyGraphUtils.getDataSource("DS3") instanceof InternalDS);
      // outside an application server the name is looked up as given
      assertEquals(Arrays.asList("DS1", "DS1", "DS3", "java:jboss/datasources/DS3", "DS3",
          "java:jboss/datasources/DS3"), OneDataSourceContextFactory.ms_lookups);
      try {
        // DS2 is found under neither name, and getOracle wraps the NameNotFoundException as the
        // cause of a RuntimeException.
        OraclePropertyGraph.getOracle("DS2");
        fail();
      } catch (RuntimeException e) {
        assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NameNotFoundException);
      }
    } finally {
      if (szOld == null)
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
      else
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, szOld);
    }
  }
}
