package oracle.pg.rdbms;

import static org.junit.Assert.assertEquals;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.pool.StandInDatabase;

/** Opens graphs on the stand-in database and reads back what was sent to it. */
public final class TestGraphs
{
  public static final String URL = "jdbc:oracle:thin:@localhost:1521/orcl";

  /** The columns a vertex or edge query of the graph tables answers. */
  public static final String[] VCOLS = {"VID", "VL", "K", "T", "V", "VN", "VT", "VTS", "VTE"};
  public static final String[] ECOLS = {"EID", "SVID", "DVID", "EL", "K", "T", "V", "VN", "VT", "VTS", "VTE"};

  private TestGraphs() {}

  static Oracle oracle() throws SQLException
  {
    return new Oracle(URL, "scott", "tiger");
  }

  /** Opens the graph and forgets the statements that opening it sent. */
  public static OraclePropertyGraph open(String szGraphName) throws SQLException
  {
    StandInDatabase.clear();
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), szGraphName);
    StandInDatabase.clear();
    return opg;
  }

  /** The executed statements whose SQL contains the fragment, in order. */
  public static List<StandInDatabase.Executed> sent(String szFragment)
  {
    List<StandInDatabase.Executed> list = new ArrayList<StandInDatabase.Executed>();
    for (StandInDatabase.Executed e : StandInDatabase.executed()) {
      if (e.sql.contains(szFragment)) {
        list.add(e);
      }
    }
    return list;
  }

  /** The next n queries for the partition count of a graph table answer iCount. */
  public static void partitions(int iCount, int n)
  {
    for (int i = 0; i < n; i++)
      StandInDatabase.queueRows("all_tab_partitions", new String[] {"COUNT(1)"}, new Object[] {iCount});
  }

  /** The one executed statement whose SQL contains the fragment. */
  static StandInDatabase.Executed only(String szFragment)
  {
    List<StandInDatabase.Executed> list = sent(szFragment);
    assertEquals(szFragment, 1, list.size());
    return list.get(0);
  }

  /** The elements of a bound array. */
  static List<Object> elements(Object bind) throws SQLException
  {
    return Arrays.asList((Object[]) ((Array) bind).getArray());
  }
}
