import java.util.Arrays;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePgqlExecutionFactory;
import oracle.pg.rdbms.OraclePgqlSqlTrans;
import oracle.pg.rdbms.OraclePgqlStatement;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OracleVertex;

/**
 * Opens a graph on the stand-in database, adds two vertices and an edge, commits, reads a vertex
 * back and translates one PGQL query. The stand-in keeps no data, so the example also prints the
 * statements the commit sent, and queues the rows that the read of vertex 1 answers.
 */
public class GraphExample
{
  public static void main(String[] args) throws Exception
  {
    Oracle oracle = new Oracle("jdbc:oracle:thin:@localhost:1521/orcl", "scott", "tiger");
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle, "example");
    StandInDatabase.clear();

    OracleVertexBase alice = opg.addVertexById(1L);
    alice.property("name", "Alice");
    alice.property("age", 31);
    OracleVertexBase bob = opg.addVertexById(2L);
    bob.property("name", "Bob");
    opg.addEdge(10L, alice, bob, "knows").property("since", 2010);
    opg.commit();

    System.out.println("The commit sent:");
    for (StandInDatabase.Executed e : StandInDatabase.executed()) {
      String szSql = e.sql.trim().replaceAll("\\s+", " ");
      StringBuilder sbBinds = new StringBuilder();
      for (Object o : e.binds)   // the property arrays of a vertex or edge are shown element by element
        sbBinds.append(sbBinds.length() == 0 ? "" : ", ")
               .append(o instanceof java.sql.Array ? Arrays.toString((Object[]) ((java.sql.Array) o).getArray()) : o);
      System.out.println("  " + (szSql.length() > 60 ? szSql.substring(0, 60) + " ..." : szSql)
                         + "  [" + sbBinds + "]");
    }

    // the rows the database would answer for vertex 1: one row per property
    StandInDatabase.queueRows("where VID = ?",
        new String[] {"VID", "VL", "K", "T", "V", "VN", "VT", "VTS", "VTE"},
        new Object[] {1L, null, "name", 1, "Alice", null, null, null, null},
        new Object[] {1L, null, "age", 2, null, 31, null, null, null});
    opg.getVertexCache().clearCache();
    OracleVertex v = opg.getVertex(1L);
    System.out.println("Read back: vertex " + v.id() + " name=" + v.property("name").value()
                       + " age=" + v.property("age").value());

    OraclePgqlStatement stmt = OraclePgqlExecutionFactory.createStatement(opg);
    OraclePgqlSqlTrans trans =
        stmt.translateQuery("SELECT n.name FROM MATCH (n) -[e:knows]-> (m) WHERE m.name = 'Bob'", "");
    System.out.println("PGQL translated to SQL:\n  " + trans.getSqlTranslation());
    System.out.println("  bind values: " + trans.getSqlBvList());
    stmt.close();
    opg.close();
  }
}
