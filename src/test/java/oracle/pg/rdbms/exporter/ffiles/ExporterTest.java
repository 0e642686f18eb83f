/*
 * Tests the export of a graph's vertex and edge tables to comma-separated flat files, read
 * partition by partition in rounds of at most the degree of parallelism, and checks that the
 * loaders parse the lines back. queueGraph queues partition counts and the rows of partitions p1
 * to p3, VLINES and ELINES hold the expected lines, and sorted compares them whatever order the
 * threads wrote partitions in. Text is percent-escaped, for example a comma as %2C and a space as
 * %20. A timestamp is written with a zone offset, so its line is matched by pattern or prefix.
 */
package oracle.pg.rdbms.exporter.ffiles;

import static oracle.pg.rdbms.TestGraphs.ECOLS;
import static oracle.pg.rdbms.TestGraphs.URL;
import static oracle.pg.rdbms.TestGraphs.VCOLS;
import static oracle.pg.rdbms.TestGraphs.open;
import static oracle.pg.rdbms.TestGraphs.partitions;
import static oracle.pg.rdbms.TestGraphs.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.pool.StandInDatabase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.loader.EdgeLoader;
import oracle.pg.common.loader.VertexLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphUtils;

import org.junit.Test;

/** Export of the vertex and edge tables to flat files, on the stand-in database. */
public class ExporterTest
{
  /**
   * Its written form carries a zone offset, so the tests match it by pattern or by prefix instead
   * of exact text.
   */
  static final Timestamp BORN = Timestamp.valueOf("2020-01-02 03:04:05.678");

  /** Every partition count asked for answers iCount; vertices in p1 and p3, edges in p1 and p2. */
  static void queueGraph(String szGraph, int iCount)
  {
    // Twenty queued counts are more than any test here asks for.
    partitions(iCount, 20);
    // Vertex 1 has text, integer, double and timestamp values. Vertex 2 has a blank key and no
    // label or type, and p2 has no row.
    StandInDatabase.queueRows(szGraph + "VT$ partition (p1)", VCOLS,
        new Object[] {1L, "person", "name", 1, "Ann, 50%", null, null, null, null},
        new Object[] {1L, "person", "age", 2, null, 30, null, null, null},
        new Object[] {1L, "person", "score", 4, null, 1.5d, null, null, null},
        new Object[] {1L, "person", "born", 5, null, null, BORN, null, null},
        new Object[] {2L, null, " ", null, null, null, null, null, null});
    // The label holds a comma, which must come out escaped.
    StandInDatabase.queueRows(szGraph + "VT$ partition (p3)", VCOLS,
        new Object[] {3L, "big,city", "flag", 6, "Y", null, null, null, null});
    // Edge 10 has two properties, of type 7 holding a Long and type 3 holding a Float.
    StandInDatabase.queueRows(szGraph + "GE$ partition (p1)", ECOLS,
        new Object[] {10L, 1L, 2L, "knows", "since", 7, null, 2005L, null, null, null},
        new Object[] {10L, 1L, 2L, "knows", "w", 3, null, 0.5f, null, null, null});
    StandInDatabase.queueRows(szGraph + "GE$ partition (p2)", ECOLS,
        new Object[] {11L, 2L, 3L, "works at", " ", null, null, null, null, null, null});
  }

  /**
   * Vertex line fields are vid, key, type, text, number, date and label, as in
   * 1,age,2,,30,,person. Vertex 2 with a null label has one field fewer, and the born line is
   * checked apart.
   */
  static final List<String> VLINES = Arrays.asList("1,name,1,Ann%2C%2050%25,,,person", "1,age,2,,30,,person",
      "1,score,4,,1.5,,person", "2,%20,,,,", "3,flag,6,Y,,,big%2Ccity");
  /**
   * Edge line fields are eid, svid, dvid, label, key, type, text, number and date, with an empty
   * date at the end.
   */
  static final List<String> ELINES = Arrays.asList("10,1,2,knows,since,7,,2005,", "10,1,2,knows,w,3,,0.5,",
      "11,2,3,works%20at,%20,,,,");

  /** The lines in sorted order: threads write the partitions in no fixed order. */
  static List<String> sorted(List<String> list)
  {
    List<String> sorted = new ArrayList<String>(list);
    Collections.sort(sorted);
    return sorted;
  }

  static List<String> sorted(String szText)
  {
    // String.split drops trailing empty strings, so a final line break adds no empty entry.
    return sorted(Arrays.asList(szText.split("\n")));
  }

  @Test
  public void exportVertexAndEdgeTablesToStreamsWithDop2() throws Exception
  {
    OraclePropertyGraph opg = open("g");
    queueGraph("g", 3);
    ByteArrayOutputStream osV = new ByteArrayOutputStream();
    ByteArrayOutputStream osE = new ByteArrayOutputStream();
    // Degree 2; the last false leaves the stream open.
    RdbmsFlatFileExporter.exportVertexFlatFile(opg, osV, 2, false, false);
    RdbmsFlatFileExporter.exportEdgeFlatFile(opg, osE, 2, false, false);

    // 3 partitions with dop 2: a round over p1, p2, then a round over p3 alone
    for (String sz : new String[] {"VT$ partition (p1)", "VT$ partition (p2)", "VT$ partition (p3)",
                                   "GE$ partition (p1)", "GE$ partition (p2)", "GE$ partition (p3)"})
      assertEquals(sz, 1, sent(sz).size());
    // Vertex rows are selected with all nine columns, and edge rows are ordered by svid.
    assertTrue(sent("VT$ partition (p1)").get(0).sql.contains("vid,vl,k,t,v,vn,vt,vts,vte"));
    assertTrue(sent("GE$ partition (p1)").get(0).sql.contains("order by svid"));

    List<String> lines = sorted(osV.toString("UTF-8"));
    // In sorted order, 1,age comes before 1,born and 1,name, so the born line is at index 1.
    String szBorn = lines.remove(1);
    // The milliseconds .678 are kept, and the offset has a sign and hours:minutes.
    assertTrue(szBorn, szBorn.matches("1,born,5,,,2020-01-02T03:04:05\\.678[+-]\\d\\d:\\d\\d,person"));
    assertEquals(sorted(VLINES), lines);
    assertEquals(sorted(ELINES), sorted(osE.toString("UTF-8")));
  }

  @Test
  public void exportFlatFilesWritesBothTablesToFiles() throws Exception
  {
    StandInDatabase.clear();
    queueGraph("h", 3);
    File dir = Files.createTempDirectory("texport").toFile();
    File fV = new File(dir, "h.opv"), fE = new File(dir, "h.ope");
    // This form opens graph h from the URL itself and writes both tables to the two paths.
    OraclePropertyGraphUtils.exportFlatFiles(URL, "scott", "tiger", "h", fV.getPath(), fE.getPath());

    // The graph name prefixes the table names, so the fragments include the h.
    assertEquals(1, sent("hVT$ partition (p3)").size());
    assertEquals(1, sent("hGE$ partition (p2)").size());
    List<String> lines = sorted(Files.readAllLines(fV.toPath()));
    assertTrue(lines.remove(1).startsWith("1,born,5,,,2020-01-02T03:04:05.678"));
    assertEquals(sorted(VLINES), lines);
    assertEquals(sorted(ELINES), sorted(Files.readAllLines(fE.toPath())));
    // The files go first, since only an empty directory can be deleted.
    fV.delete(); fE.delete(); dir.delete();
  }

  /** What the loaders read from the exported lines: the exporter and the loaders agree on the layout. */
  @Test
  public void loadersReadBackWhatTheExporterWrites() throws Exception
  {
    OraclePropertyGraph opg = open("g");
    queueGraph("g", 3);
    ByteArrayOutputStream osV = new ByteArrayOutputStream(), osE = new ByteArrayOutputStream();
    // Degree 1: each partition is read in a round of its own.
    OraclePropertyGraphUtils.exportFlatFiles(opg, osV, osE, 1, false);

    final List<String> read = new ArrayList<String>();
    // The database step records what each line parses to, and the other hooks do nothing, so no
    // graph is needed.
    new VertexLoader(0, new ByteArrayInputStream(osV.toByteArray()), null, null) {
      protected void loadDataIntoDb(Long vid, String label, String key, Object value, SimpleDateFormat sdf) {
        read.add(vid + "|" + label + "|" + key + "|" + str(value));
      }
      protected OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase g) { return g; }
      protected void closeGraphResources() {}
      protected void commit() {}
      protected void rollback() {}
    }.call();
    // Keys, text values and labels stay escaped: the database decodes them (escaped=1).
    assertEquals(sorted(Arrays.asList("1|person|name|String Ann%2C%2050%25", "1|person|age|Integer 30",
        "1|person|score|Double 1.5", "1|person|born|Date " + BORN.getTime(), "2|null|%20|null",
        "3|big%2Ccity|flag|Boolean true")), sorted(read));

    read.clear();
    new EdgeLoader(0, new ByteArrayInputStream(osE.toByteArray()), null, null) {
      protected void loadDataIntoDb(Long eid, Long svid, Long dvid, String label, String key, Object value,
                                    long lLine, String szLine, SimpleDateFormat sdf) {
        read.add(eid + "|" + svid + "|" + dvid + "|" + label + "|" + key + "|" + str(value));
      }
      protected OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase g) { return g; }
      protected void closeGraphResources() {}
      protected void commit() {}
      protected void rollback() {}
    }.call();
    // Type 7 reads back as a Long and type 3 as a Float, while a line with no type gives a null
    // value.
    assertEquals(sorted(Arrays.asList("10|1|2|knows|since|Long 2005", "10|1|2|knows|w|Float 0.5",
        "11|2|3|works%20at|%20|null")), sorted(read));
  }

  @Test
  public void dopFallbackStreamClosingAndFailedQuery() throws Exception
  {
    OraclePropertyGraph opg = open("g");
    // Every count query answers 5.
    partitions(5, 20);
    final boolean[] closed = {false};
    // close only sets the flag, so the test can see that closeStream closed the stream.
    ByteArrayOutputStream os = new ByteArrayOutputStream() {
      public void close() { closed[0] = true; }
    };
    // dop 0 falls back to 4: a round over p1..p4, then p5 alone; closeStream closes the stream
    RdbmsFlatFileExporter.exportVertexFlatFile(opg, os, 0, false, true);
    // Exactly p1 to p5 are queried, and nothing past the count.
    for (int p = 1; p <= 5; p++)
      assertEquals(1, sent("gVT$ partition (p" + p + ")").size());
    assertEquals(0, sent("gVT$ partition (p6)").size());
    assertTrue(closed[0]);

    // the partition count query answers no row: the export fails with the cause wrapped
    StandInDatabase.clear();
    try {
      RdbmsFlatFileExporter.exportEdgeFlatFile(opg, new ByteArrayOutputStream(), 2, false, false);
      fail();
    } catch (OraclePropertyGraphException e) {
      assertTrue(e.getCause() instanceof SQLException);
    }
  }

  static String str(Object value)
  {
    if (value instanceof java.util.Date)
      return "Date " + ((java.util.Date) value).getTime();
    // Labels a value with its class name, and a Date by its milliseconds so the comparison does
    // not depend on how a date prints.
    return value == null ? "null" : value.getClass().getSimpleName() + " " + value;
  }
}
