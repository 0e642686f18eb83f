package oracle.pg.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.common.SQLUtils.DbFeature;
import oracle.pg.common.exceptions.FeatureNotSupportedException;

/**
 * The foundation rules through their callers: settings from system properties, checking and
 * quoting of SQL names, database features by version, and message texts.
 */
public class FoundationTest
{
  @After
  public void restore()
  {
    System.clearProperty("standin.db.major.version");
    System.clearProperty("oracle.pg.rdbms.tomcatDatasourcePrefix");
    System.clearProperty("oracle.pg.rdbms.useLuceneSyntax");
  }

  /** Defaults of the settings read at class init, and overrides of those read on each call. */
  @Test
  public void parametersDefaultsAndOverrides()
  {
    Parameters p = Parameters.getInstance();
    assertEquals(16, p.getDOP());
    assertEquals(40000, p.getDefaultCommitFreq());
    assertEquals("/tmp", p.getTmpWorkDir());
    assertTrue(p.orderBySDE());

    assertEquals("java:comp/env/", p.getTomcatDatasourcePrefix());
    System.setProperty("oracle.pg.rdbms.tomcatDatasourcePrefix", "  ");
    assertEquals("java:comp/env/", p.getTomcatDatasourcePrefix());
    System.setProperty("oracle.pg.rdbms.tomcatDatasourcePrefix", "java:app/");
    assertEquals("java:app/", p.getTomcatDatasourcePrefix());

    System.setProperty("oracle.pg.rdbms.useLuceneSyntax", "FALSE");
    assertTrue(p.getUseLuceneSyntax());
    System.setProperty("oracle.pg.rdbms.useLuceneSyntax", "false");
    assertFalse(p.getUseLuceneSyntax());
  }

  /** Graph and owner names: checked before use, owners quoted as the database sees them. */
  @Test
  public void graphAndOwnerNames() throws SQLException
  {
    // an owner given in quotes keeps its case; a plain one is upper-cased (see GraphCoreTest)
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(TestGraphs.oracle(), "\"Mixed\"", "g2");
    assertEquals("\"Mixed\"", opg.getGraphOwner());

    for (String[] bad : new String[][] { { "scott", "my graph", "Invalid graph name: my graph" },
                                         { "scott", "\"G\"", "Invalid graph name: \"G\"" },
                                         { "sc;ott", "g", "Invalid simple SQL name: sc;ott" } }) {
      StandInDatabase.clear();
      try {
        OraclePropertyGraph.getInstance(TestGraphs.oracle(), bad[0], bad[1]);
        fail(bad[2]);
      } catch (SQLException e) {
        assertEquals(bad[2], e.getMessage());
      }
      assertTrue(TestGraphs.sent("opg_apis").isEmpty());
    }
  }

  /**
   * Features by database version: on 12 the graph is created without a tablespace set and refuses
   * distinct tables with the bundle's text; on 18 both are offered. Within 12, the package release
   * decides.
   */
  @Test
  public void featuresByVersion() throws SQLException
  {
    System.setProperty("standin.db.major.version", "12");
    OraclePropertyGraph opg12 = createdGraph("g12", false);
    assertFalse(opg12.isFeatureSupported(DbFeature.DISTINCT_PG_TABLES));
    try {
      opg12.disableDistinctVertexTable();
      fail();
    } catch (FeatureNotSupportedException e) {
      assertEquals("Distinct table is not supported for OracleVertexBase on database version 12.",
                   e.getMessage());
    }

    System.setProperty("standin.db.major.version", "18");
    OraclePropertyGraph opg18 = createdGraph("g18", true);
    assertTrue(opg18.isFeatureSupported(DbFeature.DISTINCT_PG_TABLES));

    assertTrue(DbFeature.DISTINCT_PG_TABLES.isSupported(12, "12.2.0.1.0"));
    assertFalse(DbFeature.DISTINCT_PG_TABLES.isSupported(12, null));
    assertFalse(DbFeature.DISTINCT_PG_TABLES.isSupported(11, "12.2.0.1.0"));
  }

  private static OraclePropertyGraph createdGraph(String szName, boolean bTbsSet) throws SQLException
  {
    StandInDatabase.clear();
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(TestGraphs.oracle(), szName);
    List<StandInDatabase.Executed> create = TestGraphs.sent("opg_apis.create_pg(");
    assertEquals(1, create.size());
    assertEquals(bTbsSet, create.get(0).sql.contains("tbs_set =>"));
    return opg;
  }
}
