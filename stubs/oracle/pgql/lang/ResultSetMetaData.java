// Stand-in for the graph query language library's result set metadata interface: only the
// members this project implements.
package oracle.pgql.lang;

public interface ResultSetMetaData
{
  int getColumnCount();

  String getColumnName(int columnIdx);
}
