package oracle.pg.common.loader;

import java.io.InputStream;
import java.text.SimpleDateFormat;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;

/**
 * Loads edge lines EID,SVID,DVID,EL,K,T,V,VN,VT: one property of an edge per
 * line, with the ids of its source and destination vertices and its label.
 */
public abstract class EdgeLoader extends PropertyGraphLoader<OracleEdgeBase> {

  protected EdgeLoader(int iTaskId) {
    super(iTaskId);
  }

  protected EdgeLoader(int iTaskId, InputStream is, OracleDataLoaderConfigBase config,
                       OraclePropertyGraphBase opg) throws Exception {
    super(iTaskId, is, config, opg);
  }

  /**
   * Loads one property of an edge; value is null for a line without a property.
   */
  protected abstract void loadDataIntoDb(Long eid, Long svid, Long dvid, String label, String key,
                                         Object value, long currentLineNumber, String line,
                                         SimpleDateFormat sdf) throws Exception;

  @Override
  void parseLine(String szLine, long lLineNumber, SimpleDateFormat sdfParse, SimpleDateFormat sdf)
    throws Exception {
    String[] saFields = szLine.split(",", -1);
    Long eid = Long.valueOf(saFields[0].trim());
    Long svid = Long.valueOf(saFields[1].trim());
    Long dvid = Long.valueOf(saFields[2].trim());
    String szLabel = getField(saFields, 3);
    String szKey = getField(saFields, 4);
    Object value = null;
    if (szKey != null && !EMPTY_KEY.equals(szKey)) {
      value = getValue(saFields[5], getField(saFields, 6), getField(saFields, 7),
                       getField(saFields, 8), sdfParse);
    }
    loadDataIntoDb(eid, svid, dvid, szLabel, szKey, value, lLineNumber, szLine, sdf);
  }
}
