/*
 * Checks the maintenance calls of OraclePropertyGraph by queueing the answers StandInDatabase
 * gives to queries holding a text fragment, then asserting the SQL text and binds it recorded,
 * found through sent and only by a piece of their text. It covers counts and id sets, dropping and
 * rebuilding indices and constraints around bulk loads, spatial indexes, callback updates and
 * access grants. Some steps set the database version property to 11 or 12; the @After hook clears
 * it so later tests see the default again.
 */
package oracle.pg.rdbms;

import static oracle.pg.rdbms.TestGraphs.VCOLS;
import static oracle.pg.rdbms.TestGraphs.elements;
import static oracle.pg.rdbms.TestGraphs.only;
import static oracle.pg.rdbms.TestGraphs.open;
import static oracle.pg.rdbms.TestGraphs.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import oracle.jdbc.pool.StandInDatabase;
import oracle.jdbc.pool.StandInDatabase.Executed;
import oracle.pg.common.OpCallback;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.exceptions.FeatureNotSupportedException;

/**
 * Graph maintenance jobs: statistics, bulk-load maintenance, spatial indexes, bulk update, access
 * (the session labels are set in GraphCoreTest, through a graph opened from its configuration).
 */
public class GraphMaintenanceTest
{
  /**
   * One-column result header for queries that answer a single value per row.
   */
  private static final String[] N = { "N" };

  @After
  public void restoreVersion()
  {
    System.clearProperty("standin.db.major.version");
  }

  /**
   * Varargs hands the values back as an array, one queued row.
   */
  private static Object[] row(Object... values)
  {
    return values;
  }

  @Test
  public void statisticsCountMinMaxIdsAndPartitions() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    StandInDatabase.queueRows("count(*) from (select distinct VID", N, row(5L));
    assertEquals(5L, g.countVertices(2, null));
    // The degree argument 2 becomes a parallel(2) hint in the vertex count.
    assertTrue(only("count(*)").sql.contains("parallel(2)*/  count(*) from (select distinct VID from \"SCOTT\".g1VT$"));

    StandInDatabase.queueRows("min(EID) from \"SCOTT\".g1GE$", N, row(3L));
    assertEquals(3L, g.getMinEdgeID(0, null));
    StandInDatabase.queueRows("max(VID) from \"SCOTT\".g1VT$", N, row(9L));
    assertEquals(9L, g.getMaxVertexID(0, null));

    // the owner goes without its quotes, the table name upper-case; no partitions counts as one
    StandInDatabase.clear();
    StandInDatabase.queueRows("all_tab_partitions", N, row(0));
    // Worked: a partition count of 0 is reported as 1, while 8 is passed through unchanged.
    assertEquals(1, g.getEdgePartitionsNumber());
    assertEquals(Arrays.<Object>asList("SCOTT", "G1GE$"), only("all_tab_partitions").binds);
    StandInDatabase.queueRows("all_tab_partitions", N, row(8));
    assertEquals(8, g.getVertexPartitionsNumber());
  }

  @Test
  public void statisticsPropertyNamesAndIdSets() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    // a name stored with several value types maps to their combination
    StandInDatabase.queueRows("distinct K,T from \"SCOTT\".g1VT$ where K != ' '",
        new String[] { "K", "T" }, row("name", 1), row("age", 2), row("age", 4));
    Map<String, Class> types = new HashMap<String, Class>();
    // The age key stored with types 2 and 4 maps to a Number subtype, not to Integer or Double
    // alone, and the map holds two entries.
    assertEquals(1, g.getVertexPropertyNames(0, 0, types, null));
    assertEquals(String.class, types.get("name"));
    assertEquals(2, types.size());
    assertTrue(Number.class.isAssignableFrom(types.get("age")));

    StandInDatabase.queueRows("distinct K from \"SCOTT\".g1GE$", N, row("weight"));
    Set<String> names = new HashSet<String>();
    g.getEdgePropertyNames(0, 0, names, null);
    assertEquals(new HashSet<String>(Arrays.asList("weight")), names);

    StandInDatabase.queueRows("VID from \"SCOTT\".g1VT$", N, row(1L), row(1L), row(2L));
    // The duplicate id 1 from two rows collapses in the returned set.
    assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), g.getVertexIDSet(0, null));

    StandInDatabase.queueRows("distinct EID from \"SCOTT\".g1GE$ where (DVID not in", N, row(7L));
    assertEquals(new HashSet<Long>(Arrays.asList(7L)), g.getInvalidEdgeIDSet(0, null));
    // An edge is counted invalid when either its destination or its source id is missing from the
    // vertex table.
    assertTrue(only("distinct EID").sql.contains("(SVID not in (SELECT VID from \"SCOTT\".g1VT$)"));
  }

  @Test
  public void bulkLoadDisableAndRebuildIndices() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    StandInDatabase.queueRows("ALL_INDEXES", N, row("G1XQV$"), row("G1XKV$"));
    List<String> indices = g.disableVertexTableIndices(true);
    // Index names come back in the order the dictionary listed them.
    assertEquals(Arrays.asList("G1XQV$", "G1XKV$"), indices);
    // The owner is bound twice, unquoted, around the upper-case table name.
    assertEquals(Arrays.<Object>asList("SCOTT", "G1VT$", "SCOTT"), only("ALL_INDEXES").binds);
    // the unique index is dropped, every other one marked unusable
    only("Drop Index \"SCOTT\".g1XQV$");
    only("Alter Index \"G1XKV$\" Unusable");
    assertTrue(sent("Alter Index \"G1XQV$\"").isEmpty());

    StandInDatabase.clear();
    g.rebuildVertexTableIndices(indices, 4, true, null);
    assertTrue(only("Create Unique Index").sql.contains("g1XQV$ On \"SCOTT\".g1VT$\n( VID, K) local PARALLEL 4"));
    only("Alter Index \"G1XKV$\" Rebuild PARALLEL 4");
    // After the rebuild only G1XKV$ remains in the list: the recreated unique index was taken out
    // of it.
    assertEquals(Arrays.asList("G1XKV$"), indices);
    // an index that fails to rebuild for another reason than its partitions fails the rebuild
    for (String szIdx : new String[] {"G1XKV$", "G1XKG$"}) {
      // ORA-01652 is not about partitions, so it is raised to the caller with its error code kept,
      // for both the vertex and the edge rebuild.
      StandInDatabase.queueError("Rebuild", new SQLException("ORA-01652", "HY000", 1652));
      try {
        if (szIdx.endsWith("V$"))
          g.rebuildVertexTableIndices(new ArrayList<String>(Arrays.asList(szIdx)), 4, true, null);
        else
          g.rebuildEdgeTableIndices(new ArrayList<String>(Arrays.asList(szIdx)), 4, true, null);
        fail();
      } catch (SQLException ex) {
        assertEquals(1652, ex.getErrorCode());
      }
    }

    // edges: the UQ, SDE and DSE indices of the skeleton table are dropped and recreated
    StandInDatabase.clear();
    StandInDatabase.queueRows("ALL_INDEXES", N, row("G1XQG$"), row("G1XSG$"), row("G1XDG$"));
    // With false, all three skeleton indices are dropped and none is marked unusable.
    List<String> edgeIndices = g.disableEdgeTableIndices(false);
    assertEquals(3, sent("Drop Index").size());
    assertTrue(sent("Unusable").isEmpty());
    StandInDatabase.clear();
    g.rebuildEdgeTableIndices(edgeIndices, 1, false, null);
    assertTrue(only("Create Index \"SCOTT\".g1XSG$").sql.contains("( SVID, DVID, EID )"));
    assertTrue(only("Create Index \"SCOTT\".g1XDG$").sql.contains("( DVID, SVID, EID)"));
    // A degree of 1 adds no PARALLEL clause to any rebuild statement.
    assertTrue(sent("PARALLEL").isEmpty());
    // The rebuild empties the edge index list, as every one of its indices was recreated.
    assertTrue(edgeIndices.isEmpty());
  }

  @Test
  public void bulkLoadConstraintsAndDistinctTables() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    StandInDatabase.queueRows("ALL_CONSTRAINTS", N, row("G1GE_CK"));
    List<String> constraints = g.disableEdgeTableConstraints();
    assertEquals(Arrays.asList("G1GE_CK"), constraints);
    // dictionary views hold the owner without the quotes the graph keeps it in
    assertEquals(Arrays.<Object>asList("SCOTT", "G1GE$"), only("ALL_CONSTRAINTS").binds);
    only("Alter Table \"SCOTT\".g1GE$ Disable Constraint \"G1GE_CK\"");

    // enabled without, then with validation at the given degree; the original degree comes back
    StandInDatabase.clear();
    // The dictionary answers with a space-padded degree; the final statement restores it as the
    // plain 2.
    StandInDatabase.queueRows("Select DEGREE from ALL_Tables", N, row("         2"));
    g.rebuildEdgeTableConstraints(constraints, 8, null);
    assertEquals(Arrays.<Object>asList("SCOTT", "G1GE$"), only("DEGREE").binds);
    List<String> stmts = new ArrayList<String>();
    for (Executed e : sent("Alter Table \"SCOTT\".g1GE$"))
      stmts.add(e.sql.trim());
    assertEquals(Arrays.asList(
        "Alter Table \"SCOTT\".g1GE$ Modify Constraint \"G1GE_CK\" enable novalidate",
        "Alter Table \"SCOTT\".g1GE$ parallel 8",
        "Alter Table \"SCOTT\".g1GE$ Modify Constraint \"G1GE_CK\" enable validate",
        "Alter Table \"SCOTT\".g1GE$ parallel 2"), stmts);

    // distinct vertex table: trigger off, then the indices of the distinct table
    StandInDatabase.clear();
    g.disableDistinctVertexTable();
    only("Alter Trigger \"SCOTT\".g1VT$_TR_DML Disable");
    // The index lookup is for the distinct vertex table rather than the vertex table.
    assertEquals("G1VD$", only("ALL_INDEXES").binds.get(1));
    StandInDatabase.clear();
    g.rebuildDistinctVertexTable(new LinkedList<String>(), 0, null);
    only("Alter Trigger \"SCOTT\".g1VT$_TR_DML Enable");
    // The distinct table's unique index is created on VID alone.
    assertTrue(only("Create Unique Index").sql.contains("g1XQD$ On \"SCOTT\".g1VD$\n( VID)"));

    // a database without distinct tables: the vertex variant refuses, the edge variant skips the trigger
    System.setProperty("standin.db.major.version", "11");
    OraclePropertyGraph old = open("g2");
    try {
      old.disableDistinctVertexTable();
      fail();
    } catch (FeatureNotSupportedException e) {
      // The refusal comes before any statement naming the graph is sent.
      assertTrue(sent("g2").isEmpty());
    }
    old.disableDistinctEdgeTable();
    assertTrue(sent("Trigger").isEmpty());
    // The edge variant still reads the indices of the distinct edge table.
    assertEquals("G2GT$", only("ALL_INDEXES").binds.get(1));
  }

  @Test
  public void spatialIndexesCreateAndDrop() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    g.createDefaultSpatialIndexOnVertices(4);
    // The metadata insert binds the table name in the graph's own case, unlike the upper-case
    // names the deletes below bind.
    assertEquals(Arrays.<Object>asList("g1VT$"), only("insert into user_sdo_geom_metadata").binds);
    assertTrue(only("create index \"SCOTT\".g1XVP$  on \"SCOTT\".g1VT$").sql
        .endsWith("mdsys.spatial_index_v2  parallel 4  local "));

    StandInDatabase.clear();
    g.createDefaultSpatialIndexOnEdges(0, false, false);
    assertTrue(only("create index \"SCOTT\".g1XEP$  on \"SCOTT\".g1GE$").sql
        .endsWith("indextype is   mdsys.spatial_index  parallel  "));
    StandInDatabase.clear();
    g.createDefaultSpatialIndexOnEdges(-1, true, true);
    // Worked: a degree of -1 is written as parallel 1.
    assertTrue(only("create index").sql.contains(" parallel 1  local"));

    StandInDatabase.clear();
    g.dropDefaultSpatialIndexOnVertices();
    g.dropDefaultSpatialIndexOnEdges();
    List<Executed> deletes = sent("delete from user_sdo_geom_metadata where table_name = ?");
    assertEquals(Arrays.<Object>asList("G1VT$"), deletes.get(0).binds);
    assertEquals(Arrays.<Object>asList("G1GE$"), deletes.get(1).binds);
    only("drop index \"SCOTT\".g1XVP$");
    only("drop index \"SCOTT\".g1XEP$");
  }

  @Test
  public void updateGraphAppliesCallbackToAllVertices() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    // One partition with four connections: all vertices come from p1.
    TestGraphs.partitions(1, 4);
    StandInDatabase.queueRows("partition (p1)", VCOLS,
        row(7L, "person", "name", 1, "ann", null, null, null, null),
        row(8L, "person", "name", 1, "bob", null, null, null, null));
    final List<Object> seen = new ArrayList<Object>();
    g.updateGraph(new OpCallback<OracleVertexBase>() {
      @Override
      public Class<? extends OracleElementBase> getEntityType()
      {
        return OracleVertexBase.class;
      }

      @Override
      public boolean doOp(OracleVertexBase v)
      {
        seen.add(v.id());
        if ("bob".equals(v.property("name").value())) {
          v.property("age", 40);
          return true;
        }
        return false;
      }
    }, true, 2, null, OpCallback.UpdateType.UPDATE);
    // The callback sees vertices 7 and 8 in row order.
    assertEquals(Arrays.<Object>asList(7L, 8L), seen);
    only("from \"SCOTT\".g1VT$ partition (p1)");
    // only the vertex the callback changed is written back, with its new property
    Executed write = only("vertextab := :2");
    // Only vertex 8 returned true, so it is the single write, with its label and the new age key.
    assertEquals(8L, write.binds.get(3));
    assertEquals("person", write.binds.get(4));
    assertTrue(elements(write.binds.get(9)).contains("age"));

    // no callback, nothing to do
    StandInDatabase.clear();
    // A null callback sends no statement at all.
    g.updateGraph(null, true, 2, null, OpCallback.UpdateType.REMOVE);
    assertTrue(StandInDatabase.executed().isEmpty());
  }

  @Test
  public void accessControl() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    g.grantAccess("bob", "SELECT");
    // The owner is bound unquoted, followed by graph name, grantee and privilege.
    assertEquals(Arrays.<Object>asList("SCOTT", "g1", "bob", "SELECT"),
        only("mdsys.opg_apis.grant_access(?,?,?,?)").binds);
    g.revokeAccess("bob", "DELETE");
    assertEquals(Arrays.<Object>asList("SCOTT", "g1", "bob", "DELETE"),
        only("mdsys.opg_apis.revoke_access(?,?,?,?)").binds);

    // revoking needs a database that offers it
    StandInDatabase.clear();
    System.setProperty("standin.db.major.version", "12");
    try {
      g.revokeAccess("bob", "SELECT");
      fail();
    } catch (OraclePropertyGraphException e) {
      // On version 12 revoking fails with this text and sends no revoke call.
      assertEquals("Revoke access is not supported for this DB version", e.getMessage());
    }
    assertTrue(sent("revoke_access").isEmpty());
  }
}
