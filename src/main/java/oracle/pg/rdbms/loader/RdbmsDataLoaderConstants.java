package oracle.pg.rdbms.loader;

/**
 * Interface fields are implicitly public, static and final, so every constant here is fixed once
 * the interface is initialized and can be read from any class. The switches escaped, nodup,
 * populatev, populate_vl, sharded and isEE are tested only with '= 1', so 0, any other number or a
 * null bind takes the else branch. For example, INSERT_VERTEX_TAB_STR_STMT takes ten binds in this
 * order: vertex table, source table, intermediate table, dop, populatev, escaped, nodup, number
 * format, timestamp format, populate_vl. A null intermediate table makes it read from the source,
 * which is deduplicated unless nodup is 1.
 */
public interface
RdbmsDataLoaderConstants
{

/**
 * Option strings written as KEY=value, with T as the value in every case except OVERLAP=F further
 * down; they are plain text and contain no SQL.
 */
static final String szKeepWorkTab       = "KEEP_WORK_TABS=T";
static final String szKeepTmpFile       = "KEEP_TMP_FILES=T";
/**
 * Each marker value is '$TWDL' followed by the constant's name after szMarker_ with its
 * underscores removed; for example, szMarker_EV gives '$TWDLEV'. For the names shown here, this
 * pattern yields distinct values.
 */
static final String szMarker_EV         = "$TWDLEV";
static final String szMarker_EE         = "$TWDLEE";
static final String szMarker_TV         = "$TWDLTV";
static final String szMarker_TE         = "$TWDLTE";
/**
 * Each _U value extends the matching plain marker: '$TWDLEVU' begins with '$TWDLEV'. A prefix or
 * contains test on the shorter marker therefore also matches this one and its numbered _U_C forms.
 */
static final String szMarker_EV_U       = "$TWDLEVU";
static final String szMarker_EE_U       = "$TWDLEEU";
static final String szMarker_TV_U       = "$TWDLTVU";
static final String szMarker_TE_U       = "$TWDLTEU";
static final String szMarker_EV_C       = "$TWDLEVC";
static final String szMarker_EE_C       = "$TWDLEEC";
static final String szMarker_TV_C       = "$TWDLTVC";
static final String szMarker_TE_C       = "$TWDLTEC";
static final String szMarker_TV_I       = "$TWDLTVI";
static final String szMarker_TE_I       = "$TWDLTEI";
static final String szMarker_VT_C1      = "$TWDLVTC1";
static final String szMarker_VT_C2      = "$TWDLVTC2";
static final String szMarker_VT_C3      = "$TWDLVTC3";
static final String szMarker_GE_C1      = "$TWDLGEC1";
static final String szMarker_GE_C2      = "$TWDLGEC2";
static final String szMarker_GE_C3      = "$TWDLGEC3";
static final String szMarker_GE_C4      = "$TWDLGEC4";
static final String szMarker_EV_U_C1    = "$TWDLEVUC1";
static final String szMarker_EV_U_C2    = "$TWDLEVUC2";
static final String szMarker_EV_U_C3    = "$TWDLEVUC3";
static final String szMarker_EE_U_C1    = "$TWDLEEUC1";
static final String szMarker_EE_U_C2    = "$TWDLEEUC2";
static final String szMarker_EE_U_C3    = "$TWDLEEUC3";
static final String szMarker_EE_U_C4    = "$TWDLEEUC4";
static final String szMarker_TV_U_C1    = "$TWDLTVUC1";
static final String szMarker_TV_U_C2    = "$TWDLTVUC2";
static final String szMarker_TV_U_C3    = "$TWDLTVUC3";
static final String szMarker_TE_U_C1    = "$TWDLTEUC1";
static final String szMarker_TE_U_C2    = "$TWDLTEUC2";
static final String szMarker_TE_U_C3    = "$TWDLTEUC3";
static final String szMarker_TE_U_C4    = "$TWDLTEUC4";
/**
 * Same KEY=T form as the options above; as strings they change nothing by themselves, whereas the
 * ENABLE_ and FORCE_PARALLEL statements below alter the session when executed.
 */
static final String szPDML              = "PDML=T";
static final String szPDDL              = "PDDL=T";
static final String szNoDup             = "NO_DUP=T";
static final String szNoOverlap         = "OVERLAP=F";
static final String szUseNewValForDupKey = "USE_NEW_VAL_FOR_DUP_KEY=T";

/**
 * A PL/SQL fragment, not a complete block. It only appends to query_str, which must already hold a
 * CREATE TABLE head, and it relies on dop, isEE, tbs and query_str being declared by the block it
 * is pasted into; it neither executes nor ends that block. Its steps match those written out
 * inline in the clone and merge statements. For dop 4, isEE 1 and tbs USERS it appends ' PARALLEL
 * 4 storage(initial 8M next 8M) compress  tablespace USERS'. With dop 1 and a null tbs, only the
 * storage clause is added. A tbs that is not a simple SQL name raises an error.
 */
static final String CREATE_TABLE_MODIFIERS =
"\n   if (dop > 1) then " +
"\n     query_str := query_str || ' PARALLEL ' || dop; " +
"\n   end if; " +
"\n   query_str := query_str || ' storage(initial 8M next 8M) '; " +
"\n   if isEE = 1 then " +
"\n     query_str := query_str || 'compress '; " +
"\n   end if; " +
"\n   if (tbs is not null) then " +
"\n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));" +
"\n   end if; ";


/*
 * Merge RDBMS staging vertex data into a distinct intermediate table, counting duplicates
 */
static final String INSERT_DISTINCT_VERTEX_STR_STMT =
  "  declare \n" +
  " sourcetab varchar2(128); desttab varchar2(128); dop number; vsourcetable varchar2(128); \n" +
  " vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " begin \n" +
  "   sourcetab := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' MERGE /*+ append parallel('  || dop || ') */ INTO ' || vdesttable || \n" +
  "                ' USING (SELECT /*+ parallel(' || dop || ') */ VID, VL, COUNT(*) AS CNT \n" +
  "                  FROM ' || vsourcetable || ' GROUP BY VID, VL)q \n" +
  "                  ON (' || vdesttable|| '.VID = q.VID AND decode (' || vdesttable || '.VL, q.VL, 1, 0) = 1) \n" +
  "                  WHEN MATCHED THEN UPDATE \n" +
  "                     SET CNT = CNT + q.CNT \n" +
  "                  WHEN NOT MATCHED THEN INSERT (VID, VL, CNT) VALUES (q.VID, q.VL, q.CNT)' ; \n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Merge RDBMS staging edge data into a distinct intermediate table, counting duplicates
 */
static final String INSERT_DISTINCT_EDGE_STR_STMT =
  "  declare \n" +
  " sourcetab varchar2(128); desttab varchar2(128); dop number; vsourcetable varchar2(128); \n" +
  " vdesttable varchar2(128); query_str varchar2(3000); from_str varchar2(1000); \n" +
  " update_str varchar2(1000);\n" +
  " begin \n" +
  "   sourcetab := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' MERGE /*+ append parallel('  || dop || ') */ INTO ' || vdesttable || \n" +
  "                ' USING (SELECT /*+ parallel(' || dop || ') */ EID, SVID, DVID, EL, COUNT(*) AS CNT \n" +
  "                  FROM ' || vsourcetable || ' GROUP BY EID, SVID, DVID, EL) q \n" +
  "                  ON (' || vdesttable || '.EID = q.EID AND ' || vdesttable || '.SVID = q.SVID AND ' ||\n" +
  "                      vdesttable || '.DVID = q.DVID AND decode (' || vdesttable || '.EL, q.EL, 1, 0) = 1) \n" +
  "                  WHEN MATCHED THEN UPDATE \n" +
  "                     SET CNT = CNT + q.CNT \n" +
  "                     WHEN NOT MATCHED THEN INSERT (EID, SVID, DVID, EL, CNT) \n" +
  "                     VALUES (q.EID, q.SVID, q.DVID, q.EL, q.CNT) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";



/*
 * Statement for disabling stats gathering on load
 */
static final String DISABLE_GATHER_STATS_STMT_STR = "alter session set \"_optimizer_gather_stats_on_load\"=false";

/*
 * Check if RDBMS data is clean in a given table by verifying if  edge ids have the same source ids and destination ids
 */
static final String IS_EDGE_DATA_CLEAN_STR_STMT =
  "  declare \n" +
  "  tablename varchar2(128); dop number; o_cursor sys_refcursor; vtable varchar2(128); query_str varchar2(32000); \n" +
  " begin \n" +
  "   tablename := ?;\n" +
  "   dop := ?; \n" +
  "   vtable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
  "   query_str := ' select /*+ parallel(' || dop || ') */ EID \n" +
  "                 from (select EID, Min(SVID) mins, Max(SVID) maxs, Min(DVID) mind, Max(DVID) maxd \n" +
  "                       from ' || vtable || ' group By EID )\n" +
  "                 where mins <> maxs or mind <> maxd'; \n" +
  "   open o_cursor for query_str; \n" +
  "   ? := o_cursor; \n" +
  " end; ";


/*
 * Enable SQL tracing for the session
 */
static final String ENABLE_TRACE_DB_STMT = "begin  execute immediate 'alter session set events ''10046 trace name context forever, level 12'''; end; ";

/*
 * Create a distinct intermediate vertex table from the vertex staging table
 */
static final String CREATE_INTERMEDIATE_VERTEX_TABLE_STR_STMT =
  "  declare \n" +
  " sourcetab varchar2(128); dop number; vsourcetable varchar2(128); vdistincttab varchar(129);\n" +
  " inner_str varchar2(10000); distincttab varchar2(128); escaped number; nodup number; \n" +
  " populate_vl number; vl_str varchar2(128); vl_v_str varchar2(128); \n" +
  " begin \n" +
  "   sourcetab := ?; \n" +
  "   distincttab := ?; \n" +
  "   dop := ?; \n" +
  "   escaped := ?; \n" +
  "   nodup := ?;\n" +
  "   populate_vl := ?; \n" +
  "   inner_str := ''; \n" +
  "   vl_str := ''; \n" +
  "   if (populate_vl = 1) then \n" +
  "     vl_str := 'vl, '; \n" + 
  "     vl_v_str := 'v.vl, '; \n" +
  "   end if; \n" +
  "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
  "   if (nodup = 1) then \n" +
  "     inner_str := vsourcetable; \n" +
  "   else \n" +
  "     inner_str := ' (select vid, ' || vl_str || ' k, t, v, vn, vt from \n" +
  "                      ( select vid, ' || vl_str || ' k, t, v, vn, vt, count(*) over (partition by vid) as cn from \n" +
  "                         ( select VID,  ' || vl_str || ' K, T, V, VN, VT from \n" +
  "                           ( select V.VID,  ' || vl_v_str || ' V.K, V.T, V.V, V.VN, V.VT, row_number() over \n" +
  "                             ( partition by v.vid, v.k order by v.vid ) as rn from ' || \n" +
  "                             vsourcetable || ' v  \n" +
  "                           ) \n" +
  "                           where rn = 1 \n" +
  "                         ) \n" +
  "                       )'; \n" +
  "     if (escaped = 1) then \n" +
  "       inner_str := inner_str || \n" +
  "                    '  where not (k=''%20'' and cn>1)\n" +
  "                   )'; \n" +
  "     else \n" +
  "       inner_str := inner_str ||\n" +
  "                  '    where not (k='' '' and cn>1)\n" +
  "                   )'; \n" +
  "     end if; \n" +
  "   end if; \n" +
  "   vdistincttab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(distincttab));\n" +
  "   execute immediate 'CREATE TABLE ' || vdistincttab || ' AS SELECT * FROM ' || inner_str; \n" +
  " end; ";


/*
 * Insert vertex records from the staging (or intermediate) table into the vertex table
 */
static final String INSERT_VERTEX_TAB_STR_STMT =
  "  declare \n" +
  " sourcetab varchar2(128); vertextab varchar2(128); dop number; vsourcetable varchar2(128); vintermediatetab varchar(129);\n" +
  " vvertextable varchar2(128); query_str varchar2(32000); inner_str varchar2(10000);\n" +
  " intermediatetab varchar2(128); v_as_nformat varchar2(100); v_as_tformat varchar2(100); owner varchar2(128); \n" +
  " populatev number; escaped number;  nodup number; nformat varchar2(128); tformat varchar2(128); \n" +
  " populate_vl number; vl_str varchar2(128); vl_v_str varchar2(128); \n" +
  " begin \n" +
  "   vertextab := ?; \n" +
  "   sourcetab := ?; \n" +
  "   intermediatetab := ?; \n" +
  "   dop := ?; \n" +
  "   populatev := ?; \n" +
  "   escaped := ?; \n" +
  "   nodup := ?;\n" + 
  "   nformat := ?; \n" +
  "   tformat := ?; \n" +
  "   populate_vl := ?; \n" +
  "   if (populate_vl = 1) then \n" +
  "     vl_str := 'vl, '; \n" +
  "     vl_v_str := 'v.vl, '; \n" + 
  "   end if; \n" +
  "   query_str := ''; \n" +
  "   inner_str := ''; \n" +
  "   vvertextable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n" +
  "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +

  "   query_str := ' INSERT /*+ append parallel(' || dop || ') */ INTO ' || vvertextable || \n" +
  "                ' (VID, ' || vl_str || 'K, T, V, VN, VT) \n" +
  "                  (SELECT /*+ parallel(' || dop || ') */ VID, ' || vl_str;\n" +

  "   if (escaped = 1) then \n" +
  "     query_str := query_str || ' decode(K, NULL, '' '', replace( replace( replace( replace( replace( \n" +
  "           replace(K, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', CHR(9)), ''%25'', ''%'')) K, T, '; \n" +
  "   else \n" +
  "     query_str := query_str || ' decode(K, NULL, '' '', K) K, T, '; \n" +
  "   end if; \n" +
  "   if (populatev = 1) then \n" +
  "     v_as_nformat := 'to_nchar(VN, ' || sys.dbms_assert.enquote_literal(nformat) || ') '; \n" +
  "     v_as_tformat := 'to_nchar(VT, ' || sys.dbms_assert.enquote_literal(tformat) || ') '; \n" +
  "     query_str := query_str  || ' ( CASE T WHEN 2 THEN ' || v_as_nformat  || ' \n" +
  "                             WHEN 3 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 4 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 7 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 8 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 9 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 5 THEN ' || v_as_tformat; \n" +
  "     if (escaped = 1) then \n" +
  "       query_str := query_str || ' ELSE replace( replace( replace( replace(\n" +
  "                    replace( replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', \n" +
  "                             CHR(9)), ''%25'', ''%'') '; \n" +
  "     else \n" +
  "       query_str := query_str || ' ELSE V '; \n" +
  "     end if; \n" +
  "     query_str := query_str || ' END ) V, '; \n" +
  "   else\n" +
  "     if (escaped = 1) then \n" +
  "       query_str := query_str || ' replace( replace( replace( replace( replace(\n" +
  "                    replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), \n" +
  "                            ''%09'', CHR(9)), ''%25'', ''%'') V, '; \n" +
  "     else \n" +
  "       query_str := query_str || ' V, '; \n" +
  "     end if; \n" +
  "  end if; \n" +
  "  query_str := query_str || ' VN, VT FROM '; \n" +
  "  if (nodup = 1) then \n" +
  "    inner_str := vsourcetable; \n" +
  "  else \n" +
  "    inner_str := ' (select vid, ' || vl_str || ' k, t, v, vn, vt from \n" +
  "                      ( select vid, ' || vl_str || ' k, t, v, vn, vt, count(*) over (partition by vid) as cn from \n" +
  "                         ( select VID, ' || vl_str || ' K, T, V, VN, VT from \n" +
  "                           ( select V.VID, ' || vl_v_str || ' V.K, V.T, V.V, V.VN, V.VT, row_number() over \n" +
  "                             ( partition by v.vid, v.k order by v.vid ) as rn from ' || \n" +
  "                             vsourcetable || ' v  \n" +
  "                           ) \n" +
  "                           where rn = 1 \n" +
  "                         ) \n" +
  "                       )'; \n" +
  "    if (escaped = 1) then \n" +
  "      inner_str := inner_str || \n" +
  "                    '  where not (k=''%20'' and cn>1)\n" +
  "                   )'; \n" +
  "    else \n" +
  "      inner_str := inner_str ||\n" +
  "                  '    where not (k='' '' and cn>1)\n" +
  "                   )'; \n" +
  "    end if; \n" +
  "  end if; \n" +
  "  if (intermediatetab is NOT NULL) then \n" +
  "    vintermediatetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(intermediatetab));\n" +
  "    query_str := query_str || vintermediatetab; \n" +
  "  else \n" +
  "    query_str := query_str || inner_str; \n" +
  "  end if; \n" +
  "  query_str := query_str || ' ) ';\n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Create a distinct intermediate edge table from the edge staging table
 */
static final String CREATE_INTERMEDIATE_EDGE_TABLE_STR_STMT =
  "  declare \n" +
  " sourcetab varchar2(128); dop number; vsourcetable varchar2(128); vdistincttab varchar(129);\n" +
  " inner_str varchar2(10000); distincttab varchar2(128); escaped number;  nodup number; \n" +
  " begin \n" +
  "   sourcetab := ?;\n" +
  "   distincttab := ?; \n" +
  "   dop := ?; \n" +
  "   escaped := ?; \n" +
  "   nodup := ?;\n" +
  "   inner_str := '';\n" +
  "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
  "   if (nodup = 1) then \n" +
  "     inner_str := vsourcetable; \n" +
  "   else \n" +
  "     inner_str := ' (select eid, svid, dvid, el, k, t, v, vn, vt from \n" +
  "                      ( select eid, svid, dvid, el, k, t, v, vn, vt, count(*) over (partition by eid) as cn from \n" +
  "                         ( select EID, SVID, DVID, EL, K, T, V, VN, VT from \n" +
  "                           ( select E.EID, E.SVID, E.DVID, E.EL, E.K, E.T, E.V, E.VN, E.VT, row_number() over \n" +
  "                             ( partition by e.eid, e.k order by e.eid ) as rn from ' || \n" +
  "                             vsourcetable || ' e   \n" +
  "                           ) \n" +
  "                           where rn = 1 \n" +
  "                         ) \n" +
  "                       )'; \n" +
  "     if (escaped = 1) then \n" +
  "       inner_str := inner_str || \n" +
  "                    '  where not (k=''%20'' and cn>1)\n" +
  "                   )'; \n" +
  "     else \n" +
  "       inner_str := inner_str ||\n" +
  "                  '    where not (k='' '' and cn>1)\n" +
  "                   )'; \n" +
  "     end if; \n" +
  "   end if; \n" +
  "   vdistincttab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(distincttab));\n" +
  "   execute immediate 'CREATE TABLE ' || vdistincttab || ' AS SELECT * FROM ' || inner_str; \n" +
  " end; ";


/*
 * Insert edge records from the staging (or intermediate) table into the edge table
 */
static final String INSERT_EDGE_TAB_STR_STMT =
  "  declare \n" +
  " sourcetab varchar2(128); edgetab varchar2(128); dop number; vsourcetable varchar2(128); vintermediatetab varchar(129);\n" +
  " vedgetable varchar2(128); query_str varchar2(32000); inner_str varchar2(10000); \n" +
  " intermediatetab varchar2(128); v_as_nformat varchar2(100); v_as_tformat varchar2(100); \n" +
  " populatev number; escaped number;  nodup number; nformat varchar2(128); tformat varchar2(128); \n" +
  " begin \n" +
  "   edgetab := ?;\n" +
  "   sourcetab := ?; \n" +
  "   intermediatetab := ?; \n" +
  "   dop := ?; \n" +
  "   populatev := ?; \n" +
  "   escaped := ?; \n" +
  "   nodup := ?;\n" +
  "   nformat := ?;\n" +
  "   tformat := ?;\n" +
  "   query_str := '';\n" +
  "   vedgetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n" +
  "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +

  "   query_str := ' INSERT /*+ append parallel(' || dop || ') */ INTO ' || vedgetable || \n" +
  "                ' (EID, SVID, DVID, EL, K, T, V, VN, VT)\n" +
  "                  (SELECT /*+ parallel(' || dop || ') */ EID, SVID, DVID, ';\n" +

  "   if (escaped = 1) then\n" +
  "     query_str := query_str || ' replace( replace( replace( replace( replace( \n" +
  "           replace(EL, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', CHR(9)), ''%25'', ''%'') EL, \n" +
  "           decode(K, NULL, '' '', replace( replace( replace( replace( replace( \n" +
  "           replace(K, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', CHR(9)), ''%25'', ''%'')) K, T, '; \n" +
  "   else \n" +
  "    query_str := query_str || ' EL, decode(K, NULL, '' '', K) K, T, '; \n" +
  "   end if; \n" +
  "   if (populatev = 1) then \n" +
  "     v_as_nformat := 'to_nchar(VN, ' || sys.dbms_assert.enquote_literal(nformat) || ') '; \n" +
  "     v_as_tformat := 'to_nchar(VT, ' || sys.dbms_assert.enquote_literal(tformat) || ') '; \n" +
  "     query_str := query_str  || ' ( CASE T WHEN 2 THEN ' || v_as_nformat || ' \n" +
  "                             WHEN 3 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 4 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 7 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 8 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 9 THEN ' || v_as_nformat  || '\n" +
  "                             WHEN 5 THEN ' || v_as_tformat ; \n" +
  "     if (escaped = 1) then \n" +
  "       query_str := query_str || ' ELSE replace( replace( replace( replace(\n" +
  "                    replace( replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', \n" +
  "                             CHR(9)), ''%25'', ''%'') '; \n" +
  "     else \n" +
  "       query_str := query_str || ' ELSE V '; \n" +
  "     end if; \n" +
  "     query_str := query_str || ' END ) V,'; \n" +
  "   else\n" +
  "     if (escaped = 1) then \n" +
  "       query_str := query_str || ' replace( replace( replace( replace( replace(\n" +
  "                    replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), \n" +
  "                            ''%09'', CHR(9)), ''%25'', ''%'') V, '; \n" +
  "     else \n" +
  "       query_str := query_str || ' V, '; \n" +
  "     end if; \n" +
  "  end if; \n" +
  "  query_str := query_str || ' VN, VT FROM '; \n" +
  "  if (nodup = 1) then \n" +
  "    inner_str := vsourcetable; \n" +
  "  else \n" +
  "    inner_str := ' (select eid, svid, dvid, el, k, t, v, vn, vt from \n" +
  "                      ( select eid, svid, dvid, el, k, t, v, vn, vt, count(*) over (partition by eid) as cn from \n" +
  "                         ( select EID, SVID, DVID, EL, K, T, V, VN, VT from \n" +
  "                           ( select E.EID, E.SVID, E.DVID, E.EL, E.K, E.T, E.V, E.VN, E.VT, row_number() over \n" +
  "                             ( partition by e.eid, e.k order by e.eid ) as rn from ' || \n" +
  "                             vsourcetable || ' e   \n" +
  "                           ) \n" +
  "                           where rn = 1 \n" +
  "                         ) \n" +
  "                       )'; \n" +
  "    if (escaped = 1) then \n" +
  "      inner_str := inner_str || \n" +
  "                    '  where not (k=''%20'' and cn>1)\n" +
  "                   )'; \n" +
  "    else \n" +
  "      inner_str := inner_str ||\n" +
  "                  '    where not (k='' '' and cn>1)\n" +
  "                   )'; \n" +
  "    end if; \n" +
  "  end if; \n" +
  "  if (intermediatetab is NOT NULL) then \n" +
  "    vintermediatetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(intermediatetab));\n" +
  "    query_str := query_str || vintermediatetab; \n" +
  "  else \n" +
  "    query_str := query_str || inner_str; \n" +
  "  end if; \n" +
  "  query_str := query_str || ' ) ';\n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Drop table
 */
static final String DROP_TABLE_STR_STMT =
"\n declare tablename varchar2(128); vtable varchar2(128);" +
"\nbegin " +
"\n tablename :=?; " +
"\n vtable := sys.dbms_assert.enquote_name(trim(sys.dbms_assert.qualified_sql_name(tablename))); " +
"\n execute immediate 'drop table ' || vtable; " +
"\nend;";


/*
 * Generate a graph work table on the fly
 */
static final String GET_WORK_TABLE_STR_STMT =
"\n {? = call opg_apis.GENERATE_GRAPH_TMP_WORK_TAB(?, ?)}";


/*
 * Enable parallel ddl at runtime
 */
static final String ENABLE_PARALLEL_DDL_STR = "alter session enable parallel ddl";


/*
 * Enable parallel dml at runtime
 */
static final String ENABLE_PARALLEL_DML_STR = "alter session enable parallel dml";

/*
 * Force parallel ddl at runtime
 */
static final String FORCE_PARALLEL_DDL_STR = "alter session force parallel ddl parallel ";


/*
 * Force parallel dml at runtime
 */
static final String FORCE_PARALLEL_DML_STR = "alter session force parallel dml parallel ";

/*
 * Create edge external table
 */
static final String CREATE_EDGE_EXT_TAB_STMT =
  "  declare \n" +
  " tablename varchar2(128); vtablename varchar2(128); max_str_size_32k number; kspec varchar2(128); \n" +
  " vspec varchar2(128); kextspec varchar2(128); vextspec varchar2(128); query_str varchar2(15000); \n" +
  " directory varchar2(200); badfilename varchar2(200); logfilename varchar2(200); filenames c_varchar2_array; \n" +
  " totalfiles number;\n" +
  " begin \n" +
  "   tablename := ?; \n" +
  "   directory := ?; \n" +
  "   badfilename := ?; \n" +
  "   logfilename := ?; \n" +
  "   filenames   := ?; \n" +
  "   max_str_size_32k := ?; \n" +
  "   if (max_str_size_32k = 0) then \n" +
  "     kspec := 'nvarchar2(1900)'; \n" +
  "     vspec := 'nvarchar2(1900)';\n" +
  "     kextspec :=  'char(1900)'; \n" +
  "     vextspec := 'char(1900)'; \n" +
  "   else \n" +
  "     kspec := 'nvarchar2(3100)'; \n" +
  "     vspec := 'nvarchar2(15000)';\n" +
  "     kextspec :=  'char(3100)'; \n" +
  "     vextspec := 'char(15000)'; \n" +
  "   end if; \n" +
  "   vtablename := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
  "   directory := sys.dbms_assert.simple_sql_name(directory);\n" +
  "   query_str := ' CREATE TABLE ' || vtablename ||  \n" +
  "                ' ( EID  number, \n" +
  "                    SVID number, \n" +
  "                    DVID number, \n" +
  "                    EL   ' || kspec || ', \n" +
  "                    K    ' || kspec || ', \n" +
  "                    T    integer, \n" +
  "                    V    ' || vspec || ', \n" +
  "                    VN   number, \n" +
  "                    VT   timestamp with time zone ) \n" +
  "                  ORGANIZATION EXTERNAL ( \n" +
  "                  TYPE ORACLE_LOADER DEFAULT DIRECTORY ' || directory || \n" +
  "                ' ACCESS PARAMETERS( RECORDS DELIMITED by NEWLINE \n" +
  "                                     CHARACTERSET AL32UTF8 \n" +
  "                                     badfile ' || directory || ':' || sys.dbms_assert.enquote_literal(badfilename) || \n" +
  "                                     ' logfile ' || directory || ':' || sys.dbms_assert.enquote_literal(logfilename) || \n" +
  "                                     ' FIELDS TERMINATED BY '','' \n" +
  "                                     MISSING FIELD VALUES ARE NULL \n" +
  "                                     ( EID, SVID, DVID, EL ' || kextspec || ', K ' || kextspec || ', T, \n" +
  "                                       V ' || vextspec || ', VN, VT char(29) DATE_FORMAT timestamp with time zone \n" +
  "                                       mask ''SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'') \n" +
  "                                     ) \n" +
  "                                     LOCATION ('; \n" +
  "  totalfiles := filenames.count; \n" +
  "  for i in filenames.FIRST .. filenames.LAST\n" +
  "  loop \n" +
  "    query_str := query_str || sys.dbms_assert.enquote_literal(filenames(i)); \n" +
  "    if (i < totalfiles) then\n" +
  "      query_str := query_str || ', '; \n" +
  "    end if; \n" +
  "  end loop;\n" +
  "  query_str := query_str || ') ) REJECT LIMIT UNLIMITED '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";



/*
 * Create vertex external table
 */
static final String CREATE_VERTEX_EXT_TAB_STMT =
  "  declare \n" +
  " tablename varchar2(128); vtablename varchar2(128); max_str_size_32k number; kspec varchar2(128); \n" +
  " vspec varchar2(128); kextspec varchar2(128); vextspec varchar2(128); query_str varchar2(15000); \n" +
  " directory varchar2(200); badfilename varchar2(200); logfilename varchar2(200); filenames c_varchar2_array; \n" +
  " populate_vl number; vl_param_str varchar2(128); vl_str varchar2(128); totalfiles number;\n" +
  " begin \n" +
  "   tablename := ?; \n" +
  "   directory := ?; \n" +
  "   badfilename := ?; \n" +
  "   logfilename := ?; \n" +
  "   filenames   := ?; \n" +
  "   max_str_size_32k := ?; \n" +
  "   populate_vl := ?; \n" +
  "   if (max_str_size_32k = 0) then \n" +
  "     kspec := 'nvarchar2(1900)'; \n" +
  "     vspec := 'nvarchar2(1900)';\n" +
  "     kextspec :=  'char(1900)'; \n" +
  "     vextspec := 'char(1900)'; \n" +
  "   else \n" +
  "     kspec := 'nvarchar2(3100)'; \n" +
  "     vspec := 'nvarchar2(15000)';\n" +
  "     kextspec :=  'char(3100)'; \n" +
  "     vextspec := 'char(15000)'; \n" +
  "   end if; \n" +
  "   vl_str   := ''; \n" +
  "   vl_param_str := ''; \n" +
  "   if (populate_vl = 1) then \n" +
  "     vl_str := ', VL ' || kspec; \n" +
  "     vl_param_str := ', VL ' || kextspec; \n" +
  "   end if; \n" +
  "   vtablename := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
  "   directory := sys.dbms_assert.simple_sql_name(directory);\n" +
  "   query_str := ' CREATE TABLE ' || vtablename ||  \n" +
  "                ' ( VID  number, ' || \n" +
  "                   'K ' || kspec || ', ' || \n" +
  "                   'T integer, ' || \n" +
  "                   'V ' || vspec || ', ' || \n" +
  "                   'VN number, ' || \n" +
  "                   'VT timestamp with time zone ' || \n" +
  "                   vl_str || ' ) ' || \n" +
  "                   'ORGANIZATION EXTERNAL ( ' || \n" +
  "                   'TYPE ORACLE_LOADER DEFAULT DIRECTORY ' || directory || ' ' || \n" +
  "                   'ACCESS PARAMETERS ( RECORDS DELIMITED by NEWLINE ' || \n" +
  "                                       ' CHARACTERSET AL32UTF8 ' || \n" +
  "                                       ' badfile ' || directory || ':' || sys.dbms_assert.enquote_literal(badfilename) || \n" +
  "                                       ' logfile ' || directory || ':' || sys.dbms_assert.enquote_literal(logfilename) || \n" +
  "                                       ' FIELDS TERMINATED BY '','' ' ||\n" +
  "                                       ' MISSING FIELD VALUES ARE NULL ' || \n" +
  "                                       ' ( VID, K ' || kextspec || ', T, V ' || vextspec || ', VN, ' || \n" +
  "                                       ' VT char(29) DATE_FORMAT timestamp with time zone  ' || \n" +
  "                                       ' mask ''SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'' ' || \n" +
  "                                       vl_param_str || ' ) ' ||" +
  "                                       ' ) ' || \n" +
  "                                    ' LOCATION ('; \n" +
  "  totalfiles := filenames.count; \n" +
  "  for i in filenames.FIRST .. filenames.LAST \n" +
  "  loop \n" +
  "    query_str := query_str || sys.dbms_assert.enquote_literal(filenames(i)); \n" +
  "    if (i < totalfiles) then\n" +
  "      query_str := query_str || ', '; \n" +
  "    end if; \n" +
  "  end loop;\n" +
  "  query_str := query_str || ' ) ) REJECT LIMIT UNLIMITED '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";
 

/*
 * Create the varchar2 collection type used for file name lists
 */
static final String C_ARRAY_PROCEDURE = " CREATE OR REPLACE TYPE c_varchar2_array AS TABLE OF VARCHAR2(1000);";

/*
 * Copy the first table into the destination table, leaving out vertices
 * whose VID appears in the second table (CTAS)
 */
static final String CLONE_VERTEX_TAB_VID_CONSTRAINT_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT * FROM ' || vsourcetab1 || \n" +
  "                ' WHERE VID NOT IN (SELECT VID FROM ' || vsourcetab2 || ')) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Copy the first table into the destination table, leaving out edges
 * whose (EID, K) appears in the second table (CTAS)
 */
static final String CLONE_EDGE_TAB_EID_K_CONSTRAINT_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT * FROM ' || vsourcetab1 || \n" +
  "                ' WHERE (EID, K) NOT IN (SELECT EID, K FROM ' || vsourcetab2 || ')) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Merge edge cloned tables to a single edge table
 */
static final String MERGE_EDGES_CLONED_TABLES_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); sourcetab3 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vsourcetab3 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   sourcetab3 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vsourcetab3 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab3));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n" +
  "                ' UNION (SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || \n" +
  "                ' INTERSECT SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab3 || ')) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Copy into the destination table the edges of the first table
 * whose (EID, SVID, DVID) appears in the second table (CTAS)
 */
static final String CLONE_EDGE_TAB_EID_DVID_CONSTRAINT_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT * FROM ' || vsourcetab1 || \n" +
  "                ' WHERE (EID, SVID, DVID) IN (SELECT EID, SVID, DVID FROM ' || vsourcetab2 || ')) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";



/*
 * Merge vertex cloned tables to a single vertex table
 */
static final String MERGE_VERTEX_CLONED_TABLES_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n" +
  "                ' UNION SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || ') '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";



/*
 * Copy the first table into the destination table, leaving out edges
 * whose EID appears in the second table (CTAS)
 */
static final String CLONE_EDGE_TAB_EID_CONSTRAINT_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT * FROM ' || vsourcetab1 || \n" +
  "                ' WHERE EID NOT IN (SELECT EID FROM ' || vsourcetab2 || ')) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Copy the first table into the destination table, leaving out vertices
 * whose (VID, K) appears in the second table (CTAS)
 */
static final String CLONE_VERTEX_TAB_VID_K_CONSTRAINT_STMT =
  "  declare \n" +
  " sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n" +
  " vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n" +
  " isEE number;\n" +
  " begin \n" +
  "   sourcetab1 := ?;\n" +
  "   sourcetab2 := ?;\n" +
  "   desttab := ?;\n" +
  "   dop := ?; \n" +
  "   tbs := ?; \n" +
  "   isEE := ?;\n" +
  "   vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n" +
  "   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n" +
  "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
  "   query_str := ' CREATE TABLE ' || vdesttable ;\n" +
  "   if (dop > 1) then \n" +
  "     query_str := query_str || ' PARALLEL ' || dop; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' storage(initial 8M next 8M) '; \n" +
  "   if isEE = 1 then \n" +
  "     query_str := query_str || 'compress '; \n" +
  "   end if; \n" +
  "   if (tbs is not null) then \n" +
  "     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n" +
  "   end if; \n" +
  "   query_str := query_str || ' NOLOGGING ' || \n" +
  "                ' AS ( SELECT * FROM ' || vsourcetab1 || \n" +
  "                ' WHERE (VID, K) NOT IN (SELECT VID, K FROM ' || vsourcetab2 || ')) '; \n" +
  "  execute immediate query_str; \n" +
  " end; ";


/*
 * Truncate table
 */
static final String TRUNCATE_TABLE_STMT =
  "  declare \n" +
  " tabname varchar2(128); vtabname varchar2(128); query_str varchar2(32000);\n" +
  " begin \n" +
  "   tabname := ?;\n" +
  "   vtabname := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tabname));\n" +
  "   query_str := ' TRUNCATE TABLE ' || vtabname; \n" +
  "  execute immediate query_str; \n" +
  " end; ";

 
/*
 * Create vertex staging table
 */
static final String CREATE_TMP_VERTEX_TABLE_STMT_STR =
  "  declare \n" +
  " tablename varchar2(128); vtablename varchar2(128); parenttab varchar(128); vparenttab varchar(128); tbs varchar2(128);  \n" +
  " max_str_size_32k number; isEE number; populate_vl number; sharded number; kspec varchar2(128); vspec varchar2(128);\n" +
  " kextspec varchar2(128); vextspec varchar2(128); query_str varchar2(15000); vl_str varchar2(128); \n" +
  " begin \n" +
  "   tablename := ?; \n" +
  "   sharded   := ?; \n" +
  "   parenttab := ?; \n" +
  "   tbs       := ?; \n" +
  "   max_str_size_32k := ?; \n" +
  "   isEE      := ?; \n" +
  "   populate_vl := ?; \n" +
  "   vl_str := ''; \n" +
  "   if (max_str_size_32k = 0) then \n" +
  "     kspec := 'nvarchar2(1900)'; \n" +
  "     vspec := 'nvarchar2(1900)';\n" +
  "     kextspec := 'char(1900)'; \n" +
  "     vextspec := 'char(1900)'; \n" +
  "   else \n" +
  "     kspec := 'nvarchar2(3100)'; \n" +
  "     vspec := 'nvarchar2(15000)';\n" +
  "     kextspec := 'char(3100)'; \n" +
  "     vextspec := 'char(15000)'; \n" +
  "   end if; \n" +
  "   if (populate_vl = 1) then \n" +
  "     vl_str := ', VL ' || kspec; \n" +
  "   end if; \n" +
  "   vtablename := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
  "   query_str := ' CREATE ';\n" +
  "   if (sharded = 1) then \n" +
  "     query_str := query_str || ' SHARDED '; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' TABLE ' || vtablename ||  \n" +
  "                ' ( VID  number, ' || \n" +
  "                   'K ' || kspec || ', ' || \n" +
  "                   'T integer, ' || \n" +
  "                   'V ' || vspec || ', ' || \n" +
  "                   'VN number, ' || \n" +
  "                   'VT timestamp with time zone ' || \n" +
  "                   vl_str || ' ) ';" +
getCreateTableModifiers( "vid" );


/*
 * Create edge staging table
 */
static final String CREATE_TMP_EDGE_TABLE_STMT_STR =
  "  declare \n" +
  " tablename varchar2(128); vtablename varchar2(128); parenttab varchar(128); vparenttab varchar(128); tbs varchar2(128); \n" +
  " max_str_size_32k number; isEE number; sharded number; kspec varchar2(128); vspec varchar2(128);\n" +
  " kextspec varchar2(128); vextspec varchar2(128); query_str varchar2(15000); \n" +
  " begin \n" +
  "   tablename := ?; \n" +
  "   sharded := ?; \n" +
  "   parenttab := ?; \n" +
  "   tbs       := ?; \n" +
  "   max_str_size_32k := ?; \n" +
  "   isEE      := ?; \n" +
  "   if (max_str_size_32k = 0) then \n" +
  "     kspec := 'nvarchar2(1900)'; \n" +
  "     vspec := 'nvarchar2(1900)';\n" +
  "     kextspec :=  'char(1900)'; \n" +
  "     vextspec := 'char(1900)'; \n" +
  "   else \n" +
  "     kspec := 'nvarchar2(3100)'; \n" +
  "     vspec := 'nvarchar2(15000)';\n" +
  "     kextspec :=  'char(3100)'; \n" +
  "     vextspec := 'char(15000)'; \n" +
  "   end if; \n" +
  "   vtablename := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
  "   query_str := ' CREATE ';\n" +
  "   if (sharded = 1) then \n" +
  "     query_str := query_str || ' SHARDED '; \n" +
  "   end if; \n" +
  "   query_str := query_str || ' TABLE ' || vtablename ||  \n" +
  "                ' ( EID  number, \n" +
  "                    SVID number, \n" +
  "                    DVID number, \n" +
  "                    EL   ' || kspec || ', \n" +
  "                    K    ' || kspec || ', \n" +
  "                    T    integer, \n" +
  "                    V    ' || vspec || ', \n" +
  "                    VN   number, \n" +
  "                    VT   timestamp with time zone ) ';" +
getCreateTableModifiers( "eid" );


/*
 * Tail of the staging table statements: adds the sharding (hash partitioned
 * on the given id column) or storage clauses, then runs the statement
 */
static String getCreateTableModifiers(String idColumn)
{
  // Returns the tail shared by the two staging-table statements. It reads sharded, parenttab,
  // vparenttab, tbs, isEE and query_str from the enclosing block, then executes query_str and
  // closes the block, so it must be appended last. idColumn is pasted into the hash clause as
  // plain Java text without dbms_assert, so it must be a bare column name: 'vid' yields 'partition
  // by hash(vid) partitions auto'. When sharded is 1, the table is created as a child of parenttab
  // with 'tablespace set'; otherwise isEE 1 adds pctfree, initrans, storage and compress. Both
  // paths end with nologging.
  return
  "\n   if (sharded = 1) then " +
  "\n     vparenttab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(parenttab));" +
  "\n     query_str := query_str || ' parent ' || vparenttab || ' partition by hash(" + idColumn + ") partitions auto ';" +
  "\n     if (tbs is NOT NULL) then " +
  "\n       query_str := query_str || ' tablespace set ' || trim(sys.dbms_assert.simple_sql_name(tbs));" +
  "\n     end if; " +
  "\n     if isEE = 1 then " +
  "\n       query_str := query_str || ' compress'; " +
  "\n     end if; " +
  "\n     query_str := query_str || ' nologging'; " +
  "\n   else " +
  "\n     if isEE = 1 then " +
  "\n       query_str := query_str || ' pctfree 0 initrans 1 storage(initial 8M next 8M) compress  '; " +
  "\n     end if; " +
  "\n     if (tbs is NOT NULL) then " +
  "\n       query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));" +
  "\n     end if; " +
  "\n     query_str := query_str || ' nologging '; " +
  "\n   end if; " +
  "\n  execute immediate query_str; " +
  "\n end; ";
}

}
