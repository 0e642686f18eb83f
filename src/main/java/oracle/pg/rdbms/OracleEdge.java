/*
 * Hands out edges of an OraclePropertyGraph, reusing instances that the graph's EdgeCache holds by
 * edge id. Every getInstance overload first looks the id up in the cache. On a hit it returns the
 * cached edge, and some overloads first overwrite its endpoints or label. On a miss it builds a
 * new edge only when bCreateIfAbsentFromCache is true, storing it unless bSkipStoreToCache is set
 * or the graph has no cache; otherwise it returns null. The shorter overloads delegate with
 * defaults of create = true and skip = false, and getEmptyInstance supplies one shared placeholder
 * edge.
 */
package oracle.pg.rdbms;

import oracle.pg.common.EdgeCache;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

/**
 * Edge of an <code>OraclePropertyGraph</code>, with factory methods that
 * reuse instances from the graph's edge cache.
 */

public class OracleEdge extends OracleEdgeBase
  implements Comparable<Object>
{

  static SimpleLog ms_log = SimpleLog.getLog(OracleEdge.class);
  /**
   * Captured once when the class loads, so the overloads that test ms_bDebug ignore later changes
   * to the log level, unlike those that call isDebugEnabled each time.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Builds an edge with no graph or id; getEmptyInstance uses it for the shared placeholder.
   */
  OracleEdge() {
  }

  OracleEdge(OraclePropertyGraph opg, Long eid) {
    super(opg, eid);
  }

  OracleEdge(OraclePropertyGraph opg, Long eid, String label) {
    super(opg, eid, label);
  }

  OracleEdge(OraclePropertyGraph opg, OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, Long eid) {
    super(opg, outVertex, inVertex, edgeLabel, eid);
  }

  OracleEdge(OraclePropertyGraph opg, OracleVertexBase outVertex, OracleVertexBase inVertex, Long eid) {
    super(opg, outVertex, inVertex, eid);
  }

  /**
   * Equivalent to getInstance(opg, eid, true, false): a cache miss always yields a new, cached
   * edge.
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid) {
    return getInstance(opg, eid, true);
  }

  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid, boolean bCreateIfAbsentFromCache) {
    return getInstance(opg, eid, bCreateIfAbsentFromCache, false);
  }

  /**
   * Id-only lookup. For example, with a cache and a miss, (true, false) builds a new edge and puts
   * it in the cache, (true, true) builds it without caching, and (false, any) returns null.
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    if ( ms_log.isDebugEnabled() ) ms_log.debug("getInstance: start with only eid ", eid);

    EdgeCache ec = opg.getEdgeCache();
    // With no cache every call misses, so each call either builds a fresh edge or returns null.
    OracleEdge oe = (ec!=null) ? (OracleEdge)ec.get(eid) : null;
    if (oe!=null) {
      ms_log.debug("getInstance: fetched one edge from the cache");
      return oe;
    }
    else {
      if ( bCreateIfAbsentFromCache ) {
        oe = new OracleEdge(opg, eid);
        if (ec!=null && bSkipStoreToCache == false) {
          ms_log.debug("getInstance: start a new edge and put into the cache");
          ec.put(oe);
        }
        else {
          ms_log.debug("getInstance: start a new edge. skip caching");
        }
      }
      else {
        ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
      }
    }

    return oe;
  }

  public static OracleEdge getInstance(OraclePropertyGraph opg, OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, Long eid) {

    // Delegates with bCreateIfAbsentFromCache = true and bSkipStoreToCache = false.
    return getInstance(opg, outVertex, inVertex, edgeLabel, eid, true);

  }

  public static OracleEdge getInstance(OraclePropertyGraph opg,
                                       OracleVertexBase outVertex,
                                       OracleVertexBase inVertex,
                                       String edgeLabel,
                                       Long eid,
                                       boolean bCreateIfAbsentFromCache) {

    // Delegates with bSkipStoreToCache = false, so any edge built on a miss is put in the cache
    // when one exists.
    return getInstance( opg, outVertex, inVertex, edgeLabel, eid, bCreateIfAbsentFromCache, false);
  }

  /**
   * Lookup by id that also carries a label. The label is only used when a new edge is built; a
   * cached edge is returned unchanged, even if its label differs.
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg,
		                                   Long eid,
		                                   String label,
		                                   boolean bCreateIfAbsentFromCache,
		                                   boolean bSkipStoreToCache) {

     if ( ms_bDebug ) ms_log.debug("getInstance: start with only eid ", eid);

     EdgeCache ec = opg.getEdgeCache();
     OracleEdge oe = null;
     if (ec!=null && (oe = (OracleEdge)ec.get(eid))!=null) {
       ms_log.debug("getInstance: fetched one edge from the cache");       
       return oe;
     }
     else {
       if ( bCreateIfAbsentFromCache ) {
         oe = new OracleEdge(opg, eid, label);
         if (ec!=null && bSkipStoreToCache == false) {
           ms_log.debug("getInstance: start a new edge and put into the cache");
           ec.put(oe);
         }
         else {
           ms_log.debug("getInstance: start a new edge. skip caching");
         }
       }
       else {
         ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
       }
     }
     return oe;
   }


  /**
   * Lookup by id with endpoints. outVertex and inVertex are cast to OracleVertex on a cache hit,
   * so another OracleVertexBase subtype there raises ClassCastException.
   */
  public static OracleEdge getInstance( OraclePropertyGraph opg,
                                        OracleVertexBase outVertex,
                                        OracleVertexBase inVertex,
                                        Long eid,
                                        boolean bCreateIfAbsentFromCache,
                                        boolean bSkipStoreToCache) {

    if (ms_bDebug) ms_log.debug("getInstance: start with outVertex " + outVertex.id() + ", inVertex " + inVertex.id() + ", eid " + eid);
    EdgeCache ec = opg.getEdgeCache();
    OracleEdge oe = null;
    if (ec!=null)
       oe =(OracleEdge)ec.get(eid);
    
    if (oe!=null) {
      ms_log.debug("getInstance: get edge from cache");      
      // The cached edge is a single shared instance, so rewriting its endpoints changes them for
      // every holder of that edge.
      oe.m_vOut = (OracleVertex)outVertex;
      oe.m_vIn = (OracleVertex)inVertex;
      return oe;
    }
    else {

        if ( bCreateIfAbsentFromCache ) {
          ms_log.debug("getInstance: create edge because it is absent from cache");
          oe = new OracleEdge(opg, outVertex, inVertex, eid);
          if(bSkipStoreToCache || ec == null){
            ms_log.debug("getInstance: skip store to cache");
          }else {
           ec.put(oe);
           ms_log.debug("getInstance: put it into cache");
          }
        }
        else {
          ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
        }

    }

    return oe;
  }

  /**
   * Full lookup. On a cache hit it overwrites the label and both endpoints of the cached edge. On
   * a miss it builds the edge with all the given values and caches it unless skipping is
   * requested.
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg,
                                       OracleVertexBase outVertex,
                                       OracleVertexBase inVertex,
                                       String edgeLabel,
                                       Long eid,
                                       boolean bCreateIfAbsentFromCache,
                                       boolean bSkipStoreToCache) {

    if ( ms_log.isDebugEnabled() ) ms_log.debug("getInstance: start with outVertex " + outVertex.id() + ", inVertex " + inVertex.id() + ", edgeLabel " + edgeLabel + ", eid " + eid);
    EdgeCache ec = opg.getEdgeCache();
    OracleEdge oe = (ec!=null) ? (OracleEdge)ec.get(eid) : null;
    if (oe!=null) {
      oe.m_szEdgeLabel = edgeLabel;
      oe.m_vOut = (OracleVertex)outVertex;
      oe.m_vIn = (OracleVertex)inVertex;
    }
    else {

        if ( bCreateIfAbsentFromCache )
        {
            oe = new OracleEdge(opg, outVertex, inVertex, edgeLabel, eid);
            if(ec!=null && bSkipStoreToCache == false)
               ec.put(oe);
        }
        else {
          ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
        }

    }

    return oe;
  }
  
  /**
   * Created lazily by getEmptyInstance and then shared by every caller.
   */
  private static OracleEdge ms_emptyEdge = null;

  /**
   * Synchronized so that concurrent first calls create only one placeholder. Every caller gets the
   * same object, already marked as created with an optimization flag.
   */
  public static synchronized OracleEdge getEmptyInstance() {
      if(ms_emptyEdge == null){
          ms_emptyEdge = new OracleEdge();
          ms_emptyEdge.setCreatedWithOptFlag(true);
      }
      return ms_emptyEdge;
  }
}
