package oracle.pg.common.loader;

import java.io.InputStream;
import java.text.SimpleDateFormat;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;

/**
 * Loads vertex lines VID,K,T,V,VN,VT[,VL]: one property of a vertex per line,
 * the optional last field being the vertex label.
 */
public abstract class VertexLoader extends PropertyGraphLoader<OracleVertexBase> {

  protected VertexLoader(int iTaskId) {
    super(iTaskId);
  }

  protected VertexLoader(int iTaskId, InputStream is, OracleDataLoaderConfigBase config,
                         OraclePropertyGraphBase opg) throws Exception {
    super(iTaskId, is, config, opg);
  }

  /**
   * Loads one property of a vertex; value is null for a line without a property.
   */
  protected abstract void loadDataIntoDb(Long vid, String label, String key, Object value,
                                         SimpleDateFormat sdf) throws Exception;

  @Override
  void parseLine(String szLine, long lLineNumber, SimpleDateFormat sdfParse, SimpleDateFormat sdf)
    throws Exception {
    String[] saFields = szLine.split(",", -1);
    Long vid = Long.valueOf(saFields[0].trim());
    String szKey = getField(saFields, 1);
    // The label is stored as written, as on the other load paths, which decode no label.
    String szLabel = getField(saFields, 6);
    Object value = null;
    if (szKey != null && !EMPTY_KEY.equals(szKey)) {
      value = getValue(saFields[2], getField(saFields, 3), getField(saFields, 4),
                       getField(saFields, 5), sdfParse);
    }
    loadDataIntoDb(vid, szLabel, szKey, value, sdf);
  }
}
