/*
 * Turns the rows of a vertex query result set into OracleVertex objects, one per call to next.
 * Each row carries one property of a vertex, and rows for the same vertex are expected to sit next
 * to each other. So next keeps reading while the vertex id stays the same and stops at the first
 * row with a different id. Two optimization flags skip this grouping and return one result per
 * row. SQL errors close the result set before being rethrown, except a timeout in graceful mode.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import oracle.pg.common.CloseableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

/**
 * OracleVertexIteratorImpl to iterate through vertices.
 */
public  class OracleVertexIteratorImpl extends OracleElementIteratorImpl implements
		CloseableIterator<OracleVertexBase> {

	static SimpleLog ms_log = SimpleLog
			.getLog(OracleVertexIteratorImpl.class);

	/**
	 * Shared placeholder that DO_NOT_CREATE_OBJECT returns for every row, so callers get the same
	 * instance each time.
	 */
	private OracleVertex EMPTY_VERTEX = OracleVertex.getEmptyInstance();
	/**
	 * Read once in the constructor. When true, column 2 holds the label, and the property key and
	 * value move one column to the right.
	 */
	private boolean supportVertexLabels;

	/**
	 * Get next element in the iterator.
	 */
	@Override
	public OracleVertex next() {
		if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
			ms_log.debug("next: start");
		}

		// Calling next without a prior hasNext still positions the iterator. An empty result
		// raises NoSuchElementException.
		if (!bNextInovked) {
			ms_log.debug("next: invoke hasNext because bNextInovked is false");
			boolean b = hasNext();
			if (!b) {
				throw new NoSuchElementException("No element in this iterator to be consumed");
			}
		}

		OracleVertex ov = null;
		try {
			long lPreviousID = 0L;
			OracleVertex vPrevious = null;
			while (!bNextExhausted) {
				Long lVID = rs.getLong(1);
				// With either flag, each row yields its own result and the cursor moves one row,
				// so a vertex stored across several rows is returned several times.
				if(m_optFlag != null && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT)) {
					moveCursor();
					return EMPTY_VERTEX;
				}
				else if(m_optFlag != null && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID)) {
					moveCursor();
					ov = OracleVertex.getInstance(m_opg, lVID, true, getSkipStoreToCache());
					ov.setCreatedWithOptFlag(true);
					return ov;
				}
				// Example: rows (7,a), (7,b), (9,c). The first call builds vertex 7 from a, reuses
				// it for b, then reaches id 9 and breaks without moving the cursor, so the next
				// call starts on that row.
				if (vPrevious!= null && lVID.longValue() == lPreviousID) {
					if (ms_log.isDebugEnabled())
						ms_log.debug("next: the same Vertex. reuse");
					ov = vPrevious;
				} else {
					if (ms_log.isDebugEnabled()) ms_log.debug("next: a different Vertex. ",lVID);
					if(vPrevious != null) {
						// new vertex id, but previous one has been processed already.
						break;
					}
					String szLabel = null;
					if(supportVertexLabels) {
						szLabel = rs.getString(2);
					}
					ov = OracleVertex.getInstance(m_opg, lVID, true, getSkipStoreToCache(), szLabel);
					lPreviousID = lVID.longValue();
				}
				// The property key is in column 2, or column 3 with labels. The value is read from
				// the column after the key.
				int idx = 2;
				if(supportVertexLabels) {
					idx = 3;
				}
				vPrevious = ov;
				String szKey = rs.getString(idx++);
				Object val = OraclePropertyGraph.readObjFromResultSet(rs, idx, m_opg.getTreatTimestampTzAsStr());
				
				// A null value adds no property, but the vertex is still kept and returned.
				if(val != null) {
					ov.property(szKey, val, true, true);
				}
				if (ms_log.isDebugEnabled()) ms_log.debug("next: ov ",(Object) ov.id());
				moveCursor();
			}
			if(m_gracefulTimeout) {
				m_bTimedOut = checkGracefulTimeout();
			}
			else {
				checkQueryExecutionTimeOut();
			}
		} catch (Exception sqle) {
			ms_log.debug("next: SQLException ", sqle);
			try{
				safeCloseAndDeregisterIfNeeded(rs);
				rs = null;
			}catch(Exception e){}
			if(sqle instanceof SQLException) {
				// Error code 1013 is handled as a query timeout. In graceful mode, whatever ov
				// holds at that point, possibly null, is returned instead of throwing.
				if(((SQLException)sqle).getErrorCode() == 1013) {
					m_bHitTimeoutAlready = true;
					ms_log.debug("next: Query timeout exception(1013)");
					if(m_gracefulTimeout) {
						m_lNextCallCount++;	
						// continue to return whatever remaining in iterator.
						return ov;
					}
				}
			}
			else {
				ms_log.debug("next: exception ",sqle);
			}
			throw new OraclePropertyGraphException(sqle);
		}
		m_lNextCallCount++;
		if(ms_log.isDebugEnabled()) {
			ms_log.debug("next: m_lNextCallCount ",Long.toString(m_lNextCallCount));
		}
		return ov;
	}

	/**
	 * Constructor
	 */
	public OracleVertexIteratorImpl(OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag flag) {
		super(opg,rs, flag);
		ms_log.debug("OracleVertexIteratorImpl: constructor");
		supportVertexLabels = m_opg.supportVertexLabels();
		bNextInovked = false;
		bNextExhausted = false;
	}
	OracleVertexIteratorImpl(OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag flag, int queryFetchSize) throws SQLException {
		this(opg, rs, flag);
		ms_log.debug("OracleVertexIteratorImpl: constructor");
		// The fetch size is applied only after the main constructor has read the label support and
		// reset the iterator flags.
		setQueryFetchSize(queryFetchSize);
	}
	OracleVertexIteratorImpl(OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag flag, int queryFetchSize, boolean skipStoreToCache) throws SQLException {
		this(opg, rs, flag);
		ms_log.debug("OracleVertexIteratorImpl: constructor");
		setQueryFetchSize(queryFetchSize);
		setSkipStoreToCache(skipStoreToCache);
	}
}
