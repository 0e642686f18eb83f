/*
 * Checks that the in-database analytics calls of a graph send the expected PL/SQL statements and
 * bind values to StandInDatabase, and that argument checks refuse bad input before anything is
 * sent. Each test opens graph G through TestGraphs.open, which clears the record of executed
 * statements. It then makes the calls and reads the binds back through only, which asserts that
 * exactly one recorded statement contains the given SQL fragment. Work-table names travel in
 * StringBuilders: the prep calls bind null in their work-table positions, and the run and cleanup
 * calls bind the builders' text. Canned rows and OUT values are queued before the call that reads
 * them.
 */
package oracle.pg.rdbms;

import static oracle.pg.rdbms.TestGraphs.only;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.common.OraclePropertyGraphException;

import org.junit.Test;

/** In-database analytics of SQLAnalyticsGraph, run through a graph opened on the stand-in. */
public class SQLAnalyticsGraphTest
{
  /** The edge table the graph G names: qualified by its owner. */
  private static final String E = "\"SCOTT\".GGE$";

  /**
   * Each fragment below must match exactly one of the eight statements, or only fails. The first
   * two analyze calls are told apart by what follows analyze_pg(?, and the auto variant is picked
   * out by its options text.
   */
  @Test
  public void statisticsTablesAreAnalyzedCreatedExportedAndImported() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    g.analyze(10f, "FOR ALL COLUMNS", 4);
    g.analyze(2);
    g.analyzeAuto(3);
    g.createStatTable("ST");
    g.expVertexStat("ST", "S1");
    g.expEdgeStat("ST", "S2");
    g.impVertexStat("ST", "S3");
    g.impEdgeStat("ST", "S4");
    // The graph name leads, followed by the sample percent, method option and degree in the order
    // they were passed.
    assertEquals(Arrays.asList("G", 10f, "FOR ALL COLUMNS", 4), only("analyze_pg(?,?,?,").binds);
    assertEquals(Arrays.asList("G", 2), only("analyze_pg(?,cascade=>true,no_invalidate=>false, degree=>?); end;").binds);
    assertEquals(Arrays.asList("G", 3), only("options=>'GATHER AUTO'").binds);
    assertEquals(Arrays.asList("ST"), only("opg_apis.create_stat_table(").binds);
    assertEquals(Arrays.asList("G", "ST", "S1"), only("opg_apis.exp_vertex_tab_stats(").binds);
    assertEquals(Arrays.asList("G", "ST", "S2"), only("opg_apis.exp_edge_tab_stats(").binds);
    assertEquals(Arrays.asList("G", "ST", "S3"), only("opg_apis.imp_vertex_tab_stats(").binds);
    assertEquals(Arrays.asList("G", "ST", "S4"), only("opg_apis.imp_edge_tab_stats(").binds);
  }

  @Test
  public void shortestPathSendsVerticesAndWorkTable() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    // The builder starts with text, so the assertion below shows its content replaced by the OUT
    // value rather than appended to it.
    StringBuilder sbExp = new StringBuilder("OLD");
    // the work table name comes back as an OUT parameter and replaces what the builder held
    StandInDatabase.queueOutValues("find_sp_prep(", "SPWORK");
    g.shortestPathPrep(sbExp, "OPT");
    // The edge table is sent qualified by its owner, and the work-table position is bound as null.
    assertEquals(Arrays.asList(E, null, "OPT"), only("find_sp_prep(").binds);
    assertEquals("SPWORK", sbExp.toString());

    StringBuilder sbWeights = new StringBuilder("W");
    // The work table name is passed with spaces around it and bound as SPWORK, so it is trimmed
    // first. The values 1 and 20000 are not passed by the caller, yet the call sends them, and the
    // text W of sbWeights appears nowhere in the binds.
    g.shortestPath(1L, 2L, new StringBuilder(" SPWORK "), sbWeights, "O");
    assertEquals(Arrays.asList(E, 1L, 2L, "SPWORK", 1, 20000, null, null, "O", null),
        only("opg_apis.find_sp(").binds);
    // A null options argument is bound as null, after the trimmed work table name.
    g.shortestPathCleanup(new StringBuilder("SPWORK"), null);
    assertEquals(Arrays.asList(E, "SPWORK", null), only("find_sp_cleanup(").binds);

    // the rules the call rests on: vertices and a valid work table name
    try {
      // This overload takes a boxed start vertex; null fails with the analytics exception before
      // any statement is built.
      g.shortestPath((Long) null, 2L, new StringBuilder("T"));
      fail();
    } catch (OraclePropertyGraphAnalyticsException e) {
      assertTrue(e.getMessage().contains("NULL start vertex"));
    }
    try {
      // A name of spaces alone is empty once trimmed, so it is refused as an illegal argument
      // whose message names sbExpTab.
      g.shortestPath(1L, 2L, new StringBuilder("  "));
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("sbExpTab"));
    }
    try {
      // A name with SQL after the identifier fails the SQL name check, so it never reaches a
      // statement.
      g.shortestPath(1L, 2L, new StringBuilder("T; drop table X"));
      fail();
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getMessage().contains("Invalid SQL name"));
    }
    // None of the three refused calls sent anything: the one recorded find_sp statement is still
    // the one from the successful call.
    assertEquals(1, TestGraphs.sent("opg_apis.find_sp(").size());
  }

  @Test
  public void triangleCountingUsesWorkTablesAndForcedOptions() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    // Empty builders: the prep binds null for each of the three work-table positions after the
    // edge table.
    StringBuilder bm = new StringBuilder(), map = new StringBuilder(), am = new StringBuilder();
    g.countTrianglePrep(bm, map, am, "P");
    assertEquals(Arrays.asList(E, null, null, null, "P"), only("count_triangle_prep(").binds);

    // No OUT value is queued, so the count comes back as 0L. The first bind is null and the edge
    // table follows it, which matches a statement whose fragment starts at :2.
    assertEquals(0L, g.countTriangle(new StringBuilder("UND"), 4, 2, "TBS", "X=T,"));
    assertEquals(Arrays.asList(null, E, "UND", 4, 2, "TBS", "X=T,"),
        only("opg_apis.count_triangle(:2").binds);
    g.countTriangleRenum(new StringBuilder("BM"), new StringBuilder("MAP"),
        new StringBuilder("AM"), 3, 2, null, "R=T,");
    // The renumbering call puts ,CREATE_UNDIRECTED=T, in front of the caller's options, so R=T, is
    // sent as ,CREATE_UNDIRECTED=T,R=T,. The null tablespace stays null.
    assertEquals(Arrays.asList(null, E, "BM", "MAP", "AM", 3, 2, null, ",CREATE_UNDIRECTED=T,R=T,"),
        only("count_triangle_renum(").binds);
    g.estimateTriangleRenum(new StringBuilder("BM"), new StringBuilder("MAP"),
        new StringBuilder("AM"), 3, 7, 2, null, "E=T,");
    // The estimate takes one more number, 7, between 3 and 2, and gets the same options prefix:
    // E=T, becomes ,CREATE_UNDIRECTED=T,E=T,.
    assertEquals(Arrays.asList(null, E, "BM", "MAP", "AM", 3, 7, 2, null, ",CREATE_UNDIRECTED=T,E=T,"),
        only("estimate_triangle_renum(").binds);
    g.countTriangleCleanup(new StringBuilder("BM"), new StringBuilder("MAP"), new StringBuilder("AM"), "C");
    assertEquals(Arrays.asList(E, "BM", "MAP", "AM", "C"), only("count_triangle_cleanup(").binds);

    try {
      // An empty map work table is refused before anything is sent, and the message names
      // sbMapWorkTab.
      g.countTriangleRenum(new StringBuilder("BM"), new StringBuilder(""), new StringBuilder("AM"),
          3, 2, null, "");
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("sbMapWorkTab"));
    }
  }

  @Test
  public void pageRankSendsTuningValuesAndWorkTables() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    StringBuilder a = new StringBuilder(), b = new StringBuilder(), c = new StringBuilder(),
        d = new StringBuilder();
    g.pageRankPrep(a, b, c, d, "P");
    // Four empty builders give four null work-table binds between the edge table and the options
    // P.
    assertEquals(Arrays.asList(E, null, null, null, null, "P"), only("opg_apis.pr_prep(").binds);
    g.pageRank(new StringBuilder("PR"), new StringBuilder("NPR"), new StringBuilder("DEG"),
        new StringBuilder("DL"), 0.85f, 10, 0.01f, 4, "TBS", "O");
    // The tuning numbers come right after the edge table and the work tables follow them. The
    // options gain a prefix, so O is sent as ,REUSE_TAB=T,PDML=T,O, and a null closes the list.
    assertEquals(Arrays.asList(E, 0.85f, 10, 0.01f, 4, "PR", "NPR", "DEG", "DL", "TBS",
        ",REUSE_TAB=T,PDML=T,O", null), only("opg_apis.pr(:1").binds);
    g.pageRankCleanup(new StringBuilder("PR"), new StringBuilder("NPR"), new StringBuilder("DEG"),
        new StringBuilder("DL"), null);
    assertEquals(Arrays.asList(E, "PR", "NPR", "DEG", "DL", null), only("opg_apis.pr_cleanup(").binds);
    try {
      // A null delta builder is refused, and the message names sbDelta.
      g.pageRank(new StringBuilder("PR"), new StringBuilder("NPR"), new StringBuilder("DEG"),
          null, 0.85f, 10, 0.01f, 4, null, "");
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("sbDelta"));
    }
  }

  @Test
  public void sparsifyAndFindClustersSendWorkTables() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    g.sparsifyGraphPrep(new StringBuilder(), new StringBuilder(), new StringBuilder(),
        new StringBuilder(), "P");
    assertEquals(Arrays.asList(E, null, null, null, null, "P"), only("sparsify_graph_prep(").binds);
    g.sparsifyGraph(0.5f, 3, 2, new StringBuilder("O"), new StringBuilder("U"),
        new StringBuilder("H"), null, "TBS", "S");
    // The null seventh builder is sent as an empty string rather than null, while the other
    // builders send their text.
    assertEquals(Arrays.asList(E, 0.5f, 3, 2, "O", "U", "H", "", "TBS", "S"),
        only("opg_apis.sparsify_graph(:1").binds);
    g.sparsifyGraphCleanup(new StringBuilder("O"), new StringBuilder("U"), new StringBuilder("H"),
        new StringBuilder("M"), null);
    assertEquals(Arrays.asList(E, "O", "U", "H", "M", null), only("sparsify_graph_cleanup(").binds);

    g.findClusterPrep(new StringBuilder(), new StringBuilder(), new StringBuilder(),
        new StringBuilder(), new StringBuilder(), "P");
    assertEquals(Arrays.asList(E, null, null, null, null, null, "P"),
        only("find_clusters_prep(").binds);
    g.findCluster(new StringBuilder("CL"), new StringBuilder("UN"), new StringBuilder("CA"),
        new StringBuilder("NA"), new StringBuilder("DL"), 4, null, "F");
    // A 0 is bound after the degree 4 although the caller did not pass it. The options gain a
    // prefix, so F is sent as ,PDML=T,F, and the run goes to find_cc_mapping_based.
    assertEquals(Arrays.asList(E, "CL", "UN", "CA", "NA", "DL", 4, 0, null, ",PDML=T,F"),
        only("find_cc_mapping_based(").binds);
    g.findClusterCleanup(new StringBuilder("CL"), new StringBuilder("UN"), new StringBuilder("CA"),
        new StringBuilder("NA"), new StringBuilder("DL"), null);
    assertEquals(Arrays.asList(E, "CL", "UN", "CA", "NA", "DL", null),
        only("find_clusters_cleanup(").binds);
  }

  @Test
  public void collaborativeFilteringRunsAndReadsErrorAndPrediction() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    // Seven builders holding W0 to W6, so that the names can be found later in SQL text.
    StringBuilder[] sb = new StringBuilder[7];
    for (int i = 0; i < sb.length; i++)
      sb[i] = new StringBuilder("W" + i);
    g.collaborativeFilteringPrep("GGE$", sb[0], sb[1], sb[2], sb[3], sb[4], sb[5], sb[6], "P");
    assertEquals(Arrays.asList("GGE$", null, null, null, null, null, null, null, "P"),
        only("opg_apis.cf_prep(").binds);
    // The builders are refilled with W0 to W6, whatever the prep call left in them, so the SQL
    // checks below know the names.
    for (int i = 0; i < sb.length; i++)
      sb[i] = new StringBuilder("W" + i);
    // The null third argument is sent as an empty string. Binds 10 to 16 are the seven work tables
    // and are not checked, and the options are sent as ,PDML=T,O.
    g.collaborativeFiltering("GGE$", "rating", null, 5, 0.001, 3, 0.02, 0.9, 0.1, 2,
        sb[0], sb[1], sb[2], sb[3], sb[4], sb[5], sb[6], "TBS", "O");
    List<Object> cf = only("opg_apis.cf(:1").binds;
    assertEquals(Arrays.asList("GGE$", "rating", "", 5, 0.001, 3, 0.02, 0.9, 0.1, 2),
        cf.subList(0, 10));
    assertEquals(Arrays.asList("TBS", ",PDML=T,O"), cf.subList(17, 19));

    // The error query reads from W4, the text of sb[4], and the queued row makes 0.35 the returned
    // error.
    StandInDatabase.queueRows("as er FROM W4", new String[] {"ER"}, new Object[] {0.35});
    assertEquals(0.35, g.collaborativeFilteringCheckIntermediateError(0.1, 2, sb[4]), 1e-9);
    // The numbers 0.1 and 2 are written into the SQL text as 0.1 / 2*(...) instead of being bound.
    assertTrue(TestGraphs.sent("as er FROM").get(0).sql.contains("0.1 / 2*(err_reg_L+err_reg_R)"));
    // no row: no error known yet
    assertNull(g.collaborativeFilteringCheckIntermediateError(0.1, 2, sb[4]));

    // The row's C and P match the asked vertices 7 and 9. PREDICTION is 4.0 and REAL is null.
    StandInDatabase.queueRows("as prediction", new String[] {"C", "P", "REAL", "PREDICTION"},
        new Object[] {7L, 9L, null, 4.0});
    assertEquals(4.0, g.collaborativeFilteringGetRecommendation("GGE$", 2, 7L, 9L, sb[0], sb[1]), 1e-9);
    String szSql = TestGraphs.sent("as prediction").get(0).sql;
    // The edge table and the W0 and W1 work tables are joined under the aliases E, L and R, and
    // the two vertex ids are written into the SQL as literals.
    assertTrue(szSql, szSql.contains("FROM GGE$ E, W0 L, W1 R") && szSql.contains("L.C = 7 and R.P = 9"));

    g.collaborativeFilteringCleanup("GGE$", sb[0], sb[1], sb[2], sb[3], sb[4], sb[5], sb[6], "C");
    // Only the options, the ninth bind, is checked.
    assertEquals("C", only("opg_apis.cf_cleanup(").binds.get(8));
  }

  @Test
  public void topKReadsOrderedRowsAndPrintsThem() throws Exception
  {
    OraclePropertyGraph g = TestGraphs.open("G");
    // The second row has a null PR, to show how printing treats nulls.
    StandInDatabase.queueRows("row_count <=?", new String[] {"VID", "PR", "ROW_COUNT"},
        new Object[] {7L, 0.3, 1L}, new Object[] {8L, null, 2L});
    // The second argument picks the column to order by and the fourth is k, the only bind. The
    // fifth is the degree: 4 writes parallel(4) into the hint.
    ResultSet rs = g.getTopK(new StringBuilder("PRTAB"), 2, SQLAnalyticsGraph.Sort.DESC, 2, 4);
    StandInDatabase.Executed e = TestGraphs.sent("row_count <=?").get(0);
    assertTrue(e.sql, e.sql.contains("parallel(4)") && e.sql.contains("order by 2 desc"));
    assertEquals(Arrays.asList(2), e.binds);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Each row is printed after a line separator as NAME=value pairs, null prints as NULL, and the
    // result set is closed at the end.
    SQLAnalyticsGraph.printResultSet(rs, new PrintStream(out, true));
    assertEquals(String.format("%nVID=7, PR=0.3, ROW_COUNT=1%nVID=8, PR=NULL, ROW_COUNT=2"),
        out.toString());
    assertTrue(rs.isClosed());

    // Degree 0 gives a parallel hint without a number, and column 1 with ASC orders by 1 asc. This
    // is the second recorded top-k query.
    g.getTopK(new StringBuilder("PRTAB"), 1, SQLAnalyticsGraph.Sort.ASC, 5, 0);
    String szAsc = TestGraphs.sent("row_count <=?").get(1).sql;
    assertTrue(szAsc, szAsc.contains("/*+ parallel */") && szAsc.contains("order by 1 asc"));
    try {
      // A k of 0 is refused as an illegal argument.
      g.getTopK(new StringBuilder("PRTAB"), 1, SQLAnalyticsGraph.Sort.ASC, 0, 0);
      fail();
    } catch (IllegalArgumentException ex) {
      assertTrue(ex.getMessage().contains("k must not"));
    }
  }
}
