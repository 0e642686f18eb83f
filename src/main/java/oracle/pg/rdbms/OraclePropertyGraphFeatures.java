package oracle.pg.rdbms;

import oracle.pg.common.OraclePropertyGraphFeaturesBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * OraclePropertyGraphFeatures implements Graph.Features
 *  
 */
public  class OraclePropertyGraphFeatures extends OraclePropertyGraphFeaturesBase
{
  /**
   * Shared logger for this class.
   */
  static SimpleLog ms_log = SimpleLog.getLog( OraclePropertyGraphFeatures.class );

  // package-private; use getInstance() to obtain the shared instance
  OraclePropertyGraphFeatures() 
  {
  }

  /**
   * Returns this feature object.
   * 
   * @return this feature object
   */
  @Deprecated
  public Graph.Features copyFeatures() 
  {
    ms_log.debug( "copyFeatures: start" );

    // Returns the shared object itself, not a copy.
    return this;
  }

  /**
   * The single shared instance, created when the class is initialized; getInstance always returns
   * this same object.
   */
  private static OraclePropertyGraphFeatures m_opgf = new OraclePropertyGraphFeatures();

  public static OraclePropertyGraphFeatures getInstance()
  {
    ms_log.debug( "getInstance: start" );
    return m_opgf;
  }
}
