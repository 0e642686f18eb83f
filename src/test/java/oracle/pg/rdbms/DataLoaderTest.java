package oracle.pg.rdbms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** Bulk load and merge of flat files (OraclePropertyGraphDataLoader) on the stand-in database. */
public class DataLoaderTest
{
  static final String VERTEX_INSERT = "vertextab varchar2(128); vvertextab";
  static final String EDGE_INSERT = "edgetab varchar2(128); vedgetab";
  static final String WORK_TAB = "GENERATE_GRAPH_TMP_WORK_TAB";
  static final String OPTIONS = ",pdml=t,pddl=t,no_dup=t";
  static final String MERGE_OPTIONS = ",pdml=t,pddl=t,USE_NEW_VAL_FOR_DUP_KEY=T,";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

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
   * The move of a work table into a graph table: graph table, work table, intermediate table, dop,
   * populate V, escaped, no duplicates.
   */
  private static List<Object> intoGraph(String szFragment)
  {
    List<StandInDatabase.Executed> list = TestGraphs.sent(szFragment + " varchar2(128); query_str");
    assertEquals(1, list.size());
    return list.get(0).binds.subList(0, 7);
  }

  /**
   * A sqlldr that records its arguments, its control file and its data file in the folder rec,
   * then runs the stand-in bulk-load client by its path.
   */
  private String sqlldr() throws Exception
  {
    File rec = tmp.newFolder("sqlldr");
    File script = new File(rec, "sqlldr");
    Files.write(script.toPath(), ("#!/bin/sh\n"
      + "out=" + rec + "/call.$$\n"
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
      assertEquals(Arrays.asList("gVT$", workTab("$TWDLTV"), workTab("$TWDLTVI"), 2, 1, 1, 1), intoGraph("vvertextable"));
      assertEquals(Arrays.asList("gGE$", workTab("$TWDLTE"), workTab("$TWDLTEI"), 2, 1, 1, 1), intoGraph("vedgetable"));
      assertEquals(Collections.emptyList(), leftInWorkDir());
    }
  }

  @Test
  public void loadDataWithSqlLdr() throws Exception
  {
    loader.loadDataWithSqlLdr(opg, "scott", "tiger", "orcl", v, e, 2, false, sqlldr(), true, OPTIONS);
    for (String sz : sqlldrCalls()) System.out.println("=====\n" + sz);
    StandInDatabase.executed().forEach(x -> System.out.println(x.sql.replace("\n", " ").substring(0, Math.min(100, x.sql.replace("\n"," ").length())) + " " + x.binds));
  }
}
