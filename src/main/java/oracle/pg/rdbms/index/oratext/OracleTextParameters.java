/*
 * Resolves each Oracle Text setting from the index's parameter map on first request, falls back to
 * the constants in OracleTextIndexParameters when a key is absent, and caches the result in a
 * field. The map is inherited from IndexParametersBase, which receives the raw array and the graph
 * through the package-private constructor. Only this package can create instances, as
 * OracleTextAutoIndex does. String settings are cast directly, so a non-String value raises
 * ClassCastException on first access. The DOP is cast to Integer and kept between 1 and MAX_DOP.
 */
package oracle.pg.rdbms.index.oratext;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.IndexParametersBase;
import oracle.pg.text.Parameter;

public class OracleTextParameters extends IndexParametersBase
{
  private static SimpleLog ms_log = SimpleLog.getLog(OracleTextParameters.class);

  /**
   * Read once at class load; gates the info logs for options and DOP.
   */
  static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();


  /**
   * Null means not yet resolved. A key present with a null value, or a null default, leaves the
   * field null, so the map lookup repeats on each call and gives the same result.
   */
  private String m_szPrefOwner = null;
  private String m_szDatastore = null;
  private String m_szFilter = null;
  private String m_szStorage = null;
  private String m_szWordList = null;
  private String m_szStopList = null;
  private String m_szLexerList = null;
  private String m_szOptions = null;

  /**
   * -1 marks the DOP as unresolved; getDOP treats any value up to 0 this way and always leaves a
   * positive value behind.
   */
  private int m_iDOP = -1;
  


  /**
   * 
   * @param indexParams
   * @param opg
   */
  OracleTextParameters(Parameter[] indexParams, OraclePropertyGraphBase opg)
  {
    super(indexParams, opg);
  }


  public String getPrefOwner()
  {
    if ( m_szPrefOwner == null )
    {
      ms_log.debug("getPrefOwner: initialize preferred owner");

      // containsKey rather than a null check: a "pref-owner" key present with a null value yields
      // null, not the MDSYS default.
      if ( m_indexParams.containsKey(OracleTextIndexParameters.PREF_OWNER_PARAMETER) )
      {
        m_szPrefOwner = (String)m_indexParams.get(OracleTextIndexParameters.PREF_OWNER_PARAMETER);
      }
      else
      {
        m_szPrefOwner = OracleTextIndexParameters.DEFAULT_PREF_OWNER;
      }
    }

    return m_szPrefOwner;
  }


  public String getDatastore()
  {
    if ( m_szDatastore == null )
    {
      ms_log.debug("getDatastore: initialize datastore");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.DATASTORE_PARAMETER) )
      {
        m_szDatastore = (String)m_indexParams.get(OracleTextIndexParameters.DATASTORE_PARAMETER);
      }
      else
      {
        m_szDatastore = OracleTextIndexParameters.DEFAULT_DATASTORE;
      }
    }

    return m_szDatastore;
  }


  public String getFilter()
  {
    if ( m_szFilter == null )
    {
      ms_log.debug("getFilter: initialize filter");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.FILTER_PARAMETER) )
      {
        m_szFilter = (String)m_indexParams.get(OracleTextIndexParameters.FILTER_PARAMETER);
      }
      else
      {
        m_szFilter = OracleTextIndexParameters.DEFAULT_FILTER;
      }
    }

    return m_szFilter;
  }


  /**
   * getStorage
   * @return
   */
  public String getStorage()
  {
    if ( m_szStorage == null )
    {
      ms_log.debug("getStorage: initialize storage");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.STORAGE_PARAMETER) )
      {
        m_szStorage = (String)m_indexParams.get(OracleTextIndexParameters.STORAGE_PARAMETER);
      }
      else
      {
        m_szStorage = OracleTextIndexParameters.DEFAULT_STORAGE;
      }
    }

    return m_szStorage;
  }


  /**
   * getWordList
   * @return
   */
  public String getWordList()
  {
    if ( m_szWordList == null )
    {
      ms_log.debug("getWordList: initialize word list");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.WORD_LIST_PARAMETER) )
      {
        m_szWordList = (String)m_indexParams.get(OracleTextIndexParameters.WORD_LIST_PARAMETER);
      }
      else
      {
        m_szWordList = OracleTextIndexParameters.DEFAULT_WORD_LIST;
      }
    }

    return m_szWordList;
  }


  /**
   * getStopList
   * @return
   */
  public String getStopList()
  {
    if ( m_szStopList == null )
    {
      ms_log.debug("getStopList: initialize stop list");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.STOP_LIST_PARAMETER) )
      {
        m_szStopList = (String)m_indexParams.get(OracleTextIndexParameters.STOP_LIST_PARAMETER);
      }
      else
      {
        m_szStopList = OracleTextIndexParameters.DEFAULT_STOP_LIST;
      }
    }

    return m_szStopList;
  }


  public String getLexerList()
  {
    if ( m_szLexerList == null )
    {
      ms_log.debug("getLexer: initialize configuration name");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.LEXER_LIST_PARAMETER) )
      {
        m_szLexerList = (String)m_indexParams.get(OracleTextIndexParameters.LEXER_LIST_PARAMETER);
      }
      else
      {
        // An absent key falls back to OPG_AUTO_LEXER, one of the few settings with a non-null
        // default.
        m_szLexerList = OracleTextIndexParameters.DEFAULT_LEXER_LIST;
      }
    }

    return m_szLexerList;
  }


  public String getOptions()
  {
    if ( m_szOptions == null )
    {
      ms_log.debug("getOptions: initialize configuration name");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.OPTIONS_PARAMETER) )
      {
        m_szOptions = (String)m_indexParams.get(OracleTextIndexParameters.OPTIONS_PARAMETER);
        // Only a value read from the map is reported; the null default is never logged.
        if ( ms_bShowProgress )
        {
          ms_log.info("getOptions: options is ", m_szOptions);
        }
      }
      else
      {
        m_szOptions = OracleTextIndexParameters.DEFAULT_OPTIONS;
      }
    }

    return m_szOptions;
  }


  public int getDOP()
  {
    // Cached only once positive, so the first call always resolves it and later calls return the
    // stored value.
    if ( m_iDOP <=0 )
    {
      ms_log.debug("getDOP: initialize DOP ");

      if ( m_indexParams.containsKey( OracleTextIndexParameters.DOP_PARAMETER) )
      {
        // A non-Integer value such as a Long or a String throws ClassCastException here.
        Integer dop = (Integer)m_indexParams.get(OracleTextIndexParameters.DOP_PARAMETER);
        // Accepts 1 to 9999 as given; for example, 8 stays 8.
        if ( ( dop != null ) && 
             (dop > 0 ) &&
             (dop < OracleTextIndexParameters.MAX_DOP) )
        {
          ms_log.debug("getDOP: initialize DOP with index parameters ");
          m_iDOP = dop;
          if ( ms_bShowProgress )
          {
            ms_log.info("getDOP: initialize DOP with " + dop);
          }

          return m_iDOP;
        }
        else
        if ( ( dop != null ) && ( dop >= OracleTextIndexParameters.MAX_DOP ) )
        {
          // Values at or above MAX_DOP are capped, so both 10000 and 50000 give 10000.
          m_iDOP = OracleTextIndexParameters.MAX_DOP;

          return m_iDOP;
        }
      }
      // Reached when the key is absent, the value is null, or it is zero or negative; a dop of 0
      // or -4 becomes the default 1.
      ms_log.debug("getDOP: initialize DOP with default value");
      m_iDOP = OracleTextIndexParameters.DEFAULT_DOP;
    }

    return m_iDOP;
  }
}
