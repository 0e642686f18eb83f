package oracle.pg.rdbms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig.SplitterType;
import oracle.pg.rdbms.loader.exttab.ExternalTableDataLoaderConfig;
import oracle.pg.rdbms.loader.jdbc.JdbcDataLoaderConfig;
import oracle.pg.rdbms.loader.sqlldr.SqlLoaderDataLoaderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Bulk load and merge of flat files (OraclePropertyGraphDataLoader) on the stand-in database. */
public class DataLoaderTest
{
  static final String VERTEX_INSERT = "vertextab varchar2(128); vvertextab";
  static final String EDGE_INSERT = "edgetab varchar2(128); vedgetab";
  static final String WORK_TAB = "GENERATE_GRAPH_TMP_WORK_TAB";
  static final String OPTIONS = ",pdml=t,pddl=t,no_dup=t";
  static final String MERGE_OPTIONS = ",pdml=t,pddl=t,USE_NEW_VAL_FOR_DUP_KEY=T,";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /** A load whose sqlldr blocks on a pipe fails here instead of hanging. */
  @Rule public Timeout timeout = Timeout.seconds(60);

  private final OraclePropertyGraphDataLoader loader = OraclePropertyGraphDataLoader.getInstance();
  private String m_szSavedWorkDir;
  private File m_workDir;
  private OraclePropertyGraph opg;
  private String v, e;

  @Before
  public void setUp() throws Exception
  {
    m_szSavedWorkDir = Parameters.ms_szDefaultTmpWorkDir;
    m_workDir = tmp.newFolder("work");
    Parameters.ms_szDefaultTmpWorkDir = m_workDir.getPath();
    // several value types, an escaped comma, a blank line and a line without a property
    v = write("v.opv", "1,name,1,Alice%2C Ann,,", "1,age,2,,31,", "2,born,5,,,1990-01-02T03:04:05.000+01:00",
              "", "3,%20,,,,");
    e = write("e.ope", "10,1,2,knows,since,7,,2015,", "11,2,3,likes,%20,,,,");
    fresh();
  }

  /** Opens the graph anew and queues the work-table names the database generates: W0, W1, ... */
  private void fresh() throws Exception
  {
    opg = TestGraphs.open("g");
    for (int i = 0; i < 40; i++)
      StandInDatabase.queueOutValues(WORK_TAB, "W" + i);
  }

  @After
  public void tearDown()
  {
    Parameters.ms_szDefaultTmpWorkDir = m_szSavedWorkDir;
  }

  private String write(String szName, String... lines) throws Exception
  {
    File f = tmp.newFile(szName);
    Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    return f.getAbsolutePath();
  }

  /** The work table generated for a marker: the answer to the first call that passed it. */
  private static String workTab(String szMarker)
  {
    int i = 0;
    for (StandInDatabase.Executed x : TestGraphs.sent(WORK_TAB)) {
      if (szMarker.equals(x.binds.get(2)))
        return "W" + i;
      i++;
    }
    return null;
  }

  /** Rows inserted into the work table: (work table, vid, label, key, type, value, number), sorted. */
  private static List<String> vertexRows()
  {
    List<String> list = new ArrayList<String>();
    for (StandInDatabase.Executed x : TestGraphs.sent(VERTEX_INSERT))
      list.add(x.binds.get(1) + " " + x.binds.subList(3, 9));
    Collections.sort(list);
    return list;
  }

  /** Rows inserted into the edge work table: (work table, eid, svid, dvid, label, key, type, value, number). */
  private static List<String> edgeRows()
  {
    List<String> list = new ArrayList<String>();
    for (StandInDatabase.Executed x : TestGraphs.sent(EDGE_INSERT))
      list.add(x.binds.get(1) + " " + x.binds.subList(2, 10));
    Collections.sort(list);
    return list;
  }

  private void assertLoadedByJdbc()
  {
    String szV = workTab("$TWDLTV"), szE = workTab("$TWDLTE");
    assertEquals(Arrays.asList(szV + " [1, null, age, 2, null, 31]",
                               szV + " [1, null, name, 1, Alice%2C Ann, null]",
                               szV + " [2, null, born, 5, 1990-01-02T02:04:05.000+00:00, null]",
                               szV + " [3, null, null, null, null, null]"), vertexRows());
    assertEquals(Arrays.asList(szE + " [10, 1, 2, knows, since, 7, null, 2015]",
                               szE + " [11, 2, 3, likes, null, null, null, null]"), edgeRows());
  }

  /**
   * The moves of work tables into a graph table, in order: graph table, work table, dop, populate
   * V, escaped, no duplicates.
   */
  private static List<List<Object>> intoGraph(String szGraphTab)
  {
    List<List<Object>> list = new ArrayList<List<Object>>();
    for (StandInDatabase.Executed x : TestGraphs.sent("vintermediatetab varchar(129)"))
      if (szGraphTab.equals(x.binds.get(0)))
        list.add(Arrays.asList(x.binds.get(0), x.binds.get(1), x.binds.get(3), x.binds.get(4), x.binds.get(5), x.binds.get(6)));
    return list;
  }

  private static List<List<Object>> moves(Object... binds)
  {
    List<List<Object>> list = new ArrayList<List<Object>>();
    for (int i = 0; i < binds.length; i += 6)
      list.add(Arrays.asList(binds).subList(i, i + 6));
    return list;
  }

  /** The first binds of each statement whose SQL contains the fragment. */
  private static List<List<Object>> binds(String szFragment, int iCount)
  {
    List<List<Object>> list = new ArrayList<List<Object>>();
    for (StandInDatabase.Executed x : TestGraphs.sent(szFragment))
      list.add(x.binds.subList(0, iCount));
    return list;
  }

  /**
   * A sqlldr that records the password on its standard input, its arguments, its control file and
   * its data file in the folder rec, writes more than a pipe holds to standard output and error,
   * then runs the stand-in bulk-load client by its path.
   */
  private String sqlldr() throws Exception
  {
    File rec = tmp.newFolder("sqlldr");
    File script = new File(rec, "sqlldr");
    Files.write(script.toPath(), ("#!/bin/sh\n"
      + "out=" + rec + "/call.$$\n"
      + "read -r pw; echo \"stdin=$pw\" >> $out\n"
      + "head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2\n"
      + "for a in \"$@\"; do\n"
      + "  case \"$a\" in\n"
      + "    control=*) echo \"$a\" >> $out; cat \"${a#control=}\" >> $out; echo >> $out ;;\n"
      + "    data=*) echo \"$a\" >> $out; if [ -f \"${a#data=}\" ]; then cat \"${a#data=}\" >> $out; fi ;;\n"
      + "    *) echo \"$a\" >> $out ;;\n"
      + "  esac\n"
      + "done\n"
      + "exec " + new File("stubs/bin/sqlldr").getAbsolutePath() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
    assertTrue(script.setExecutable(true));
    return script.getPath();
  }

  /** What each sqlldr run was handed, sorted. */
  private List<String> sqlldrCalls() throws Exception
  {
    List<String> list = new ArrayList<String>();
    for (File f : new File(tmp.getRoot(), "sqlldr").listFiles())
      if (f.getName().startsWith("call."))
        list.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace(m_workDir.getPath(), "WORK"));
    Collections.sort(list);
    return list;
  }

  /** The chunk files, pipes, control and log files left in the work directory. */
  private List<String> leftInWorkDir()
  {
    return Arrays.asList(m_workDir.list());
  }

  @Test
  public void loadDataWithJdbcFromChunkFilesNamedPipesAndPipedStreams() throws Exception
  {
    for (int iSplitter : new int[] { OraclePropertyGraphDataLoader.REGULARFILE,
                                     OraclePropertyGraphDataLoader.NAMEDPIPE,
                                     OraclePropertyGraphDataLoader.PIPEDSTREAM }) {
      fresh();
      loader.loadData(opg, v, e, 2, iSplitter, 1000, true, OPTIONS);
      assertLoadedByJdbc();
      // the work tables go into the graph tables with dop 2, unescaped, no dedup (no_dup=t)
      assertEquals(moves("gVT$", workTab("$TWDLTV"), 2, 1, 1, 1), intoGraph("gVT$"));
      assertEquals(moves("gGE$", workTab("$TWDLTE"), 2, 1, 1, 1), intoGraph("gGE$"));
      assertEquals(Collections.emptyList(), leftInWorkDir());
    }
  }

  @Test
  public void loadDataWithSqlLdr() throws Exception
  {
    loader.loadDataWithSqlLdr(opg, "scott", "tiger", "orcl", v, e, 2, false, sqlldr(), true, OPTIONS);
    // one sqlldr run a chunk file, each with its own control file on the generated work table
    String szV = workTab("$TWDLTV"), szE = workTab("$TWDLTE");
    assertEquals(Arrays.asList(
        sqlldrCall(szV + "_0", szV, V_COLUMNS, "Prefix0_V0", "1,name,1,Alice%2C Ann,,",
                   "2,born,5,,,1990-01-02T03:04:05.000+01:00"),
        sqlldrCall(szV + "_1", szV, V_COLUMNS, "Prefix0_V1", "1,age,2,,31,", "3,%20,,,,"),
        sqlldrCall(szE + "_0", szE, E_COLUMNS, "Prefix0_E0", "10,1,2,knows,since,7,,2015,"),
        sqlldrCall(szE + "_1", szE, E_COLUMNS, "Prefix0_E1", "11,2,3,likes,%20,,,,")), sqlldrCalls());
    // the work tables are created, then moved into the graph tables (edges through a copy), escaped
    assertEquals(szV, TestGraphs.sent("max_str_size_32k").get(0).binds.get(0));
    assertEquals(moves("gVT$", szV, 2, 0, 1, 1), intoGraph("gVT$"));
    assertEquals(moves("gGE$", workTab("$TWDLTEC"), 2, 1, 1, 1), intoGraph("gGE$"));
    assertEquals(Collections.emptyList(), leftInWorkDir());
  }

  static final String V_COLUMNS = "(VID, K char(3100), T, V char(15000), VN, VT, VL char(4000))";
  static final String E_COLUMNS = "(EID, SVID, DVID, EL char(4000), K char(3100), T, V char(15000), VN, VT)";

  /** What a sqlldr run is handed: password, user, control file and its text, data file and its lines. */
  private static String sqlldrCall(String szCtl, String szTab, String szColumns, String szData, String... lines)
  {
    StringBuilder sb = new StringBuilder("stdin=tiger\nuserid=scott@orcl\ncontrol=WORK/" + szCtl + ".ctl\n"
        + "UNRECOVERABLE\nLOAD DATA\nCHARACTERSET AL32UTF8\nAPPEND\nINTO TABLE " + szTab
        + "\nFIELDS TERMINATED BY ','\nTRAILING NULLCOLS\n" + szColumns + "\ndata=WORK/" + szData + ".dat\n");
    for (String szLine : lines)
      sb.append(szLine).append('\n');
    return sb.append("log=WORK/" + szData + ".log\nbad=WORK/" + szData + ".bad\ndiscard=WORK/" + szData
                     + ".dis\nparallel=true\ndirect=true\n").toString();
  }

  @Test
  public void loadDataWithExtTab() throws Exception
  {
    loader.loadDataWithExtTab(opg, v, e, 2, false, "MYDIR", true, OPTIONS);
    // the stand-in is no Enterprise Edition: one chunk file each, read by an external table
    String szV = workTab("$TWDLEV"), szE = workTab("$TWDLEE");
    List<StandInDatabase.Executed> ddl = extTables();
    assertEquals(2, ddl.size());
    assertEquals(Arrays.asList(szV, "MYDIR", szV + ".bad", szV + ".log"), ddl.get(0).binds.subList(0, 4));
    assertEquals(Arrays.asList("Prefix0_V0.dat"), TestGraphs.elements(ddl.get(0).binds.get(4)));
    assertEquals(Arrays.asList(szE, "MYDIR", szE + ".bad", szE + ".log"), ddl.get(1).binds.subList(0, 4));
    assertEquals(Arrays.asList("Prefix0_E0.dat"), TestGraphs.elements(ddl.get(1).binds.get(4)));
    assertEquals(moves("gVT$", szV, 1, 1, 1, 1), intoGraph("gVT$"));
    assertEquals(moves("gGE$", workTab("$TWDLEEC"), 1, 1, 1, 1), intoGraph("gGE$"));
    assertEquals(Collections.emptyList(), leftInWorkDir());
  }

  /** The external tables created: name, directory, bad file, log file, files read, ... */
  private static List<StandInDatabase.Executed> extTables()
  {
    List<StandInDatabase.Executed> list = new ArrayList<StandInDatabase.Executed>();
    for (StandInDatabase.Executed x : TestGraphs.sent("kextspec"))
      if (x.binds.size() > 4 && x.binds.get(4) instanceof java.sql.Array)
        list.add(x);
    return list;
  }

  /**
   * The graph already holds vertices and edges; the edge ids of the new rows that map to more than
   * one (SVID, DVID) are these (a cursor of the stand-in).
   */
  private void queueNonEmptyGraph(Object[]... dirtyEdgeIds) throws Exception
  {
    StandInDatabase.queueRows("Select 1 from \"GVT$\"", new String[] { "1" }, new Object[] { 1 });
    StandInDatabase.queueRows("Select 1 from \"GGE$\"", new String[] { "1" }, new Object[] { 1 });
    StandInDatabase.queueRows("edge ids", new String[] { "EID" }, dirtyEdgeIds);
    StandInDatabase.queueOutValues("o_cursor sys_refcursor",
                                   opg.getOracle().getConnection().createStatement().executeQuery("edge ids"));
  }

  /**
   * With USE_NEW_VAL_FOR_DUP_KEY=T the rows of the graph table whose (id) or (id, K) are not among
   * the new rows are cloned, the graph table is truncated, the clones are put back, then the new rows.
   */
  private void assertMerged(String szNewV, String szNewE, int iDop)
  {
    String szC3 = workTab("$TWDLVTC3"), szC4 = workTab("$TWDLGEC4");
    assertEquals(Arrays.asList(Arrays.asList("gVT$", szNewV, workTab("$TWDLVTC1")),
                               Arrays.asList("gVT$", szNewV, workTab("$TWDLVTC2")),
                               Arrays.asList(workTab("$TWDLVTC1"), workTab("$TWDLVTC2"), szC3),
                               Arrays.asList("gGE$", szNewE, workTab("$TWDLGEC1")),
                               Arrays.asList("gGE$", szNewE, workTab("$TWDLGEC2")),
                               Arrays.asList("gGE$", szNewE, workTab("$TWDLGEC3"))),
                 binds("sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab", 3));
    assertEquals(Arrays.asList(Arrays.asList("gVT$"), Arrays.asList("gVD$"), Arrays.asList("gGE$"), Arrays.asList("gGT$")),
                 binds("tabname varchar2(128); vtabname", 1));
    assertEquals(moves("gVT$", szC3, iDop, 0, 0, 1, "gVT$", szNewV, iDop, 1, 0, 0), intoGraph("gVT$"));
    assertEquals(moves("gGE$", szC4, iDop, 0, 0, 1, "gGE$", szNewE, iDop, 1, 0, 0), intoGraph("gGE$"));
  }

  @Test
  public void mergeData() throws Exception
  {
    queueNonEmptyGraph();
    loader.mergeData(opg, v, e, 2);
    assertEquals(4, vertexRows().size());
    assertEquals(2, edgeRows().size());
    // the rows are unescaped into a second work table, which is merged
    assertMerged(workTab("$TWDLTVU"), workTab("$TWDLTEU"), 2);
    assertEquals(Collections.emptyList(), leftInWorkDir());
  }

  @Test
  public void mergeDataWithSqlLdr() throws Exception
  {
    queueNonEmptyGraph();
    loader.mergeDataWithSqlLdr(opg, "scott", "tiger", "orcl", v, e, 2, false, sqlldr(), true, MERGE_OPTIONS);
    assertEquals(4, sqlldrCalls().size());
    assertMerged(workTab("$TWDLTVU"), workTab("$TWDLTEU"), 2);
    assertEquals(Collections.emptyList(), leftInWorkDir());
  }

  @Test
  public void mergeDataWithExtTab() throws Exception
  {
    queueNonEmptyGraph();
    loader.mergeDataWithExtTab(opg, v, e, 2, false, "MYDIR", true, MERGE_OPTIONS);
    assertEquals(2, extTables().size());
    assertMerged(workTab("$TWDLEVU"), workTab("$TWDLEEU"), 1);
    assertEquals(Collections.emptyList(), leftInWorkDir());
  }

  @Test
  public void failuresStopTheLoad() throws Exception
  {
    // a failing sqlldr run fails the vertex phase; no edges are loaded
    File failing = tmp.newFile("failing-sqlldr");
    Files.write(failing.toPath(), "#!/bin/sh\nread -r pw\necho ORA-01017 >&2\nexit 1\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(failing.setExecutable(true));
    try {
      loader.loadDataWithSqlLdr(opg, "scott", "tiger", "orcl", v, e, 2, false, failing.getPath(), true, OPTIONS);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("exit value = 1") && ex.getMessage().contains("ORA-01017"));
    }
    assertNull(workTab("$TWDLTE"));

    // so does a run that rejects rows
    fresh();
    Files.write(failing.toPath(), "#!/bin/sh\nread -r pw\nexit 2\n".getBytes(StandardCharsets.UTF_8));
    try {
      loader.loadDataWithSqlLdr(opg, "scott", "tiger", "orcl", v, e, 2, false, failing.getPath(), true, OPTIONS);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("exit value = 2"));
    }
    assertNull(workTab("$TWDLTE"));

    // a JDBC batch that stops at a too long value fails the load: the rows after it are not sent
    fresh();
    StandInDatabase.queueError(VERTEX_INSERT, new SQLException("ORA-01461", "72000", 1461));
    try {
      loader.loadData(opg, v, e, 2, OraclePropertyGraphDataLoader.REGULARFILE, 1000, true, OPTIONS);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertEquals(1461, ((SQLException) ex.getCause()).getErrorCode());
    }

    // a merge refuses an edge id that the new rows map to two (SVID, DVID)
    fresh();
    queueNonEmptyGraph(new Object[] { 10 });
    try {
      loader.mergeData(opg, v, e, 2);
      fail();
    } catch (OraclePropertyGraphException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("data in edge work table is not clean"));
    }
    assertEquals(Arrays.asList(Arrays.asList("gVT$"), Arrays.asList("gVD$")), binds("tabname varchar2(128); vtabname", 1));
  }

  @Test
  public void loadDataFromConfigObjects() throws Exception
  {
    // JDBC: skip 1 vertex line, then at most 2 vertex lines and 1 edge line; ids offset by 100/1000
    loader.loadData(opg, new Object[] { v }, new Object[] { e }, JdbcDataLoaderConfig.getInstance(
        1, 0, 2, 1, 100, 1000, 1, 1, 0, null, SplitterType.REGULARFILE, "jd", true, null, OPTIONS));
    String szV = workTab("$TWDLTV"), szE = workTab("$TWDLTE");
    assertEquals(Arrays.asList(szV + " [101, null, age, 2, null, 31]",
                               szV + " [102, null, born, 5, 1990-01-02T02:04:05.000+00:00, null]"), vertexRows());
    assertEquals(Arrays.asList(szE + " [1010, 101, 102, knows, since, 7, null, 2015]"), edgeRows());

    // SQL*Loader: 2 partitions by id, partition p to stream (p + 1) mod 2; skip 1 edge line
    fresh();
    String szSqlldr = sqlldr();
    loader.loadData(opg, new Object[] { v }, new Object[] { e }, SqlLoaderDataLoaderConfig.getInstance(
        0, 1, -1, -1, 0, 0, 2, 2, 1, null, SplitterType.REGULARFILE, "sq", szSqlldr, "scott", "tiger", "orcl",
        true, null, OPTIONS));
    szV = workTab("$TWDLTV");
    szE = workTab("$TWDLTE");
    assertEquals(Arrays.asList(
        sqlldrCall(szV + "_0", szV, V_COLUMNS, "sq0_V0", "1,name,1,Alice%2C Ann,,", "1,age,2,,31,", "3,%20,,,,"),
        sqlldrCall(szV + "_1", szV, V_COLUMNS, "sq0_V1", "2,born,5,,,1990-01-02T03:04:05.000+01:00"),
        sqlldrCall(szE + "_0", szE, E_COLUMNS, "sq0_E0", "11,2,3,likes,%20,,,,"),
        sqlldrCall(szE + "_1", szE, E_COLUMNS, "sq0_E1")), sqlldrCalls());

    // external table: its prefix, directory and dop reach the table definition
    fresh();
    loader.loadData(opg, new Object[] { v }, new Object[] { e }, ExternalTableDataLoaderConfig.getInstance(
        0, 0, -1, -1, 0, 0, 1, 1, 0, null, SplitterType.REGULARFILE, "ex", "XDIR", true, null, OPTIONS));
    List<StandInDatabase.Executed> ddl = extTables();
    assertEquals("XDIR", ddl.get(0).binds.get(1));
    assertEquals(Arrays.asList("ex0_V0.dat"), TestGraphs.elements(ddl.get(0).binds.get(4)));
    assertEquals("XDIR", ddl.get(1).binds.get(1));
    assertEquals(Arrays.asList("ex0_E0.dat"), TestGraphs.elements(ddl.get(1).binds.get(4)));
  }

  @Test
  public void validatesFlatFiles() throws Exception
  {
    // the report goes to standard error, which stays open for later output
    PrintStream saved = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      OraclePropertyGraphUtils.validatePGFlatFiles(write("bad.opv", "1,name,1,Ann,,", "x,name,1,Bob,,"), e, true);
      System.err.print("after");
      assertFalse(System.err.checkError());
    } finally {
      System.setErr(saved);
    }
    assertEquals("validateVertexLine: line 2, vid => [x], invalid long value" + System.lineSeparator() + "after",
                 err.toString());
  }

  @Test
  public void parserRules() throws Exception
  {
    String szTypes = write("types.opv", "1,s,1,a%2Cb%25,,", "1,i,2,,7,", "1,f,3,,1.5,", "1,d,4,,2.25,",
        "1,t,5,,,2020-01-02T03:04:05.000+01:00", "1,b,6,Y,,", "1,l,7,,9000000000,", "1,sh,8,,12,", "1,by,9,,3,",
        "1,c,10,%2C,,", "1,j,25,{\"p\":\"5%2525\"},,", "2,%20,,,,,L%2Cx", "   ");
    loader.loadData(opg, szTypes, e, 1, OraclePropertyGraphDataLoader.REGULARFILE, 1000, true, OPTIONS);
    String szV = workTab("$TWDLTV");
    List<String> expected = new ArrayList<String>();
    for (String sz : new String[] { "1, null, s, 1, a%2Cb%25, null", "1, null, i, 2, null, 7", "1, null, f, 3, null, 1.5",
                                    "1, null, d, 4, null, 2.25", "1, null, t, 5, 2020-01-02T02:04:05.000+00:00, null",
                                    "1, null, b, 6, Y, null", "1, null, l, 7, null, 9000000000",
                                    "1, null, sh, 8, null, 12", "1, null, by, 9, null, 3", "1, null, c, 10, ,, null", "1, null, j, 25, {\"p\":\"5%2525\"}, null",
                                    "2, L%2Cx, null, null, null, null" })
      expected.add(szV + " [" + sz + "]");
    Collections.sort(expected);
    // text and JSON stay escaped (the database decodes them), so does a vertex label; a char is decoded here
    assertEquals(expected, vertexRows());
    assertEquals(Arrays.asList(Integer.class, Float.class, Double.class, Long.class, Short.class, Byte.class),
                 numberTypes());

    // 2 lines skipped, then at most 2 loaded: a blank line is not counted; ids offset by 5 and 50
    fresh();
    loader.loadData(opg, v, e, 2, 0, 2, 1, 5, 50, 1, 1, 0, OraclePropertyGraphDataLoader.PIPEDSTREAM, null, 1000,
                    true, null, OPTIONS);
    szV = workTab("$TWDLTV");
    assertEquals(Arrays.asList(szV + " [7, null, born, 5, 1990-01-02T02:04:05.000+00:00, null]",
                               szV + " [8, null, null, null, null, null]"), vertexRows());
    assertEquals(Arrays.asList(workTab("$TWDLTE") + " [60, 6, 7, knows, since, 7, null, 2015]"), edgeRows());

    // a malformed line or an unknown type code stops the load before the edges
    for (String szBad : new String[] { "x,name,1,a,,", "1,name,42,a,," }) {
      fresh();
      String szFile = tmp.newFile().getPath();
      Files.write(new File(szFile).toPath(), ("1,age,2,,31,\n" + szBad + "\n").getBytes(StandardCharsets.UTF_8));
      try {
        loader.loadData(opg, szFile, e, 1, OraclePropertyGraphDataLoader.REGULARFILE, 1000, true, OPTIONS);
        fail(szBad);
      } catch (NumberFormatException ex) {
        assertEquals("For input string: \"x\"", ex.getMessage());
      } catch (oracle.pg.common.OraclePropertyGraphException ex) {
        assertEquals("getValue: unknown type 42", ex.getMessage());
      }
      assertEquals(0, edgeRows().size());
    }

    // with dop 2 the caller sees the bad line's own failure, not that of the task it stopped
    fresh();
    StringBuilder sb = new StringBuilder("1,age,2,,31,\n7,age,2,,,\n");
    for (int i = 0; i < 4000; i++)
      sb.append("1,age,2,,31,\n");
    String szFile = tmp.newFile().getPath();
    Files.write(new File(szFile).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    try {
      loader.loadData(opg, szFile, e, 2, OraclePropertyGraphDataLoader.PIPEDSTREAM, 1000, true, OPTIONS);
      fail();
    } catch (NullPointerException ex) {
      // the integer of the bad line has no number
    }
  }

  private static List<Class<?>> numberTypes()
  {
    List<Class<?>> list = new ArrayList<Class<?>>();
    for (StandInDatabase.Executed x : TestGraphs.sent(VERTEX_INSERT))
      if (x.binds.get(8) != null)
        list.add(x.binds.get(8).getClass());
    return list;
  }
}
