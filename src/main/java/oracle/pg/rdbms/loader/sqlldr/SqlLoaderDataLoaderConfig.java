/*
 * Holds the SQL*Loader settings (tool path, user, password and database id) on top of the common
 * loader settings, and marks the config with the SQL*Loader loader type. getInstance is the public
 * way to build one; the constructors and the credential setters are package-private, so code
 * elsewhere can only read those values.
 */
package oracle.pg.rdbms.loader.sqlldr;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig;

public class SqlLoaderDataLoaderConfig extends RdbmsDataLoaderConfig {
  private String m_szSqlldrPath ;
  private String user ;
  private String szPassword ;
  private String dbId ;
  
  /**
   * Leaves all four SQL*Loader fields null and sets no loader type here.
   */
  SqlLoaderDataLoaderConfig() {
     
   } ;

  
  SqlLoaderDataLoaderConfig(long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, 
      long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, 
      long lEdgeIDOffset, int iDop, int iPartitions, int iOffset, DataLoaderListener dll, 
      SplitterType splitterType, String szPrefix, 
      String szSqlldrPath, String user, String password, String dbId,
      boolean bRebuildIndex, String szTbs, String szOptions)
  {
    super(lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, 
        lEdgeIDOffset, iDop, iPartitions, iOffset, dll, splitterType, szPrefix, bRebuildIndex, szTbs, szOptions);
    // Every config built through this constructor reports the SQL*Loader type.
    setLoaderType(LoaderType.SQLLOADER);
    setSqlldrPath(szSqlldrPath);
    setUser(user);
    setPassword(password);
    setDbId(dbId);   
  }

  public String getSqlldrPath() {
    return m_szSqlldrPath; 
  }

  public void setSqlldrPath(String szDirOrSqlldrPath) {
    // Stored as given; the vertex loader uses it unchanged as the program to start.
    this.m_szSqlldrPath = szDirOrSqlldrPath; 
  }

  public String getUser() {
    return user;
  }

  void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return szPassword;
  }

  void setPassword(String password) {
    this.szPassword = password;
  }

  public String getDbId() {
    return dbId;
  }

  void setDbId(String dbId) {
    this.dbId = dbId;
  }
  
  @Override
  public SplitterType getSplitterType() {
    // Any value other than regular file or named pipe, null included, is replaced by regular file;
    // the field itself is changed, so later calls return it without logging again.
    if (!SplitterType.REGULARFILE.equals(m_splitterType) && !SplitterType.NAMEDPIPE.equals(m_splitterType)) {
      if (ms_log.isDebugEnabled()) {
        // The message is written at error level, but only when debug logging is enabled.
        ms_log.error("getSplitterType: splitter flag must be regular file (0) or named pipe (1) for SQL*Loader config; set to default(0)");
      } 
      m_splitterType = SplitterType.REGULARFILE;
    }
    
    return m_splitterType ;
  }
  
  public static SqlLoaderDataLoaderConfig getInstance(long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, 
      long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions, 
     int iOffset, DataLoaderListener dll, SplitterType splitterType, String szPrefix, 
     String szSqlldrPath, String user, String password, String dbId, 
     boolean bRebuildIndex, String szTbs, String szOptions) {

    // Passes every argument through to the constructor, so the result carries the SQL*Loader type
    // and the given credentials.
    SqlLoaderDataLoaderConfig config = 
      new SqlLoaderDataLoaderConfig(lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, 
         lEdgeIDOffset, iDop, iPartitions, iOffset, dll, splitterType, szPrefix, szSqlldrPath, user, password, dbId, 
         bRebuildIndex, szTbs, szOptions) ; 
    return config; 
  }

  
}
