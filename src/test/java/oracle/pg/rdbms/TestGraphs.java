package oracle.pg.rdbms;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.pool.StandInDatabase;

/** Opens graphs on the stand-in database and reads back what was sent to it. */
final class TestGraphs
{
  static final String URL = "jdbc:oracle:thin:@localhost:1521/orcl";

  private TestGraphs() {}

  static Oracle oracle() throws SQLException
  {
    return new Oracle(URL, "scott", "tiger");
  }

  /** Opens the graph and forgets the statements that opening it sent. */
  static OraclePropertyGraph open(String szGraphName) throws SQLException
  {
    StandInDatabase.clear();
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), szGraphName);
    StandInDatabase.clear();
    return opg;
  }

  /** The executed statements whose SQL contains the fragment, in order. */
  static List<StandInDatabase.Executed> sent(String szFragment)
  {
    List<StandInDatabase.Executed> list = new ArrayList<StandInDatabase.Executed>();
    for (StandInDatabase.Executed e : StandInDatabase.executed()) {
      if (e.sql.contains(szFragment)) {
        list.add(e);
      }
    }
    return list;
  }
}
