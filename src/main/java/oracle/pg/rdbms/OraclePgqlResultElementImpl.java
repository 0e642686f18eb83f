/*
 * Holds one column of a PGQL result row, with its column type, value type and name, and turns it
 * into a graph object when asked. For vertex and edge columns getContents passes the stored
 * contents to the graph's getVertex or getEdge on every call, marking vertices as partial when the
 * context's edgeSetPartial flag is set. Values in any other column are returned as stored.
 */
package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;

@Deprecated
public class OraclePgqlResultElementImpl implements OraclePgqlResultElement
{
  private static SimpleLog ms_log = SimpleLog.getLog( OraclePgqlResultElementImpl.class );

  private OraclePgqlColumnDescriptor.Type columnType;
  private int valueType;
  private String name;
  /**
   * For VERTEX and EDGE columns this is the key handed to the graph lookup; for other columns it
   * is the value itself.
   */
  private Object contents;
  private final OraclePropertyGraph opg;
  private final QueryContext ctx;

  OraclePgqlResultElementImpl(OraclePropertyGraph opg, QueryContext ctx, OraclePgqlColumnDescriptor.Type columnType, int valueType,
      String name, Object contents)
  {

    this.opg = opg;
    this.ctx = ctx;
    this.columnType = columnType;
    this.valueType = valueType;
    this.name = name;
    this.contents = contents;

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Creating Result Element:");
      ms_log.debug(this.toString());
    }
  }

  @Override
  public Object getContents() throws OraclePropertyGraphException
  {
    if (ms_log.isDebugEnabled())
    {
      if (contents != null)
      {
        ms_log.debug("getContents: contents=[----]");
      }
      else
      {
        ms_log.debug("getContents: contents=[NULL]");
      }
    }

    if (getColumnType() == OraclePgqlColumnDescriptor.Type.VERTEX)
    {
      OracleVertex v = null;
      try
      {

        v = opg.getVertex(contents);

        // The flag is read on each call, so a change to the shared context after construction
        // affects later calls.
        if (ctx.edgeSetPartial)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("Calling setParital on vertex");

          // If the lookup returns null, this call throws NullPointerException, which the catch
          // wraps like any other failure.
          v.setPartial(true);
        }

        if (ms_log.isDebugEnabled())
          ms_log.debug("Returning vertex=[]");

        return v;
      }
      catch (Exception ex)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Exception getting VERTEX: ", ex);

        // Any failure, checked or unchecked, reaches the caller as an
        // OraclePropertyGraphException.
        throw new OraclePropertyGraphException(ex);
      }
    }
    else if (getColumnType() == OraclePgqlColumnDescriptor.Type.EDGE)
    {
      OracleEdge e = null;

      try
      {
        e = opg.getEdge(contents);

        // For an edge, its two endpoint vertices are marked partial rather than the edge itself.
        if (ctx.edgeSetPartial)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("Calling setParital on start and end vertex");

          ((OracleVertex)e.inVertex()).setPartial(true);
          ((OracleVertex)e.outVertex()).setPartial(true);
        }

        if (ms_log.isDebugEnabled())
          ms_log.debug("Returning edge=[]");

        return e;
      }
      catch (Exception ex)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Exception getting EDGE: ", ex);

        throw new OraclePropertyGraphException(ex);
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("Returning value=[]");

    // Values in other column types come back unchanged, null included.
    return contents;
  }

  @Override
  public OraclePgqlColumnDescriptor.Type getColumnType()
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Returning columnType=[" + columnType + "]");

    return columnType;
  }

  @Override
  public int getValueType()
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Returning valueType=[" + valueType + "]");

    return valueType;
  }

  @Override
  public String getColumnName()
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Returning columnName=[]");

    return name;
  }

  @Override
  public String toString()
  {

    // Used by the constructor's debug log; unlike getContents, it prints the raw contents.
    String s = "Var Name=[" + name + "]\n";
    s += "Element Type=[" + columnType + "]\n";
    s += "Value Type=[" + valueType + "]\n";

    if (contents != null)
      s += "Contents=[" + contents.toString() + "]\n";
    else
      s += "Contents=[NULL]\n";

    return s;
  }
}
