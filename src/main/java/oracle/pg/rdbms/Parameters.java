/*
 * Holds tuning settings taken from JVM system properties and hands them out through one shared
 * instance from getInstance. Most values are parsed once into static fields when the class loads.
 * A missing, unparsable or out-of-range property falls back to a fixed default, because every
 * parse sits in a try block that catches Throwable. A few getters instead read their property on
 * every call, so they see changes made after loading. Static initializers run in textual order,
 * which matters where later blocks log using bShowProgress.
 */
package oracle.pg.rdbms;

import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

public class Parameters extends ParametersBase {
	static SimpleLog ms_log = SimpleLog
			.getLog(Parameters.class);

	/**
	 * Created before the static fields below are set. This works because the implicit constructor
	 * reads none of them, and the getters read the fields only when called.
	 */
	private static Parameters ms_parameters = new Parameters();

	public static Parameters getInstance() {
		return ms_parameters;
	}
	
	/**
	 * True only when the property equals "true", ignoring case. An absent property or any other
	 * value gives false.
	 */
	static boolean bOptimizerGatherStasOff = "true".equalsIgnoreCase(System.getProperty("oracle.pg.rdbms.optimizerGatherStasOff")); 
	
	public boolean isOptimizerGatherStasOff() {
		return bOptimizerGatherStasOff;
	}
	
	static String m_szFormNCharSetting = System.getProperty("oracle.pg.rdbms.skipFormNCharSetting"); 
	
	public String getSkipFormNCharSetting() {
		return m_szFormNCharSetting;
	}
	
	static String ms_szInitialKVArraySize = System.getProperty("oracle.pg.rdbms.initialKVAS");
	static int ms_iInitialKVAS = 1;
	static {
		try {
			// An absent property makes parseInt throw, which lands in the catch and keeps the
			// default of 1. Zero or a negative value is also reset to 1.
			ms_iInitialKVAS = Integer.parseInt(ms_szInitialKVArraySize);
			if(ms_iInitialKVAS <= 0){
				ms_iInitialKVAS = 1;
			}
		}catch (Throwable t) {
			ms_iInitialKVAS = 1;
		}
	}

	static String ms_szGrowthKVArraySize = System.getProperty("oracle.pg.rdbms.growthKVAS");
	static int ms_iGrowthKVAS = 2;
	static {
		try {
			ms_iGrowthKVAS = Integer.parseInt(ms_szGrowthKVArraySize);
			if(ms_iGrowthKVAS <= 0){
				ms_iGrowthKVAS = 2;
			}
		}catch (Throwable t) {
			ms_iGrowthKVAS = 2;
		}
	}
	
	static String ms_szVertexCacheSize = System.getProperty("oracle.pg.rdbms.vertexCacheSize");
	static long ms_lVertexCacheSize = 4000;
	static {
		try {
			// Parsed as a long. For example, "8000" gives 8000, while "-5" or "abc" gives 4000.
			ms_lVertexCacheSize = Long.parseLong(ms_szVertexCacheSize);
			if(ms_lVertexCacheSize <= 0){
				ms_lVertexCacheSize = 4000;
			}
		}catch (Throwable t) {
			ms_lVertexCacheSize = 4000;
		}
	}

	static String ms_szEdgeCacheSize = System.getProperty("oracle.pg.rdbms.edgeCacheSize");
	static long ms_lEdgeCacheSize = 4000;
	static {
		try {
			ms_lEdgeCacheSize = Long.parseLong(ms_szEdgeCacheSize);
			if(ms_lEdgeCacheSize <= 0){
				ms_lEdgeCacheSize = 4000;
			}
		}catch (Throwable t) {
			ms_lEdgeCacheSize = 4000;
		}
	}

	static String ms_szTmpWorkDir = System.getProperty("oracle.pg.rdbms.tmpWorkDir");
	static String ms_szDefaultTmpWorkDir = "/tmp";	
	static {
		try {
			// Any value that is present is taken as given. Only an absent property yields the /tmp
			// default.
			ms_szDefaultTmpWorkDir = ms_szTmpWorkDir;
			if(ms_szDefaultTmpWorkDir == null) {
				ms_szDefaultTmpWorkDir = "/tmp";
			}
		}catch (Throwable t) {
			ms_szDefaultTmpWorkDir = "/tmp";
		}
	}
		
	static String ms_iAbsThreshold = System.getProperty("oracle.pg.rdbms.absThreshold");
	static int ms_iDefaultAbsThreshold = 100;
	static {
		try {
			ms_iDefaultAbsThreshold = Integer.parseInt(ms_iAbsThreshold);
			if(ms_iDefaultAbsThreshold <= 0) {
				ms_iDefaultAbsThreshold = 100;
			}
		}catch (Throwable t) {
			ms_iDefaultAbsThreshold = 100;
		}
	}
	
	static String ms_dRelThreshold = System.getProperty("oracle.pg.rdbms.relThreshold");
	static double ms_dDefaultRelThreshold = 0.05;
	static {
		try {
			// checkInput passes the string through, so an absent property hands parseDouble a
			// null. That throws and keeps 0.05.
			ms_dDefaultRelThreshold = Double.parseDouble(checkInput(ms_dRelThreshold));
			if(ms_dDefaultRelThreshold <= 0.0) {
				ms_dDefaultRelThreshold = 0.05;
			}
		}catch (Throwable t) {
			ms_dDefaultRelThreshold = 0.05;
		}
	}
	
	static String ms_szCachePtnNum = System.getProperty("oracle.pg.rdbms.cachePtnNum");
	static int ms_iCachePtnNum = 1;	
	static {
		try {
			ms_iCachePtnNum = Integer.parseInt(ms_szCachePtnNum);
			if(ms_iCachePtnNum <= 0) {
				ms_iCachePtnNum = 1;
			}
		}catch (Throwable t) {
			ms_iCachePtnNum = 1;
		}
	}
	
	/**
	 * This field must stay declared above the DOP, per-partition DOP, row prefetch and commit
	 * frequency blocks, which read it during class initialization. If it were moved below them, it
	 * would still be false when they run.
	 */
	static boolean bShowProgress = "true".equalsIgnoreCase(System.getProperty("oracle.pg.rdbms.showProgress"));
	static boolean bForce11g = "true".equalsIgnoreCase(System.getProperty("oracle.pg.rdbms.force11g"));
	/**
	 * Unlike its neighbours, this defaults to true and is off only when the property is "false",
	 * ignoring case.
	 */
	static boolean bOrderBySDE = !"false".equalsIgnoreCase(System.getProperty("oracle.pg.rdbms.orderBySDE"));
	static boolean bSqlMonitor = "true".equalsIgnoreCase(System.getProperty("oracle.pg.rdbms.sqlMonitor"));
	
	static String ms_iDefPipeSize = System.getProperty("oracle.pg.rdbms.DefPipeSize");
	static int ms_iDefaultDefPipeSize = 2097152;	
	static {
		try {
			ms_iDefaultDefPipeSize = Integer.parseInt(ms_iDefPipeSize);
			if(ms_iDefaultDefPipeSize <= 0 ) {
				ms_iDefaultDefPipeSize = 2097152;
			}
		}catch (Throwable t) {
			ms_iDefaultDefPipeSize = 2097152;
		}
	}
	
	static String ms_iDOP = System.getProperty("oracle.pg.rdbms.dop");
	static int ms_iDefaultDOP = 16;	
	static {
		try {
			ms_iDefaultDOP = Integer.parseInt(ms_iDOP);
			// The accepted range is 1 to 256. For example, "300" or "0" both fall back to 16.
			if( ms_iDefaultDOP <= 0 || ms_iDefaultDOP > 256) {
				ms_iDefaultDOP = 16;
			}
		}catch (Throwable t) {
			ms_iDefaultDOP = 16;
		}
		if(bShowProgress) {
			ms_log.info("getDOP: ",Integer.valueOf(ms_iDefaultDOP));
		}
	}
	
	static String ms_iDefaultDOPPerPtn = System.getProperty("oracle.pg.rdbms.defaultDOPPerPtn");
	static int ms_iDefaultDefaultDOPPerPtn = 1;	
	static {
		try {
			ms_iDefaultDefaultDOPPerPtn = Integer.parseInt(ms_iDefaultDOPPerPtn);
			// The accepted range is 1 to 64. Anything outside it, or anything unparsable, gives 1.
			if( ms_iDefaultDefaultDOPPerPtn <= 0 || ms_iDefaultDefaultDOPPerPtn > 64) {
				ms_iDefaultDefaultDOPPerPtn = 1;
			}
		}catch (Throwable t) {
			ms_iDefaultDefaultDOPPerPtn = 1;
		}
		if(bShowProgress) {
			ms_log.info("getDefaultDOPPerPtn: ",Integer.valueOf(ms_iDefaultDefaultDOPPerPtn));
		}
	}
	
	static String ms_iRowPrefetch = System.getProperty("oracle.pg.rdbms.rowPrefetch");
	static int ms_iDefaultRowPrefetch = 1;	
	static {
		try {
			ms_iDefaultRowPrefetch = Integer.parseInt(ms_iRowPrefetch);
			if(ms_iDefaultRowPrefetch <= 0 ) {
				ms_iDefaultRowPrefetch = 1;
			}
		}catch (Throwable t) {
			ms_iDefaultRowPrefetch = 1;
		}
		if(bShowProgress) {
			ms_log.info("getRowPrefetch: ",Integer.valueOf(ms_iDefaultRowPrefetch));
		}
	}
	
	static String ms_iCommitFreq = System.getProperty("oracle.pg.rdbms.commitfreq");
	static int ms_iDefaultCommitFreq = 40000;	
	static {
		try {
			ms_iDefaultCommitFreq = Integer.parseInt(ms_iCommitFreq);
			if(ms_iDefaultCommitFreq <= 0) {
				ms_iDefaultCommitFreq = 40000;
			}
		}catch (Throwable t) {
			ms_iDefaultCommitFreq = 40000;
		}
		if(bShowProgress) {
			ms_log.info("getDefaultCommitFreq: ",Integer.valueOf(ms_iDefaultCommitFreq));
		}
	}
	
	int getInitialKVAS() {
		return ms_iInitialKVAS;
	}
	
	/**
	 * Returns its argument unchanged, null included.
	 */
	static String checkInput(String s) {
		if(s == null) {
			return s;
		}
		return s;
	}

	int getGrowthKVAS() {
		return ms_iGrowthKVAS;
	}
	
	public long getVertexCacheSize() {
		return ms_lVertexCacheSize;
	}
	
	public long getEdgeCacheSize() {
		return ms_lEdgeCacheSize;
	}

	public String getTmpWorkDir() {
		return ms_szDefaultTmpWorkDir;
	}
	
	int getAbsThreshold() {
		return ms_iDefaultAbsThreshold;
	}
	
	double getRelThreshold() {
		return ms_dDefaultRelThreshold;
	}
	
	int getCachePtnNum() {
		return ms_iCachePtnNum;
	}
	
	@Override
	public boolean showProgress() {
		return bShowProgress;
	}
	
	public boolean force11g() {
		return bForce11g;
	}
	
	public boolean orderBySDE() {
		return bOrderBySDE;
	}
	
	public boolean isSqlMonitor() {
		return bSqlMonitor;
	}
	
	public String getTomcatDatasourcePrefix() {
		// Read on every call. A missing or whitespace-only property returns the built-in prefix,
		// and the same rule applies to the three lookups below.
		String s = System.getProperty("oracle.pg.rdbms.tomcatDatasourcePrefix");
		if(s == null || s.trim().length() == 0) {
			// default
			s = "java:comp/env/";
		}
		return s;
	}
	
	String getTomcatEnvDetectionClassName() {
		String s = System.getProperty("oracle.pg.rdbms.tomcatEnvDetectionClassName");
		if(s == null || s.trim().length() == 0) {
			// default
			s = "org.apache.catalina.ContainerServlet";
		}
		return s;
	}
	
	public String getJBossDatasourcePrefix() {
		String s = System.getProperty("oracle.pg.rdbms.jbossDatasourcePrefix");
		if(s == null || s.trim().length() == 0) {
			// default
			s = "java:jboss/datasources/";
		}
		return s;
	}
	
	String getJBossEnvDetectionClassName() {
		String s = System.getProperty("oracle.pg.rdbms.jbossEnvDetectionClassName");
		if(s == null || s.trim().length() == 0) {
			// default
			s = "org.jboss.as.naming.NamingContext";
		}
		return s;
	}
	
	public boolean getUseLuceneSyntax() {
		// The compare is case-sensitive: only exactly "false" disables it, so "FALSE" leaves it
		// on.
		if("false".equals(System.getProperty("oracle.pg.rdbms.useLuceneSyntax"))) {
			return false;
		}
		return true;
	}

	public int getDefPipeSize() {
		return ms_iDefaultDefPipeSize;
	}
	
	int getDOP() {
		return ms_iDefaultDOP;
	}
	
	int getDefaultDOPPerPtn() {
		return ms_iDefaultDefaultDOPPerPtn;
	}
	
	int getRowPrefetch() {
		return ms_iDefaultRowPrefetch;
	}
	
	public  boolean getUseIteratorBalancer() {
		// Read on every call and true only for exactly "true", case-sensitive, unlike the static
		// flags above that ignore case. The two getters below follow the same rule.
		return "true".equals(System.getProperty("oracle.pg.rdbms.useIteratorBalancer"));
	}

	public int getDefaultCommitFreq() {
		return ms_iDefaultCommitFreq;
	}
	
	public boolean getUseDisjunctionInGetDegree() {
		return "true".equals(System.getProperty("oracle.pg.rdbms.useDisjunctionInGetDegree"));
	}

	public boolean getTreatTimestampTzAsStr() {
		return "true".equals(System.getProperty("oracle.pg.rdbms.treatTimestampTzAsStr"));		
	}
}
