/*
 * Holds the SQL and PL/SQL text, format masks and table-name suffixes that the RDBMS property
 * graph classes prepare and bind through JDBC. Statements use either positional ? markers or
 * numbered :n markers, and values are bound in the order the text lists them. The vertex and edge
 * insert blocks declare variables of the pnames_array, ptypes_array, p_strvalues_array and
 * p_numvalues_array collection types, so the CREATE TYPE statements must already have run in the
 * schema before those blocks can compile. Each insert block first deletes all rows for the given
 * id. It then writes one row per property whose type code is at least 1, or a single row with a
 * blank key when the name array is null or empty, so a call replaces an element rather than
 * appending to it.
 */
package oracle.pg.rdbms;

/**
 * This interfaces contains some constants used by the RDBMS Property Graph
 * implementation classes
 */
interface RdbmsPropertyGraphConstants {
    
    /* error for an unexpected column type */
    public static final String UNEXPECTED_COLUMN_TYPE_ERROR = "Encountered unexpected column type when constructing PGQL result";


    /* grant and revoke access parameters */
    public static final String GRANT_ACCESS_STMT = "begin   mdsys.opg_apis.grant_access(?,?,?,?); end; ";

    /**
     * Takes the same four positional arguments as the grant statement, in the same order, so the
     * same four values can be bound to either. Both name the mdsys schema explicitly, while the
     * create and drop statements call an unqualified opg_apis.
     */
    public static final String REVOKE_ACCESS_STMT = "begin   mdsys.opg_apis.revoke_access(?,?,?,?); end; ";
   

    /* statements for creating the property graph tables */
        
    public static final String CREATE_PG_TABLES_NO_SHARDING_STMT_STR = "begin opg_apis.create_pg(graph_owner => ?, graph_name => ?, " +
                                                                   "dop => ?, num_hash_ptns => ?, tbs => ?, options => ?); end;";

    /**
     * Differs from the non-sharding form only by the tbs_set argument between tbs and options,
     * which gives seven ? markers instead of six. Because binding is positional, the options value
     * moves from the sixth to the seventh position, and code that binds both forms has to account
     * for that shift.
     */
    public static final String CREATE_PG_TABLES_SHARDING_STMT_STR = "begin opg_apis.create_pg(graph_owner => ?, graph_name => ?, " +
                                                                   "dop => ?, num_hash_ptns => ?, tbs => ?, tbs_set => ?, options => ?); end;";

    /* statement for computing an internal id from a hash */
    public static final String GET_INTERNAL_ID_STMT_STR = "\n declare r number; \n begin \n   select sys_op_combined_hash(:1)/4 into r from dual ; \n   :2 := r; \n end;";
    
    /* create UDT for pnames */
    public static final String CREATE_PROPERTY_NAMES_ARRAY_TYPE = "CREATE OR REPLACE TYPE pnames_array AS TABLE OF NVARCHAR2(3100);";
    
    /* create UDT for ptypes */
    public static final String CREATE_PROPERTY_T_ARRAY_TYPE = "CREATE OR REPLACE TYPE ptypes_array AS TABLE OF NUMBER;";

    /* create UDT for values */
    public static final String CREATE_PROPERTY_V_ARRAY_TYPE = "CREATE OR REPLACE TYPE p_strvalues_array AS TABLE OF NVARCHAR2(15000);";
    
    /* create UDT for NUMBER values */
    public static final String CREATE_PROPERTY_VN_ARRAY_TYPE = "CREATE OR REPLACE TYPE p_numvalues_array AS TABLE OF NUMBER;"; 
    
    /* statement to insert vertex */
    public static final String ADD_VERTEX_STMT_STR = "\n declare towner varchar2(128); vowner varchar2(128); vertextab varchar2(128); vvertextab varchar2(128);\n         s number; vl nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); vs nvarchar2(15000);\n         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n         pvn_array p_numvalues_array; vl_str nvarchar2(200); vl_val_str nvarchar2(200); \n         vt timestamp(6) with time zone; populate_vl number; t number; vn number;  k nvarchar2(3100);\n         sql_stmt varchar2(32000); \n begin \n   towner   := :1; \n   vertextab := :2; \n   populate_vl := :3; \n   s   := :4; \n   vl  := :5; \n   nf  := :6; \n   df  := :7; \n   vts := :8; \n   vte := :9; \n   pn_array := :10; \n   pt_array := :11; \n   pv_array := :12; \n   pvn_array := :13; \n   vl_str := ''; \n   vl_val_str := ''; \n   if (populate_vl = 1) then \n     vl_str := 'vl,'; \n     vl_val_str := ':vl,'; \n   end if; \n   vvertextab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n   sql_stmt := 'delete from ' || vowner || '.' || vvertextab || ' where vid = :s '; \n   execute immediate sql_stmt using s; \n     begin \n       if pn_array is NULL or pn_array is empty then \n         sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n                           values(:s, ' || vl_val_str || ''' '', null, null, null, null, :vts, :vte)';\n         if (populate_vl = 1) then \n           execute immediate sql_stmt using s, vl, vts, vte; \n         else \n           execute immediate sql_stmt using s, vts, vte; \n         end if;\n       else \n         for i in pn_array.FIRST .. pn_array.LAST\n           loop \n             t := pt_array(i);\n             if (t = 5) then \n               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n             else \n               vt := null; \n             end if; \n             vn := pvn_array(i); \n             k  := pn_array(i); \n             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n               when t in (5) then \n                 vs:= to_char(vt, df); \n               else vs:= pv_array(i);\n             end case; \n             if (t >= 1) then \n               sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n                           values(:s, ' || vl_val_str || ' nvl(:k, '' ''), :t, :vs, :vn, \n                                  :vt, :vts, :vte)';\n               if (populate_vl = 1) then \n                 execute immediate sql_stmt using s, vl, k, t, vs, vn, vt, vts, vte; \n               else \n                 execute immediate sql_stmt using s, k, t, vs, vn, vt, vts, vte; \n               end if;\n             end if;\n           end loop;\n       end if; \n     exception \n       when others then -- need to detect unique key violation \n         raise; \n     end;\n end;";

    /* statement to insert an edge */
    public static final String ADD_EDGE_STMT_STR = "\n declare towner varchar2(128); vowner varchar2(128); edgetab varchar2(128); vedgetab varchar2(128);\n         s number; svid number; dvid number; el nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); \n         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n         pvn_array p_numvalues_array; vt timestamp(6) with time zone; t number; \n         vn number; k nvarchar2(3100); sql_stmt varchar2(32000); vs nvarchar2(15000);\n begin \n   towner   := :1; \n   edgetab := :2; \n   s   := :4; \n   svid := :5; \n   dvid := :6; \n   el  := :7; \n   nf  := :8; \n   df  := :9; \n   vts := :10; \n   vte := :11; \n   pn_array := :12; \n   pt_array := :13; \n   pv_array := :14; \n   pvn_array := :16; \n   vedgetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n   sql_stmt := 'delete from ' || vowner || '.' || vedgetab || ' where eid = :s '; \n   execute immediate sql_stmt using s; \n     begin \n       if pn_array is NULL or pn_array is empty then \n         sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n                          ' (eid, SVID, DVID, EL, k, vts, vte)  \n                           values(:s, :svid, :dvid, :el, '' '', :vts, :vte)';\n         execute immediate sql_stmt using s, svid, dvid, el, vts, vte; \n       else \n         for i in pn_array.FIRST .. pn_array.LAST\n           loop \n             t := pt_array(i);\n             if (t = 5) then \n               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n             else \n               vt := null; \n             end if; \n             vn := pvn_array(i); \n             k  := pn_array(i); \n             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n               when t in (5) then \n                 vs:= to_char(vt, df); \n               else vs:= pv_array(i);\n             end case; \n             if (t >= 1) then \n               sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n                          ' (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte)  \n                           values(:s, :svid, :dvid, :el, nvl(:k, '' ''), :t, :vs, :vn, \n                                  :vt, :vts, :vte)';\n               execute immediate sql_stmt using s, svid, dvid, el, k, t, vs, vn, vt, vts, vte; \n             end if;\n           end loop;\n       end if; \n     exception \n       when others then -- need to detect unique key violation \n         raise; \n     end;\n end;";

    /* projected columns when reading vertices */
    public static final String READ_VERTICES_PROJECTED_VARS_ALL = "vid,vl,k,t,v,vn,";
    
    /* projected columns when reading vertices, without the label column */
    public static final String READ_VERTICES_PROJECTED_VARS_NO_VL = "vid,k,t,v,vn,";
    
    /* default formats for numbers and timestamps */
    public static final String DEFAULT_NUMBER_FORMAT = "TM9";
    /**
     * An Oracle datetime mask of the kind the add blocks apply to type-5 values through
     * to_char(vt, df). S puts the sign in front of the year, FF9 keeps nine fractional digits, and
     * TZH:TZM writes the offset as hours and minutes, for example +05:30.
     */
    public static final String DEFAULT_TIME_FORMAT = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
    /**
     * Has three fractional digits and a TZR zone, the same fields as the to_timestamp_tz pattern
     * inside the add blocks. However, the T literal is wrapped in single quotes here rather than
     * the double quotes used in that pattern.
     */
    public static final String DEFAULT_TIME_DB_FORMAT = "YYYY-MM-DD'T'HH24:MI:SS.FF3TZR";
     
    /* statement for dropping a property graph */
    public static final String DROP_PG_STMT_STR = "begin opg_apis.drop_pg(:1); end;";

    /* statement for determining if a property graph exists */
    public static final String EXIST_PG_STMT_STR = "select table_name from all_tables where table_name = ? or table_name = ? or table_name = ? or table_name = ? or table_name = ? ";
    
    /* table name suffixes */
    public static final String VERTEX_TABLE_SUFFIX = "VT$";
    /**
     * All suffixes are uppercase and end in $. The existence query compares all_tables.table_name
     * with plain =, and Oracle stores unquoted names in uppercase, so any name built with these
     * suffixes must match that case exactly to be found.
     */
    public static final String EDGE_TABLE_SUFFIX = "GE$";
    public static final String SKELETON_TABLE_SUFFIX = "GT$";
    public static final String TEXT_INDEX_TABLE_SUFFIX = "IT$";
    public static final String SNAPSHOT_TABLE_SUFFIX = "SS$";
    public static final String VERTEX_DISTINCT_TABLE_SUFFIX = "VD$";
    
    /**
     * The full form binds eight numbered markers, :1 to :8, in order. The NO_ID_PROPERTY_TYPE
     * variant below calls the same procedure positionally with only six, so it leaves out the
     * seventh and eighth arguments bound here.
     */
    public static final String PREPARE_TWO_TABLES_VERTEX_STMT_STR = "begin opg_apis.create_two_tables_vertex(:1, :2, :3, :4, :5, :6, :7, :8); end;";
    public static final String PREPARE_TWO_TABLES_VERTEX_NO_ID_PROPERTY_TYPE_STMT_STR = "begin opg_apis.create_two_tables_vertex(:1, :2, :3, :4, :5, :6); end;";
    
    /**
     * Follows the same pattern for edges: the full form has twelve markers and the variant below
     * has six. The variant therefore leaves out the last six positional arguments of
     * create_two_tables_edge.
     */
    public static final String PREPARE_TWO_TABLES_EDGE_STMT_STR = "begin opg_apis.create_two_tables_edge(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12); end;";
    public static final String PREPARE_TWO_TABLES_EDGE_NO_ID_PROPERTY_TYPE_STMT_STR = "begin opg_apis.create_two_tables_edge(:1, :2, :3, :4, :5, :6); end;";
    
    

}
