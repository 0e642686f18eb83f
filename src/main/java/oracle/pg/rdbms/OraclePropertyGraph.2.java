package oracle.pg.rdbms;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.exceptions.FeatureNotSupportedException;

/**
 * Implementation of the property graph interface based on an Oracle RDBMS
 * backend.
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph implements
		OraclePropertyGraphAnalytics, OracleChangeTracker,
		RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {

	static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
	protected static final boolean ms_bShowProgress = Parameters.getInstance()
			.showProgress();

	/**
	 * Returns the names of all constraints on the given table that are owned by the graph owner.
	 * The list is empty when the table has none, and any SQLException is rethrown after the result
	 * set is closed.
	 */
	public LinkedList<String> getConstraintNames(String szTabName)
			throws SQLException {
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("getConstraintNames: start");
		}

		LinkedList<String> slConstraints = new LinkedList<String>();
		ResultSet rsConstraint = null;

		try {
			// Retrieve the list of constraints.
			String query = "Select constraint_name from ALL_CONSTRAINTS where OWNER = ? and TABLE_NAME = ?";

			String userName = getGraphOwner();
			// The dictionary view is matched on the bare table name in upper case, so a schema
			// prefix or lower-case input still finds the table.
			String tableName = stripSchema(szTabName).toUpperCase();

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("getConstraintNames: query = " + query
						+ ", userName = " + userName + ", tableName = " + tableName);
			}

			rsConstraint = getOracle().executeQueryWithArg(query, userName,
					tableName);

			while (rsConstraint.next()) {
				String szConstraintName = rsConstraint.getString(1);

				slConstraints.add(szConstraintName);

				if (ms_log.isDebugEnabled()) {
					ms_log.debug("getConstraintNames: get constraint "
							+ szConstraintName);
				}
			}
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("getConstraintNames: hit SQLException", ex);
			}

			throw ex;
		} finally {
			// The result set is closed on both the normal and the exception path.
			if (rsConstraint != null) {
				rsConstraint.close();
			}
		}

		if (ms_log.isDebugEnabled()) {
			ms_log.debug("getConstraintNames: end");
		}

		return (slConstraints);
	}

	final String distinctTableValidation = "Distinct table";

	final String distinctTableTriggerAndIndicesValidation = "Distinct table trigger and indices";

	static AtomicInteger ms_aiInstances;

	/**
	 * Verify if the feature is enabled for current DB version
	 *
	 * @param operationType
	 *            Action that is specifically done for distinct table. For e.g.
	 *            rebuild or disable operations.
	 * @throws FeatureNotSupportedException
	 */
	@Deprecated
	public <T extends OracleElementBase> void validateDistinctTableForDbVersion(
			String operationType, Class<T> elementClass)
			throws FeatureNotSupportedException {
		// Throws unless the database supports DISTINCT_PG_TABLES. The operation type and element
		// class only feed the exception message.
		if (!isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
			throw new FeatureNotSupportedException(operationType, elementClass,
					getDatabaseMajorVersion());
		}
	}

	/**
	 * Throws FeatureNotSupportedException when distinct tables are unsupported. Otherwise it
	 * disables the DML trigger first, then the indices of the distinct vertex table. The returned
	 * list is meant to be handed back to rebuildDistinctVertexTable.
	 */
	@Deprecated
	public List<String> disableDistinctVertexTable() throws SQLException {
		validateDistinctTableForDbVersion(distinctTableValidation,
				OracleVertexBase.class);
		alterDistinctVertexTableTriggers(false);

		return disableVertexTableIndices(false);
	}

	/**
	 * Unlike the vertex variant, this never throws for an unsupported feature. It only skips the
	 * trigger step and always disables the skeleton table indices.
	 */
	public List<String> disableDistinctEdgeTable() throws SQLException {
		if (isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
			ms_log.debug("disableDistinctEdgeTable: disable edge triggers");
			alterDistinctEdgeTableTriggers(false);
		}
		return disableEdgeTableIndices(false);
	}

	private void alterDistinctVertexTableTriggers(boolean enable)
			throws SQLException {
		validateDistinctTableForDbVersion(
				distinctTableTriggerAndIndicesValidation, OracleVertexBase.class);
		alterDistinctTableTriggers(enable, true);
	}

	private void alterDistinctEdgeTableTriggers(boolean enable)
			throws SQLException {
		validateDistinctTableForDbVersion(
				distinctTableTriggerAndIndicesValidation, OracleEdgeBase.class);
		alterDistinctTableTriggers(enable, false);
	}

	/**
	 * The trigger name is the table name plus "_TR_DML". For example, a vertex table "G1VT$" gives
	 * "G1VT$_TR_DML".
	 */
	private void alterDistinctTableTriggers(boolean enable,
			boolean isVertexTable) throws SQLException {
		String szTriggerName;
		if (isVertexTable) {
			szTriggerName = getVertexTabName() + "_TR_DML";
		} else {
			szTriggerName = getEdgeTabName() + "_TR_DML";
		}

		StringBuilder sbAlterTrigger = new StringBuilder("\nAlter Trigger ")
				.append(szTriggerName);
		if (enable) {
			sbAlterTrigger.append(" Enable");
		} else {
			sbAlterTrigger.append(" Disable");
		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("alterDistinctTableTriggers: alter trigger stmt: ",
					sbAlterTrigger.toString());
		PreparedStatement ps = null;

		// Only error code 4080 is tolerated when altering the trigger. Every other SQLException is
		// rethrown after the statement is closed.
		int iErrorCode = 4080;
		try {
			if (ms_log.isDebugEnabled())
				ms_log.debug("alterDistinctTableTriggers: szStmt ",
						sbAlterTrigger.toString());

			ps = getOracle().getConnection().prepareStatement(
					sbAlterTrigger.toString());

			ps.execute();
			ms_log.debug("alterDistinctTableTriggers: done successfully");
		} catch (SQLException sqle) {
			if (sqle.getErrorCode() == iErrorCode) {
				ms_log.debug("alterDistinctTableTriggers: ignore error per request "
						+ iErrorCode + ", [ " + sbAlterTrigger.toString()
						+ " ]");
			} else {
				ms_log.debug("alterDistinctTableTriggers: hit unexpected exception");
				throw sqle;
			}
		} finally {
			if (ps != null) {
				ps.close();
				ps = null;
			}
		}
	}

	/**
	 * When the flag is true, this works on the vertex table and its UQ index. When false, it works
	 * on the distinct vertex table. The UQ index is dropped, and every other index on the table is
	 * marked unusable.
	 */
	public List<String> disableVertexTableIndices(boolean disableVTIndices)
			throws SQLException {
		LinkedList<String> llIndices = null;
		LinkedList<String> llIndicesToReturn = null;

		try {
			String szTableName;
			if (disableVTIndices) {
				szTableName = getVertexTabName();
			} else {
				szTableName = getDistinctVertexTabName();
			}

			// The returned copy is taken before any name is removed, so it lists every index,
			// including UQ. The rebuild methods rely on that to recreate UQ.
			llIndices = getIndexNames(szTableName);

			// create a copy of the list and return it
			llIndicesToReturn = new LinkedList<String>(llIndices);

			String szUQName;
			if (disableVTIndices) {
				szUQName = getVertexTabIdxName("UQ");
			} else {
				szUQName = getDistinctVertexTabIdxName("UQ");
			}

			// UQ is dropped rather than marked unusable because rebuildVertexTableIndices
			// recreates it with Create Unique Index.
			StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ")
					.append(szUQName);

			if (ms_log
					.isDebugEnabled())
				ms_log.debug("disableVertexTableIndices: drop index stmt: ",
						sbDropIdx.toString());

			if (ms_bShowProgress) {
				ms_log
						.info("disableVertexTableIndices: drop index stmt: ",
								sbDropIdx
										.toString());
			}
			PreparedStatement ps = null;

			// Error code 1418 is tolerated here and in the loop below. A drop or alter that fails
			// with it does not stop the remaining indices from being processed.
			int iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableVertexTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableVertexTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableVertexTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableVertexTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove unique index from the list of indices to disable
			llIndices.remove(stripSchema(szUQName).toUpperCase());

			// mark all remaining indices in the list unusable
			StringBuilder sbDisableIdx = null;
			// The UQ name is removed from the list above only when the list holds it as an
			// unqualified, upper-case name. Any other form of that name stays in the list and is
			// processed here as well.
			for (String szIdxName : llIndices) {
				sbDisableIdx = new StringBuilder("\nAlter Index ").append(
						Util.enquoteTableName(getOracle().getConnection(),
								szIdxName)).append(" Unusable");

				if (ms_log
						.isDebugEnabled())
					ms_log
							.debug("disableVertexTableIndices: disable index stmt: ",
									sbDisableIdx
											.toString());

				if (ms_bShowProgress) {
					ms_log
							.info("disableVertexTableIndices: disable index stmt: ",
									sbDisableIdx
											.toString());
				}

				// The statement variable is reused from the drop step and is closed in each
				// iteration's finally block.
				ps = null;

				iErrorCode = 1418;
				try {
					if (ms_log.isDebugEnabled())
						ms_log.debug("executeUpdateAndIgnoreError: szStmt ",
								sbDisableIdx.toString());

					ps = getOracle().getConnection().prepareStatement(
							sbDisableIdx.toString());

					ps.execute();
					ms_log
							.debug("executeUpdateAndIgnoreError: done successfully");
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == iErrorCode) {
						ms_log.debug("executeUpdateAndIgnoreError: ignore error per request "
								+ iErrorCode
								+ ", [ "
								+ sbDisableIdx.toString() + " ]");
					} else {
						ms_log
								.debug("executeUpdateAndIgnoreError: hit unexpected exception");
						throw sqle;
					}
				} finally {
					if (ps != null) {
						ps.close();
						ps = null;
					}
				}
			}
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableVertexTableIndices: hit SQLException", ex);
			}

			throw ex;
		}

		return (llIndicesToReturn);
	}

	/**
	 * This is the edge counterpart. When the flag is true, it uses the edge table; when false, the
	 * skeleton table. It drops the UQ, SDE and DSE indices and marks all other indices unusable.
	 * The returned list still names all of them.
	 */
	public List<String> disableEdgeTableIndices(boolean disableVTIndices)
			throws SQLException {
		LinkedList<String> llIndices = null;
		LinkedList<String> llIndicesToReturn = null;

		try {
			String szTableName;
			if (disableVTIndices) {
				szTableName = getEdgeTabName();
			} else {
				szTableName = getSkeletonTabName();
			}

			llIndices = getIndexNames(szTableName);

			// create a copy of the list and return it
			llIndicesToReturn = new LinkedList<String>(llIndices);

			String szUQName;
			if (disableVTIndices) {
				szUQName = getEdgeTabIdxName("UQ");
			} else {
				szUQName = getSkeletonTabIdxName("UQ");
			}
			StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ")
					.append(szUQName);

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}
			if (ms_bShowProgress) {
				ms_log.info("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}

			PreparedStatement ps = null;

			int iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableEdgeTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableEdgeTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableEdgeTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableEdgeTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove unique index from the list of indices to disable
			llIndices.remove(stripSchema(szUQName).toUpperCase());

			// drop the SDE index
			String szSDEName;
			if (disableVTIndices) {
				szSDEName = getEdgeTabIdxName("SDE");
			} else {
				szSDEName = getSkeletonTabIdxName("SDE");
			}

			sbDropIdx = new StringBuilder("\nDrop Index ").append(szSDEName);

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}
			if (ms_bShowProgress) {
				ms_log.info("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}

			ps = null;

			iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableEdgeTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableEdgeTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableEdgeTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableEdgeTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove SDE index from the list of indices to disable
			llIndices.remove(stripSchema(szSDEName).toUpperCase());

			// drop the DSE index
			String szDSEName;
			if (disableVTIndices) {
				szDSEName = getEdgeTabIdxName("DSE");
			} else {
				szDSEName = getSkeletonTabIdxName("DSE");
			}

			sbDropIdx = new StringBuilder("\nDrop Index ").append(szDSEName);

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}
			if (ms_bShowProgress) {
				ms_log.info("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}

			ps = null;

			iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableEdgeTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableEdgeTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableEdgeTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableEdgeTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove DSE index from the list of indices to disable
			llIndices.remove(stripSchema(szDSEName).toUpperCase());

			// mark all remaining indices in the list unusable
			StringBuilder sbDisableIdx = null;
			for (String szIdxName : llIndices) {
				sbDisableIdx = new StringBuilder("\nAlter Index ").append(
						Util.enquoteTableName(getOracle().getConnection(),
								szIdxName)).append(" Unusable");

				if (ms_log.isDebugEnabled()) {
					ms_log.debug("disableEdgeTableIndices: disable index stmt: ",
							sbDisableIdx.toString());
				}
				if (ms_bShowProgress) {
					ms_log.info("disableEdgeTableIndices: disable index stmt: ",
							sbDisableIdx.toString());
				}

				ps = null;

				iErrorCode = 1418;
				try {
					if (ms_log.isDebugEnabled())
						ms_log.debug("disableEdgeTableIndices: szStmt ",
								sbDisableIdx.toString());

					ps = getOracle().getConnection().prepareStatement(
							sbDisableIdx.toString());

					ps.execute();
					ms_log.debug("disableEdgeTableIndices: done successfully");
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == iErrorCode) {
						ms_log.debug("disableEdgeTableIndices: ignore error per request "
								+ iErrorCode
								+ ", [ "
								+ sbDisableIdx.toString() + " ]");
					} else {
						ms_log
								.debug("disableEdgeTableIndices: hit unexpected exception");
						throw sqle;
					}
				} finally {
					if (ps != null) {
						ps.close();
						ps = null;
					}
				}
			}
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: hit SQLException", ex);
			}

			throw ex;
		}

		return (llIndicesToReturn);
	}

	/**
	 * Throws when distinct tables are unsupported. The trigger is re-enabled before the indices
	 * are rebuilt. llIndices is expected to be the list returned by disableDistinctVertexTable,
	 * and it is modified by the rebuild.
	 */
	@Deprecated
	public void rebuildDistinctVertexTable(List<String> llIndices, int dop,
			String szOptions) throws SQLException {
		validateDistinctTableForDbVersion("Rebuild trigger and indices for distinct table", OracleVertexBase.class);
		alterDistinctVertexTableTriggers(true);

		rebuildVertexTableIndices(llIndices, dop, false, szOptions);
	}

	/**
	 * Like disableDistinctEdgeTable, this skips the trigger step instead of throwing when the
	 * feature is unsupported.
	 */
	public void rebuildDistinctEdgeTable(List<String> llIndices, int dop,
			String szOptions) throws SQLException {
		if (isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
			ms_log.debug("RebuildDistinctEdgeTable: rebuild trigger");
			alterDistinctEdgeTableTriggers(true);
		}
		rebuildEdgeTableIndices(llIndices, dop, false, szOptions);
	}

	/**
	 * Recreates the UQ index, removes its name from the caller's list, then rebuilds every other
	 * listed index and commits. For the vertex table, the unique key is (VID, K); for the distinct
	 * vertex table, it is VID alone.
	 */
	public void rebuildVertexTableIndices(List<String> llIndices, int dop,
			boolean rebuildVTIndices, String szOptions)
			throws SQLException {
		try {
			String szTableName;
			String szUQName;

			if (rebuildVTIndices) {
				szTableName = getVertexTabName();
				szUQName = getVertexTabIdxName("UQ");
			} else {
				szTableName = getDistinctVertexTabName();
				szUQName = getDistinctVertexTabIdxName("UQ");
			}

			StringBuilder sbCreateIdx = new StringBuilder(
					"\nCreate Unique Index ").append(szUQName).append(" On ")
					.append(szTableName).append("\n( VID");

			if (rebuildVTIndices) {
				sbCreateIdx.append(", K");
			}

			sbCreateIdx.append(")");

			sbCreateIdx.append(getIndexPtnClause());

			// A degree of 0 or 1 builds serially. For example, dop 4 appends "PARALLEL 4
			// NOLOGGING".
			if (dop > 1) {
				sbCreateIdx.append("PARALLEL ").append(dop).append(
						getTbsClause()).append(" NOLOGGING ");
			}

			if (ms_log
					.isDebugEnabled())
				ms_log
						.debug("rebuildVertexTableIndices: create index stmt: ",
								sbCreateIdx.toString());

			if (ms_bShowProgress) {
				ms_log
						.info("rebuildVertexTableIndices: create index stmt: "
								+ sbCreateIdx.toString());
			}
			PreparedStatement ps = null;
			try {
				// The partitioning event is set to 1 only around the statement and is reset to 0
				// in finally, so it does not stay set when the create fails.
				SQLUtils.setEventForPartitioning(getOracle().getConnection(),
						1);

				ps = getOracle().getConnection().prepareStatement(
						sbCreateIdx.toString());

				ps.execute();
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}

				SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
			}

			// remove unique index from the index list to be rebuilt
			llIndices.remove(stripSchema(szUQName).toUpperCase());

			StringBuilder sbEnableIdx = null;
			// Each remaining index is enquoted and rebuilt with the same degree of parallelism and
			// the same event handling as the UQ index.
			for (String szIdx : llIndices) {
				sbEnableIdx = new StringBuilder("\nAlter Index ").append(
						Util.enquoteTableName(getOracle().getConnection(), szIdx))
						.append(" Rebuild");

				if (dop > 1) {
					sbEnableIdx.append(" PARALLEL ").append(dop).append(
							" NOLOGGING ");
				}

				if (ms_log
						.isDebugEnabled())
					ms_log
							.debug(
									"rebuildVertexTableIndices: rebuild table index stmt: ",
									sbEnableIdx
											.toString());

				if (ms_bShowProgress) {
					ms_log
							.info(
									"rebuildVertexTableIndices: rebuild table index stmt: ",
									sbEnableIdx
											.toString());
				}

				try {
					SQLUtils.setEventForPartitioning(getOracle()
							.getConnection(), 1);

					ps = getOracle().getConnection().prepareStatement(
							sbEnableIdx.toString());

					ps.execute();
				} catch (SQLException sqle) {
					// On error code 14086, the rebuild falls back to rebuilding the index
					// partition by partition.
					if (sqle.getErrorCode() == 14086) {
						rebuildAllIndexPartitions(szIdx, dop);
					}
				} finally {
					if (ps != null) {
						ps.close();
						ps = null;
					}

					SQLUtils.setEventForPartitioning(getOracle()
							.getConnection(), 0);
				}
			}

			// The commit happens once, after the UQ index and all listed indices have been
			// processed.
			getOracle().commitTransaction();
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("rebuildVertexTableIndices: hit SQLException", ex);
			}

			throw ex;
		}
	}

	/**
	 * The single space keeps the degree and NOLOGGING apart in the create statement.
	 */
	private String getTbsClause() {
		return " ";
	}
}
