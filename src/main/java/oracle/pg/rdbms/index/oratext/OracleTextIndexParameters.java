/*
 * Builds parameter sets that select the Oracle Text engine and carry its settings under fixed
 * string keys. The no-argument constructor fills the set from the default list. The static
 * builders put caller values under the same ten keys in the same order, and getInstance wraps an
 * existing array. OracleTextParameters reads the same key constants back, applies the defaults for
 * absent keys and enforces the DOP range.
 */
package oracle.pg.rdbms.index.oratext;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.Parameter;

public class OracleTextIndexParameters extends OracleIndexParameters
{
  /**
   * Engine code stored under the "search-engine" key to mark a parameter set as Oracle Text.
   */
  public final static Integer ORA_TEXT_ENGINE    = 2;

  public final static String PREF_OWNER_PARAMETER   = "pref-owner";
  public final static String DATASTORE_PARAMETER    = "datastore";
  public final static String FILTER_PARAMETER       = "filter";
  public final static String STORAGE_PARAMETER      = "storage";
  public final static String WORD_LIST_PARAMETER    = "wordlist";
  public final static String STOP_LIST_PARAMETER    = "stoplist";
  public final static String LEXER_LIST_PARAMETER   = "lexerlist";
  public final static String DOP_PARAMETER          = "dop";
  public final static String OPTIONS_PARAMETER      = "options";

  /**
   * A null default names no preference for that setting; only the owner, the lexer and the DOP
   * have concrete defaults.
   */
  protected final static String DEFAULT_PREF_OWNER      = "MDSYS";
  protected final static String DEFAULT_OPTIONS         = null;
  protected final static String DEFAULT_LEXER_LIST      = "OPG_AUTO_LEXER";
  protected final static String DEFAULT_STOP_LIST       = null;
  protected final static String DEFAULT_WORD_LIST       = null;
  protected final static String DEFAULT_STORAGE         = null;
  protected final static String DEFAULT_FILTER          = null;
  protected final static String DEFAULT_DATASTORE       = null;
  protected final static int    DEFAULT_DOP             = 1;

  /**
   * Upper bound for DOP: OracleTextParameters.getDOP caps any value at or above it to exactly this
   * number, so 25000 becomes 10000.
   */
  public final static Integer   MAX_DOP                 = 10000;


  public OracleTextIndexParameters()
  {
    // Sets the inherited m_indexParameters to the ten default entries, replacing whatever the
    // implicit superclass constructor left there.
    m_indexParameters = defaultIndexParamsAsList();
  }


  /**
   * 
   * @param parameters
   */
  public OracleTextIndexParameters(Parameter[] parameters)
  {
    super(parameters);
  }


  /**
   * 
   * @param parameters
   */
  public OracleTextIndexParameters(List<Parameter> parameters)
  {
    super(parameters);
  }


  /**
   * Returns a new list on each call, so callers may change it without affecting later defaults.
   * Null-valued entries are still added, so those keys are present with null values.
   */
  public List<Parameter> defaultIndexParamsAsList()
  {
    List<Parameter> params = new ArrayList<Parameter>();
    params.add( new Parameter( "search-engine", OracleTextIndexParameters.ORA_TEXT_ENGINE) );
    params.add( new Parameter( OracleTextIndexParameters.PREF_OWNER_PARAMETER, OracleTextIndexParameters.DEFAULT_PREF_OWNER) );
    params.add( new Parameter( OracleTextIndexParameters.DATASTORE_PARAMETER, OracleTextIndexParameters.DEFAULT_DATASTORE) );
    params.add( new Parameter( OracleTextIndexParameters.FILTER_PARAMETER, OracleTextIndexParameters.DEFAULT_FILTER) );
    params.add( new Parameter( OracleTextIndexParameters.STORAGE_PARAMETER, OracleTextIndexParameters.DEFAULT_STORAGE) );
    params.add( new Parameter( OracleTextIndexParameters.WORD_LIST_PARAMETER, OracleTextIndexParameters.DEFAULT_WORD_LIST) );
    params.add( new Parameter( OracleTextIndexParameters.STOP_LIST_PARAMETER, OracleTextIndexParameters.DEFAULT_STOP_LIST) );
    params.add( new Parameter( OracleTextIndexParameters.LEXER_LIST_PARAMETER, OracleTextIndexParameters.DEFAULT_LEXER_LIST) );
    params.add( new Parameter( OracleTextIndexParameters.DOP_PARAMETER, OracleTextIndexParameters.DEFAULT_DOP) );
    params.add( new Parameter( OracleTextIndexParameters.OPTIONS_PARAMETER, OracleTextIndexParameters.DEFAULT_OPTIONS) );

    return params;
  }

  /**
   * getInstance
   * @param parameters
   * @return
   */
  public static OracleTextIndexParameters getInstance(Parameter[] parameters)
  {
    // OracleTextAutoIndex.getOracleIndexParameters calls this with a fresh copy of the index's own
    // parameters.
    return new OracleTextIndexParameters(parameters);
  }

  /**
   * buildDefaultOracleText
   * @return
   */
  public static OracleIndexParameters buildDefaultOracleText()
  {
    return new OracleTextIndexParameters();
  }

  /**
   * buildOracleText
   * @param prefOwner
   * @param datastore
   * @param filter
   * @param storage
   * @param wordlist
   * @param stoplist
   * @param lexer
   * @param dop
   * @param options
   * @return
   */
  public static OracleIndexParameters buildOracleText(String prefOwner, String datastore, 
                                                   String filter, String storage, 
                                                   String wordlist, String stoplist, 
                                                   String lexer, int dop, String options)
  {
    // No values are checked here; a dop of 0 or 50000 is stored as given, and the range rules live
    // in OracleTextParameters.getDOP.
    return createInstance(
                          prefOwner, 
                          datastore, 
                          filter, 
                          storage,
                          wordlist,
                          stoplist,
                          lexer,
                          dop,
                          options);
  }

  protected static OracleIndexParameters createInstance(String prefOwner, String datastore, 
      String filter, String storage, String wordlist, String stoplist, String lexer, 
      int dop, String options)
  {
    // Same key order as defaultIndexParamsAsList, with caller values in place of the defaults;
    // null arguments are stored as null values rather than left out.
    List<Parameter> params = new ArrayList<Parameter>();
    params.add( new Parameter( "search-engine", ORA_TEXT_ENGINE) );
    params.add( new Parameter( OracleTextIndexParameters.PREF_OWNER_PARAMETER, prefOwner) );
    params.add( new Parameter( OracleTextIndexParameters.DATASTORE_PARAMETER, datastore) );
    params.add( new Parameter( OracleTextIndexParameters.FILTER_PARAMETER, filter) );
    params.add( new Parameter( OracleTextIndexParameters.STORAGE_PARAMETER, storage) );
    params.add( new Parameter( OracleTextIndexParameters.WORD_LIST_PARAMETER, wordlist) );
    params.add( new Parameter( OracleTextIndexParameters.STOP_LIST_PARAMETER, stoplist) );
    params.add( new Parameter( OracleTextIndexParameters.LEXER_LIST_PARAMETER, lexer) );
    params.add( new Parameter( OracleTextIndexParameters.DOP_PARAMETER, dop) );
    params.add( new Parameter( OracleTextIndexParameters.OPTIONS_PARAMETER, options) );

    return new OracleTextIndexParameters(params);
  }
}
