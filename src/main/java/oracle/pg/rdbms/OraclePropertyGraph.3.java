package oracle.pg.rdbms;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

/**
 * Graph backed by Oracle tables. It holds cached statements for vertex and edge operations and
 * rebuilds indexes and constraints on the vertex, edge and skeleton tables, for example after a
 * bulk load.
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph implements OraclePropertyGraphAnalytics, OracleChangeTracker,RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {
    static SimpleLog ms_log                        = SimpleLog.getLog(OraclePropertyGraph.class);
    /**
     * The showProgress setting is read once when the class loads. Changing it afterwards has no
     * effect on these log calls.
     */
    protected static final boolean ms_bShowProgress      = Parameters.getInstance().showProgress();
    private CallableStatement m_csGetInternalID          = null;
    private OracleCallableStatement m_csAddVertex        = null;
    private OracleCallableStatement m_csAddEdge          = null;
    private PreparedStatement m_csDeleteVertex           = null;
    private PreparedStatement m_psDeleteEdge             = null;
    private PreparedStatement m_psGetSCN                 = null;
    private PreparedStatement m_psGetPtnNum              = null;

    /**
     * Rebuild of indexes of the edge table
     *
     * @param llIndices List of edge table index names.
     * @param dop Degree of parallelism (user-defined parameter)
     * @param rebuildGEIndices Whether the g$_e table indices should be rebuilt (true) or the g_e table indices (false)
     * @param szOptions Options specified by the user
     **/
    public void rebuildEdgeTableIndices(List<String> llIndices, int dop, boolean rebuildGEIndices, String szOptions)throws SQLException {
        try {
            String szTableName,  szUQName;
            if(rebuildGEIndices) {
                szTableName = getEdgeTabName();
                szUQName = getEdgeTabIdxName("UQ");
            }
            else {
                szTableName = getSkeletonTabName();
                szUQName = getSkeletonTabIdxName("UQ");
            }

            //create the unique index
            StringBuilder sbCreateIdx = new StringBuilder("\nCreate Unique Index ").append(szUQName).append(" On ").append(szTableName)
                .append("\n( EID");
            if(rebuildGEIndices) {
                sbCreateIdx.append(", K");
            }
            sbCreateIdx.append(")");
            sbCreateIdx.append(getIndexPtnClause());
            // The PARALLEL degree, the tablespace clause and NOLOGGING are added only when dop is
            // above 1. With a dop of 0 or 1 the index is created without these clauses.
            if (dop > 1) {
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            if(ms_bShowProgress) {
                ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            PreparedStatement ps = null;
            try {
                // The partitioning event is switched on only around each DDL statement. The
                // finally block switches it back to 0 even when the statement fails, so later
                // statements on this connection run without it.
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
            }
            // The generic rebuild loop below only sees names left in llIndices, so removing the
            // three recreated indexes keeps them from being rebuilt twice. The caller's list is
            // changed and must be modifiable, and a name matches only if it is stored upper-case
            // without a schema prefix.
            llIndices.remove(stripSchema(szUQName).toUpperCase());

            //create the SDE index
            String szSDEName;
            if(rebuildGEIndices) {
                szSDEName = getEdgeTabIdxName("SDE");
            }
            else {
                szSDEName = getSkeletonTabIdxName("SDE");
            }

            // The SDE index leads with the source vertex and the DSE index with the destination
            // vertex. On the edge table, VN is added as a trailing column of both.
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szSDEName).append(" On ").append(szTableName)
                .append("\n( SVID, DVID, EID");
            if(rebuildGEIndices) {
                sbCreateIdx.append(", VN");
            }
            sbCreateIdx.append(" )");
            sbCreateIdx.append(getIndexPtnClause());
            if (dop > 1) {
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            if(ms_bShowProgress) {
                ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            try {
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
            }
            llIndices.remove(stripSchema(szSDEName).toUpperCase());

            //create the DSE index
            String szDSEName;
            if(rebuildGEIndices) {
                szDSEName = getEdgeTabIdxName("DSE");
            }
            else {
                szDSEName = getSkeletonTabIdxName("DSE");
            }
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szDSEName).append(" On ").append(szTableName)
                .append("\n( DVID, SVID, EID");
            if(rebuildGEIndices) {
                sbCreateIdx.append(", VN");
            }
            sbCreateIdx.append(")");
            sbCreateIdx.append(getIndexPtnClause());
            if (dop > 1) {
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            if(ms_bShowProgress) {
                ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            try {
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
            }
            llIndices.remove(stripSchema(szDSEName).toUpperCase());

            //rebuild the remaining indexes
            StringBuilder sbEnableIdx = null;
            for(String szIdx : llIndices) {
                // Index names in llIndices come from the caller, so each is enquoted before it is
                // placed in the DDL.
                sbEnableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdx)).append(" Rebuild");
                if (dop > 1) {
                    sbEnableIdx.append(" PARALLEL ").append(dop).append(" NOLOGGING ");
                }
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
                }
                try {
                    SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                    ps = getOracle().getConnection().prepareStatement(sbEnableIdx.toString());
                    ps.execute();
                }
                catch(SQLException sqle) {
                    // a partitioned index cannot be rebuilt as a whole; rebuild it partition by partition
                    if(sqle.getErrorCode() == 14086)
                        rebuildAllIndexPartitions(szIdx, dop);
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                    SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
                }
            }
            // Commits once, after every index has been created or rebuilt.
            getOracle().commitTransaction();
        }
        catch (SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: hit SQLException", ex);
            }
            throw ex;
        }
    }

    /**
     * Rebuilds a partitioned index one partition at a time, after first setting the index to
     * NOLOGGING. It is used when the whole-index rebuild fails with error 14086.
     */
    private void rebuildAllIndexPartitions(String szIdx, int iDop) throws SQLException {
        String chkSzIdx = Util.enquoteTableName(getOracle().getConnection(), szIdx);
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildAllIndexPartitions: start with ", szIdx + " with iDOP " + iDop);
        }
        CallableStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> slPtns = new ArrayList<String>();
        try {
            // The filter "user = ?" compares the session user with the graph's username. If the
            // two differ, no partitions are returned and nothing is rebuilt.
            String szQuery = "select PARTITION_NAME from USER_IND_PARTITIONS where INDEX_NAME = ? AND user = ?";
            stmt = getOracle().getConnection().prepareCall(szQuery);
            // USER_IND_PARTITIONS stores unquoted names in upper case, so the index name is
            // upper-cased before the lookup.
            stmt.setString(1, szIdx.toUpperCase());
            stmt.setString(2, getOracle().getUsername().toUpperCase());
            rs = stmt.executeQuery();
            while (rs.next()) {
                String szPtnName = rs.getString(1);
                slPtns.add(szPtnName);
                ms_log.debug("rebuildAllIndexPartitions: partition ", szPtnName);
            }
        }
        catch(SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildAllIndexPartitions: hit SQLException", ex);
            }
            throw ex;
        }
        finally {
            OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs, stmt);
        }
        // An index with no partitions skips both the NOLOGGING change and the per-partition
        // rebuilds.
        if(slPtns.size() > 0) {
            String szNologging = "alter index " + chkSzIdx + " nologging";
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", szNologging);
            }

            PreparedStatement ps = null;
            try {
                ps = getOracle().getConnection().prepareStatement(szNologging);
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
            }

            // All partition names are read, and the cursor is closed, before any of this DDL runs.
            // Unlike the table-level rebuild, PARALLEL is always added here, even for a degree of
            // 1 or less.
            for(int idx = 0; idx < slPtns.size(); idx++) {
                StringBuilder sb = new StringBuilder();
                sb.append("alter index ").append(chkSzIdx).append(" rebuild partition ").
                append(Util.enquoteTableName(getOracle().getConnection(), slPtns.get(idx))).
                append(" parallel ").append(iDop);
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", sb.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sb.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }
            }
        }
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildAllIndexPartitions: done");
        }
    }

    /**
     * Returns the names of the disabled vertex table constraints, for later use with
     * rebuildVertexTableConstraints.
     */
    public List<String> disableVertexTableConstraints() throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableVertexTableConstraints: started");
        }
        LinkedList<String> constraints = disableConstraints(getVertexTabName());
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableVertexTableConstraints: done");
        }
        return constraints;
    }

    /**
     * Returns the names of the disabled edge table constraints, for later use with
     * rebuildEdgeTableConstraints.
     */
    public List<String> disableEdgeTableConstraints() throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableEdgeTableConstraints: started");
        }
        LinkedList<String> constraints = disableConstraints(getEdgeTabName());
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableEdgeTableConstraints: done");
        }
        return constraints;
    }

    /**
     * Disables every constraint returned for the table and returns their names, so the same list
     * can be passed back to rebuildVertexTableConstraints or rebuildEdgeTableConstraints. If one
     * disable fails, the constraints before it stay disabled and no list is returned.
     */
    private LinkedList<String> disableConstraints(String szTableName) throws SQLException {
        LinkedList<String> llConstraints = null;
        try {
            llConstraints = getConstraintNames(szTableName);
            StringBuilder sbDisableConstraint = null;
            for(String szConstraintName : llConstraints) {
                // The table name is used as given, while the constraint name is enquoted.
                sbDisableConstraint = new StringBuilder("\nAlter Table ")
                    .append(szTableName)
                    .append(" Disable Constraint ")
                    .append(Util.enquoteNameSQLName(getOracle().getConnection(), szConstraintName));
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("disableConstraints: disable constraint stmt: ", sbDisableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("disableConstraints: disable constraint stmt: ", sbDisableConstraint.toString());
                }

                PreparedStatement ps = null;
                try {
                    ps = getOracle().getConnection().prepareStatement(sbDisableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }
            }
            return llConstraints;
        }
        catch (SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("disableConstraints: hit SQLException", ex);
            }
            throw ex;
        }
    }

    public void rebuildVertexTableConstraints(List<String> llConstraints, int dop, String szOptions) throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildVertexTableConstraints: started");
        }
        rebuildConstraints(getVertexTabName(), llConstraints, dop, szOptions);
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildVertexTableConstraints: done");
        }
    }

    public void rebuildEdgeTableConstraints(List<String> llConstraints, int dop, String szOptions) throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildEdgeTableConstraints: started");
        }
        rebuildConstraints(getEdgeTabName(), llConstraints, dop, szOptions);
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildEdgeTableConstraints: done");
        }
    }

    /**
     * Re-enables each constraint in five steps: read the table degree, enable with NOVALIDATE,
     * raise the table degree to dop, enable with VALIDATE, then restore the original degree. An
     * empty list runs no statements.
     */
    private void rebuildConstraints(String szTableName, List<String> llConstraints, int dop, String szOptions) throws SQLException {
        ResultSet rs = null;
        try {
            StringBuilder sbEnableConstraint = null;
            for(String szConstraint : llConstraints) {
                // The table's current degree is read again for each constraint, so step 5 restores
                // whatever degree the table had just before that constraint was enabled.
                ResultSet rsDop = getOracle().executeQueryWithArg("Select DEGREE from ALL_Tables where OWNER = ? and TABLE_NAME = ?", getGraphOwner(), stripSchema(szTableName).toUpperCase());
                int iOriginalDop = 1;

                if(rsDop.next()) {
                    // DEGREE comes back padded with spaces, so it is trimmed before parsing. If no
                    // row matches the owner and table name, the restored degree falls back to 1.
                    iOriginalDop = Integer.parseInt(rsDop.getString(1).trim());
                }

                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part1: original table degree = ", Integer.valueOf(iOriginalDop));
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part1: original table degree = ", Integer.valueOf(iOriginalDop));
                }
                // Step 2 enables the constraint without checking existing rows, so from here on
                // only new rows are checked.
                sbEnableConstraint = new StringBuilder("\nAlter Table ")
                    .append(szTableName)
                    .append(" Modify Constraint ")
                    .append(Util.enquoteNameSQLName(getOracle().getConnection(), szConstraint))
                    .append(" enable novalidate ");
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part2: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part2: ", sbEnableConstraint.toString());
                }
                PreparedStatement ps = null;
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }

                // Step 3 raises the table degree to dop so that the validation in step 4 can scan
                // the table in parallel.
                sbEnableConstraint = new StringBuilder("\nAlter Table ").append(szTableName).append(" parallel ").append(dop);
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part3: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part3: ", sbEnableConstraint.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }

                // Step 4 checks the rows that are already in the table. It must run after steps 2
                // and 3.
                sbEnableConstraint = new StringBuilder("\nAlter Table ")
                    .append(szTableName)
                    .append(" Modify Constraint ")
                    .append(Util.enquoteNameSQLName(getOracle().getConnection(), szConstraint))
                    .append(" enable validate ");
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part4: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part4: ", sbEnableConstraint.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }

                // Step 5 puts back the degree read in step 1. For example, with dop 8 and an
                // original degree of 1, the table is set to parallel 8 for validation and then
                // back to parallel 1.
                sbEnableConstraint = new StringBuilder("\nAlter Table ").append(szTableName).append(" parallel ").append(iOriginalDop);
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part5: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part5: ", sbEnableConstraint.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }
            }
        }
        catch(SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildConstraints: hit SQLException", ex);
            }
            throw ex;
        }
        finally {
            if(rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Closes every cached statement, ignoring errors. The fields keep their references after
     * closing.
     */
    private void closeStatements() {
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csGetInternalID);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csDeleteVertex);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_psDeleteEdge);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetSCN);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetPtnNum);
    }

}
