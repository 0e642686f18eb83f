package oracle.pg.rdbms;

/**
 * These are the keys of graph configuration entries, and each constant is the literal key text.
 * For example, the graph name is read under "graph-name". Changing a value changes which entry is
 * looked up.
 */
public interface OraclePropertyGraphConfigurationConstants {
	/**
	 * Graph owner.
	 */
	public static final String GRAPH_OWNER = "graph-owner";
	
	/**
	 * Graph name.
	 */
	public static final String GRAPH_NAME	= "graph-name";
	
	/**
	 * Graph security policy.
	 */
	public static final String GRAPH_SECURITY_POLICY = "graph-security-policy";
	
	/**
	 * Graph security label.
	 */
	public static final String GRAPH_SECURITY_LABEL = "graph-security-label";
	
	/**
	 * Graph security row label.
	 */
	public static final String GRAPH_SECURITY_ROW_LABEL = "graph-security-row-label";
	
	/**
	 * Graph options.
	 */
	public static final String GRAPH_OPTIONS = "graph-options";
	/**
	 * Specifies the DB datasource ID.  The graph connection information like
	 * graph name, db user name, db password and db connection URL of this specified
	 * datasource will be used for graph operations.
	 */
	public static final String GRAPH_DATASOURCE_ID = "graph-datasource";
	
	/**
	 * DB user name to connect to RDBMS and fetch graph data.
	 */
	public static final String GRAPH_USERNAME = "graph-username";
	
	/**
	 * DB JDBC thin driver URL to connect to RDBMS and fetch graph data.
	 */
	public static final String GRAPH_JDBC_URL = "graph-jdbc-url";
	
	/**
	 * DB JDBC thin driver password to connect to RDBMS and fetch graph data.
	 */
	public static final String GRAPH_PASSWD = "graph-passwd";
}
