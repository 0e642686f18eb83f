/*
 * Keeps the database records for a property graph's text indexes and rebuilds index objects from
 * them. Each lookup or PL/SQL call has its SQL text, built once by initStatements, and a
 * CallableStatement that its getCSFor method prepares on first use, prepares again when the field
 * is null or closed, and reuses with clearParameters; close closes them all. Writes go through
 * opg_apis procedures: add a record, delete by index and key, delete by index, and clear the
 * graph. Reads select rows from the graph's index table and pass them to getIndexFromResultSet,
 * which collects Oracle Text parameters and hands them to the auto index factories; the manual
 * index factories always throw. The constructor reattaches any vertex or edge auto index already
 * recorded and enables its indexer.
 */
package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.rdbms.index.oratext.OracleTextParameters;
import oracle.pg.rdbms.index.oratext.RDBMSOracleTextEdgeAutoIndex;
import oracle.pg.rdbms.index.oratext.RDBMSOracleTextVertexAutoIndex;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.Parameter;

/**
 * The index caches, their locks and the auto index fields used below are inherited;
 * m_vertexIndices and m_edgeIndices are assigned here, so they cannot come from the implemented
 * interface.
 */
public class RDBMSIndexManager extends OracleIndexManager implements MesgConsts

{

	/* debugging */
	private static SimpleLog ms_log = SimpleLog.getLog(RDBMSIndexManager.class);
	/**
	 * Computed once when the class loads, so changing the log level later does not switch the
	 * guarded debug blocks on or off.
	 */
	private static boolean ms_bDebug = RDBMSIndexManager.ms_log.isDebugEnabled();
	/**
	 * The same object as the inherited m_opg, held with the concrete type so getOracle,
	 * getGraphOwner and getGraphName can be called; every connection and every owner or graph name
	 * bound below comes from it.
	 */
	private OraclePropertyGraph m_opgOracle;
	/**
	 * Read once per manager at construction; only getEdgeAutoIndexFromPG checks it.
	 */
	private boolean ms_bShowProgress = Parameters.getInstance().showProgress();

	/* search engine types */
	private static final int ms_iOracleTextIndex = 2;

	/* ddl, dml statements */
	private CallableStatement m_csInsOraText = null;
	/**
	 * Each statement field is filled lazily by its matching getCSFor method and kept open between
	 * calls. Result sets are closed after each call, but the statement is closed only on a
	 * SQLException or in close.
	 */
	private CallableStatement m_csDeleteIdxMetadata = null;
	private CallableStatement m_csDeleteIdxMetadatawPropertyName = null;
	private CallableStatement m_csContainsIdxKey = null;
	private CallableStatement m_csExistIndexByName = null;
	private CallableStatement m_csExistIndexByNameAndET = null;
	private CallableStatement m_csExistIndicesByETAndIT = null;
	private CallableStatement m_csGetIndexByNameETAndIT = null;
	private CallableStatement m_csGetIndicesByETAndIT = null;
	private CallableStatement m_csGetIndicesByIT = null;
	private CallableStatement m_csGetAllIndices = null;
	private CallableStatement m_csGetIndexedKeys = null;
	private CallableStatement m_csGetIndexByName = null;

	/**
	 * SQL text for the cached statements, set by initStatements. The contains-key and indexed-keys
	 * queries have no field: buildContainsIdxKeyQuery and buildGetIndexedKeysQuery create that
	 * text when the statement is prepared.
	 */
	private String m_szDeleteIdxMetadata = null;
	private String m_szDeleteIdxMetadatawPropertyName = null;
	private String m_szInsertOraText = null;
	private String m_szExistIndexByName = null;
	private String m_szExistIndexByNameAndET = null;
	private String m_szExistIndicesByETAndIT = null;
	private String m_szGetIndexByNameETAndIT = null;
	private String m_szGetAllIndices = null;
	private String m_szGetIndicesByETAndIT = null;
	private String m_szGetIndicesByIT = null;
	private String m_szGetIndexByName = null;

	/**
	 * Closes the superclass resources first, then the thirteen cached statements. The fields stay
	 * non-null, and any getCSFor call made afterwards prepares a new statement because it checks
	 * isClosed.
	 */
	@Override
	public final void close()
	{
		super.close();
		closeStatements();
	}

	/**
	 * Lists every CallableStatement field exactly once. A new cached statement must be added here
	 * as well, or it stays open after close.
	 */
	private final void closeStatements()
	{
		OracleElementIteratorImpl.quietlyCloseStmt(m_csInsOraText);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csDeleteIdxMetadata);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csDeleteIdxMetadatawPropertyName);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csContainsIdxKey);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csExistIndexByName);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csExistIndexByNameAndET);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csExistIndicesByETAndIT);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndexByNameETAndIT);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndicesByETAndIT);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndicesByIT);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndexedKeys);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndexByName);
		OracleElementIteratorImpl.quietlyCloseStmt(m_csGetAllIndices);
	}

	/**
	 * Builds the manager for one graph. Statement text must exist before the auto index lookups,
	 * because getAutoIndexFromDB prepares its query from m_szGetIndexByNameETAndIT.
	 */
	public RDBMSIndexManager(OraclePropertyGraph opg)
	{
		super(opg);
		// m_opg is set by the superclass constructor, so this cast can only happen after
		// super(opg).
		m_opgOracle = (OraclePropertyGraph) m_opg;

		// TODO: Not getting all indexes here, only auto if any.
		initStatements();

		// check if auto index already exist and in this case assign it
		if (existsAutoIndexInDB(OracleVertexBase.class))
		{

			ms_log.debug("constructor: get existing auto vertex index from DB");
			// getAutoIndexFromDB returns null when the query yields no row, even though
			// existsAutoIndexInDB said yes; the null check below covers that case.
			m_vertexAutoIndex = getAutoIndexFromDB(getVertexAutoIndexName(), OracleVertexBase.class);

			// The vertex indexer is enabled only when an index object was rebuilt, so a record
			// that exists but cannot be read back leaves auto indexing off.
			if (m_vertexAutoIndex != null)
			{
				ms_log.debug("constructor: enable vertex auto index");
				enableVertexAutoIndexer();
			}
		}

		// check if auto index already exist and in this case assign it
		if (existsAutoIndexInDB(OracleEdgeBase.class))
		{

			ms_log.debug("constructor: get existing auto edge index from DB");
			// Same flow for edges, using the edge auto index name and entity class.
			m_edgeAutoIndex = getAutoIndexFromDB(getEdgeAutoIndexName(), OracleEdgeBase.class);

			if (m_edgeAutoIndex != null)
			{
				ms_log.debug("constructor: enable edge auto index");
				enableEdgeAutoIndexer();
			}
		}

		ms_log.debug("constructor: done");
	}

	/**
	 * Commits every cached manual index, vertex indexes first and then edge indexes, and then the
	 * two auto indexes. Each cache is walked while holding its own lock.
	 */
	@Deprecated
	public void commitIndices()
	{

		if (ms_bDebug)
		{
			ms_log.debug("commitIndices: commit opened indexes");
		}

		ms_log.debug("commitIndices: skip refresh  indices cache, we must have called in opg.commit");

		Object[] cachedIndices = null;

		if (ms_bDebug)
		{
			ms_log.debug("commitIndices: get lock for manual vertex indices cache");
		}
		// The lock is released in the finally block, so a commit that throws cannot leave the
		// vertex cache locked; the edge cache is then never reached.
		m_vertexIndexCacheLock.lock();
		try
		{

		if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
		{

			// Copies the values into an array under the lock, so the loop walks a fixed snapshot
			// instead of the live map view.
			cachedIndices = m_vertexIndices.values().toArray();

			for (Object obj : cachedIndices)
			{
				@SuppressWarnings("unchecked")
				// Experience will tell us whether based on type erasure the
				// cast will be correct
				OracleIndex<OracleVertexBase> index = (OracleIndex<OracleVertexBase>) obj;
				if (ms_bDebug)
				{
					ms_log.debug("commitIndices: commit index " + index.getIndexName());
				}
				// Index failures propagate out of the loop, so indexes later in the snapshot are
				// not committed.
				index.commit();
			}
			if (ms_bDebug)
			{
				ms_log.debug("commitIndices: release lock  for manual vertex indices cache");
			}
		}

		} finally
		{
			m_vertexIndexCacheLock.unlock();
		}

		if (ms_bDebug)
		{
			ms_log.debug("commitIndices: get lock for manual edge indices cache");
		}
		// Taken only after the vertex lock is released, so the two cache locks are never held
		// together here.
		m_edgeIndexCacheLock.lock();
		try
		{

		if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
		{

			cachedIndices = m_edgeIndices.values().toArray();

			for (Object obj : cachedIndices)
			{
				@SuppressWarnings("unchecked")
				// Experience will tell us whether based on type erasure the
				// cast will be correct
				OracleIndex<OracleEdgeBase> index = (OracleIndex<OracleEdgeBase>) obj;
				if (ms_bDebug)
				{
					ms_log.debug("commitIndices: commit index " + index.getIndexName());
				}
				index.commit();
			}
			if (ms_bDebug)
			{
				ms_log.debug("commitIndices: release lock  for manual edge indices cache");
			}
		}

		} finally
		{
			m_edgeIndexCacheLock.unlock();
		}

		// An empty Parameter array is passed, so the getter receives no configuration; a non-null
		// result means a vertex auto index is set, and its commit goes through m_vertexAutoIndex.
		if (getVertexAutoIndexer(new Parameter[] {}) != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("commitIndices: commit vertex auto index ", m_vertexAutoIndex.getIndexName());
			}
			m_vertexAutoIndex.commit();
		}

		if (getEdgeAutoIndexer(new Parameter[] {}) != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("commitIndices: commit edge auto index ", m_edgeAutoIndex.getIndexName());
			}
			m_edgeAutoIndex.commit();
		}

		if (ms_bDebug)
		{
			ms_log.debug("commitIndices: done... ");
		}
	}

	/**
	 * Builds SQL text only and prepares nothing. The owner and table names are quoted and spliced
	 * into the text because SQL bind variables cannot stand for identifiers.
	 */
	public void initStatements()
	{
		ms_log.debug("initStatements: started");

		// Fifteen positional :n placeholders, bound by index like ?. addOracleTextIndexMetadata
		// sets them in this order: name, entity type, index type, engine, key, eight Oracle Text
		// settings, owner, graph name.
		m_szInsertOraText = "\n" + " begin \n"
				+ " opg_apis.add_index_metadata_oratext(:1, :2, :3, :4, :5,  :6, :7, :8,"
				+ " :9, :10, :11, :12, :13, :14, :15);\n" + " end;";

		// Binds index name, graph owner and graph name. The per-key variant below takes the key as
		// its second argument, which moves owner and graph name to positions 3 and 4.
		m_szDeleteIdxMetadata = "\n" + " begin \n" + " opg_apis.delete_index_metadata(:1, :2, :3);\n" + " end;";

		m_szDeleteIdxMetadatawPropertyName = "\n" + " begin \n"
				+ " opg_apis.delete_index_metadata_key(:1, :2, :3, :4);\n" + " end;";

		// Both names pass through Util.enquoteNameSQLName with the live connection; a SQLException
		// here surfaces as OraclePropertyGraphException.
		String szCheckedOwner = getQuotedGraphOwner();
		String szCheckedIdxTab = getQuotedIndexTabName();

		m_szExistIndexByName = "select EIN from " + szCheckedOwner + "." + szCheckedIdxTab + " where EIN = ? ";

		// Built by appending to m_szExistIndexByName, so the EIN placeholder stays first and the
		// ET placeholder is second.
		m_szExistIndexByNameAndET = m_szExistIndexByName + " and ET = ?";

		// Binds ET first and IT second; existsIndexesInDB sets them in that order.
		m_szExistIndicesByETAndIT = " select EIN from " + szCheckedOwner + "." + szCheckedIdxTab
				+ " where  ET = ? and IT = ? ";

		// Sorting by EIN keeps all rows of one index adjacent, which getAllIndicesFromDB relies on
		// to build each index only once.
		m_szGetAllIndices = " select * from " + szCheckedOwner + "." + szCheckedIdxTab + " order by EIN ";

		m_szGetIndexByName = " select * from " + szCheckedOwner + "." + szCheckedIdxTab + " where EIN = ? ";

		// Extends the by-name query, giving three binds in the order EIN, ET, IT that
		// getAutoIndexFromDB uses.
		m_szGetIndexByNameETAndIT = m_szGetIndexByName + " and  ET = ? and IT = ? order by EIN ";

		// IT comes before ET here, the reverse of the existence query, so that IT is the first
		// placeholder in both getIndicesFromDB queries.
		m_szGetIndicesByETAndIT = " select * from " + szCheckedOwner + "." + szCheckedIdxTab + " where IT = ? "
				+ " and ET = ? " + " order by EIN ";

		// A single IT bind; getIndicesFromDB uses it when no class is given.
		m_szGetIndicesByIT = " select * from " + szCheckedOwner + "." + szCheckedIdxTab + " where IT = ? "
				+ " order by EIN ";

		if (ms_bDebug)
		{
			ms_log.debug("initStatements: done");
		}
	}

	/**
	 * Wraps the checked SQLException in an OraclePropertyGraphException. That exception can be
	 * thrown from a method with no throws clause, so the string builders that call this need none
	 * either.
	 */
	private String getQuotedGraphOwner()
	{

		try
		{
			return Util.enquoteNameSQLName(m_opgOracle.getOracle().getConnection(), m_opgOracle.getGraphOwner());

		} catch (SQLException sqle)
		{

			ms_log.debug("getQuotedGraphOwner: ", sqle);
			throw new OraclePropertyGraphException(sqle);
		}
	}

	/**
	 * Quotes the name from getIndexTabName, so the queries use the same table that
	 * existsIndexTable checks.
	 */
	private String getQuotedIndexTabName()
	{

		try
		{
			return Util.enquoteNameSQLName(m_opgOracle.getOracle().getConnection(), getIndexTabName());

		} catch (SQLException sqle)
		{

			ms_log.debug("getQuotedIndexTabName: ", sqle);
			throw new OraclePropertyGraphException(sqle);
		}
	}

	/**
	 * Three binds in order: EIN, K, ET. The text is built each time the statement is prepared, so
	 * the owner and table are quoted again after every reprepare.
	 */
	private String buildContainsIdxKeyQuery()
	{

		String szCheckedOwner = getQuotedGraphOwner();;
		String szCheckedIdxTab = getQuotedIndexTabName();

		return " select K" + " from  " + szCheckedOwner + "." + szCheckedIdxTab + " where " + " EIN = ? and "
				+ " K = ? and " + " ET = ?";
	}

	/**
	 * One bind, EIN; all K values of that index are returned, one per row.
	 */
	private String buildGetIndexedKeysQuery()
	{

		String szCheckedOwner = getQuotedGraphOwner();;
		String szCheckedIdxTab = getQuotedIndexTabName();

		return " select K" + " from  " + szCheckedOwner + "." + szCheckedIdxTab + " where " + " EIN = ? ";
	}

	/**
	 * Dispatches on the index's runtime type. A null index is ignored, and only
	 * OracleTextAutoIndex instances produce a record; any other index type returns without writing
	 * anything.
	 */
	protected <T extends OracleElementBase> void addIndexMetadata(OracleIndex<T> index, String szPropertyName)
	{

		if (index == null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("addKeyIndexMetadata: index is null, do nothing");
			}
			return;
		}

		if (ms_bDebug)
		{
			ms_log.debug("addKeyIndexMetadata: start with index ", index.getIndexName());
		}

		if (index instanceof OracleTextAutoIndex)
		{
			addOracleTextIndexMetadata(index, szPropertyName);
		}
	}

	/**
	 * Message objects looked up by key. They are instance fields, so each manager creates its own
	 * pair.
	 */
	Message MSG_ERR_ORA_TEXT_ONLY_AUTO = new Message("ERR_ORA_TEXT_ONLY_AUTO");
	Message MSG_ERR_ORA_TEXT_INVALID_KEY = new Message("ERR_ORA_TEXT_INVALID_KEY");

	/**
	 * Writes one metadata record through opg_apis.add_index_metadata_oratext. Each string bind is
	 * preceded by setFormOfUse(FORM_NCHAR), which makes the Oracle driver send it in the national
	 * character set.
	 */
	protected <T extends OracleElementBase> void addOracleTextIndexMetadata(OracleIndex<T> index,
			String szPropertyName)
	{

		CallableStatement cs = null;

		try
		{
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: prepare callable statement " + m_szInsertOraText,
						" with key ----- and index " + index.getIndexName());
			}

			// Returns the cached call, prepared again if it was closed after an earlier failure.
			cs = getCSForInsOracleText();

			// Clears the binds left from the previous call; without this, an unset position could
			// keep a stale value.
			cs.clearParameters();

			((OracleCallableStatement) cs).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(1, index.getIndexName());

			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: class name ", index.getIndexClass());
			}

			// getEntityTypeAsInt turns the index's element class into the integer stored for it;
			// the read side maps 1 to vertex.
			cs.setInt(2, getEntityTypeAsInt(index.getIndexClass()));

			// This check runs after positions 1 and 2 are bound. The exception is not a
			// SQLException, so the catch below does not close the statement, and the next call's
			// clearParameters discards the partial binds.
			if (szPropertyName == null)
			{

				throw new OraclePropertyGraphException(MSG_ERR_ORA_TEXT_ONLY_AUTO.toString());
			}

			// auto index type
			cs.setInt(3, 1);

			((OracleCallableStatement) cs).setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR);
			// Position 5 is set before position 4; JDBC binds by index, so the order of the set
			// calls has no effect.
			cs.setString(5, szPropertyName);

			// Oracle Text
			cs.setInt(4, ms_iOracleTextIndex);

			// The cast holds when the call comes through addIndexMetadata, which checks instanceof
			// first. A direct caller passing another index type gets a ClassCastException here.
			OracleTextParameters params = ((OracleTextAutoIndex) index).getIndexParameters();

			String prefOwner = params.getPrefOwner();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set preferred owner to: ", prefOwner);
			}

			((OracleCallableStatement) cs).setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
			// Positions 6 to 13 take, in order: owner, datastore, filter, storage, word list, stop
			// list, lexer and options. getOracleTextParametersFromResultSet reads the columns PO,
			// DS, FIL, STR, WL, SL, LXR and OPTS in that same order.
			cs.setString(6, prefOwner);

			String dataStore = params.getDatastore();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set data store ", dataStore);
			}
			((OracleCallableStatement) cs).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(7, dataStore);

			String filter = params.getFilter();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set preferred filter ", filter);
			}
			((OracleCallableStatement) cs).setFormOfUse(8, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(8, filter);

			String storage = params.getStorage();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set storage ", storage);
			}
			((OracleCallableStatement) cs).setFormOfUse(9, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(9, storage);

			String wordList = params.getWordList();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set word list ", wordList);
			}
			((OracleCallableStatement) cs).setFormOfUse(10, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(10, wordList);

			String stopList = params.getStopList();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set stop list ", stopList);
			}
			((OracleCallableStatement) cs).setFormOfUse(11, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(11, stopList);

			String lexer = params.getLexerList();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set lexer list ", lexer);
			}
			((OracleCallableStatement) cs).setFormOfUse(12, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(12, lexer);

			String options = params.getOptions();
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: set options ", options);
			}
			((OracleCallableStatement) cs).setFormOfUse(13, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(13, options);

			((OracleCallableStatement) cs).setFormOfUse(14, OraclePreparedStatement.FORM_NCHAR);
			// The graph owner and graph name always go last, at positions 14 and 15.
			cs.setString(14, m_opgOracle.getGraphOwner());

			((OracleCallableStatement) cs).setFormOfUse(15, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(15, m_opgOracle.getGraphName());

			cs.execute();

		} catch (SQLException e)
		{

			if (ms_log.isErrorEnabled())
			{
				ms_log.error("addOracleTextIndexMetada: index metadata cannot be stored, Exception is ", e);
			}

			// Closing on failure makes getCSForInsOracleText prepare a new statement next time,
			// because it checks isClosed.
			OracleElementIteratorImpl.quietlyCloseStmt(cs);

			throw new OraclePropertyGraphException(e);

		} finally
		{
			if (ms_bDebug)
			{
				ms_log.debug("addOracleTextIndexMetada: done.......");
			}
		}

	}

	/**
	 * Lazy getter: prepares on the graph's current connection when the field is null or closed,
	 * and otherwise returns the cached statement. The other getCSFor methods follow the same
	 * pattern.
	 */
	private CallableStatement getCSForInsOracleText()
	{

		try
		{
			if (m_csInsOraText == null || m_csInsOraText.isClosed())
			{

				m_csInsOraText = m_opgOracle.getOracle().getConnection().prepareCall(m_szInsertOraText);
			}

			return m_csInsOraText;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Refreshes every open index over the SCN range lStartSCN to lEndSCN: manual vertex indexes,
	 * then manual edge indexes, then the two auto indexes.
	 */
	@Deprecated
	public void refreshIndices(long lStartSCN, long lEndSCN)
	{

		if (ms_bDebug)
		{
			ms_log.debug("autoRefreshIndices: auto refresh opened indexes");
		}

		// Called before the loop, which then reads m_vertexIndices.
		refreshIndicesCache();

		if (ms_bDebug)
		{
			ms_log.debug("autoRefreshIndices: vertex indices opened, auto-refresh them");
		}

		// Null map entries are skipped inside the loop, so a partly filled cache does not abort
		// the refresh.
		Iterator<OracleIndex<OracleVertexBase>> indices = m_vertexIndices.values().iterator();

		while (indices.hasNext())
		{
			OracleIndex<OracleVertexBase> index = indices.next();

			if (index != null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("autoRefreshIndices: auto-refresh index ", index.getIndexName());
				}

				((OracleIndex<OracleVertexBase>) index).refreshIndex(lStartSCN, lEndSCN);
			}
		}

		// The vertex cache field is set to null once its indexes are refreshed; the edge field
		// gets the same treatment below.
		m_vertexIndices = null;

		// Edge indexes are refreshed only when the edge cache field is non-null.
		if (m_edgeIndices != null)
		{

			if (ms_bDebug)
			{
				ms_log.debug("autoRefreshIndices: edge indices opened, auto-refresh them");
			}

			Iterator<OracleIndex<OracleEdgeBase>> edgeIndices = m_edgeIndices.values().iterator();

			while (edgeIndices.hasNext())
			{
				OracleIndex<OracleEdgeBase> index = edgeIndices.next();
				if (index != null)
				{

					if (ms_bDebug)
					{
						ms_log.debug("autoRefreshIndices: auto-refresh index ", index.getIndexName());
					}

					((OracleIndex<OracleEdgeBase>) index).refreshIndex(lStartSCN, lEndSCN);
				}
			}

			m_edgeIndices = null;
		}

		// Same empty-parameter check as in commitIndices; the vertex auto index is refreshed over
		// the same SCN range as the manual ones.
		if (getVertexAutoIndexer(new Parameter[]
		{}) != null)
		{

			if (ms_bDebug)
			{
				ms_log.debug("autoRefreshIndices: auto-refresh vertex auto index " + m_vertexAutoIndex.getIndexName());
			}

			m_vertexAutoIndex.refreshIndex(lStartSCN, lEndSCN);
		}

		if (getEdgeAutoIndexer(new Parameter[]
		{}) != null)
		{

			if (ms_bDebug)
			{
				ms_log.debug("autoRefreshIndices: auto-refresh auto index " + m_edgeAutoIndex.getIndexName());
			}

			m_edgeAutoIndex.refreshIndex(lStartSCN, lEndSCN);
		}
	}

	/**
	 * Prepares from buildContainsIdxKeyQuery instead of a stored string.
	 */
	private CallableStatement getCSForContainsIdxKey()
	{

		try
		{
			if (m_csContainsIdxKey == null || m_csContainsIdxKey.isClosed())
			{

				m_csContainsIdxKey = m_opgOracle.getOracle().getConnection().prepareCall(buildContainsIdxKeyQuery());
			}

			return m_csContainsIdxKey;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Answers whether the auto index record named indexName lists szPropertyName as a key for the
	 * given element class.
	 */
	@Deprecated
	public <T extends OracleElementBase> boolean containsIndexedKeyFromDB(String szPropertyName, String indexName,
			Class<T> indexClass)
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		try
		{

			if (ms_bDebug)
			{
				ms_log.debug("containsIndexedKey: prepare callable statement for query ----- for auto index "
						+ indexName + " and key -----");
			}

			stmt = getCSForContainsIdxKey();

			// The result set from the last call was already closed in its finally block, so only
			// the binds need resetting here.
			stmt.clearParameters();

			((OraclePreparedStatement) stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			stmt.setString(1, indexName);

			((OraclePreparedStatement) stmt).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
			stmt.setString(2, szPropertyName);

			// Third bind; the first two, name and key, are national-character strings.
			stmt.setInt(3, getEntityTypeAsInt(indexClass));

			rs = stmt.executeQuery();

			// Only the existence of a row matters; the K value is not read. Example: name VAI, key
			// "*" and vertex class give true when a matching row exists.
			if (rs != null && rs.next())
			{
				if (ms_bDebug)
				{
					ms_log.debug("containsIndexedKey: key used in this auto index");
				}
				return true;

			} else
			{
				if (ms_bDebug)
				{
					ms_log.debug("containsIndexedKey: key not used in this auto index");
				}
				return false;
			}

		} catch (SQLException e)
		{

			if (ms_log.isErrorEnabled())
			{
				ms_log.error("containsIndexedKey: SQL statement cannot be executed. Exception is ", e);
			}

			// Both are closed on failure, so the cached statement is prepared again on the next
			// call.
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("containsIndexedKey: done .................... ");
			}

			// Runs on every path, including the returns above; the statement stays open for reuse
			// unless the catch closed it.
			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Statement for the three-bind delete of all of an index's records.
	 */
	private CallableStatement getCSForDeleteIdxMetadata()
	{

		try
		{
			if (m_csDeleteIdxMetadata == null || m_csDeleteIdxMetadata.isClosed())
			{

				m_csDeleteIdxMetadata = m_opgOracle.getOracle().getConnection().prepareCall(m_szDeleteIdxMetadata);
			}

			return m_csDeleteIdxMetadata;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Statement for the four-bind delete of one key's records.
	 */
	private CallableStatement getCSForDeleteIdxMetadatawPropertyName()
	{

		try
		{
			if (m_csDeleteIdxMetadatawPropertyName == null || m_csDeleteIdxMetadatawPropertyName.isClosed())
			{

				m_csDeleteIdxMetadatawPropertyName = m_opgOracle.getOracle().getConnection()
						.prepareCall(m_szDeleteIdxMetadatawPropertyName);
			}

			return m_csDeleteIdxMetadatawPropertyName;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Removes index records. With a property name it calls delete_index_metadata_key(name, key,
	 * owner, graph); with null it calls delete_index_metadata(name, owner, graph). Example:
	 * ("VAI", "*") uses the four-bind call.
	 */
	protected <T extends OracleElementBase> void deleteIndexMetadata(String indexName, String szPropertyName,
			Class<T> indexClass)
	{

		CallableStatement cs = null;

		try
		{
			String szDDL = null;

			if (szPropertyName != null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("deleteIndexMetadata: prepare callable statement ----- for index " + indexName
							+ " and key -----");
				}

				szDDL = m_szDeleteIdxMetadatawPropertyName;
				cs = getCSForDeleteIdxMetadatawPropertyName();

			} else
			{

				if (ms_bDebug)
				{
					ms_log.debug("deleteIndexMetadata: prepare callable statement ----- for index " + indexName);
				}

				szDDL = m_szDeleteIdxMetadata;
				cs = getCSForDeleteIdxMetadata();
			}

			// Clears binds on whichever of the two cached statements was chosen.
			cs.clearParameters();

			((OracleCallableStatement) cs).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			cs.setString(1, indexName);

			// The branch mirrors the choice above; the owner and graph name move one position to
			// the left when there is no key.
			if (szPropertyName != null)
			{

				((OracleCallableStatement) cs).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
				cs.setString(2, szPropertyName);

				((OracleCallableStatement) cs).setFormOfUse(3, OraclePreparedStatement.FORM_NCHAR);
				cs.setString(3, m_opgOracle.getGraphOwner());

				((OracleCallableStatement) cs).setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
				cs.setString(4, m_opgOracle.getGraphName());

			} else
			{

				((OracleCallableStatement) cs).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
				cs.setString(2, m_opgOracle.getGraphOwner());

				((OracleCallableStatement) cs).setFormOfUse(3, OraclePreparedStatement.FORM_NCHAR);
				cs.setString(3, m_opgOracle.getGraphName());
			}

			cs.execute();

		} catch (SQLException e)
		{

			if (ms_log.isErrorEnabled())
			{
				ms_log.error("deleteIndexMetadata: index meta data cannot be removed, "
						+ " with index " + indexName
						+ " key ------, graph name " + m_opgOracle.getGraphName()
						+ ", graph owner " + m_opgOracle.getGraphOwner()
						+ ". Exception is ", e);
			}

			// Only the statement used in this call is closed; the other delete statement stays
			// cached.
			OracleElementIteratorImpl.quietlyCloseStmt(cs);

			throw new OraclePropertyGraphException(e);

		} finally
		{
			if (ms_bDebug)
			{
				ms_log.debug("deleteIndexMetadata: done.........");
			}
		}
	}

	/**
	 * Calls opg_apis.clear_pg_indices with the graph name as its only argument, using a statement
	 * made for this call alone.
	 */
	public void dropIndexMetadata()
	{

		if (ms_bDebug)
		{
			ms_log.debug("dropIndicesMetadata: executed");
		}

		CallableStatement cs = null;

		if (ms_bDebug)
		{
			ms_log.debug("dropIndicesMetadata: delete indices from table");
		}

		try
		{
			if (ms_bDebug)
			{
				ms_log.debug("dropIndexMetadata: commit operations before truncate ");
			}

			// Not cached: it is prepared on each call and closed in the finally block.
			cs = m_opgOracle.getOracle().getConnection().prepareCall("begin opg_apis.clear_pg_indices(:1); end;");

			cs.setString(1, m_opgOracle.getGraphName());

			cs.execute();

		} catch (SQLException e)
		{

			if (ms_log.isErrorEnabled())
			{
				ms_log.error("dropIndicesMetadata: index meta data cannot be removed, Exception is ", e);
			}

			OracleElementIteratorImpl.quietlyCloseStmt(cs);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("dropIndicesMetadata: close SQL statement");
			}
			// Closes the statement on every path, including success, so nothing stays open from
			// this method.
			OracleElementIteratorImpl.quietlyCloseStmt(cs);
		}
	}

	/**
	 * Statement for looking up a name with no entity type filter.
	 */
	private CallableStatement getCSForExistIndexByName()
	{

		try
		{
			if (m_csExistIndexByName == null || m_csExistIndexByName.isClosed())
			{

				m_csExistIndexByName = m_opgOracle.getOracle().getConnection().prepareCall(m_szExistIndexByName);
			}

			return m_csExistIndexByName;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Statement for looking up a name together with an entity type.
	 */
	private CallableStatement getCSForExistIndexByNameAndET()
	{

		try
		{
			if (m_csExistIndexByNameAndET == null || m_csExistIndexByNameAndET.isClosed())
			{

				m_csExistIndexByNameAndET = m_opgOracle.getOracle().getConnection()
						.prepareCall(m_szExistIndexByNameAndET);
			}

			return m_csExistIndexByNameAndET;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Tells whether any record with this name exists. With a class it also filters on ET; with
	 * null it matches the name for any entity type.
	 */
	protected <T extends OracleElementBase> boolean existsIndexInDB(String indexName, Class<T> indexClass)
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		try
		{

			if (indexClass != null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("existsIndexInDB: prepare callable statement ",
							m_szExistIndexByNameAndET + " with index " + indexName + " and class " + indexClass);
				}

				stmt = getCSForExistIndexByNameAndET();

			} else
			{

				if (ms_bDebug)
				{
					ms_log.debug("existsIndexInDB: prepare callable statement ",
							m_szExistIndexByName + " with index " + indexName);
				}

				stmt = getCSForExistIndexByName();
			}

			stmt.clearParameters();

			((OraclePreparedStatement) stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			stmt.setString(1, indexName);

			if (indexClass != null)
			{
				// Bound only for the name-and-ET query, which has a second placeholder; the
				// name-only query has just one.
				stmt.setInt(2, this.getEntityTypeAsInt(indexClass));
			}

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexInDB: execute query");
			}

			rs = stmt.executeQuery();

			if (rs != null && rs.next())
			{
				if (ms_bDebug)
				{
					ms_log.debug("existsIndexInDB: index exists, return true");
				}

				return true;

			} else
			{
				if (ms_bDebug)
				{
					ms_log.debug("existsIndexInDB: index is not defined in the database, return false");
				}

				return false;
			}

		} catch (SQLException e)
		{

			ms_log.error("existsIndexInDB: SQL statement cannot be executed. Exception is ", e);

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexInDB: done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Statement for the ET and IT existence check.
	 */
	private CallableStatement getCSForExistIndicesByETAndIT()
	{

		try
		{
			if (m_csExistIndicesByETAndIT == null || m_csExistIndicesByETAndIT.isClosed())
			{

				m_csExistIndicesByETAndIT = m_opgOracle.getOracle().getConnection()
						.prepareCall(m_szExistIndicesByETAndIT);
			}

			return m_csExistIndicesByETAndIT;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Tells whether any index of this element class and kind exists. Example: edge class and
	 * isAutoIndex true bind (edge type value, 1); false binds 0.
	 */
	protected <T extends OracleElementBase> boolean existsIndexesInDB(Class<T> indexClass, boolean isAutoIndex)
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		try
		{

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexInDB: prepare callable statement " + m_szExistIndicesByETAndIT,
						" with class " + indexClass + " and index type " + ((isAutoIndex) ? "auto" : "manual"));
			}

			stmt = getCSForExistIndicesByETAndIT();

			stmt.clearParameters();

			stmt.setInt(1, getEntityTypeAsInt(indexClass));

			if (isAutoIndex)
			{
				stmt.setInt(2, 1);
			} else
			{
				stmt.setInt(2, 0);
			}

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexesInDB: execute query");
			}

			rs = stmt.executeQuery();

			if (rs != null && rs.next())
			{
				if (ms_bDebug)
				{
					ms_log.debug("existsIndexesInDB: index exists, return true");
				}

				return true;

			} else
			{
				if (ms_bDebug)
				{
					ms_log.debug("existsIndexesInDB: index is not defined in the database, return false");
				}

				return false;
			}

		} catch (SQLException e)
		{

			ms_log.error("existsIndexesInDB: SQL statement cannot be executed. Exception is ", e);

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexInDB: done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Checks whether the index table exists for the graph owner by querying all_tables, which
	 * lists only tables the current user can see.
	 */
	private boolean existsIndexTable()
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		try
		{

			// Unquoted Oracle identifiers are stored in upper case in the data dictionary, so both
			// binds are upper-cased before comparing.
			String szQuery = "select table_name from all_tables where table_name = ? and owner=?";

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexTable: prepare callable statement " + szQuery,
						" for indexTable " + this.getIndexTabName());
			}

			// Prepared on each call and closed in the finally block, unlike the cached lookups.
			stmt = m_opgOracle.getOracle().getConnection().prepareCall(szQuery);

			stmt.setString(1, getIndexTabName().toUpperCase());

			// Example: an owner held as "\"scott\"" is bound as SCOTT.
			stmt.setString(2, m_opgOracle.getGraphOwner().toUpperCase().replace("\"", "")); // the graph owner is kept between double quotes

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexTable: execute query");
			}

			rs = stmt.executeQuery();

			if (rs != null && rs.next())
			{
				if (ms_bDebug)
				{
					ms_log.debug("existsIndexTable: index table exists, return true");
				}

				return true;

			} else
			{
				if (ms_bDebug)
				{
					ms_log.debug("existsIndexTable: index is not defined in the database, ", "return false");
				}

				return false;
			}

		} catch (SQLException e)
		{

			if (ms_bDebug)
			{
				ms_log.error("existsIndexTable: SQL Statement cannot be executed, Exception is ", e);
			}

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException();

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("existsIndexTable: done .................... ");
			}
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
		}
	}

	/**
	 * Statement for the name, ET and IT lookup used for auto indexes.
	 */
	private CallableStatement getCSForGetIndexByNameETAndIT()
	{

		try
		{
			if (m_csGetIndexByNameETAndIT == null || m_csGetIndexByNameETAndIT.isClosed())
			{

				m_csGetIndexByNameETAndIT = m_opgOracle.getOracle().getConnection()
						.prepareCall(m_szGetIndexByNameETAndIT);
			}

			return m_csGetIndexByNameETAndIT;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Rebuilds one auto index from its first record. Classes that are neither vertex nor edge
	 * subtypes are logged and give null without touching the database.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends OracleElementBase> OracleAutoIndex<T> getAutoIndexFromDB(String indexName, Class<T> indexClass)
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		// isAssignableFrom accepts subclasses, so any vertex or edge element class passes this
		// check.
		if (!(OracleVertexBase.class.isAssignableFrom(indexClass))
				&& !(OracleEdgeBase.class.isAssignableFrom(indexClass)))
		{

			ms_log.error("getAutoIndexFromDB: class not supported");

			return null;
		}

		try
		{

			if (ms_bDebug)
			{
				ms_log.debug("getAutoIndexFromDB(Class): prepare callable statement "
						+ m_szGetIndexByNameETAndIT);
			}

			stmt = getCSForGetIndexByNameETAndIT();

			stmt.clearParameters();

			((OraclePreparedStatement) stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			stmt.setString(1, indexName);

			stmt.setInt(2, getEntityTypeAsInt(indexClass));

			// auto index type
			stmt.setInt(3, 1);

			// Binds are name, entity type and auto type; the result set is closed in the finally
			// block, while the statement stays cached.
			rs = stmt.executeQuery();

			if (rs == null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("getAutoIndexFromDB(Class): auto index not found");
				}

				OracleElementIteratorImpl.quietlyCloseResultSet(rs);
				return null;

			} else
			{

				if (rs.next())
				{
					// Only the first row is used; any further rows for the same name are ignored.
					// The cast matches because getIndexFromResultSet returns an auto index object
					// when the name equals an auto index name.
					return (OracleAutoIndex<T>) getIndexFromResultSet(rs);

				} else
				{
					return null;
				}
			}

		} catch (SQLException e)
		{

			ms_log.error("getIndicesFromDB(Class):", e);

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("getIndicesFromDB(Class): done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Prepares from buildGetIndexedKeysQuery, with one bind.
	 */
	private CallableStatement getCSForGetIndexedKeys()
	{

		try
		{
			if (m_csGetIndexedKeys == null || m_csGetIndexedKeys.isClosed())
			{

				m_csGetIndexedKeys = m_opgOracle.getOracle().getConnection().prepareCall(buildGetIndexedKeysQuery());
			}

			return m_csGetIndexedKeys;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Collects every non-null K value recorded under indexName. The query filters by name only.
	 */
	@Deprecated
	public <T extends OracleElementBase> List<String> getIndexedKeys(String indexName, Class<T> indexClass)
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		try
		{

			if (ms_bDebug)
			{
				ms_log.debug("loadIndexedKeys: prepare callable statement for query ----- and auto index "
						+ indexName);
			}

			stmt = getCSForGetIndexedKeys();

			stmt.clearParameters();

			((OraclePreparedStatement) stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			stmt.setString(1, indexName);

			rs = stmt.executeQuery();

			if (rs == null)
			{

				ms_log.debug("loadIndexedKeys: no property names found for auto index");
				OracleElementIteratorImpl.quietlyCloseResultSet(rs);
				return null;

			} else
			{

				List<String> propertyNames = new LinkedList<String>();

				// One key per row. Rows are not deduplicated, so a key stored twice appears twice
				// in the list.
				while (rs.next())
				{

					String szPropertyName = rs.getString(1);

					if (ms_bDebug)
					{
						ms_log.debug("loadIndexedKeys: found index -----");
					}

					if (szPropertyName != null)
					{
						propertyNames.add(szPropertyName);
					}
				}

				// An empty list means no rows, which is different from the null returned when
				// executeQuery yields no result set.
				return propertyNames;
			}

		} catch (SQLException e)
		{

			if (ms_log.isErrorEnabled())
			{
				ms_log.error("loadIndexedKeys: SQL statement cannot be executed. Exception is ", e);
			}

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("loadIndexedKeys: done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Statement for looking up a name with no other filter.
	 */
	private CallableStatement getCSForGetIndexByName()
	{

		try
		{
			if (m_csGetIndexByName == null || m_csGetIndexByName.isClosed())
			{

				m_csGetIndexByName = m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndexByName);
			}

			return m_csGetIndexByName;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Rebuilds the index recorded under this name from its first row, whatever its entity type or
	 * kind; null when no row matches.
	 */
	@SuppressWarnings("unchecked")
	protected OracleIndex getIndexFromDB(String index)
	{

		ResultSet rs = null;
		CallableStatement stmt = null;

		try
		{

			if (ms_bDebug)
			{
				ms_log.debug("getIndexFromDB: prepare callable statement ",
						m_szGetIndexByName + " for index " + index);
			}

			stmt = getCSForGetIndexByName();

			stmt.clearParameters();

			((OraclePreparedStatement) stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			stmt.setString(1, index);

			rs = stmt.executeQuery();

			if (rs == null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("getIndexFromDB: no index found, return null");
				}
				OracleElementIteratorImpl.quietlyCloseResultSet(rs);
				return null;

			} else
			{

				if (rs.next())
				{
					// getIndexFromResultSet throws for manual indexes and for any engine other
					// than Oracle Text, so this returns only auto indexes.
					return getIndexFromResultSet(rs);

				} else
				{
					return null;
				}
			}

		} catch (SQLException e)
		{

			ms_log.error("getIndexFromDB(String):", e);
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
			throw new OraclePropertyGraphException();

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("getIndexFromDB(String): done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Reads the row the cursor is on, so the caller must have called rs.next() and found a row.
	 * The result depends on the name: an auto index name gives an auto index, and any other name
	 * reaches the manual factories, which throw.
	 */
	@SuppressWarnings("unchecked")
	private <T extends OracleElementBase> OracleIndex<T> getIndexFromResultSet(ResultSet rs) throws SQLException
	{

		try
		{
			String szIndexName = null;
			List<Parameter> parameters = null;
			// Overwritten once ET is read; the vertex default is never used for the result.
			Class<T> indexClass = (Class<T>) OracleVertexBase.class;
			// The entity type of the row decides the index class, and the search engine
			// column decides which parameters are read

			szIndexName = rs.getString("EIN");

			if (ms_bDebug)
			{
				ms_log.debug("getAutoIndexFromDB(Class): found index ", szIndexName);
			}

			if (ms_bDebug)
			{
				ms_log.debug("getAutoIndexFromDB(Class): initialize parameters");
			}
			// initialize parameter list, part of parameters is common, but some are specific to
			// search engines
			parameters = new ArrayList<>();

			if (ms_bDebug)
			{
				ms_log.debug("getAutoIndexFromDB(Class): get index class");
			}
			// set entity type
			int entityType = rs.getInt("ET");

			// entity type 1 is vertex, anything else is edge
			if (entityType == 1)
			{
				indexClass = (Class<T>) OracleVertexBase.class;
			} else
			{
				indexClass = (Class<T>) OracleEdgeBase.class;
			}

			if (ms_bDebug)
			{
				ms_log.debug("getAutoIndexFromDB(Class): get directory type");
			}
			// set search engine type
			int searchEngine = rs.getInt("SE");

			if (ms_bDebug)
			{
				ms_log.debug("getAutoIndexFromDB(Class): initialize parameters");
			}
			// get engine specific configuration
			Object o = null;
			Parameter[] params;
			// Only engine value 2 is accepted; any other SE value throws before a parameter array
			// is built.
			if (ms_iOracleTextIndex == searchEngine)
			{
				ms_log.debug("getIndexFromResult: oracle text index");
				// The engine entry comes first, and the auto index factories scan from the front
				// for this key. Example: entry 0 is the engine and the loop stops there.
				parameters.add(new Parameter("search-engine", OracleTextIndexParameters.ORA_TEXT_ENGINE));

				getOracleTextParametersFromResultSet(parameters, rs);

			} else
			{
				throw new OraclePropertyGraphException("Only Oratext search engine is supported, verify parameters");
			}

			// create index instance
			params = parameters.toArray(new Parameter[parameters.size()]);

			// Example: an EIN equal to getVertexAutoIndexName() with ET 1 calls
			// getVertexAutoIndexFromPG(params, false); any other vertex name calls
			// getVertexIndexFromPG, which throws UnsupportedOperationException.
			if (szIndexName != null && OracleVertexBase.class.isAssignableFrom(indexClass))
			{

				if (getVertexAutoIndexName().equals(szIndexName))
				{

					o = getVertexAutoIndexFromPG(params, false);

				} else
				{

					o = getVertexIndexFromPG(szIndexName, params, false);
				}

			} else if (szIndexName != null && OracleEdgeBase.class.isAssignableFrom(indexClass))
			{

				if (getEdgeAutoIndexName().equals(szIndexName))
				{

					o = getEdgeAutoIndexFromPG(params, false);

				} else
				{

					o = getEdgeIndexFromPG(szIndexName, params, false);
				}
			}

			// null when EIN is null, since neither branch runs.
			return (OracleIndex<T>) o;

		} catch (SQLException e)
		{

			ms_log.error("getIndicesFromDB: Exception is ", e);
			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Get Oracle Text parameters from result set. Only columns with non-null values are added
	 * to the parameter list.
	 *
	 * @param parameters
	 * @param rs
	 * @throws SQLException
	 */
	private void getOracleTextParametersFromResultSet(List<Parameter> parameters, ResultSet rs) throws SQLException
	{
		// oracle text engine

		String szPreferredOwner = rs.getString("PO");
		// Columns are read by name, so the column order of the select * queries does not matter.
		if (szPreferredOwner != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get preferred owner ", szPreferredOwner);
			}

			// adding parameters to list
			parameters.add(new Parameter("pref-owner", szPreferredOwner));
		}

		String szDatastore = rs.getString("DS");
		if (szDatastore != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get datastore ", szDatastore);
			}

			// adding parameters to list
			parameters.add(new Parameter("datastore", szDatastore));
		}

		String szFilter = rs.getString("FIL");
		if (szFilter != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get filter ", szFilter);
			}

			// adding parameters to list
			parameters.add(new Parameter("filter", szFilter));
		}

		String szStorage = rs.getString("STR");
		if (szStorage != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get storage ", szStorage);
			}

			// adding parameters to list
			parameters.add(new Parameter("storage", szStorage));
		}

		String szWordList = rs.getString("WL");
		if (szWordList != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get word list ", szWordList);
			}

			// adding parameters to list
			parameters.add(new Parameter("wordlist", szWordList));
		}

		String szStopList = rs.getString("SL");
		if (szStopList != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get preferred owner ", szStopList);
			}

			// adding parameters to list
			parameters.add(new Parameter("stoplist", szStopList));
		}

		String szLexer = rs.getString("LXR");
		if (szLexer != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get lexer", szLexer);
			}

			// adding parameters to list
			parameters.add(new Parameter("lexerlist", szLexer));
		}

		String szOptions = rs.getString("OPTS");
		if (szOptions != null)
		{
			if (ms_bDebug)
			{
				ms_log.debug("getOracleTextParametersFromResultSet: get options ", szOptions);
			}

			// adding parameters to list
			parameters.add(new Parameter("options", szOptions));
		}
	}

	/**
	 * Returns the name of the Oracle Text index metadata table of this graph.
	 *
	 * @return index table name
	 */
	public String getIndexTabName()
	{

		// Both the quoted name in the SQL text and the existsIndexTable check come from this
		// value, so they always refer to the same table.
		return OraclePropertyGraph.getTextIndexTabName(m_opgOracle.getOracle(), m_opgOracle.getGraphName());
	}

	/**
	 * Statement for the unfiltered query sorted by EIN.
	 */
	private CallableStatement getCSForGetAllIndices()
	{

		try
		{
			if (m_csGetAllIndices == null || m_csGetAllIndices.isClosed())
			{

				m_csGetAllIndices = m_opgOracle.getOracle().getConnection().prepareCall(m_szGetAllIndices);
			}

			return m_csGetAllIndices;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Statement for the query with IT first and ET second.
	 */
	private CallableStatement getCSForGetIndicesByETAndIT()
	{

		try
		{
			if (m_csGetIndicesByETAndIT == null || m_csGetIndicesByETAndIT.isClosed())
			{

				m_csGetIndicesByETAndIT = m_opgOracle.getOracle().getConnection()
						.prepareCall(m_szGetIndicesByETAndIT);
			}

			return m_csGetIndicesByETAndIT;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Statement for the query with only the IT bind.
	 */
	private CallableStatement getCSForGetIndicesByIT()
	{

		try
		{
			if (m_csGetIndicesByIT == null || m_csGetIndicesByIT.isClosed())
			{

				m_csGetIndicesByIT = m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndicesByIT);
			}

			return m_csGetIndicesByIT;

		} catch (SQLException e)
		{

			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * Retrieves all indexes stored in the index table.
	 *
	 */
	protected List<OracleIndex> getAllIndicesFromDB()
	{

		// Rebuilds one index per distinct name in the table. A manual or non-Oracle-Text record
		// makes getIndexFromResultSet throw, and that ends the whole call.
		ResultSet rs = null;
		CallableStatement stmt = null;
		List<OracleIndex> indices = new ArrayList<OracleIndex>();

		try
		{

			if (ms_bDebug)
			{
				ms_log.debug("getAllIndicesFromDB: prepare callable statement ", m_szGetAllIndices);
			}

			stmt = getCSForGetAllIndices();

			stmt.clearParameters();

			rs = stmt.executeQuery();

			if (rs == null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("getAllIndicesFromDB: no indices found");
				}

				OracleElementIteratorImpl.quietlyCloseResultSet(rs);
				return null;

			} else
			{

				// A single space is the starting value, so the first name read always differs from
				// it and is built.
				String szPrevIndexName = " ";

				while (rs.next())
				{

					String szIndexName = rs.getString("EIN");

					// Relies on the order by EIN. Example: rows A, A, B build A from its first row
					// and B once, giving two indexes.
					if (!szIndexName.equals(szPrevIndexName))
					{
						OracleIndex index = getIndexFromResultSet(rs);

						indices.add(index);

						szPrevIndexName = szIndexName;
					}
				}

				return indices;
			}

		} catch (SQLException e)
		{

			ms_log.error("getIndicesFromDB: Exception is ", e);

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("getIndicesFromDB: done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Retrieves manual indexes from the index table.
	 *
	 * @param indexClass - index class
	 */
	protected <T extends OracleElementBase> List<OracleIndex<T>> getIndicesFromDB(Class<T> indexClass)
	{

		// Meant for manual indexes, since IT is bound to 0. Each distinct name goes through
		// getIndexFromResultSet, which throws for names that are not auto index names.
		ResultSet rs = null;
		CallableStatement stmt = null;
		List<OracleIndex<T>> indices = new ArrayList<OracleIndex<T>>();

		try
		{
			if (indexClass != null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("getIndicesFromDB(Class): prepare callable statement ",
							m_szGetIndicesByETAndIT + " with "
							+ " ET = " + indexClass + " and IT = 1");
				}

				stmt = getCSForGetIndicesByETAndIT();

			} else
			{

				if (ms_bDebug)
				{
					ms_log.debug("getIndicesFromDB(Class): prepare callable statement ",
							m_szGetIndicesByIT + " with "
							+ " and IT = 1");
				}

				stmt = getCSForGetIndicesByIT();
			}

			// IT is the first placeholder in both queries, so position 1 always gets the kind
			// value.
			stmt.clearParameters();

			// manual index type
			stmt.setInt(1, 0);

			// Only the ET-and-IT query has a second placeholder.
			if (indexClass != null)
			{
				stmt.setInt(2, getEntityTypeAsInt(indexClass));
			}

			rs = stmt.executeQuery();

			if (rs == null)
			{

				if (ms_bDebug)
				{
					ms_log.debug("getIndicesFromDB(Class): no indices found");
				}

				OracleElementIteratorImpl.quietlyCloseResultSet(rs);
				return null;

			} else
			{

				String szPrevIndexName = " ";

				while (rs.next())
				{

					String szIndexName = rs.getString("EIN");

					if (!szIndexName.equals(szPrevIndexName))
					{
						OracleIndex<T> index = getIndexFromResultSet(rs);

						indices.add(index);

						szPrevIndexName = szIndexName;
					}
				}

				return indices;
			}

		} catch (SQLException e)
		{

			ms_log.error("getIndicesFromDB: Exception is ", e);

			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);

			throw new OraclePropertyGraphException(e);

		} finally
		{

			if (ms_bDebug)
			{
				ms_log.debug("getIndicesFromDB: done .................... ");
			}

			OracleElementIteratorImpl.quietlyCloseResultSet(rs);
		}
	}

	/**
	 * Builds the vertex auto index object from parameters. Null or empty parameters fall back to
	 * the graph's default index parameters.
	 */
	protected OracleAutoIndex<OracleVertexBase> getVertexAutoIndexFromPG(Parameter[] params,
			boolean erase)
	{
		if (params == null || params.length == 0)
		{
			params = m_opg.getDefaultIndexParameters().getParameters();
		}

		// LUCENE_ENGINE is kept when no search-engine entry is found, and that value then reaches
		// the throw below.
		int searchEngine = OracleIndexParameters.LUCENE_ENGINE;

		for (int i = 0; i < params.length; i++)
		{

			if (params[i].getKey().equals("search-engine"))
			{
				// The first matching entry wins, and its value must be an Integer or the cast
				// throws ClassCastException.
				searchEngine = (Integer) params[i].getValue();
				break;
			}
		}

		// The primitive is boxed to be compared with ORA_TEXT_ENGINE; a match builds
		// RDBMSOracleTextVertexAutoIndex under the vertex auto index name with the caller's erase
		// flag.
		if (OracleTextIndexParameters.ORA_TEXT_ENGINE.equals(searchEngine))
		{
			return new RDBMSOracleTextVertexAutoIndex(getVertexAutoIndexName(), m_opgOracle, params, erase);
		} else
		{
			throw new OraclePropertyGraphException("Only Oracle text engine is supported for automatic indexes");
		}
	}

	/**
	 * Always throws, so any vertex record whose name is not the auto index name cannot be rebuilt.
	 */
	protected OracleIndex<OracleVertexBase> getVertexIndexFromPG(String indexName, Parameter[] params,
			boolean erase)
	{
		throw new UnsupportedOperationException("No engines are supported for manual indexes");
	}

	/**
	 * Always throws, as the vertex version does.
	 */
	protected OracleIndex<OracleEdgeBase> getEdgeIndexFromPG(String indexName, Parameter[] params,
			boolean erase)
	{
		throw new UnsupportedOperationException("No engines are supported for manual indexes");
	}

	/**
	 * Same parameter defaulting and search-engine scan as getVertexAutoIndexFromPG, but for edges.
	 */
	protected OracleAutoIndex<OracleEdgeBase> getEdgeAutoIndexFromPG(Parameter[] params, boolean erase)
	{

		if (params == null || params.length == 0)
		{
			params = m_opg.getDefaultIndexParameters().getParameters();
		}

		int searchEngine = OracleIndexParameters.LUCENE_ENGINE;

		for (int i = 0; i < params.length; i++)
		{

			if (params[i].getKey().equals("search-engine"))
			{

				searchEngine = (Integer) params[i].getValue();
				break;
			}
		}

		// The Oracle Text message is logged before the engine is checked, so it also appears when
		// the throw below follows.
		if (ms_bShowProgress)
		{

			String indexType = "Oracle Text";

			ms_log.info("getEdgeAutoIndexFromPG: use " + indexType);
		}

		if (OracleTextIndexParameters.ORA_TEXT_ENGINE.equals(searchEngine))
		{

			RDBMSOracleTextEdgeAutoIndex eai = new RDBMSOracleTextEdgeAutoIndex(getEdgeAutoIndexName(),
					m_opgOracle, params, erase);

			return eai;

		} else
		{
			throw new OraclePropertyGraphException("Only Oracle text engine is supported for automatic indexes");
		}
	}

	/**
	 * Creates the index table through the graph only when existsIndexTable finds no table for the
	 * owner.
	 */
	protected void createIndexTable()
	{

		// existsIndexTable reads m_opgOracle for the connection and owner, so the field is set
		// here first.
		m_opgOracle = (OraclePropertyGraph) m_opg;

		// if index table not exists, we need to create it
		if (!existsIndexTable())
		{

			try
			{

				// SQLException is wrapped so that callers need no throws clause.
				m_opgOracle.createIndexTable(false);

			} catch (SQLException e)
			{

				throw new OraclePropertyGraphException(e);
			}
		}
	}

	/**
	 * Stops auto indexing one key for vertices or edges. Nothing happens unless the element class
	 * matches and containsIndexedKeyFromDB finds that key recorded under the auto index name.
	 */
	@Deprecated
	public <T extends OracleElementBase> void stopAutoIndexingProperty(String szPropertyName,
			Class<T> elementClass)
	{

		// Vertex classes are tested first, so an edge class is only looked at in the else-if
		// branch below.
		if (OracleVertexBase.class.isAssignableFrom(elementClass)
				&& containsIndexedKeyFromDB(szPropertyName, getVertexAutoIndexName(),
						OracleVertexBase.class))
		{

			if (ms_bDebug)
			{
				ms_log.debug("stopAutoIndexingProperty: remove key ----- from vertex auto index");
			}

			// An Oracle Text auto index accepts only the key "*". Example: "title" throws
			// MSG_ERR_ORA_TEXT_INVALID_KEY before any record is deleted.
			if (((getVertexAutoIndexer(new Parameter[]
			{}) instanceof OracleTextAutoIndex)) && !("*".equals(szPropertyName)))
			{
				throw new OraclePropertyGraphException(MSG_ERR_ORA_TEXT_INVALID_KEY.toString());
			}

			// remove index if oracle text is specified
			if (getVertexAutoIndexer(new Parameter[]
			{}) instanceof OracleAutoIndex)
			{
				// On this path the key's record is deleted first and then the index itself is
				// dropped.
				if (ms_bDebug)
				{
					ms_log.debug("stopAutoIndexingProperty: Oracle text index, drop index");
				}

				// Deletes through the four-bind per-key call, with the auto index name, the key,
				// and the graph owner and name.
				this.deleteIndexMetadata(getVertexAutoIndexName(), szPropertyName, OracleVertexBase.class);
				this.getVertexAutoIndexer(new Parameter[]
				{}).dropIndex();
			}
			// otherwise, check if there are other index keys, after this key is removed
			else
			{

				// On this path only the key's record is deleted; whether the indexer is kept
				// depends on the keys that remain.
				deleteIndexMetadata(getVertexAutoIndexName(), szPropertyName, OracleVertexBase.class);

				if (ms_bDebug)
				{
					ms_log.debug("stopAutoIndexingProperty: reindex data with respect to key");
				}

				// Read after the delete, so the list no longer contains the key being stopped.
				List<String> indexedKeys = getIndexedKeys(getVertexAutoIndexName(), OracleVertexBase.class);

				// if some keys are still indexed, remove this key from the auto index
				if (indexedKeys != null && indexedKeys.size() > 0)
				{
					// Other keys remain, so only this key's entries are removed and the indexer
					// stays enabled.
					getVertexAutoIndexer(new Parameter[]
					{}).removeAll(szPropertyName);
				} else
				{
					// No keys remain, so vertex auto indexing is turned off.
					disableVertexAutoIndexer();
				}
			}

		} else if (OracleEdgeBase.class.isAssignableFrom(elementClass)
				&& containsIndexedKeyFromDB(szPropertyName, getEdgeAutoIndexName(), OracleEdgeBase.class))
		{

			// Edge branch, the same as the vertex flow but with the edge auto index name and
			// OracleEdgeBase.
			if (ms_bDebug)
			{
				ms_log.debug("stopAutoIndexingProperty: remove key ----- from edge auto index");
			}

			// The same "*" rule as for vertices.
			if ((getEdgeAutoIndexer(new Parameter[]
			{}) instanceof OracleTextAutoIndex) && !("*".equals(szPropertyName)))
			{
				throw new OraclePropertyGraphException(MSG_ERR_ORA_TEXT_INVALID_KEY.toString());
			}

			// remove index if oracle text is specified
			if (getEdgeAutoIndexer(new Parameter[]
			{}) instanceof OracleAutoIndex)
			{
				if (ms_bDebug)
				{
					ms_log.debug("stopAutoIndexingProperty: Oracle text index, drop index");
				}

				// Deletes the key's record first, then drops the edge index.
				this.deleteIndexMetadata(getEdgeAutoIndexName(), szPropertyName, OracleEdgeBase.class);
				this.getEdgeAutoIndexer(new Parameter[]
				{}).dropIndex();
			}
			// otherwise, check if there are other index keys, after this key is removed
			else
			{

				// Deletes the key's record, then checks which edge keys remain.
				deleteIndexMetadata(getEdgeAutoIndexName(), szPropertyName, OracleEdgeBase.class);

				if (ms_bDebug)
				{
					ms_log.debug("stopAutoIndexingProperty: reindex data with respect to key");
				}

				// Read after the delete, so the stopped key is no longer listed.
				List<String> indexedKeys = getIndexedKeys(getEdgeAutoIndexName(), OracleEdgeBase.class);

				// if some keys are still indexed, remove this key from the auto index
				if (indexedKeys != null && indexedKeys.size() > 0)
				{
					getEdgeAutoIndexer(new Parameter[]
					{}).removeAll(szPropertyName);
				} else
				{
					// No edge keys remain, so edge auto indexing is turned off.
					disableEdgeAutoIndexer();
				}
			}
		}
	}
}
