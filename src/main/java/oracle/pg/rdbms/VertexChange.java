/*
 * Immutable record of one vertex-table change row. It adds a vertex label to the action, element
 * id, key, value, SCN range and transaction id kept by DataChange. The constructor is private, so
 * the static factories are the only way to build one, and toString renders the record as a
 * fixed-width log line.
 */
package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;

/**
 * Vertex change class. Models a change within the vertex table. Each change
 * primitive consists of a single vertex-key-value triplet, together with the
 * change action, the start and end SCN, the transaction id and the vertex label.
 */
public final class VertexChange extends DataChange
{
  protected final static SimpleLog LOG = SimpleLog.getLog(VertexChange.class);

  private final String vertexLabel;

  private VertexChange(ChangeAction changeAction, Long elementId, String propertyKey,
      Object value, Long startScn, Long endScn, String xId, String vertexLabel)
  {
    super (changeAction, elementId, propertyKey, value, startScn, endScn, xId);
    this.vertexLabel = vertexLabel;
  }

  public static VertexChange getInstance(ChangeAction changeAction, Long elementId,
      String propertyKey, Object value, Long startScn, Long endScn, String xId)
  {
    // Falls back to the label "vertex" when the caller supplies none.
    return getInstance(changeAction, elementId, propertyKey, value, startScn, endScn,
      xId, "vertex");
  }

  public static VertexChange getInstance(ChangeAction changeAction, Long elementId,
      String propertyKey, Object value, Long startScn, Long endScn, String xId, String vertexLabel)
  {
    return new VertexChange(changeAction, elementId, propertyKey, value, startScn,
      endScn, xId, vertexLabel);
  }

  public String getVertexLabel()
  {
    return vertexLabel;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    // Any action other than ADD or REMOVE, including null, is shown as [U].
    if (changeAction == ChangeAction.ADD)
      sb.append("[I]");
    else if (changeAction == ChangeAction.REMOVE)
      sb.append("[D]");
    else
      sb.append("[U]");

    sb
      .append(" SSCN=").append(pad(startScn, 12, ' '))
      .append(" ESCN=").append(pad(endScn, 12, ' '))
      .append(" XID=").append(pad(xId, 24, ' '))
      .append(" VID=").append(pad(elementId, 24, ' '))
      .append(" Key=").append(propertyKey)
      .append(" Value=").append(OraclePropertyGraph.getStringForObj(value));

    return sb.toString();
  }
}
