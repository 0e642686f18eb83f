/*
 * Exercises change tracking on an OraclePropertyGraph opened against StandInDatabase. Each case
 * queues canned rows under a SQL fragment, calls a graph method, then checks both the result and
 * the SQL text and binds that were sent. The cases cover the current SCN and flashback, vertex and
 * edge changes between two SCNs, ids removed between SCNs, and whether an element exists at an
 * SCN. Rows must be queued before the call that reads them, and StandInDatabase.clear() empties
 * the record so that later checks see only the newer statements.
 */
package oracle.pg.rdbms;

import static oracle.pg.rdbms.TestGraphs.only;
import static oracle.pg.rdbms.TestGraphs.open;
import static oracle.pg.rdbms.TestGraphs.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import oracle.jdbc.pool.StandInDatabase;
import oracle.jdbc.pool.StandInDatabase.Executed;
import oracle.pg.common.OraclePropertyGraphException;

/** Change tracking: SCNs, flashback, changes and removals between SCNs, existence at an SCN. */
public class ChangeTrackingTest
{
  /**
   * Single column header for queued result rows that carry just one value.
   */
  private static final String[] N = { "N" };

  @Test
  public void currentScnAndFlashback() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    // With no all_objects row queued, the SCN request fails with "OPG_APIS not loaded" and get_scn
    // is never sent.
    try {
      g.getCurrentSCN();
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage().startsWith("OPG_APIS not loaded"));
    }
    assertTrue(sent("get_scn").isEmpty());

    // The all_objects row counts as the package being present, so the get_scn query is then run
    // and its 123 is returned.
    StandInDatabase.queueRows("from all_objects", N, new Object[] { 1 });
    StandInDatabase.queueRows("select opg_apis.get_scn from dual", N, new Object[] { 123L });
    assertEquals(Long.valueOf(123L), g.getCurrentSCN());
    // the SCN is only handed out once both tables can be read as of it
    Executed probe = only("VT$ as of scn");
    assertTrue(probe.sql.contains("GE$ as of scn"));
    // The probe binds the owner SCOTT, the graph name g1 and the SCN 123 just read.
    assertEquals(Arrays.<Object>asList("SCOTT", "g1", 123L), probe.binds);

    // Cleared so that the executed count below covers only the two flashback calls.
    StandInDatabase.clear();
    g.enableAtSCN(42L);
    g.disable();
    // The SCN is bound as the string "42", not as a number.
    assertEquals(Arrays.<Object>asList("42"),
        only("begin dbms_flashback.enable_at_system_change_number(:1); end;").binds);
    only("begin dbms_flashback.disable; end;");
    try {
      g.enableAtSCN(null);
      fail();
    } catch (IllegalArgumentException e) {
      // A null SCN is rejected before anything is sent, so the count stays at the two earlier
      // statements.
      assertEquals(2, StandInDatabase.executed().size());
    }
  }

  @Test
  public void vertexAndEdgeChangesBetweenScns() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    // One version row: vertex 7, key name, type 1 with text ann, operation U, SCNs 10 to 20.
    StandInDatabase.queueRows("versions between scn ? and ?",
        new String[] { "VID", "K", "T", "V", "VN", "VT", "VO", "S", "E", "X", "VL" },
        new Object[] { 7L, "name", 1, "ann", null, null, "U", 10L, 20L, "x1", "person" });
    Iterator<VertexChange> it = g.getVertexChanges(5L, 30L, 2, true, new String[] { "name", "age" });
    VertexChange vc = it.next();
    assertEquals(DataChange.ChangeAction.UPDATE, vc.getChangeAction());
    assertEquals(Long.valueOf(7L), vc.getID());
    assertEquals("ann", vc.getValue());
    assertEquals(Long.valueOf(20L), vc.getEndSCN());
    assertEquals("person", vc.getVertexLabel());
    assertFalse(it.hasNext());
    Executed q = only("from \"SCOTT\".g1VT$ versions between scn ? and ?");
    // The degree of parallelism 2 becomes a parallel(2) hint.
    assertTrue(q.sql.startsWith("select /*+ parallel(2) */"));
    // With the flag true, insert and update versions that have an end SCN are filtered out.
    assertTrue(q.sql.contains("and (not (versions_operation in('I','U') and versions_endscn is not null))"));
    // Binds are the start SCN, the end SCN, then each key name in order.
    assertEquals(Arrays.<Object>asList(5L, 30L, "name", "age"), q.binds);

    // one open end: the names follow the single SCN; none: the names come first
    StandInDatabase.clear();
    // A null start SCN is written as minvalue rather than bound.
    StandInDatabase.queueRows("versions between scn minvalue and ?",
        new String[] { "EID", "K", "T", "V", "VN", "VT", "VO", "S", "E", "X", "EL", "SVID", "DVID" },
        new Object[] { 9L, "w", 4, null, 0.5, null, "D", 11L, null, "x2", "knows", 7L, 8L });
    EdgeChange ec = g.getEdgeChanges(null, 30L, 0, false, new String[] { "w" }).next();
    // Operation D maps to REMOVE, and type 4 takes its value from the numeric column, 0.5.
    assertEquals(DataChange.ChangeAction.REMOVE, ec.getChangeAction());
    assertEquals(Double.valueOf(0.5), ec.getValue());
    assertEquals("knows", ec.getEdgeLabel());
    assertEquals(Long.valueOf(7L), ec.getSVID());
    assertEquals(Long.valueOf(8L), ec.getDVID());
    q = only("from \"SCOTT\".g1GE$ versions between scn minvalue and ? ");
    // With the flag false, the end SCN filter is left out.
    assertFalse(q.sql.contains("versions_endscn is not null"));
    assertEquals(Arrays.<Object>asList(30L, "w"), q.binds);
    StandInDatabase.clear();
    g.getVertexChanges(null, null, 0, false, new String[] { "w" });
    // With both SCNs null, the key name is the only bind.
    assertEquals(Arrays.<Object>asList("w"), only("versions between scn minvalue and maxvalue").binds);

    try {
      g.getEdgeChanges(1L, 2L, -1);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("getEdgeChanges: iQueryDOP must not be negative", e.getMessage());
    }
  }

  @Test
  public void removedVerticesAndEdges() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    StandInDatabase.queueRows("distinct vid from \"SCOTT\".g1VT$", N, new Object[] { 3L }, new Object[] { 4L });
    // The hint text HASH_AJ=T is written into the anti-join subquery as HASH_AJ.
    Iterator<Long> it = g.getRemovedVertices(1L, 9L, 0, "HASH_AJ=T");
    assertEquals(Long.valueOf(3L), it.next());
    assertEquals(Long.valueOf(4L), it.next());
    assertFalse(it.hasNext());
    Executed q = only("versions between scn ? and ?");
    assertTrue(q.sql.contains("select /*+  HASH_AJ  */ 1 from \"SCOTT\".g1VT$    as of scn ?"));
    // Binds are start 1, end 9, then 9 again for the as-of-end subquery.
    assertEquals(Arrays.<Object>asList(1L, 9L, 9L), q.binds);

    // the ids must come in order
    StandInDatabase.clear();
    StandInDatabase.queueRows("distinct eid from \"SCOTT\".g1GE$", N, new Object[] { 6L }, new Object[] { 5L });
    Iterator<Long> edges = g.getRemovedEdges(null, 9L, 0, null);
    // With no start SCN, only the end SCN is bound, twice.
    assertEquals(Arrays.<Object>asList(9L, 9L), only("versions between scn minvalue and ?").binds);
    assertEquals(Long.valueOf(6L), edges.next());
    try {
      // Id 5 after 6 breaks ascending order, so the second next() throws.
      edges.next();
      fail();
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage().contains("not in ascending order"));
    }
  }

  @Test
  public void elementExistsAtScn() throws Exception
  {
    OraclePropertyGraph g = open("g1");
    StandInDatabase.queueRows("from \"SCOTT\".g1VT$ as of scn ?  where vid=?", N, new Object[] { 1 });
    assertTrue(g.doesVertexExistAt("7", 42L));
    // The SCN 42 is bound before the id "7".
    assertEquals(Arrays.<Object>asList(42L, "7"), only("vid=?").binds);

    // no SCN: the current rows, the id the only bind
    assertFalse(g.doesEdgeExistAt("5", null, 3));
    Executed q = only("eid=?");
    // Degree 3 becomes a parallel(3) hint, and with no SCN there is no as of clause.
    assertTrue(q.sql.startsWith("select /*+ parallel(3)*/  1 from (select 1 from \"SCOTT\".g1GE$ where eid=?"));
    assertEquals(Arrays.<Object>asList("5"), q.binds);

    try {
      g.doesVertexExistAt(null, 42L);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("ID must not be null", e.getMessage());
    }
  }
}
