package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.text.Parameter;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class OraclePropertyGraph extends SQLAnalyticsGraph 
  implements OraclePropertyGraphAnalytics, OracleChangeTracker, 
  RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = false;
  private String m_szVertexTabName;
  private String m_szEdgeTabName;
  private CallableStatement m_csGetInternalID = null;
  private OracleCallableStatement m_csAddVertex = null;
  private OracleCallableStatement m_csAddEdge = null;
  private PreparedStatement m_csDeleteVertex = null;
  private PreparedStatement m_psDeleteEdge = null;
  private long m_lBatchVertexInserts = 0;
  private long m_lBatchEdgeInserts = 0;
  private long m_lBatchVertexDeletes = 0;
  private long m_lBatchEdgeDeletes = 0;

  private int dbMajorVersion = -1;
  private String opgVersion = null;
    
  protected void addEdgeInternal (OracleEdgeBase e, boolean updateIndices) 
    throws SQLException, IOException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("addEdgeInternal: start, label ",e.label ());
    }
    Set<String> setDelKeys= e.getDeletedKeys();
    // Index maintenance runs only when the edge auto-indexer is enabled, present and not an Oracle
    // Text indexer. Text auto-indices are never touched here, whatever the caller passed.
    updateIndices = updateIndices &&
      (getOracleIndexManager ().isEdgeAutoIndexerEnabled () && 
       (getOracleIndexManager ().getEdgeAutoIndexer (new Parameter[0])!= null) && 
       !(getOracleIndexManager ().getEdgeAutoIndexer (new Parameter[0]) instanceof OracleTextAutoIndex));
      
    // Removals run before additions. Reversing them could let a removal drop an entry that was
    // just put for the same key.
    if (updateIndices && setDelKeys!= null && setDelKeys.size ()>0) {
      Iterator<String> it= setDelKeys.iterator ();
      // The loop counts to the set size while walking an iterator, so the set must not change
      // during the loop.
      for (int idx=0; idx<setDelKeys.size (); idx++) {
        String szKey= it.next ();
        ms_log.debug ("addEdgeInternal: remove K/V property from element in automatic indices");
        getOracleIndexManager ().removePropertyFromIndices (szKey, e);
      }
    }
    Set<String> setAddedKeys= e.getAddedKeys ();

    if (updateIndices &&  setAddedKeys!= null && setAddedKeys.size ()>0) {
      Iterator<String> it= setAddedKeys.iterator ();
      for (int idx=0; idx<setAddedKeys.size (); idx++) {
        String szKey= it.next ();
        // An added key must still resolve to a property on the element; property(szKey) is
        // dereferenced without a check.
        Object objVal= e.property (szKey).value ();
        // Only keys registered as indexed for edges are put into the auto-indexer.
        if (getOracleIndexManager ().containsIndexedKey (szKey, OracleEdgeBase.class) &&
            getOracleIndexManager ().getEdgeAutoIndexer (new Parameter[0]) != null) {
          getOracleIndexManager ()
          .getEdgeAutoIndexer (new Parameter[0])
          .put (szKey, objVal, e);
        }
      }
    }
    OracleCallableStatement cs= m_csAddEdge;
    // The text is only logged, never executed; the statement actually run is m_csAddEdge. Every
    // property becomes its own row after the old rows for the id are deleted. An element without
    // properties still gets one row with key ' '.
    if (ms_bDebug) {
    ms_log.debug ("addEdgeInternal: execute statement string ","\n declare towner varchar2(128); vowner varchar2(128); edgetab varchar2(128); vedgetab varchar2(128);\n"+
                  "         s number; svid number; dvid number; el nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); \n         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n"+
                  "         pvn_array p_numvalues_array; vt timestamp(6) with time zone; t number; \n         vn number; k nvarchar2(3100); sql_stmt varchar2(32000); vs nvarchar2(15000);\n"+
                  " begin \n"+
                  "   towner   := :1; \n"+
                  "   edgetab := :2; \n"+
                  "   s   := :4; \n"+
                  "   svid := :5; \n"+
                  "   dvid := :6; \n"+
                  "   el  := :7; \n"+
                  "   nf  := :8; \n"+
                  "   df  := :9; \n"+
                  "   vts := :10; \n"+
                  "   vte := :11; \n"+
                  "   pn_array := :12; \n"+
                  "   pt_array := :13; \n"+
                  "   pv_array := :14; \n"+
                  "   pvn_array := :16; \n"+
                  "   vedgetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n"+
                  "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n"+
                  "   sql_stmt := 'delete from ' || vowner || '.' || vedgetab || ' where eid = :s '; \n"+
                  "   execute immediate sql_stmt using s; \n"+
                  "     begin \n"+
                  "       if pn_array is NULL or pn_array is empty then \n"+
                  "         sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n"+
                  "                          ' (eid, SVID, DVID, EL, k, vts, vte)  \n"+
                  "                           values(:s, :svid, :dvid, :el, '' '', :vts, :vte)';\n"+
                  "         execute immediate sql_stmt using s, svid, dvid, el, vts, vte; \n"+
                  "       else \n"+
                  "         for i in pn_array.FIRST .. pn_array.LAST\n"+
                  "           loop \n"+
                  "             t := pt_array(i);\n"+
                  "             if (t = 5) then \n"+
                  "               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n"+
                  "             else \n"+
                  "               vt := null; \n"+
                  "             end if; \n"+
                  "             vn := pvn_array(i); \n"+
                  "             k  := pn_array(i); \n"+
                  "             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n"+
                  "               when t in (5) then \n"+
                  "                 vs:= to_char(vt, df); \n"+
                  "               else vs:= pv_array(i);\n"+
                  "             end case; \n"+
                  "             if (t >= 1) then \n"+
                  "               sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n"+
                  "                          ' (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte)  \n"+
                  "                           values(:s, :svid, :dvid, :el, nvl(:k, '' ''), :t, :vs, :vn, \n"+
                  "                                  :vt, :vts, :vte)';\n"+
                  "               execute immediate sql_stmt using s, svid, dvid, el, k, t, vs, vn, vt, vts, vte; \n"+
                  "             end if;\n"+
                  "           end loop;\n"+
                  "       end if; \n"+
                  "     exception \n"+
                  "       when others then -- need to detect unique key violation \n"+
                  "         raise; \n"+
                  "     end;\n"+
                  " end;");
    }
    // Binds follow the same positions as the debug text: owner, table, edge id, out-vertex id,
    // in-vertex id, label, number format, date format, vts, vte, then the property arrays.
    setInsertEdgeParameters (cs, e);
    cs.addBatch ();
    m_lBatchEdgeInserts++;
    // Rows stay queued in the statement until the count is a multiple of the batch size. With a
    // batch size of 1000, the 1000th call sends all 1000 rows and the counter drops back to 0.
    if (m_lBatchEdgeInserts%getBatchSize () ==0) {
      m_csAddEdge.executeBatch ();
      m_lBatchEdgeInserts= 0;
    }
  }
  private long m_lCntAddVertex= 0;
  private long m_lCntAddEdge= 0;
  private String m_szNumerToCharSqlFormat;
  private String m_szTimeToCharSqlFormat;

  @Deprecated public OracleVertexBase addVertexById (Object id) {
    if (ms_log.isDebugEnabled ()) {
      if (id==null)
        ms_log.debug ("addVertex: start with null object id ");
      else
        ms_log.debug ("addVertex: start with non-null object id ",id.toString ());
    }
    if (isTransientPropertyGraphInstance ())
      throw  new oracle.pg.common.OraclePropertyGraphException ("Property Graph is a transient graph, no update operations allowed");
    // Counts every call, including ones that fail later; only every 10000th call is logged at info
    // level.
    m_lCntAddVertex++;
    if (m_lCntAddVertex%10000==0 && ms_log.isInfoEnabled ())
      ms_log.info ("addVertex: m_lCntAddVertex ", Long.toString (m_lCntAddVertex));
    Long lID= null;
    try {
      // A NumberFormatException means the id is not numeric, so the internal numeric id is looked
      // up in the database instead.
      lID= getObjectIdIfLongType (id);
    } catch (NumberFormatException nfe) {
      // non-numeric id: resolve the internal id through the database
      try {
        String szVertexInternal= getVertexInternalLabel (id);
        m_csGetInternalID.setString (1, szVertexInternal);
        m_csGetInternalID.registerOutParameter (2, java.sql.Types.NUMERIC);
        m_csGetInternalID.execute ();
        // If the lookup returns SQL NULL, getLong yields 0 and the vertex is created with id 0.
        lID= m_csGetInternalID.getLong (2);
      } catch (SQLException sqle) {
        ms_log.debug ("addVertex: SQLException ", sqle);
        // SQL failures are rethrown unchecked, because this method declares no checked exceptions.
        throw  new oracle.pg.common.OraclePropertyGraphException (sqle);
      }
    }

    OracleVertex v= OracleVertex.getInstance (this, lID);

    // Only registers the vertex as updated; nothing is written to the database here.
    addUpdatedVertex (v);
    return v;
  }
  protected void removeVertexInternal (OracleVertexBase v)
    throws SQLException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("removeVertexInternal: start removing Vertex ",(Object)v.id());
    }
      // The id must be a Long, otherwise the cast throws ClassCastException.
      m_csDeleteVertex.setLong (1, (Long)v.id ());
      m_csDeleteVertex.addBatch ();
      m_lBatchVertexDeletes++;
      if (m_lBatchVertexDeletes%getBatchSize () ==0) {
        m_csDeleteVertex.executeBatch ();
        m_lBatchVertexDeletes= 0;
      }
      if (ms_bDebug) {
        ms_log.debug ("removeVertex: remove vertex from auto-indices");
      }
      // Index entries are removed at once, even while the database delete may still sit unexecuted
      // in the batch.
      getOracleIndexManager ().remove (v, false);
    }
  protected void removeEdgeInternal (OracleEdgeBase e) throws SQLException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("removeEdgeInternal: start removing Edge ",(Object)e.id());
    }
      // The id must be a Long. As with vertices, the delete is batched but the index removal below
      // is immediate.
      m_psDeleteEdge.setLong (1, (Long) e.id ());
      m_psDeleteEdge.addBatch ();
      m_lBatchEdgeDeletes++;
      if (m_lBatchEdgeDeletes%getBatchSize () ==0) {
        m_psDeleteEdge.executeBatch ();
        m_lBatchEdgeDeletes= 0;
      }
      if (ms_bDebug) {
        ms_log.debug ("removeVertex: remove edge from auto-indices");
      }
      getOracleIndexManager ().remove (e, false);
  }
  public void setNumberToCharSqlFormatString (String format) {
      m_szNumerToCharSqlFormat= format;
    }
    public String getNumberToCharSqlFormatString () {
      return  m_szNumerToCharSqlFormat;
    }
  public void setTimeToCharSqlFormatString (String format) {
    m_szTimeToCharSqlFormat= format;
  }
  public String getTimeToCharSqlFormatString () {
    return m_szTimeToCharSqlFormat;
  }
  protected void addVertexInternal (OracleVertexBase v,
      boolean updateIndices) 
      throws SQLException, IOException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("addVertexInternal: start with Vertex ",(Object)v.id());
    }
    Set<String> setDelKeys= v.getDeletedKeys();
    // Same narrowing as for edges: only an enabled, non-null, non-Oracle-Text vertex auto-indexer
    // is maintained.
    updateIndices = updateIndices &&
      (getOracleIndexManager ().isVertexAutoIndexerEnabled () && 
       (getOracleIndexManager ().getVertexAutoIndexer (new Parameter[0])!= null) && 
       !(getOracleIndexManager ().getVertexAutoIndexer (new Parameter[0]) instanceof OracleTextAutoIndex));
      
    // Removals run before additions, so a key that is both deleted and added ends with the added
    // entry.
    if (updateIndices && setDelKeys!= null && setDelKeys.size ()>0) {
      Iterator<String> it= setDelKeys.iterator ();
      for (int idx=0; idx<setDelKeys.size (); idx++) {
        String szKey= it.next ();
        ms_log.debug ("addVertexInternal: remove K/V property from element in automatic indices");
        getOracleIndexManager ().removePropertyFromIndices (szKey, v);
      }
    }
    
    Set<String> setAddedKeys= v.getAddedKeys ();
    
    if (updateIndices && setAddedKeys!= null && setAddedKeys.size ()>0) {
      Iterator<String> it= setAddedKeys.iterator ();
      for (int idx=0; idx<setAddedKeys.size (); idx++) {
        String szKey= it.next ();
        // An added key must still resolve to a property on the vertex.
        Object objVal= v.property (szKey).value ();
        if (getOracleIndexManager ().containsIndexedKey (szKey, OracleVertexBase.class) &&
            getOracleIndexManager ().getVertexAutoIndexer (new Parameter[0]) != null) {
          getOracleIndexManager ()
          .getVertexAutoIndexer (new Parameter[0])
          .put (szKey, objVal, v);
        }
      }
    }
    OracleCallableStatement cs= m_csAddVertex;
    // Logged text only; the statement run is m_csAddVertex. Positions :1 to :13 here match the
    // order bound in setInsertVertexParameters. When populate_vl is 0, the label column and its
    // bind are left out of the insert.
    if (ms_bDebug) {
      ms_log.debug ("addVertexInternal: execute statement string ","\n declare towner varchar2(128); vowner varchar2(128); vertextab varchar2(128); vvertextab varchar2(128);\n"+
                    "         s number; vl nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); vs nvarchar2(15000);\n"+
                    "         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n"+
                    "         pvn_array p_numvalues_array; vl_str nvarchar2(200); vl_val_str nvarchar2(200); \n"+
                    "         vt timestamp(6) with time zone; populate_vl number; t number; vn number;  k nvarchar2(3100);\n"+
                    "         sql_stmt varchar2(32000); \n"+
                    " begin \n"+
                    "   towner   := :1; \n"+
                    "   vertextab := :2; \n"+
                    "   populate_vl := :3; \n"+
                    "   s   := :4; \n"+
                    "   vl  := :5; \n"+
                    "   nf  := :6; \n"+
                    "   df  := :7; \n"+
                    "   vts := :8; \n"+
                    "   vte := :9; \n"+
                    "   pn_array := :10; \n"+
                    "   pt_array := :11; \n"+
                    "   pv_array := :12; \n"+
                    "   pvn_array := :13; \n"+
                    "   vl_str := ''; \n"+
                    "   vl_val_str := ''; \n"+
                    "   if (populate_vl = 1) then \n"+
                    "     vl_str := 'vl,'; \n"+
                    "     vl_val_str := ':vl,'; \n"+
                    "   end if; \n"+
                    "   vvertextab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n"+
                    "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n"+
                    "   sql_stmt := 'delete from ' || vowner || '.' || vvertextab || ' where vid = :s '; \n"+
                    "   execute immediate sql_stmt using s; \n"+
                    "     begin \n"+
                    "       if pn_array is NULL or pn_array is empty then \n"+
                    "         sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n"+
                    "                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n"+
                    "                           values(:s, ' || vl_val_str || ''' '', null, null, null, null, :vts, :vte)';\n"+
                    "         if (populate_vl = 1) then \n"+
                    "           execute immediate sql_stmt using s, vl, vts, vte; \n"+
                    "         else \n"+
                    "           execute immediate sql_stmt using s, vts, vte; \n"+
                    "         end if;\n"+
                    "       else \n"+
                    "         for i in pn_array.FIRST .. pn_array.LAST\n"+
                    "           loop \n"+
                    "             t := pt_array(i);\n"+
                    "             if (t = 5) then \n"+
                    "               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n"+
                    "             else \n"+
                    "               vt := null; \n"+
                    "             end if; \n"+
                    "             vn := pvn_array(i); \n"+
                    "             k  := pn_array(i); \n"+
                    "             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n"+
                    "               when t in (5) then \n"+
                    "                 vs:= to_char(vt, df); \n"+
                    "               else vs:= pv_array(i);\n"+
                    "             end case; \n"+
                    "             if (t >= 1) then \n"+
                    "               sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n"+
                    "                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n"+
                    "                           values(:s, ' || vl_val_str || ' nvl(:k, '' ''), :t, :vs, :vn, \n"+
                    "                                  :vt, :vts, :vte)';\n"+
                    "               if (populate_vl = 1) then \n"+
                    "                 execute immediate sql_stmt using s, vl, k, t, vs, vn, vt, vts, vte; \n"+
                    "               else \n"+
                    "                 execute immediate sql_stmt using s, k, t, vs, vn, vt, vts, vte; \n"+
                    "               end if;\n"+
                    "             end if;\n"+
                    "           end loop;\n"+
                    "       end if; \n"+
                    "     exception \n"+
                    "       when others then -- need to detect unique key violation \n"+
                    "         raise; \n"+
                    "     end;\n"+
                    " end;");
    }
    // The type-5 branch in the block parses strings with 'YYYY-MM-DD"T"HH24:MI:SS.FF3TZR', so date
    // strings produced for the arrays must fit that mask.
    setInsertVertexParameters (cs, v);
    cs.addBatch ();
    m_lBatchVertexInserts++;
    // Same batching rule as for edges: execution happens only on multiples of the batch size, then
    // the counter resets.
    if (m_lBatchVertexInserts%getBatchSize () ==0) {
      m_csAddVertex.executeBatch ();
      m_lBatchVertexInserts= 0;
    }
  }

  public int getDatabaseMajorVersion() {
    try {
      // -1 marks "not yet fetched". A failed fetch leaves -1 in place, so the next call tries
      // again.
      if (dbMajorVersion == -1) {
        dbMajorVersion = SQLUtils.getDatabaseMajorVersion(getOracle().getConnection());
      }
      return dbMajorVersion;
    } catch (SQLException sqle) {
      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    }
  }
    
    public String getOpgVersion() {
        try {
            // null marks "not yet fetched". If the lookup itself returns null, the database is
            // queried again on every call.
            if (opgVersion == null) {
                opgVersion = SQLUtils.getOpgVersion(getOracle().getConnection());
            }
            return opgVersion;
        } catch (SQLException sqle) {
            throw new oracle.pg.common.OraclePropertyGraphException(sqle);
        }
    }

  /**
   * Cheap after the first call, since both version values are cached.
   */
  public boolean supportVertexLabels() {
    return isFeatureSupported(SQLUtils.DbFeature.VERTEX_LABELS);
  }

    public boolean isFeatureSupported(SQLUtils.DbFeature dbFeature) {
        return dbFeature.isSupported(getDatabaseMajorVersion(), getOpgVersion());
    }

  /**
   * Bind order must match the vertex block: owner, table, label flag, id, label, number format,
   * date format, vts, vte. The four property arrays follow from position 10.
   */
  private void setInsertVertexParameters (OracleCallableStatement cs,
      OracleVertexBase v) throws SQLException, IOException {
    int idx= 1;
    cs.setString (idx++, getGraphOwner ());
    cs.setString (idx++, m_szVertexTabName);
    // The flag tells the block whether to fill the label column; 1 only when the database supports
    // vertex labels.
    cs.setInt    (idx++, supportVertexLabels() ? 1 : 0);
    cs.setLong   (idx++, ((Long) v.id ()).longValue ());
      String label = null;
      // Without label support the label is bound as null and the flag above keeps it out of the
      // insert.
      if (supportVertexLabels())
        label = v.label();
      cs.setString (idx, label);
      // bind the label in the national character set form
      cs.setFormOfUse (idx++, (short) 2);
    cs.setString (idx++, getNumberToCharSqlFormatString ());
    cs.setString (idx++, getTimeToCharSqlFormatString ());
    cs.setDate (idx++, getVTS ());
    cs.setDate (idx++, getVTE ());
    Set<String> setKeys= v.keys ();
    setPropertyParameters (cs, idx, setKeys, v);
  }
  private void setInsertEdgeParameters (OracleCallableStatement cs,
      OracleEdgeBase e) throws SQLException, IOException {
    int idx= 1;
    cs.setString (idx++, getGraphOwner ());
    cs.setString (idx++, m_szEdgeTabName);
    cs.setLong (idx++, ((Long) e.id ()).longValue ());
    cs.setLong (idx++, ((Long)(e.outVertex ()).id ()).longValue ());
    cs.setLong (idx++, ((Long)(e.inVertex ()).id ()).longValue ());
    String szEdgeLabel= e.label ();
    // An empty label is replaced by OracleEdge.EMPTY_LBL; a null label is passed through
    // unchanged.
    if (szEdgeLabel!= null && szEdgeLabel.isEmpty ()) {
      szEdgeLabel= OracleEdge.EMPTY_LBL;
    }
    cs.setString (idx, szEdgeLabel);
    // bind the label in the national character set form
    cs.setFormOfUse (idx++, (short) 2);
    cs.setString (idx++, getNumberToCharSqlFormatString ());
    cs.setString (idx++, getTimeToCharSqlFormatString ());
    cs.setDate (idx++, getVTS ());
    cs.setDate (idx++, getVTE ());
    Set<String> setKeys= e.keys ();
    setPropertyParameters (cs, idx, setKeys, e);
  }
  /**
   * Binds four parallel arrays at positions idx to idx+3. Entry i of each array describes the same
   * property. For example, a vertex starts at 10, using 10 to 13, and an edge starts at 11, using
   * 11 to 14.
   */
  protected void setPropertyParameters (CallableStatement cs,
      int idx,
      Set<String> setKeys,
      OracleElementBase e)
      throws IOException, SQLException {
    // A null key set gives empty arrays here.
    int size= setKeys==null? 0: setKeys.size ();
    String []propertyNamesAr= new String [size];
    int [] propertyTypesAr= new int [size];
    String []propertyStrValuesAr= new String [size];
    Object [] propertyNumValuesAr= new Object [size];
    int idxKVS= 0;
    // Array order follows the set's iteration order; only the positions need to line up across the
    // four arrays.
    for (String name: setKeys) {
      if (ms_bDebug) {
        ms_log.debug ("setInsertVertexParameters: add property "+ name);
      }
      Object value= e.property (name).value ();
      propertyNamesAr [idxKVS]= name;
      propertyTypesAr [idxKVS]= OraclePropertyGraphUtils.getPropertyType (value);
      // Numeric values go only into the number array and leave the string slot null. Dates and all
      // other types go only into the string array.
      if (OraclePropertyGraphUtils.isNumericValue (propertyTypesAr [idxKVS]))
      { propertyNumValuesAr [idxKVS]= value;
        propertyStrValuesAr [idxKVS]= null;
      }
      else if (OraclePropertyGraphUtils.isDateValue (propertyTypesAr [idxKVS]))
      { propertyNumValuesAr [idxKVS]= null;
        // Dates are sent as formatted text and parsed back in the database, so this format and the
        // SQL mask must agree.
        propertyStrValuesAr [idxKVS]=getSimpleDateFormat ().format ((java.util.Date) value);
      }
      else
      {
        String strVal= OraclePropertyGraphUtils.getPropertyValueAsStr (value);
        propertyNumValuesAr [idxKVS]= null;
        propertyStrValuesAr [idxKVS]= strVal;
      }
      idxKVS++;
    }
    // These collection types must exist in the database under these names, or descriptor creation
    // fails with SQLException.
    ArrayDescriptor arrPropertyNames=
      ArrayDescriptor.createDescriptor ("PNAMES_ARRAY",
      getOracle ().getConnection ());
    ArrayDescriptor arrPropertyTypes=
      ArrayDescriptor.createDescriptor ("PTYPES_ARRAY",
      getOracle ().getConnection ());
    ArrayDescriptor arrPropertyStrValues=
      ArrayDescriptor.createDescriptor ("P_STRVALUES_ARRAY",
      getOracle ().getConnection ());
    ArrayDescriptor arrPropertyNumValues=
      ArrayDescriptor.createDescriptor ("P_NUMVALUES_ARRAY",
      getOracle ().getConnection ());
    Array propertyNamesArray=
      new ARRAY (arrPropertyNames, getOracle ().getConnection (),
      propertyNamesAr);
    Array propertyTypesArray=
      new ARRAY (arrPropertyTypes, getOracle ().getConnection (),
      propertyTypesAr);
    Array propertyStrValuesArray=
      new ARRAY (arrPropertyStrValues, getOracle ().getConnection (),
      propertyStrValuesAr);
    Array propertyNumValuesArray=
      new ARRAY (arrPropertyNumValues, getOracle ().getConnection (),
      propertyNumValuesAr);
    cs.setArray (idx++, propertyNamesArray);
    cs.setArray (idx++, propertyTypesArray);
    cs.setArray (idx++, propertyStrValuesArray);
    // Last position; the caller does not read idx back, so it is not advanced.
    cs.setArray (idx, propertyNumValuesArray);
  }
}
