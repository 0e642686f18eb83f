/*
 * Loads vertex or edge data from input streams into an Oracle property graph by way of a working
 * table, then either appends it or merges it with rows already in the graph tables. call() drives
 * the sequence: it builds one loader per stream, prepares and commits the working table, and fills
 * it. It then chooses merge or plain load from the config flag, updates text indexes and logs
 * per-phase durations. On the merge path the working table is copied to a second table and the
 * target is checked for existing rows; if there are any, clone tables built by CREATE TABLE AS
 * SELECT decide which existing and incoming (id, key) rows survive, and rows whose key is a single
 * space are then removed. The element type T selects vertex or edge tables, filters and rebuild
 * calls throughout, and any type not assignable to OracleVertexBase takes the edge branch.
 * isTaskFailed() is polled between steps, and a failed task ends the run with a bare
 * RuntimeException, usually after a rollback.
 */
package oracle.pg.rdbms.loader;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.loader.PropertyGraphLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.common.Util;

/**
 * Abstract loader parameterised by the element type; subclasses supply getName(), and the streams,
 * working-table handling, dop, options and connection all come from RdbmsGraphLoader. call() is
 * the entry point shown here and returns the item count reported by loadIntoWorkingTable().
 */
public abstract class RdbmsGraphMerger <T extends OracleElementBase>  extends RdbmsGraphLoader<T>{

    /**
     * Copied from the config once in the constructor, so later changes to the config object do not
     * affect a merger that already exists.
     */
    private boolean isMergeDataOn;
    /**
     * Start and end millisecond stamps for the merge-table phase. Like the three pairs below, they
     * are set only inside mergeFromWorkingTableIntoPGTables, so on the plain-load path, or when no
     * overlap is found, they keep their default 0 and call() logs 0 seconds for those phases.
     */
    private long lMergeTabStartTime, lMergeTabEndTime;
    /**
     * Bracket the disabling of distinct-table indexes, table indexes and constraints; when
     * bRebuildIndex is false the two stamps are taken back to back and the logged duration is
     * normally 0.
     */
    private long lDisableIdxEndTime,  lDisableIdxStartTime;
    /**
     * Bracket removeDuplicates(), including its probe query even when that probe finds no
     * placeholder rows.
     */
    private long lRemoveDupStartTime, lRemoveDupEndTime;
    /**
     * Bracket the rebuild of distinct table, indexes and constraints, which only does work when
     * bRebuildIndex is true.
     */
    private long lRebuildIdxStartTime, lRebuildIdxEndTime;

    /**
     * All inputs go to the parent unchanged; config is dereferenced afterwards for the merge flag,
     * so it must not be null.
     */
    public RdbmsGraphMerger (String[] fileNames, InputStream[] isa, 
            Class<T> elementType, OraclePropertyGraph opg, RdbmsDataLoaderConfig config) throws Exception {
        super(fileNames, isa,  elementType, opg, config);
        isMergeDataOn = config.isMergeDataOn();
    }

    /**
     * Returns the number of processed items from loadIntoWorkingTable(). The phases run in a fixed
     * order because each reads what the previous one wrote: working table prepared and committed,
     * filled, moved into the graph tables, text indexes updated. Every failed-task check throws a
     * RuntimeException without a message, and the finally block closes resources on every exit.
     */
    @Override
    public Long call() throws Exception
    {
        try {
            // The loader array is sized to the stream array, so m_isa must be non-null; each
            // loader receives its stream and that stream's index.
            loaders = new PropertyGraphLoader[m_isa.length];
            for (int i = 0; i < m_isa.length; i++) {
                loaders[i] = getPropertyGraphLoader (m_isa[i], i);          
            }

            // The "load work table" figure covers both prepareWorkingTable() and
            // loadIntoWorkingTable(), because its end stamp is taken only after the load; loader
            // creation above falls outside every logged duration.
            long     lStartTime = System.currentTimeMillis();
            long lCreateTabStartTime = System.currentTimeMillis();

            ms_log.debug("call: prepare working table");
            if (isTaskFailed())
                throw new RuntimeException();

            // Preparation is committed on its own before any data is loaded, so a failure while
            // loading does not undo the prepared table.
            prepareWorkingTable();

            // If the task failed during preparation, the preparation is rolled back and the run
            // stops before anything is loaded.
            if (isTaskFailed()) {
                ((OraclePropertyGraph)opg).getOracle().rollbackTransaction();
                throw new RuntimeException();
            }
            ((OraclePropertyGraph)opg).getOracle().commitTransaction();

            ms_log.debug("call: load data into working table");
            if (isTaskFailed())
                throw new RuntimeException();

            // This count is the value call() finally returns; the merge and index steps that
            // follow do not change it.
            long processedItems = loadIntoWorkingTable();
            ms_log.debug("call: done loading data into working table");

            long lCreateTabEndTime = System.currentTimeMillis();

            long lLoadTabStartTime = System.currentTimeMillis();
            if (isTaskFailed()) 
                throw new RuntimeException();

            // The config flag picks the route: merge compares the incoming rows with rows already
            // in the graph tables, while the else branch loads the working table directly.
            if (isMergeDataOn) {                                
                // merge data from work table to pg tabs
                ms_log.debug("call: call merge data");
                mergeDataFromWorkingTableIntoPGTables();
            } else {
                // load data from work table to pg tabs
                ms_log.debug("call: call load data");
                loadFromWorkingTableIntoPGTables();
            }    

            long lLoadTabEndTime = System.currentTimeMillis();

            long lUpdateIndexStartTime = System.currentTimeMillis();
            if (isTaskFailed()) 
                throw new RuntimeException();

            // Runs after either route, so the text indexes are updated against the final table
            // contents; it is skipped only when the task is found failed just before.
            updateExistingTextIndex();

            long lUpdateIndexEndTime = System.currentTimeMillis();

            long     lEndTime = System.currentTimeMillis();

            // Durations are whole seconds by integer division, so 1999 ms logs as 1 and anything
            // under 1000 ms as 0. The disable, merge, remove-duplicates and rebuild figures are
            // parts of "merge total", not additions to it.
            ms_log.info("call( " + getName() + "): duration: total " + (lEndTime - lStartTime)/1000 +
                    ", load work table " + (lCreateTabEndTime - lCreateTabStartTime)/1000 +                        
                    ", disable index " + (lDisableIdxEndTime - lDisableIdxStartTime)/1000 +                    
                    ", merge table " + (lMergeTabEndTime - lMergeTabStartTime)/1000 +
                    ", remove duplicates " + (lRemoveDupEndTime - lRemoveDupStartTime)/1000 +
                    ", rebuild index " + (lRebuildIdxEndTime - lRebuildIdxStartTime)/1000 +
                    ", merge total " + (lLoadTabEndTime - lLoadTabStartTime)/1000 +                                            
                    ", rebuild text indexes " + (lUpdateIndexEndTime - lUpdateIndexStartTime)/1000 +                                                                    
                    " seconds");

            return processedItems;

        } finally {
            // closeResources() runs on success, on the bare RuntimeExceptions from failed-task
            // checks and on SQL failures alike.
            closeResources();
        }
    }

    /**
     * Supplies the label used only in the duration log line of call().
     */
    protected abstract String getName();

    /**
     * Merge route: the working table is first copied into a second table named by
     * getWorkUnescapedTabName() and committed, then the target vertex or edge table is tested for
     * existing rows. When rows exist the clone-table merge runs against that copy, otherwise the
     * copy is loaded the ordinary way. Both final calls pass bEscaped false and bPopulateV true,
     * whereas the copy itself is made with bEscaped true and bPopulateV false.
     */
    private void  mergeDataFromWorkingTableIntoPGTables()
            throws SQLException {    
        String unescapedWorkTabName;

        unescapedWorkTabName = getWorkUnescapedTabName();

        ms_log.debug("mergeDataFromWorkingTableIntoPGTables: work table ", getWorkTabName());
        ms_log.debug("mergeDataFromWorkingTableIntoPGTables: unscaped work table ", unescapedWorkTabName);

        if (isTaskFailed())
            throw new RuntimeException();

        // Reads from getWorkTabName() and writes the copy under the unescaped name; every later
        // step of this method works on that copy.
        copyDataFromTableWorkingTable(getWorkTabName(), unescapedWorkTabName);

        ms_log.debug("mergeDataFromWorkingTableIntoPGTables: done copying data to working table");
        ms_log.debug("mergeDataFromWorkingTableIntoPGTables: commit");
        // The copy is committed on this connection before the overlap check; on a failed task it
        // is rolled back and the run stops instead.
        if (!isTaskFailed())
            ((OraclePropertyGraph)opg).getOracle().getConnection().commit();
        else {
            ((OraclePropertyGraph)opg).getOracle().getConnection().rollback();
            throw new RuntimeException();
        }

        // Vertex table name by default, replaced by the edge table name when T is an edge type;
        // stripSchema is applied in both cases.
        String pgTableName = stripSchema(((OraclePropertyGraph)opg).getVertexTabName());

        if (OracleEdgeBase.class.isAssignableFrom(elementType))
            pgTableName = stripSchema(((OraclePropertyGraph)opg).getEdgeTabName());

        ms_log.debug("mergeDataFromWorkingTableIntoPGTables: find overlap");

        // True whenever the graph table already has at least one row, unless options contain
        // OVERLAP=F, which forces false and therefore the plain load.
        boolean bOverlap = isDataOverlapping(pgTableName, unescapedWorkTabName);
            ms_log.debug("mergeDataFromWorkingTableIntoPGTables: bOverlap = " + bOverlap);

        if (isTaskFailed()) 
            throw new RuntimeException();

        // With overlap, incoming rows may share ids with existing ones and go through the
        // clone-table merge; without it a direct load is used.
        if (bOverlap)
            mergeFromWorkingTableIntoPGTables(unescapedWorkTabName, false, true);
        else 
            loadFromWorkingTableIntoPGTables(unescapedWorkTabName, false, true);
    }


    /**
     * Full merge for a target that already holds rows. Edge input must first be clean; then, when
     * bRebuildIndex is set, distinct-table indexes, table indexes and constraints are disabled and
     * their lists kept. mergeTab performs the merge, removeDuplicates drops single-space-key
     * placeholders, the disabled objects are rebuilt in the same three groups, and the result is
     * committed or rolled back.
     */
    private void mergeFromWorkingTableIntoPGTables(String    workTableName, boolean bEscaped, boolean bPopulateV)
            throws SQLException {

        if (ms_log.isDebugEnabled())
            ms_log.debug("mergeFromExistingWorkTab: merging starts");

        // check whether the data in edge work table is clean
        if (OracleEdgeBase.class.isAssignableFrom(elementType)) {
            // Checked before anything is disabled, so unclean edge data fails with an exception
            // while indexes and constraints are still intact.
            boolean bClean = isEdgeDataClean(workTableName, dop);

            if (!bClean) {
                String msg = "mergeFromWorkingTableIntoPGTables: data in edge work table is not clean; " + 
                        "for instance, an edge ID maps to different (SVID, DVID).";
                throw new OraclePropertyGraphException(msg);
            }
        }

        // get set of index, table constraints, and then disable index.
        List<String> dtIdxes = new LinkedList<String>();
        List<String> slIdxes = new LinkedList<String>();
        List<String> slConstraints = new LinkedList<String>();

        lDisableIdxStartTime = System.currentTimeMillis();       
        if(bRebuildIndex) {
            if (ms_bDebug)
                ms_log.debug("mergeFromWorkingTableIntoPGTables: disable distinct table index");
            // For vertices without distinct-table support this returns null; rebuildDistinctTable
            // skips its call under the same distTabsSupported condition, so the null list is not
            // passed on.
            dtIdxes = disableDistinctTable();

            // disable indices on the vertex / edge table
            slIdxes = disableTableIndices();
            // disable constraints on the vertex / edge table
            slConstraints = disableTableConstraints();           
        }
        lDisableIdxEndTime = System.currentTimeMillis();       

        // Session parallel settings are applied from dop and options before the merge statements;
        // removeDuplicates later drops DML to a degree of 1 and restores these same arguments
        // afterwards.
        handlePDML(dop, options);
        handlePDDL(dop, options);

        lMergeTabStartTime = System.currentTimeMillis();  
        // Runs the vertex or edge clone-table merge, which commits or rolls back by itself and
        // drops its clone tables.
        mergeTab(workTableName, bEscaped, bPopulateV);
        lMergeTabEndTime = System.currentTimeMillis();  

        lRemoveDupStartTime = System.currentTimeMillis();  
        // Runs after mergeTab so placeholder rows brought in by the merge are also checked against
        // their id's other rows.
        removeDuplicates();
        lRemoveDupEndTime = System.currentTimeMillis();  

        // Enable index
        lRebuildIdxStartTime = System.currentTimeMillis();  
        if(bRebuildIndex) {
            try {            
                // The partition event is set to 1 for the rebuild and reset to 0 in finally, so
                // the session setting is restored even when a rebuild throws.
                SQLUtils.setEventForPartitioning(connection, 1);            

                if (ms_bDebug)
                    ms_log.debug("mergeFromWorkingTableIntoPGTables: rebuild distinct table indexes");
                // Rebuild order mirrors the disable order: distinct table first, then table
                // indexes, then constraints.
                rebuildDistinctTable(dtIdxes);                             

                rebuildTableIndices(slIdxes);
                rebuildTableConstraints(slConstraints);
            } finally {            
                SQLUtils.setEventForPartitioning(connection, 0);
            }
        }
        lRebuildIdxEndTime = System.currentTimeMillis();  

        // Final commit after the rebuild; a task found failed at this point rolls back whatever is
        // still uncommitted and ends with a RuntimeException.
        if (!isTaskFailed())
            ((OraclePropertyGraph)opg).getOracle().getConnection().commit();
        else {
            ((OraclePropertyGraph)opg).getOracle().getConnection().rollback();
            throw new RuntimeException();
        }
    }


    /**
     * Picks the vertex or edge merge by T; anything not assignable to OracleVertexBase is handled
     * as an edge, and the edge distinct-table name comes from getSkeletonTabName().
     */
    private void mergeTab(String workTableName, boolean bEscaped, boolean bPopulateV)
            throws SQLException {
        OraclePropertyGraph graph = (OraclePropertyGraph) opg;

        if(OracleVertexBase.class.isAssignableFrom(elementType)){
            String szVertexTabName = stripSchema(graph.getVertexTabName());
            String szDistinctVertexTabName = stripSchema(graph.getDistinctVertexTabName());

            mergeVertexTab(szVertexTabName, workTableName, szDistinctVertexTabName, 
                    bEscaped, bPopulateV);
        }
        else{
            String szEdgeTabName = stripSchema(graph.getEdgeTabName());
            String szDistinctEdgeTabName = stripSchema(graph.getSkeletonTabName());

            mergeEdgeTab(szEdgeTabName, workTableName, szDistinctEdgeTabName, 
                    bEscaped, bPopulateV);
        }
    }

    /**
     * Vertices rebuild their distinct table only when distTabsSupported is set, while edges always
     * do; dop and the null third argument are passed to the graph unchanged.
     */
    private void rebuildDistinctTable(List<String> llIndices) throws SQLException {
        if(OracleVertexBase.class.isAssignableFrom(elementType)){
            // rebuild distinct entity table of vertex entity table             
            if (distTabsSupported) ((OraclePropertyGraph)opg).rebuildDistinctVertexTable(llIndices, dop, null);
        }
        else
            // rebuild distinct edge table            
            ((OraclePropertyGraph)opg).rebuildDistinctEdgeTable (llIndices, dop, null);
    }

    /**
     * Same vertex/edge split for the plain table indexes; the true flag matches the one passed
     * when they were disabled.
     */
    private void rebuildTableIndices(List<String> indices) throws SQLException {
        if(OracleVertexBase.class.isAssignableFrom(elementType))
            ((OraclePropertyGraph)opg).rebuildVertexTableIndices(indices, dop, true, null);
        else
            // rebuild indices on edges / E table
            ((OraclePropertyGraph)opg).rebuildEdgeTableIndices(indices, dop, true, null);
    }

    /**
     * Restores the constraints that disableTableConstraints() returned for the same element type.
     */
    private void rebuildTableConstraints(List<String> indices) throws SQLException {
        if(OracleVertexBase.class.isAssignableFrom(elementType))
            ((OraclePropertyGraph)opg).rebuildVertexTableConstraints(indices, dop, null);
        else
            // rebuild constraints on edges / E table
            ((OraclePropertyGraph)opg).rebuildEdgeTableConstraints(indices, dop, null);
    }


    /**
     * Returns the disabled indexes so they can be rebuilt; for vertices without distinct-table
     * support it disables nothing and returns null.
     */
    private List<String> disableDistinctTable() throws SQLException {
        if(OracleVertexBase.class.isAssignableFrom(elementType)){
            if (distTabsSupported)
                return ((OraclePropertyGraph)opg).disableDistinctVertexTable();
            else 
                return null;
        }
        else
            return ((OraclePropertyGraph)opg).disableDistinctEdgeTable();
    }

    /**
     * Disables indexes on the vertex or edge table and returns the list later handed to
     * rebuildTableIndices().
     */
    private List<String> disableTableIndices() throws SQLException {
        if(OracleVertexBase.class.isAssignableFrom(elementType))
            return ((OraclePropertyGraph)opg).disableVertexTableIndices(true);
        else
            return ((OraclePropertyGraph)opg).disableEdgeTableIndices(true);
    }

    /**
     * Disables constraints on the vertex or edge table and returns the list later handed to
     * rebuildTableConstraints().
     */
    private List<String> disableTableConstraints() throws SQLException {
        if(OracleVertexBase.class.isAssignableFrom(elementType))
            return ((OraclePropertyGraph)opg).disableVertexTableConstraints();
        else
            return ((OraclePropertyGraph)opg).disableEdgeTableConstraints();
    }


    /**
     * Resolves the table pair and a vertex flag from the element type, then delegates; edges use
     * the skeleton table as their distinct table.
     */
    private void  removeDuplicates()
            throws SQLException{

        String tableName, distinctTableName;
        boolean bVertex;

        OraclePropertyGraph graph = (OraclePropertyGraph) opg;

        if(OracleVertexBase.class.isAssignableFrom(elementType)){
            tableName = stripSchema(graph.getVertexTabName());
            distinctTableName = stripSchema(graph.getDistinctVertexTabName());
            bVertex = true;
        }
        else{
            tableName = stripSchema(graph.getEdgeTabName());
            distinctTableName = stripSchema(graph.getSkeletonTabName());
            bVertex =  false;
        }

        removeDuplicates(tableName, distinctTableName, bVertex);
    }

    /**
     * Probes for any row whose key K is a single space; only when one exists does the deletion
     * run, with DML parallelism lowered to 1 and a commit afterwards. Without such rows, the
     * probe's result set and statement are closed and nothing else happens.
     */
    private void removeDuplicates(String tableName, String distinctTableName, boolean bVertex) throws SQLException {
        // Only existence matters: the first fetched row decides, and the rest are never read.
        String strStmt = "select 1 from " + tableName + " where k = ' '";                
        ResultSet rs = ((OraclePropertyGraph)opg).getOracle().executeQuery(strStmt);   
        if (rs.next()) {
            try {
                // call PDML/PDDL
                handlePDMLDOP(1);

                if (isTaskFailed())
                    throw new RuntimeException();

                removeRowsWithDupIDandEmpKey(tableName, distinctTableName, bVertex);
            } finally {
                // Closes the probe, then commits the deletion or rolls it back. A RuntimeException
                // thrown here for a failed task replaces any exception already leaving the try
                // block and skips the PDML reset below.
                Statement stmt = rs.getStatement();
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();

                ms_log.debug("mergeDataFromWorkingTableIntoPGTables: commit");
                if (!isTaskFailed())
                    opg.commit();
                else {
                    opg.rollback();
                    throw new RuntimeException();
                }

                // reset PDML/PDDL
                handlePDML(dop, options);
            }
        }
        else {
            // No placeholder rows: only the probe's resources are released, with no commit and no
            // PDML change.
            Statement stmt = rs.getStatement();
            rs.close();
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Both names are enquoted for SQL before use. A plain DELETE is chosen when distinct tables
     * are not supported; otherwise a MERGE keeps the distinct table's counts in step and is
     * followed by the same DELETE.
     */
    protected void removeRowsWithDupIDandEmpKey (final String szTabName,  
            final String szDistinctTabName,
            final boolean bVertex) throws SQLException {

        String validTableName = Util.enquoteNameSQLName(connection, szTabName);

        String validDistinctTableName = Util.enquoteNameSQLName(connection, szDistinctTabName);

        if (ms_bDebug)
            ms_log.debug("removeRowsWithDupIDandEmpKey: started with table name " + validTableName + " and distinct tab " + validDistinctTableName);


        if (!distTabsSupported)                        
            useDeleteToRemoveDuplicates(validTableName, validDistinctTableName, bVertex);
        else
            useMergeToRemoveDuplicates(validTableName, validDistinctTableName, bVertex);
    }

    /**
     * Deletes each row with K equal to a single space whose id has more than one row in the table.
     * Example: VID 7 with rows K=' ' and K='name' gives cn=2, so its K=' ' row goes; VID 8 with
     * only a K=' ' row gives cn=1 and is kept. Edges are counted per EID the same way.
     */
    private void useDeleteToRemoveDuplicates (final String validTableName,  
            final String validDistinctTableName, final boolean bVertex) throws SQLException {

        StringBuilder sb = new StringBuilder("\n delete from ").append(validTableName);

        if (bVertex) {
            sb.append("\n where (VID, K) in ")                    
                    .append("\n  (") 
                    .append("\n  select vid, k from ") 
                    .append("\n (")
                    .append("\n    Select VID, K, T, V, VN, VT, count(*) over (partition by VID) as cn");   
        }
        else {
            sb.append("\n where (EID, K) in ")                    
                    .append("\n  (") 
                    .append("\n  select eid, k from ") 
                    .append("\n (")
                    .append("\n    Select EID, SVID, DVID, K, T, V, VN, VT, count(*) over (partition by EID) as cn");    
        }

        // The analytic count is taken over the whole table before the K filter applies, which is
        // what lets a placeholder row see its id's other rows.
        sb.append("\n from ").append(validTableName).append("\n )") 
        .append("\n where K=' ' and cn >1").append("\n)");

        if (ms_bDebug)
            ms_log.debug("useDeleteToRemoveDuplicates: statement", sb.toString());

        // The statement is closed by try-with-resources; it is registered through
        // setActiveStatement while it runs and cleared in finally whatever the outcome.
        try (Statement stmt = ((OraclePropertyGraph)opg).getOracle().getConnection().createStatement();){
            long    iRows=-1;

            setActiveStatement(stmt, sb.toString());
            // The affected-row count is only logged; a SQLException is logged and rethrown
            // unchanged.
            iRows = stmt.executeUpdate(sb.toString());

            if (ms_bDebug)
                ms_log.debug("useDeleteToRemoveDuplicates: updated " + iRows + " rows");
        } catch (SQLException ex) {
            if (ms_bError)
                ms_log.error("useDeleteToRemoveDuplicates: hit SQLException when updating", ex);
            throw ex;
        }
        finally {
            resetActiveStatement();
        }    
    }

    /**
     * Uses the same placeholder selection as useDeleteToRemoveDuplicates, run twice: first a MERGE
     * that lowers per-id, per-label counts in the distinct table, then the DELETE. The MERGE must
     * come first because its USING subquery reads exactly the rows the DELETE removes; run
     * afterwards, it would find none and the counts would stay too high.
     */
    private void useMergeToRemoveDuplicates (final String validTableName,  
            final String validDistinctTableName, final boolean bVertex) throws SQLException {

        String    idCol, lblCol;

        StringBuilder sb = new StringBuilder();
        if (bVertex) {                        
            sb.append("\nSelect VID, K From ")
            .append("\n  (")
            .append("\n    Select VID, K, T, V, VN, VT, count(*) over (partition by VID) as cn");
            // Label column used to match distinct-table rows: VL for vertices, EL for edges.
            idCol = "VID";
            lblCol = "VL";
        }
        else {            
            sb.append("\nSelect EID, K From ")                    
            .append("\n  (")
            .append("\n    Select EID, SVID, DVID, K, T, V, VN, VT, count(*) over (partition by EID) as cn"); 
            idCol = "EID";
            lblCol = "EL";            
        }

        // sb is a complete subquery returning (id, K) pairs and is embedded unchanged in both
        // statements.
        sb.append("\n    From ").append(validTableName).append("\n  )")
        .append("\n  Where K=' ' and cn>1");

        StringBuilder sbDelete = new StringBuilder("\nDelete from ").append(validTableName)
                .append("\nWhere (").append(idCol).append(", K) IN\n(").append(sb).append("\n)");

        // Groups the rows about to be deleted by id and label and subtracts their number from the
        // matching distinct-table CNT, deleting that row when CNT reaches 0; labels are compared
        // with DECODE, which treats two NULLs as equal. Example: distinct row VID 7, label L, CNT
        // 3 and one such placeholder gives q.CNT 1, leaving CNT 2; had CNT been 1, it drops to 0
        // and the row is deleted.
        StringBuilder sbUpdate = new StringBuilder()
                .append("\nMerge into ").append(validDistinctTableName).append(" r")
                .append("\nUsing (SELECT ").append(idCol).append(", ").append(lblCol).append(", count(*) as CNT from ")
                .append(validTableName)
                .append("\nWhere (").append(idCol).append(", K) IN\n(").append(sb).append("\n)")
                .append("\nGroup by ").append(idCol).append(", ").append(lblCol).append(")q")
                .append("\nOn (").append("r.").append(idCol).append(" = q.").append(idCol).append(" AND")
                .append("\n    decode(").append("r.").append(lblCol).append(", q.").append(lblCol).append(", 1, 0) = 1)")
                .append("\nWhen matched then ")
                .append("\n  Update Set r.CNT = r.CNT - q.CNT")
                .append("\n  Delete Where r.CNT = 0");
        
        if (ms_bDebug)            
            ms_log.debug("useMergeToRemoveDuplicates: stmt: ", sbUpdate.toString());
        
        try (Statement stmt = ((OraclePropertyGraph)opg).getOracle().getConnection().createStatement();){
            long    iRows=-1;

            setActiveStatement(stmt, sbUpdate.toString());
            // Only the MERGE text is registered while it runs; a failure is logged and rethrown
            // before the DELETE starts.
            iRows = stmt.executeUpdate(sbUpdate.toString());

            if (ms_bDebug)
                ms_log.debug("useMergeToRemoveDuplicates: updated " + iRows + " rows");
        } catch (SQLException ex) {
            if (ms_bError)
                ms_log.error("useMergeToRemoveDuplicates: hit SQLException when updating", ex);
            throw ex;
        }
        finally {
            resetActiveStatement();
        }   
        
        if (ms_bDebug)            
            ms_log.debug("useMergeToRemoveDuplicates: stmt: ", sbDelete.toString());
        
        // The DELETE runs in its own statement after the MERGE; neither is committed here, because
        // the calling removeDuplicates commits in its finally block.
        try (Statement stmt = ((OraclePropertyGraph)opg).getOracle().getConnection().createStatement();){
            long    iRows=-1;

            setActiveStatement(stmt, sbDelete.toString());
            iRows = stmt.executeUpdate(sbDelete.toString());

            if (ms_bDebug)
                ms_log.debug("useMergeToRemoveDuplicates: removed " + iRows + " rows");
        } catch (SQLException ex) {
            if (ms_bError)
                ms_log.error("useMergeToRemoveDuplicates: hit SQLException when deleting", ex);
            throw ex;
        }
        finally {
            resetActiveStatement();
        }   
    }

    /**
     * Copies the working table into the named copy with bEscaped true and bPopulateV false,
     * through copyVertexTab or copyEdgeTab depending on the element type.
     */
    private void copyDataFromTableWorkingTable (final String tableName, final String unescapedWorkTabName) 
            throws SQLException {        

        if(OracleVertexBase.class.isAssignableFrom(elementType)){
            copyVertexTab(tableName, unescapedWorkTabName, true, false);
        }
        else
            copyEdgeTab(tableName, unescapedWorkTabName, true, false);                
    }    

    /**
     * Creates the target with createTmpEdgeTable, fills it from the source with no distinct table
     * and the fixed option string pdml=t,pddl=t,no_dup=t in place of the configured options, then
     * commits. A failed task after creation stops before the insert; after the insert it rolls
     * back instead of committing.
     */
    protected void copyEdgeTab(String szOrgTabName, String szNewTabName, 
            boolean bEscaped, boolean bPopulateV)
                    throws SQLException {    

        if (ms_bDebug)
            ms_log.debug("copyEdgeTab: starts");

        // create working table
        createTmpEdgeTable(szNewTabName);

        if (isTaskFailed())
            throw new RuntimeException();

        // copy org tab to the new tab        
        insertEdgeTab(szNewTabName, szOrgTabName, null, bEscaped, bPopulateV, 
                dop, "pdml=t,pddl=t,no_dup=t");

        if (!isTaskFailed())
            ((OraclePropertyGraph)opg).getOracle().getConnection().commit();
        else {
            ((OraclePropertyGraph)opg).getOracle().getConnection().rollback();
            throw new RuntimeException();
        }

        if (ms_bDebug)
            ms_log.debug("copyEdgeTab: ends");
    }     

    /**
     * Options are matched by substring after a comma is prefixed and the text upper-cased, so
     * "dop=4,overlap=f" becomes ",DOP=4,OVERLAP=F" and turns the check off. With null options the
     * text is ",NULL" and isOverlap runs as usual.
     */
    private boolean isDataOverlapping (String tableName, String unescapedWorkTabName) throws SQLException {    
        boolean overlap=true;
        if(("," + options).toUpperCase().indexOf("OVERLAP=F")>=0)   // if OVERLAP=F, turn off overlap check.
            overlap = false;
        else
            overlap = isOverlap (tableName,  unescapedWorkTabName);

        return (overlap);
    }

    /**
     * Vertex counterpart of copyEdgeTab with the same order: create, failed-task check, insert
     * with the fixed pdml=t,pddl=t,no_dup=t options, then commit or roll back.
     */
    protected void copyVertexTab(String szOrgTabName, String szNewTabName, 
            boolean bEscaped,  boolean bPopulateV)
                    throws SQLException {    

        if (ms_bDebug)
            ms_log.debug("copyVertexTab: starts");

        // create working table
        createTmpVertexTable(szNewTabName);

        if (isTaskFailed())
            throw new RuntimeException();

        // copy org tab to the new tab
        insertVertexTab(szNewTabName, szOrgTabName, null, 
                bEscaped , bPopulateV, dop, "pdml=t,pddl=t,no_dup=t");

        if (!isTaskFailed())
            ((OraclePropertyGraph)opg).getOracle().getConnection().commit();
        else {
            ((OraclePropertyGraph)opg).getOracle().getConnection().rollback();
            throw new RuntimeException();
        }    

        if (ms_bDebug)
            ms_log.debug("copyVertexTab: ends");
    }

    /**
     * Overlap is decided only by whether the old table has any row; the new table name appears
     * only in the debug log.
     */
    protected boolean isOverlap(String szOldTabName, String szNewTabName)
            throws SQLException {
        boolean bOverlap = true;
        bOverlap = (!isEmptyTable(szOldTabName));
        if (ms_bDebug)
            ms_log.debug("isOverlap: is there overlap between tables " + 
                    szOldTabName + " and  " + szNewTabName + "? " + bOverlap);
        return bOverlap;
    }

    /**
     * The query stops after one row because of rownum <= 1. Result set and statement are closed in
     * finally, and SQL errors are logged and rethrown.
     */
    protected boolean isEmptyTable(String szTabName)
            throws SQLException {

        boolean isEmpty   = false;
        ResultSet           rs   = null;
        Statement           stmt = null;

        String validTableName = Util.enquoteNameSQLName(connection, szTabName);

        try {
            stmt = ((OraclePropertyGraph) opg).getOracle().getConnection().createStatement();
            rs = stmt.executeQuery ("Select 1 from "+ validTableName + " where rownum <= 1");

            if (!rs.next())
                isEmpty = true;

            if (ms_bDebug)
                ms_log.debug("isEmptyTable: is table " + szTabName + " is empty? " + isEmpty);    

        } catch (SQLException ex) {
            if (ms_bError)
                ms_log.error("isEmptyTable: hit SQLException", ex);
            throw ex;
        }
        finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
        }
        return isEmpty;
    }


    ////// Vertex

    protected void mergeVertexTab(String     szVertexTabName,
            final String     szSourceTabName,               
            String     szDistinctVertexTabName,   
            boolean    bEscaped,                 
            boolean    bPopulateV)
                    throws SQLException {

        // use clone table logic to avoids dup check
        String szCloneTabName1 = null;
        String szCloneTabName2 = null;
        String szCloneTabName3 = null;
        String szCopyFromTabName = null;
        String szSkipFromTabName = null;
        boolean bUseNewValForDupKey = false;

        // Builds three clone tables with CREATE TABLE AS SELECT in place of row-by-row duplicate
        // checks. With USE_NEW_VAL_FOR_DUP_KEY=T, existing rows are filtered by the incoming
        // table; the graph tables are truncated and refilled from clone 3, then the incoming rows
        // go in, so incoming values win for a shared (VID, K). Otherwise only incoming rows with a
        // new (VID, K) are added, so existing values win.
        try {                                                                             

            // Same substring matching as OVERLAP=F: the options text gets a leading comma and is
            // upper-cased, so a lower-case use_new_val_for_dup_key=t also matches.
            if (("," + options).toUpperCase().indexOf("USE_NEW_VAL_FOR_DUP_KEY=T")>=0) {
                if (ms_bDebug)
                    ms_log.debug("mergeVertexTab: USE_NEW_VAL_FOR_DUP_KEY=T");
                szCloneTabName1 = getWorkTabName("$TWDLVTC1");
                szCloneTabName2 = getWorkTabName("$TWDLVTC2");
                szCloneTabName3 = getWorkTabName("$TWDLVTC3");            
                bUseNewValForDupKey = true;

                // Example: existing (1,name,A), (1,age,30), (2,name,B) and incoming (1,name,Z).
                // Clone 1 keeps rows whose VID is absent from the incoming table, (2,name,B);
                // clone 2 keeps rows whose (VID, K) is absent, (1,age,30) and (2,name,B); clone 3
                // is their union.
                szCopyFromTabName = szVertexTabName;
                szSkipFromTabName = szSourceTabName;
            }
            else {
                if (ms_bDebug)
                    ms_log.debug("mergeVertexTab: USE_NEW_VAL_FOR_DUP_KEY=F");
                // Clone names depend on which marker the incoming table name contains; when both
                // appear, the second assignment wins.
                if (szSourceTabName.contains("$TWDLEVU")) {
                    szCloneTabName1 = getWorkTabName("$TWDLEVUC1");
                    szCloneTabName2 = getWorkTabName("$TWDLEVUC2");
                    szCloneTabName3 = getWorkTabName("$TWDLEVUC3");
                }
                if (szSourceTabName.contains("$TWDLTVU")) {
                    szCloneTabName1 = getWorkTabName("$TWDLTVUC1");
                    szCloneTabName2 = getWorkTabName("$TWDLTVUC2");
                    szCloneTabName3 = getWorkTabName("$TWDLTVUC3");
                }
                bUseNewValForDupKey = false;
                // Incoming rows are copied here and the vertex table is the filter. With the same
                // example, incoming (1,name,Z) fails both filters because VID 1 and (1,name)
                // already exist, so A stays; an incoming (1,city,X) would pass the (VID, K) filter
                // and be added.
                szCopyFromTabName = szSourceTabName;
                szSkipFromTabName = szVertexTabName;
            }

            if (ms_bDebug)
                ms_log.debug("mergeVertexTab: part1, clone in szCloneTabName1 " + 
                        szCloneTabName1 + " all data from " + szCopyFromTabName + " where (VID not in " + szSkipFromTabName);

            // Clone 1 holds rows of the copy source whose VID does not occur in the filter table
            // at all.
            cloneVertexTableDataVIDConstraint (szCloneTabName1, 
                    ((OraclePropertyGraph) opg).getOracle().getConnection(), 
                    dop, szCopyFromTabName, szSkipFromTabName); 

            if (ms_bDebug)
                ms_log.debug("mergeVertexTab: part2, clone in szCloneTabName2 " + 
                        szCloneTabName2 + " all data from " + szCopyFromTabName + " where (VID, K) not in " + szSkipFromTabName);

            // Clone 2 holds rows of the copy source whose (VID, K) pair does not occur in the
            // filter table.
            cloneVertexTableDataVIDKConstraint (szCloneTabName2, 
                    ((OraclePropertyGraph) opg).getOracle().getConnection(), 
                    dop, szCopyFromTabName, szSkipFromTabName);                

            if (ms_bDebug)
                ms_log.debug("mergeVertexTab: part 3, merge data from szCloneTabName1 " + szCloneTabName1 +
                        " and szCloneTabName2 " + szCloneTabName2 + 
                        " into szCloneTabName3 " + szCloneTabName3);

            // Clone 3 is the UNION of clones 1 and 2, so a row present in both appears once.
            mergeVertexClonedTables (szCloneTabName3, 
                    ((OraclePropertyGraph) opg).getOracle().getConnection(), 
                    dop, szCloneTabName1, szCloneTabName2); 

            ////   insert to VTab
            if (bUseNewValForDupKey){
                // clear up existing data, since dedup was completed during copying data to cloned tables by using union

                if (ms_bDebug)
                    ms_log.debug("mergeVertexTab: merge vertex table stmt part4: truncate vertex table", szVertexTabName);
                // TRUNCATE is DDL in Oracle and commits implicitly, so from here the preserved
                // existing rows live only in clone 3 until it is reinserted. The distinct vertex
                // table is truncated as well when distinct tables are supported.
                truncateTable(szVertexTabName, ((OraclePropertyGraph) opg).getOracle().getConnection());  

                if (distTabsSupported) {
                    truncateTable(szDistinctVertexTabName, ((OraclePropertyGraph) opg).getOracle().getConnection()); 
                }

                if (ms_bDebug)
                    ms_log.debug("mergeVertexTab: merge vertex table stmt part5: call insertVertexTab to insert clone table ", szCloneTabName3 + " to vertex table " + szVertexTabName);
                // Clone 3 goes back first, with no_dup=t appended and without escaping or V
                // population, and is committed before the incoming rows are added with the
                // caller's flags and options.
                insertVertexTab(szVertexTabName, szCloneTabName3, 
                        szDistinctVertexTabName,
                        false, false, dop, options+",no_dup=t");

                if (isTaskFailed()){
                    opg.rollback();
                    throw new RuntimeException();
                }
                opg.commit();

                if (ms_bDebug)
                    ms_log.debug("mergeVertexTab: merge vertex table stmt part6: call insertVertexTab to insert source table ", szSourceTabName + " into vertex table " + szVertexTabName);
                // The incoming table supplies all its rows, including the new values for any (VID,
                // K) that also existed.
                insertVertexTab(szVertexTabName, szSourceTabName, 
                        szDistinctVertexTabName,
                        bEscaped, bPopulateV, dop, options);
            }
            else {
                if (ms_bDebug)
                    ms_log.debug("mergeVertexTab: merge vertex table stmt part4: call insertVertexTab to insert clone table ", szCloneTabName3 + " into vertex table " + szVertexTabName);
                // Only the filtered clone 3 is inserted, so incoming rows for an existing (VID, K)
                // never reach the vertex table.
                insertVertexTab(szVertexTabName, szCloneTabName3, 
                        szDistinctVertexTabName,
                        bEscaped,
                        bPopulateV,
                        dop, options);
            }

            // A task found failed after the insert rolls back; otherwise the merge is committed.
            if (isTaskFailed()){
                opg.rollback();
                throw new RuntimeException();
            }
            opg.commit();

        } catch (SQLException ex) {
            if (ms_bError)            
                ms_log.error("mergeVertexTab: hit SQLException", ex);

            // SQL failures are logged, rolled back and rethrown unchanged; a RuntimeException from
            // a failed-task check passes through without this rollback, and in both cases finally
            // drops the three clone tables.
            opg.rollback();
            throw ex;
        }
        finally {
            // delete clone tables
            dropTable(szCloneTabName1);
            dropTable(szCloneTabName2);
            dropTable(szCloneTabName3);
        }
    }

    /**
     * Truncates through an anonymous PL/SQL block: the name arrives as a bind value and is checked
     * by dbms_assert.qualified_sql_name and quoted by enquote_name before being joined into
     * TRUNCATE TABLE and run by execute immediate. A name that fails the assertion surfaces as a
     * SQLException from execute().
     */
    private void truncateTable(String tableName, Connection conn) throws SQLException {

        try (CallableStatement stmt = conn.prepareCall(
                "  declare \n tabname varchar2(128); vtabname varchar2(128); query_str varchar2(32000);\n " 
                        + "begin \n   tabname := ?;\n   vtabname := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tabname));\n   "
                        + "query_str := ' TRUNCATE TABLE ' || vtabname; \n  execute immediate query_str; \n end; ");)
        {
            if (ms_bDebug) {
                ms_log.debug("truncateTable: stmt ", "  declare \n tabname varchar2(128); vtabname varchar2(128); query_str varchar2(32000);\n "
                        + "begin \n   tabname := ?;\n   vtabname := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tabname));\n   "
                        + "query_str := ' TRUNCATE TABLE ' || vtabname; \n  execute immediate query_str; \n end; ");
                ms_log.debug("truncateTable: table ", tableName);
            }

            // One bind parameter; the same block text is registered as the active statement and
            // cleared in finally.
            stmt.setString(1, tableName);
            setActiveStatement(stmt, "  declare \n tabname varchar2(128); vtabname varchar2(128); query_str varchar2(32000);\n "
                    + "begin \n   tabname := ?;\n   vtabname := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tabname));\n   "
                    + "query_str := ' TRUNCATE TABLE ' || vtabname; \n  execute immediate query_str; \n end; ");
            stmt.execute();
        }        
        finally {
            resetActiveStatement();
        }
    }

    /**
     * Keeps rows of the first table whose VID is absent from the second.
     */
    private void cloneVertexTableDataVIDConstraint (String szCloneTabName, Connection conn, 
            int iDop, String szOrigTabName, String szNewTabName) 
                    throws SQLException {        

        cloneTable(szCloneTabName, conn, iDop, szOrigTabName, szNewTabName, CLONE_CONSTRAINT.VERTEX_VID);  
    }

    /**
     * Keeps rows of the first table whose (VID, K) pair is absent from the second.
     */
    private void cloneVertexTableDataVIDKConstraint (String szCloneTabName, Connection conn, 
            int iDop, String szOrigTabName, String szNewTabName) 
                    throws SQLException {        

        cloneTable(szCloneTabName, conn, iDop, szOrigTabName, szNewTabName, CLONE_CONSTRAINT.VERTEX_VID_K);   
    }


    /**
     * Keeps rows of the first table whose EID is absent from the second.
     */
    private void cloneEdgeTableDataEIDConstraint (String szCloneTabName, Connection conn, 
            int iDop, String szOrigTabName, String szNewTabName) 
                    throws SQLException {        

        cloneTable(szCloneTabName, conn, iDop, szOrigTabName, szNewTabName, CLONE_CONSTRAINT.EDGE_EID);           
    }
    /**
     * Maps to EDGE_EID_DVID, which keeps rows whose (EID, SVID, DVID) does occur in the second
     * table: an IN test, not NOT IN.
     */
    private void cloneEdgeTableDataEIDVIDConstraint (String szCloneTabName, Connection conn, 
            int iDop, String szOrigTabName, String szNewTabName) 
                    throws SQLException {        

        cloneTable(szCloneTabName, conn, iDop, szOrigTabName, szNewTabName, CLONE_CONSTRAINT.EDGE_EID_DVID);           
    }
    /**
     * Keeps rows of the first table whose (EID, K) pair is absent from the second.
     */
    private void cloneEdgeTableDataEIDKConstraint (String szCloneTabName, Connection conn, 
            int iDop, String szOrigTabName, String szNewTabName) 
                    throws SQLException {        

        cloneTable(szCloneTabName, conn, iDop, szOrigTabName, szNewTabName, CLONE_CONSTRAINT.EDGE_EID_K);
    }

    /**
     * One value per WHERE clause that cloneTable can generate.
     */
    enum CLONE_CONSTRAINT {VERTEX_VID, VERTEX_VID_K, EDGE_EID, EDGE_EID_K, EDGE_EID_DVID};
    /**
     * Builds and runs a block that creates the destination as SELECT * from the first table under
     * a filter against the second. PARALLEL dop is added only when dop exceeds 1, COMPRESS when
     * isEE is 1, the tablespace clause only for a non-null tbs, plus fixed storage and NOLOGGING.
     * Example: dop 4, isEE 0, no tablespace gives CREATE TABLE dest PARALLEL 4 storage(initial 8M
     * next 8M) NOLOGGING AS (...).
     */
    private void cloneTable(String szCloneTabName, Connection conn, int iDop, String szOrigTabName, String szNewTabName, 
            CLONE_CONSTRAINT constraint)
                    throws SQLException {        

        String strStmt = null;

        // Every branch builds the same block and differs only in its final WHERE clause; the three
        // table names are validated and quoted by dbms_assert inside the block, and the tablespace
        // by simple_sql_name.
        if (CLONE_CONSTRAINT.VERTEX_VID.equals(constraint)) {
            strStmt = "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n " +
                    "  sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT * FROM ' || vsourcetab1 || \n         " + 
                    "       ' WHERE VID NOT IN (SELECT VID FROM ' || vsourcetab2 || ')) '; \n  execute immediate query_str; \n end; ";
        }
        else if (CLONE_CONSTRAINT.VERTEX_VID_K.equals(constraint)) {
            strStmt = "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n " +
                    "  sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT * FROM ' || vsourcetab1 || \n         " + 
                    "       ' WHERE (VID, K) NOT IN (SELECT VID, K FROM ' || vsourcetab2 || ')) '; \n  execute immediate query_str; \n end; ";
        }        
        else if (CLONE_CONSTRAINT.EDGE_EID.equals(constraint)) {
            strStmt =  "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n " +
                    "  sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT * FROM ' || vsourcetab1 || \n         " + 
                    "       ' WHERE EID NOT IN (SELECT EID FROM ' || vsourcetab2 || ')) '; \n  execute immediate query_str; \n end; ";
        }
        else if (CLONE_CONSTRAINT.EDGE_EID_K.equals(constraint)) {
            strStmt =  "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n " +
                    "  sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT * FROM ' || vsourcetab1 || \n         " + 
                    "       ' WHERE (EID, K) NOT IN (SELECT EID, K FROM ' || vsourcetab2 || ')) '; \n  execute immediate query_str; \n end; ";
        }
        else if (CLONE_CONSTRAINT.EDGE_EID_DVID.equals(constraint)) {
            // The only IN filter: rows whose (EID, SVID, DVID) triple also appears in the second
            // table, i.e. known edges whose endpoints are unchanged.
            strStmt =  "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n " +
                    "  sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT * FROM ' || vsourcetab1 || \n         " + 
                    "       ' WHERE (EID, SVID, DVID) IN (SELECT EID, SVID, DVID FROM ' || vsourcetab2 || ')) '; \n  execute immediate query_str; \n end; ";

        }
        else
            throw new OraclePropertyGraphException("constraint unsupported " + constraint);

        // Every enum value has a branch, so only a null constraint ends in the
        // OraclePropertyGraphException above.
        ms_log.debug("cloneTable: started with constraint ", constraint);               

        try (CallableStatement stmt = conn.prepareCall(strStmt);) {
            // A blank or all-space m_szTbs becomes null so the block omits the tablespace clause:
            // "  " gives null, while "TBS1" is passed as is.
            String    tbs = m_szTbs;
            if (tbs == null || tbs.trim().length()<=0)
                tbs = null;

            if (ms_bDebug) {
                ms_log.debug("cloneTable: clone table stmt ", strStmt);
                ms_log.debug("cloneTable: clone table ", szCloneTabName);
                ms_log.debug("cloneTable: original table ", szOrigTabName);
                ms_log.debug("cloneTable: new table ", szNewTabName);
                ms_log.debug("cloneTable: tablespace ", tbs);
            }

            // Bind order must match the order of the ? markers: copy source (szOrigTabName),
            // filter table (szNewTabName), destination, dop, tablespace, isEE.
            stmt.setString(1, szOrigTabName);
            stmt.setString(2, szNewTabName);
            stmt.setString(3, szCloneTabName);
            stmt.setInt(4, iDop);
            stmt.setString(5, tbs);
            stmt.setInt(6, isEE);

            // The block text is registered as the active statement while it runs and cleared in
            // finally, even when execute() throws.
            setActiveStatement(stmt, strStmt);
            stmt.execute();
        }        
        finally {
            resetActiveStatement();
        }
    }

    /**
     * Creates the destination as the UNION of two clone tables, so a row present in both appears
     * once and repeated rows within either are collapsed too. dop is joined into both parallel
     * hints as a number and also decides the PARALLEL clause.
     */
    private void mergeVertexClonedTables(String szCloneTabName, Connection conn, int iDop, 
            String szCloneTabName1,String szCloneTabName2)
                    throws SQLException {        

        try (CallableStatement stmt = conn.prepareCall(
                "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                        "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n "
                        +
                        "  sourcetab1 := ?;\n   " +
                        "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                        "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                        + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                        + "query_str := query_str || ' NOLOGGING ' || \n " + 
                        "               ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n         "
                        + 
                        "       ' UNION SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || ') '; \n  execute immediate query_str; \n end; ");) 
        {

            if (ms_bDebug) {
                ms_log.debug("mergeVertexClonedTables: clone table", "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                        "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n "
                        +
                        "  sourcetab1 := ?;\n   " +
                        "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                        "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                        + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                        + "query_str := query_str || ' NOLOGGING ' || \n " + 
                        "               ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n         "
                        + 
                        "       ' UNION SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || ') '; \n  execute immediate query_str; \n end; ");
            }

            // Positional binds: first source, second source, destination, then dop, the tablespace
            // with blanks turned into null as in cloneTable, and isEE.
            stmt.setString(1, szCloneTabName1);
            stmt.setString(2, szCloneTabName2);
            stmt.setString(3, szCloneTabName);
            stmt.setInt(4, dop);
            stmt.setString(5, (m_szTbs == null || m_szTbs.trim().length() <= 0) ? null : m_szTbs);
            stmt.setInt(6, isEE);

            setActiveStatement(stmt, "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n isEE number;\n begin \n "
                    +
                    "  sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " + 
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n         "
                    + 
                    "       ' UNION SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || ') '; \n  execute immediate query_str; \n end; ");
            stmt.execute();
        }
        finally {
            resetActiveStatement();
        }
    }

    /**
     * Creates the destination as clone1 UNION (clone2 INTERSECT clone3); the parentheses make
     * INTERSECT run first. A row is kept if it is in clone 1, or in both clone 2 and clone 3, and
     * UNION removes repeated rows.
     */
    private void mergeEdgeClonedTables(String szCloneTabName, Connection conn, int iDop, 
            String szCloneTabName1,String szCloneTabName2, String szCloneTabName3)
                    throws SQLException {        

        try (CallableStatement stmt = conn.prepareCall(
                "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); sourcetab3 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                        "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vsourcetab3 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n "
                        +
                        "isEE number;\n begin \n   sourcetab1 := ?;\n   " +
                        "sourcetab2 := ?;\n   sourcetab3 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " +
                        "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vsourcetab3 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab3));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                        + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                        + "query_str := query_str || ' NOLOGGING ' || \n " + 
                        "               ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n         "
                        + 
                        "       ' UNION (SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || \n         "
                        + 
                        "       ' INTERSECT SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab3 || ')) '; "
                        + 
                        "\n  execute immediate query_str; \n end; ");) 
        {

            if (ms_bDebug) {
                ms_log.debug("mergeEdgeClonedTables: clone table", "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); sourcetab3 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                        "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vsourcetab3 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n "
                        +
                        "isEE number;\n begin \n   sourcetab1 := ?;\n   " +
                        "sourcetab2 := ?;\n   sourcetab3 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " +
                        "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vsourcetab3 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab3));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                        + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                        + "query_str := query_str || ' NOLOGGING ' || \n " + 
                        "               ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n         "
                        + 
                        "       ' UNION (SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || \n         "
                        + 
                        "       ' INTERSECT SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab3 || ')) '; "
                        + 
                        "\n  execute immediate query_str; \n end; ");
            }

            // Seven positional binds in the order the block declares them: three sources,
            // destination, dop, tablespace, isEE.
            stmt.setString(1, szCloneTabName1);
            stmt.setString(2, szCloneTabName2);
            stmt.setString(3, szCloneTabName3);
            stmt.setString(4, szCloneTabName);
            stmt.setInt(5, dop);
            stmt.setString(6, (m_szTbs == null || m_szTbs.trim().length() <= 0) ? null : m_szTbs);
            stmt.setInt(7, isEE);

            setActiveStatement(stmt, "  declare \n sourcetab1 varchar2(128); sourcetab2 varchar2(128); sourcetab3 varchar2(128); desttab varchar2(128); dop number; tbs varchar2(128);\n " +
                    "vsourcetab1 varchar2(128); vsourcetab2 varchar2(128); vsourcetab3 varchar2(128); vdesttable varchar2(128); query_str varchar2(32000);\n "
                    +
                    "isEE number;\n begin \n   sourcetab1 := ?;\n   " +
                    "sourcetab2 := ?;\n   sourcetab3 := ?;\n   desttab := ?;\n   dop := ?; \n   tbs := ?; \n   isEE := ?;\n " +
                    "  vsourcetab1 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab1));\n   vsourcetab2 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab2));\n   vsourcetab3 := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab3));\n   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n   query_str := ' CREATE TABLE ' || vdesttable ;\n   if (dop > 1) then \n "
                    + "    query_str := query_str || ' PARALLEL ' || dop; \n   end if; \n   query_str := query_str || ' storage(initial 8M next 8M) '; \n   if isEE = 1 then \n     query_str := query_str || 'compress '; \n   end if; \n   if (tbs is not null) then \n     query_str := query_str || ' tablespace ' || trim(sys.dbms_assert.simple_sql_name(tbs));\n   end if; \n   "
                    + "query_str := query_str || ' NOLOGGING ' || \n " + 
                    "               ' AS ( SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab1 || \n         "
                    + 
                    "       ' UNION (SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab2 || \n         "
                    + 
                    "       ' INTERSECT SELECT /*+ parallel(' || dop || ') */ * FROM ' || vsourcetab3 || ')) '; "
                    + 
                    "\n  execute immediate query_str; \n end; ");
            stmt.execute();
        }
        finally {
            resetActiveStatement();
        }
    }

    /**
     * Edge counterpart of mergeVertexTab with four clone tables. Clone 1 keeps copy-source rows
     * whose EID the filter table lacks, clone 2 rows whose (EID, SVID, DVID) it has, clone 3 rows
     * whose (EID, K) it lacks, and clone 4 is clone 1 UNION (clone 2 INTERSECT clone 3). So a
     * known edge contributes only keys the filter lacks, and only when its endpoints match.
     */
    protected void mergeEdgeTab(String    szEdgeTabName,
            final String    szSourceTabName,                 
            String    szDistinctEdgeTabName,                 
            boolean   bEscaped,
            boolean   bPopulateV)
                    throws SQLException {

        // use clone table logic to avoids dup check
        String szCloneTabName1 = null;
        String szCloneTabName2 = null;
        String szCloneTabName3 = null;
        String szCloneTabName4 = null;
        String szCopyFromTabName = null;
        String szSkipFromTabName = null;
        boolean bUseNewValForDupKey = false;

        // One connection is fetched and used for every clone, combine and truncate below.
        Connection conn = ((OraclePropertyGraph) opg).getOracle().getConnection();

        ms_log.debug("mergeEdgeTab: started with options ", options);

        try {                                                                                      

            // Same option matching as the vertex merge; with the flag set, existing edges are the
            // copy source and incoming edges the filter.
            if (("," + options).toUpperCase().indexOf("USE_NEW_VAL_FOR_DUP_KEY=T")>=0) {
                if (ms_bDebug)
                    ms_log.debug("mergeEdgeTab: USE_NEW_VAL_FOR_DUP_KEY=T");            	
                szCloneTabName1 = getWorkTabName("$TWDLGEC1");
                szCloneTabName2 = getWorkTabName("$TWDLGEC2");
                szCloneTabName3 = getWorkTabName("$TWDLGEC3");
                szCloneTabName4 = getWorkTabName("$TWDLGEC4");
                bUseNewValForDupKey = true;

                // Example: existing (e1,v1,v2,color,red) and (e1,v1,v2,weight,1), incoming
                // (e1,v1,v2,weight,5). Clone 1 is empty, clone 2 holds both existing rows, clone 3
                // only the color row, so clone 4 is (e1,color,red); after truncating and
                // reinserting it, the incoming weight 5 is added.
                szCopyFromTabName = szEdgeTabName;
                szSkipFromTabName = szSourceTabName;
            }
            else {
                if (ms_bDebug)
                    ms_log.debug("mergeEdgeTab: USE_NEW_VAL_FOR_DUP_KEY=F");
                // Clone names depend on which marker the incoming table name contains; the second
                // test wins if both match.
                if (szSourceTabName.contains("$TWDLEEU")) {
                    szCloneTabName1 = getWorkTabName("$TWDLEEUC1");
                    szCloneTabName2 = getWorkTabName("$TWDLEEUC2");
                    szCloneTabName3 = getWorkTabName("$TWDLEEUC3");
                    szCloneTabName4 = getWorkTabName("$TWDLEEUC4");
                }
                if (szSourceTabName.contains("$TWDLTEU")) {
                    szCloneTabName1 = getWorkTabName("$TWDLTEUC1");
                    szCloneTabName2 = getWorkTabName("$TWDLTEUC2");
                    szCloneTabName3 = getWorkTabName("$TWDLTEUC3");
                    szCloneTabName4 = getWorkTabName("$TWDLTEUC4");
                }                
                bUseNewValForDupKey = false;
                // Without the flag, incoming rows are copied and filtered against the edge table,
                // so only new edges and new keys of known edges with matching endpoints are
                // inserted, and existing values win.
                szCopyFromTabName = szSourceTabName;
                szSkipFromTabName = szEdgeTabName;
            }

            if (ms_bDebug)
                ms_log.debug("mergeEdgeTab: part1, clone in szCloneTabName1 " + 
                        szCloneTabName1 + " all data from " + szCopyFromTabName + 
                        " where (EID not in " + szSkipFromTabName);

            cloneEdgeTableDataEIDConstraint(szCloneTabName1, conn, dop, szCopyFromTabName , szSkipFromTabName); 

            if (ms_bDebug)
                ms_log.debug("mergeEdgeTab: part2, clone in szCloneTabName2 " + 
                        szCloneTabName2 + " all data from " + szCopyFromTabName + 
                        " where (EID, SVID, DVID) not in " + szSkipFromTabName);

            // Uses the IN filter on (EID, SVID, DVID), so clone 2 holds only copy-source rows of
            // edges whose endpoints agree with the filter table.
            cloneEdgeTableDataEIDVIDConstraint(szCloneTabName2, conn, dop, szCopyFromTabName , szSkipFromTabName);

            if (ms_bDebug)
                ms_log.debug("mergeEdgeTab: part3, clone in szCloneTabName3 " + 
                        szCloneTabName3 + " all data from " + szCopyFromTabName + " where (EID, K) not in " + szSkipFromTabName);

            cloneEdgeTableDataEIDKConstraint(szCloneTabName3, conn, dop, szCopyFromTabName , szSkipFromTabName);

            if (ms_bDebug)
                ms_log.debug("mergeEdgeTab: part 4, merge data from szCloneTabName1 " + szCloneTabName1 +
                        " and szCloneTabName2 " + szCloneTabName2 + 
                        " and szCloneTabName3 " + szCloneTabName3 + 
                        " into szCloneTabName4 " + szCloneTabName4);

            // Combines the three clones into clone 4 using the set logic of mergeEdgeClonedTables.
            mergeEdgeClonedTables (szCloneTabName4, conn, dop, szCloneTabName1, szCloneTabName2, szCloneTabName3);                                        

            if (bUseNewValForDupKey){
                // clear up existing data, since dedup was completed during copying data to cloned table
                if (ms_bDebug)
                    ms_log.debug("mergeEdgeTab: merge edge table stmt part5: truncate edge table ", szEdgeTabName);
                // Both the edge and distinct edge tables are truncated, with no distTabsSupported
                // test; TRUNCATE commits implicitly, so the preserved rows exist only in clone 4
                // until the next insert.
                truncateTable(szEdgeTabName, conn);              
                truncateTable(szDistinctEdgeTabName, conn);                                        

                if (ms_bDebug)
                    ms_log.debug("mergeEdgeTab: merge edge table stmt part6: call insertEdgeTab to insert clone table", szCloneTabName4 + " to edge table" + szEdgeTabName);
                // Clone 4 is reinserted with no_dup=t appended and no escaping or V population;
                // unlike the vertex path, no commit or failed-task check separates it from the
                // insert of incoming rows that follows.
                insertEdgeTab(szEdgeTabName, szCloneTabName4, szDistinctEdgeTabName,
                        false, 
                        false, dop, options+",no_dup=t");

                if (ms_bDebug)
                    ms_log.debug("mergeEdgeTab: merge edge table stmt part7: call insertEdgeTab to insert source table", szSourceTabName + " into edge table " + szEdgeTabName);
                insertEdgeTab(szEdgeTabName, szSourceTabName, 
                        szDistinctEdgeTabName, bEscaped, 
                        bPopulateV, dop, options);    
            } else {
                if (ms_bDebug)
                    ms_log.debug("mergeEdgeTab: part5, call insertEdgeTab to insert szCloneTabName4 " + szCloneTabName4 + " into edge table " + szEdgeTabName);
                // Only clone 4 is inserted, so incoming values for an existing (EID, K) are not
                // applied.
                insertEdgeTab(szEdgeTabName, szCloneTabName4, 
                        szDistinctEdgeTabName,
                        bEscaped, 
                        bPopulateV, dop, options);
            }


            // One commit covers all inserts of this method; a task found failed rolls them back
            // instead.
            if (isTaskFailed()) {
                opg.rollback();
                throw new RuntimeException();
            }
            opg.commit();

        } catch (SQLException ex) {
            if (ms_bError)            
                ms_log.error("mergeEdgeTab: hit SQLException", ex);
            // SQLExceptions are logged, rolled back and rethrown; the finally block then drops all
            // four clone tables.
            opg.rollback();
            throw ex;
        }
        finally {
            // delete clone tables                    
            dropTable(szCloneTabName1);
            dropTable(szCloneTabName2);
            dropTable(szCloneTabName3);
            dropTable(szCloneTabName4);
        }
    }


}
