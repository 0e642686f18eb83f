/*
 * Adapts the auto-index contract to indexes that the database maintains itself through Oracle
 * Text. Element-level writes, commits and index rebuilds are logged or ignored, while batch, scan,
 * connection and search-term operations throw OraclePropertyGraphException. The constructor wraps
 * the caller's parameter array in an OracleTextParameters for typed lookups. It also keeps a
 * private copy, which getParameters and getOracleIndexParameters hand out as fresh arrays. Short
 * query, get and count overloads fill in the global wildcard setting and a null third argument,
 * then delegate to the wider four-argument get and count. Key coverage is answered by the graph's
 * index manager, where the key "*" stands for every key.
 */
package oracle.pg.rdbms.index.oratext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.pg.common.CloseableIterator;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.Parameter;

public abstract class OracleTextAutoIndex<T extends OracleElementBase> 
          implements OracleAutoIndex<T> 
{
    /**
     * Name returned by getIndexName; set once in the constructor and never changed.
     */
    private String m_szIndexName;
    /**
     * Element type this index covers; containsIndexedKey passes it to the index manager so key
     * lookups are scoped to this type.
     */
    private Class<T> m_indexClass;

    /**
     * Owning graph; it supplies the graph name and the index manager, and is handed to
     * OracleTextParameters at construction.
     */
    protected OraclePropertyGraphBase m_opg;

    /**
     * Private copy of the constructor's array: replacing slots in the caller's array later does
     * not change it, though the Parameter objects themselves are shared.
     */
    private Parameter[] m_parameters;

    /**
     * Typed, lazily cached view of the same parameters, built once in the constructor.
     */
    private OracleTextParameters m_indexParameters;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleTextAutoIndex.class);

    /**
     * Read once when the class loads, so raising the log level later does not turn on the guarded
     * debug messages in getDatatypePrefix.
     */
    protected static final boolean ms_bDebug = ms_log.isDebugEnabled();
    /**
     * Progress flag captured once at class load from the global ParametersBase settings and
     * visible to subclasses.
     */
    protected final static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

    /**
     * commit: nothing to do, the database maintains the index
     */
    @Override
    public void commit()
    {
        ms_log.debug("close: operation not supported, do nothing");
    }

    /**
     * @param indexName
     * @param indexClass
     * @param oraclePropertyGraph
     * @param indexParameters
     * @param clear
     */
    public OracleTextAutoIndex(String indexName, Class<T> indexClass, 
                               OraclePropertyGraphBase oraclePropertyGraph,
                               Parameter[] indexParameters, 
                               boolean clear) 
    {
        // OracleTextParameters receives the original array before the copy below is made; a null
        // array fails no later than the length read in the copy loop.
        m_szIndexName = indexName;
        m_indexClass = indexClass;

        m_opg = oraclePropertyGraph;
       
        // initialize index parameters
        m_indexParameters = new OracleTextParameters(indexParameters, m_opg);

        // copy parameters. this may be redundant in case if m_indexParameters has them
        m_parameters = new Parameter[indexParameters.length];
        // Element-by-element copy, so later changes to the caller's array slots are not seen by
        // this index.
        for(int idx = 0; idx < indexParameters.length; idx++)
            m_parameters[idx] = indexParameters[idx];

        ms_log.debug("constructor: done");
    }

    /**
     * add
     * @param element
     */
    @Deprecated
    public final void add(T element) 
    {
      // Final, so no subclass can turn this no-op into an index write.
      ms_log.debug("add(element): already handled by the database, do nothing");
    }

    /**
     * getDatatypePrefix
     * @param dtClass
     * @return
     */
    public int getDatatypePrefix(Class dtClass)
    {
        // Maps a value class to a fixed integer code, starting from the String code 1. Boxed types
        // and Serializable must match exactly by equals, so primitive classes such as int.class
        // fall through to the exception. A null class throws NullPointerException at the first
        // equals call.
        int prefix = 1;

        if ( dtClass.equals(String.class) )
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is String");
            prefix = 1;
        }
        else if (dtClass.equals(Float.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is float");
            prefix = 3;
        }
        else if (dtClass.equals(Integer.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Integer");
            prefix = 2;
        }
        else if (dtClass.equals(Double.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Double");
            prefix = 4;
        }
        else if (dtClass.equals(Long.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Long");
            prefix = 7;
        }
        else if (dtClass.equals(Short.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Short");
            prefix = 8;
        }
        else if (dtClass.equals(Byte.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Byte");
            prefix = 9;
        }
        else if (dtClass.equals(Character.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Character");
            prefix = 10;
        }
        else if (dtClass.equals(Boolean.class))
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Boolean");
            prefix = 6;
        }
        else if ( Date.class.isAssignableFrom(dtClass) )
        {
            // Any Date subtype matches here: java.sql.Timestamp gives 5, the same code as
            // java.util.Date. The three wrapper checks below also accept subclasses.
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Date");
            prefix = 5;
        }
        else if ( SimpleRdfDataWrapper.class.isAssignableFrom(dtClass) )
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is URI");
            prefix = 30;
        }
        else if ( SimpleJsonDataWrapper.class.isAssignableFrom(dtClass) )
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is JSON");
            prefix = 25;
        }
        else if ( SimpleSpatialDataWrapper.class.isAssignableFrom(dtClass) )
        {
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is SPATIAL");
            prefix = 20;
        }
        else if (dtClass.equals(Serializable.class))
        {
            // Exact match only: a class that merely implements Serializable reaches the exception
            // instead, unless an earlier branch such as String already matched it.
            if(ms_bDebug) ms_log.debug("getDatatypePrefix: value is Serializable");
            prefix = 101;
        }
        else
        {
            // Every class not matched above, including primitives and other number types such as
            // BigDecimal, ends here instead of getting a default code.
            throw new OraclePropertyGraphException("getDatatypePrefix: TODO  unsupported type. " + dtClass);
        }
    
        return prefix;
    }


    /**
     * clearIndex
     */
    public void clearIndex() 
    {
      ms_log.debug("clearIndex: operation not supported, do nothing");
    }

    /**
     * close
     */
    public void close() 
    {
      ms_log.debug("close: operation not supported, do nothing");
    }

    /**
     * getIndexClass
     * @return
     */
    public final Class<T> getIndexClass() 
    {
        return m_indexClass;
    }

    /**
     * getGraphName
     * @return
     */
    public final String getGraphName() 
    {
        return m_opg.getGraphName();
    }

    /**
     * query
     * @param key
     * @param value
     * @return
     */
    @Deprecated
    public final CloseableIterator<T> query(String key, Object value) 
    {
      // The wildcard flag is read from the global ParametersBase singleton on each call, so a
      // change to that setting affects later calls. The chain then runs through get(key, value,
      // flag) to the four-argument get with null as its third argument.
      return query(key,value, ParametersBase.getInstance().getUseWildcards());
    }

    /**
     * query
     * @param key
     * @param value
     * @param useWildcards
     * @return
     */
    @Deprecated
    public final CloseableIterator<T> query(String key, Object value, boolean useWildcards) 
    {
        return get(key, value, useWildcards);
    }

    /**
     * count
     * @param key
     * @param value
     * @return
     */
    public final long count(String key, Object value) 
    {
      // Same defaulting as query: the global wildcard flag, then the four-argument count with null
      // as its third argument.
      return count(key, value, ParametersBase.getInstance().getUseWildcards());
    }

    /**
     * count
     * @param key
     * @param value
     * @return
     */
    public final long count(String key, Object value, boolean acceptWildcard) 
    {
        return count(key, value, null, acceptWildcard);
    }

    public final boolean isDelBatchEmpty()
    {
      // All four batch-state probes and removeAll throw, because this class holds no client-side
      // batches to inspect.
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final boolean isDelBatchFull()
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final boolean isUpdatesBatchEmpty()
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final boolean isUpdatesBatchFull()
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    @Override
    public final void removeAll(String key) 
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }


    public final void remove(T element) 
    {
      // Removals need no client work; the database keeps the index in step with the element's
      // data.
      ms_log.debug("remove(element): already handled by the database, do nothing");
    }

    /**
     * refreshIndex
     * @param lStartSCN
     * @param lEndSCN
     */
    @Override
    public final void refreshIndex(long lStartSCN, long lEndSCN) 
    {
        // SCN-range refresh does nothing; no change window is tracked on this side.
        return;
    }

    /**
     * getParameters
     * @return
     */
    public Parameter<String, Object>[] getParameters()
    {
      // Returns a new array on each call, so callers cannot swap entries in m_parameters; an empty
      // constructor array yields an empty result.
      if (m_parameters == null) {
        return null;
      }

      Parameter<String, Object>[] parameters =
        new Parameter[m_parameters.length];

      for(int idx = 0; idx < m_parameters.length; idx++)
      {
        parameters[idx] = m_parameters[idx];
      }
      
      return parameters;
    }

    /**
     *  getOracleIndexParameters
     * @return
     */
    public OracleIndexParameters getOracleIndexParameters()
    {
      // Builds a new OracleTextIndexParameters from a fresh copy on each call, so repeated calls
      // give separate objects holding the same Parameter entries.
      return OracleTextIndexParameters.getInstance(getParameters());
    }

    public final String buildSearchTerm(String key, Object value) 
    {
      // Search strings are not built on this side; both buildSearchTerm overloads throw.
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final String buildSearchTerm(String key, Object value, Class dtClass) 
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    /**
     * getIndexName
     * @return
     */
    @Override
    public final String getIndexName() 
    {
        return m_szIndexName;
    }

    /**
     * getIndexParameters
     * @return
     */
    public OracleTextParameters getIndexParameters()
    {
      return m_indexParameters;
    }

    /**
     * getSearchEngine
     */
    public OracleIndex.SEARCH_ENGINE getSearchEngine() 
    {
      return OracleIndex.SEARCH_ENGINE.ORATEXT;
    }

    /**
     * put
     * @param element
     */
    @Override
    public void put(String key, Object value, T element) 
    {
        // Property writes are left to the database; nothing is queued, so there is no later commit
        // step to flush.
        ms_log.debug("put: already handled by the database, do nothing");
        return;
    }

    public final void remove(String key, Object value, T element)
    {
        ms_log.debug("remove: already handled by the database, do nothing");
    }

    public boolean containsIndexedKey(String key)
    {
        // an indexed key "*" covers every key
        if ( m_opg.getOracleIndexManager().containsIndexedKey("*", getIndexClass()) )
        {
            return true;
        }

        // Falls back to an exact match of the requested key for this element type.
        return m_opg.getOracleIndexManager().containsIndexedKey(key, getIndexClass());
    }

    public final Iterator<T> getElementsFromPG()
    {
      // Scanning graph elements for client-side indexing does not apply here; every
      // getElementsFromPG overload throws.
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final Iterator<T> getElementsFromPG( String indexedKey)
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final Iterator<T> getElementsFromPG( String[] indexedKeys)
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    @Deprecated
    public final Iterator<T>[] getElementsFromPG(String[] indexedKeys,
                                                 Object[] conns,
                                                 int startSplitID)
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    
    public final List<String> loadIndexedKeys()
    {
      // Copies the key collection into a new modifiable ArrayList; a null result from
      // getIndexedKeys would make the ArrayList constructor throw NullPointerException.
      return new ArrayList<String>(getIndexedKeys());
    }

    public final void indexElements()
    {
      // The index and reindex entry points all return at once because the database builds and
      // maintains the index; being final, subclasses cannot change that.
      return;
    }

    public final void indexElementsPartitioned()
    {
      return;
    }

    public final void reindexElementsPartitioned(String indexedKey)
    {
      return;
    }

    public final void reindexElements()
    {
      return;
    }

    public final void reindexElementsPartitioned()
    {
      return;
    }

    public final void reindexElements(String[] indexedKeys)
    {
      return;
    }

    public final void reindexElementsNoPartitioned(String[] indexedKeys)
    {
      return;
    }

    public final void reindexElementsPartitioned(String[] indexedKeys)
    {
      return;
    }

    public final Object[] getConnectionsArray() throws Exception
    {
      // Connection arrays for partitioned work are not supported; both methods throw rather than
      // return an empty array.
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    public final void closeConnectionsArray()
    {
      throw new OraclePropertyGraphException("Operation not supported in Oracle Text");
    }

    /**
     * get
     * @param key
     * @param value
     * @return
     */
    @Deprecated
    public final CloseableIterator<T> get(String key, Object value) 
    {
      // Deprecated lookup that takes the wildcard flag from the global settings on each call.
      return get(key,value, ParametersBase.getInstance().getUseWildcards());
    }

    /**
     * get
     * @param key
     * @param value
     * @return
     */
    @Deprecated
    public final CloseableIterator<T> get(String key, Object value, boolean acceptWildcard) 
    {
      // Forwards with null in the third slot, the same way the three-argument count does.
      return get(key, value, null, acceptWildcard);
    }

    /**
     * getPartitioned
     * @param key
     * @param value
     * @return
     */
    @Deprecated
    public final CloseableIterator<T>[] getPartitioned(Object[] connections,
                                                       String key,
                                                       Object value,
                                                       boolean acceptWildcard,
                                                       int startShardId) 
    {
      // Passes the caller's connections and starting shard id through unchanged, with null as the
      // fourth argument.
      return getPartitioned(connections, key, value, null, acceptWildcard, startShardId);
    }
}
