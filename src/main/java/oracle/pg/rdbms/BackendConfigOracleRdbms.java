/*
 * Holds four size limits, for vector labels, edge labels, property names and property string
 * values, and pairs each with a flag saying whether that limit applies. The BackendConfig getters
 * read them back. Both constructors are private, so instances come only from the two getInstance
 * factories: one takes all eight values, the other keeps the field defaults. Values are stored as
 * given, with no range check, and nothing changes them after construction.
 */
package oracle.pg.rdbms;

import oracle.pg.common.BackendConfig;

public class  BackendConfigOracleRdbms implements BackendConfig {

	/**
	 * These defaults are what the no-argument factory returns: 3100 for both label limits and the
	 * property name limit, 15000 for property string values, and every flag true.
	 */
	private int m_nVectorLabelSizeLimit = 3100;
	private int m_nEdgeLabelSizeLimit = 3100;
	private int m_nPropertyNameSizeLimit = 3100;
	private int m_nPropertyValueSizeLimit = 15000;
	private boolean m_bVectorLabelSizeLimit = true;
	private boolean m_bEdgeLabelSizeLimit = true;
	private boolean m_bPropertyNameSizeLimit = true;
	private boolean m_bPropertyValueSizeLimit = true;	
	
	/**
	 * Each argument replaces its field's initializer as is, so a caller passing 0 or a negative
	 * limit gets exactly that value back from the matching getter.
	 */
	private BackendConfigOracleRdbms (int nVectorLabelSizeLimit, int nEdgeLabelSizeLimit, int nPropertyNameSizeLimit, int nPropertyValueSizeLimit,
			boolean bVectorLabelSizeLimit, boolean bEdgeLabelSizeLimit, boolean bPropertyNameSizeLimit, boolean bPropertyValueSizeLimit) {
		m_nVectorLabelSizeLimit = nVectorLabelSizeLimit;
		m_nEdgeLabelSizeLimit =  nEdgeLabelSizeLimit;
		m_nPropertyNameSizeLimit = nPropertyNameSizeLimit;
		m_nPropertyValueSizeLimit = nPropertyValueSizeLimit;
		m_bVectorLabelSizeLimit = bVectorLabelSizeLimit;
		m_bEdgeLabelSizeLimit = bEdgeLabelSizeLimit;
		m_bPropertyNameSizeLimit = bPropertyNameSizeLimit;
		m_bPropertyValueSizeLimit = bPropertyValueSizeLimit;
	}
	
	/**
	 * Leaves every field at its initializer, giving the defaults noted on the fields above.
	 */
	private BackendConfigOracleRdbms() {
	}
	
	@Override
	public boolean hasVectorLabelSizeLimit() {
		return m_bVectorLabelSizeLimit;
	}

	@Override
	public int getVectorLabelSizeLimit() {
		return m_nVectorLabelSizeLimit;
	}

	@Override
	public boolean hasEdgeLabelSizeLimit() {
		return m_bEdgeLabelSizeLimit;
	}

	@Override
	public int getEdgeLabelSizeLimit() {
		return m_nEdgeLabelSizeLimit;
	}

	@Override
	public boolean hasPropertyNameSizeLimit() {
		return m_bPropertyNameSizeLimit;
	}

	@Override
	public int getPropertyNameSizeLimit() {
		return m_nPropertyNameSizeLimit;
	}
	
	/**
	 * 
	 * @return whether there is a property string value size limit
	 */
	@Override
	public boolean hasPropertyStringValueSizeLimit() {
		return m_bPropertyValueSizeLimit;
	}
	
	/**
	 * 
	 * @return property string value size limit
	 */
	@Override
	public int getPropertyStringValueSizeLimit() {
		return m_nPropertyValueSizeLimit;
	}

	public static BackendConfig getInstance(int nVectorLabelSizeLimit, int nEdgeLabelSizeLimit,
			int nPropertyNameSizeLimit, int nPropertyValueSizeLimit, boolean bVectorLabelSizeLimit,
			boolean bEdgeLabelSizeLimit, boolean bPropertyNameSizeLimit, boolean bPropertyValueSizeLimit) {
		BackendConfig bc = new BackendConfigOracleRdbms(nVectorLabelSizeLimit, nEdgeLabelSizeLimit, nPropertyNameSizeLimit, nPropertyValueSizeLimit,
				bVectorLabelSizeLimit, bEdgeLabelSizeLimit, bPropertyNameSizeLimit, bPropertyValueSizeLimit);
		return bc;		
	}	
	
	/**
	 * @return a new instance with the default limits
	 */
	public static BackendConfig getInstance() {
		return new BackendConfigOracleRdbms();
	}
	
	
}
