/*
 * Exports one graph's vertex table or edge table to a caller-supplied output stream, reading the
 * table's partitions in parallel. Each method commits the graph, opens dop cloned connections, and
 * then walks the partitions in batches of at most dop. For each batch it asks the graph for
 * partitioned iterators, starts one ExportWorker thread per iterator, and joins them all before
 * the next batch. Every worker writes to the same output stream. The stream is flushed at the end,
 * and closed only on request. The cloned connections are closed in all cases.
 */
package oracle.pg.rdbms.exporter.ffiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Iterator;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.exporter.ffiles.OraclePropertyGraphFlatFileExporter;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphUtils;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class RdbmsFlatFileExporter extends OraclePropertyGraphFlatFileExporter
{
  static SimpleLog ms_log = SimpleLog.getLog( RdbmsFlatFileExporter.class );

  /**
   * Both flags are read once, when the class loads, so later changes to the parameters or to the
   * log level are not picked up.
   */
  static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  /**
   * Export the vertex table in a Oracle Property Graph instance into the
   * given output stream, reading the vertex partitions in parallel threads.
   *
   * @param pg Oracle Property Graph instance from which to extract data
   * @param osVertex vertex table output stream, Standard outputstream can be System.out 
   * @param dop Degree of parallelism
   * @param append append flag (not used)
   * @param closeStream Determines whether or not close stream after writing
   */
  @Deprecated
  public static void exportVertexFlatFile(OraclePropertyGraph pg, OutputStream osVertex, 
      int dop, boolean append, boolean closeStream)
      throws IOException, FileNotFoundException
  {  
  
    // Declared outside the try so that the finally block can close whatever was opened, including
    // a partly filled array if cloning fails midway.
    Connection[] connections = null;
    Oracle[] oracleConns = null;
   
    // A zero or negative dop is replaced by 4 rather than rejected.
    if (dop <= 0) {
      ms_log.warn("exportFlatFiles: dop cannot be smaller than 1,",
          "use default (4)");
      dop = 4;
    }

    try {
      // Commits pending changes on the graph's own session first, since the cloned connections are
      // separate database sessions and do not see uncommitted work.
      pg.commit();
   
      ms_log.debug("exportFlatFiles: get connections array");

      connections = new Connection[dop];
      oracleConns = new Oracle[dop];
      
      // Each slot gets its own cloned Oracle and its own connection, so every worker thread in a
      // batch reads through a separate session.
      for(int idx =0; idx < dop; idx++) {
        oracleConns[idx]=pg.getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }
 
      if (ms_bDebug)
        ms_log.debug("exportFlatFiles:get elements using parallel ","execution");

      Iterator<? extends Vertex>[] itVerticesArray = null;

      int partitionNumVertices = pg.getVertexPartitionsNumber();

      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of partitions vertex table " + partitionNumVertices );

      int partitionNum = partitionNumVertices;
      boolean bCompletedVertices = false;

      // This is the number of batches. For example, 10 partitions with dop 4 gives ceil(2.5) = 3
      // batches, and 0 partitions gives 0 batches, in which case the stream is only flushed.
      int invokeNum = (int) Math.ceil( ( partitionNum / (double) dop ) );
 
      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of invocations " + invokeNum );

      for( int i = 0; i < invokeNum; i++ ) {
        if (ms_bShowProgress)
          ms_log.info("exportFlatFiles: vertices - invocation " + i );
  
        // Batch i covers partitions starting at i * dop. With dop 4 these are 0, 4, 8, and so on.
        int startSplitID = i * dop;
  
        if( !bCompletedVertices ) {
          if ( ms_bShowProgress )
            ms_log.info( "exportFlatFiles: vertices - get another bucket of vertices from start split " + startSplitID ); 

          // This branch handles a final, short batch. With 10 partitions and dop 4, batch 2 starts
          // at 8, and 8 + 4 > 10, so only the first 10 - 8 = 2 connections are passed. When the
          // count divides evenly (8 partitions, dop 4), this branch never runs.
          if( ( startSplitID + dop ) > partitionNumVertices) {
            int numConns = partitionNum - startSplitID;

            if ( ms_bShowProgress )
              ms_log.info( "exportFlatFiles: vertices - reduce number of connections to " + numConns ); 
  
            Connection cInvokeArray[] = new Connection[numConns];
            
            for( int j = 0 ; j < numConns; j++ ) 
              cInvokeArray[j] = connections[j];
            
            itVerticesArray = pg.verticesPartitioned( cInvokeArray, true, startSplitID );
            // Marks the short batch as the last one so that no further iterators are requested.
            bCompletedVertices = true;
          } else {
            if (ms_bShowProgress)
              ms_log.info( "exportFlatFiles: vertices - get iterables for connections " + connections.length );

            itVerticesArray = pg.verticesPartitioned( connections, true, startSplitID );
          }
        }
              
        // Stops the export early if the graph returns no iterators for a batch.
        if ( ( itVerticesArray == null ) ||
             ( itVerticesArray != null && itVerticesArray.length <= 0 ) ) 
          break;

        int threadSize = itVerticesArray.length;
         
        if ( ms_bShowProgress )
          ms_log.info( "exportFlatFiles: vertices - generate threads to retrieve elements " +
                          threadSize );

        // The batch starts one thread per returned iterator. All of them write to osVertex at the
        // same time.
        Thread vertexExporters[] = vertexExporters = new Thread[itVerticesArray.length];

        for( int idx = 0; idx < threadSize; idx++ ) {
          if ( vertexExporters != null && idx < itVerticesArray.length ) {
            ms_log.info( "exportFlatFiles: start exporting vertices at split " + idx );
 
            vertexExporters[idx] = new Thread( new  ExportWorker( itVerticesArray[idx],
                                                              Vertex.class,
                                                              osVertex ) ); 
            vertexExporters[idx].start();
          }
        }

        // Joining every thread before the next batch keeps at most one batch of threads running.
        // It also ensures all writes have finished before the stream is flushed.
        for( int idx = 0; idx < threadSize; idx++ ) {
          if ( vertexExporters != null && idx < itVerticesArray.length ) {
            vertexExporters[idx].join();

            if ( ms_bShowProgress )
              ms_log.info( "exportFlatFiles: vertices - finish exporting vertices at split " + idx );
          }  
        }
      }

      ms_log.debug( "exportFlatFiles: edges - close streams" );

      // The stream is always flushed. The caller's stream is closed only when closeStream is true,
      // so System.out can be passed without being closed.
      osVertex.flush();

      if( closeStream ) {
        ms_log.debug( "exportFlatFiles: edges - close streams" );

        osVertex.close();
      }   
    } catch( InterruptedException e ) {
      ms_log.error( "exportFlatFiles: operation not completed, exception is ", e );
      // Restores the thread's interrupt status before wrapping the exception, so that callers can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new OraclePropertyGraphException( e );
    } catch ( Exception e ) {
      ms_log.error( "exportFlatFiles: operation not completed, exception is ", e );
      throw new OraclePropertyGraphException( e );
    } finally {
      // Runs on success and on failure, releasing every cloned Oracle and connection that was
      // created.
      OraclePropertyGraphUtils.quietlyCloseConnections( oracleConns, connections);
    }

    ms_log.info("exportFlatFiles: end");
  }
  
  /**
   * Export the edge table in a Oracle Property Graph instance into the
   * given output stream, reading the edge partitions in parallel threads.
   *
   * @param pg Oracle Property Graph instance from which to extract data
   * @param osEdge edge table output stream, Standard outputstream can be System.out 
   * @param dop Degree of parallelism
   * @param append append flag (not used)
   * @param closeStream Determines whether or not close stream after writing
   */
  @Deprecated
  public static void exportEdgeFlatFile(OraclePropertyGraph pg, OutputStream osEdge,
      int dop, boolean append, boolean closeStream)
      throws IOException, FileNotFoundException
  {
    
    // The same batching scheme as exportVertexFlatFile, applied to the edge partitions and to
    // edgesPartitioned.
    Connection[] connections = null;
    Oracle[] oracleConns = null;
   
    if (dop <= 0) {
      ms_log.warn("exportFlatFiles: dop cannot be smaller than 1,",
          "use default (4)");
      dop = 4;
    }

    try {
      pg.commit();
   
      ms_log.debug("exportFlatFiles: get connections array");

      connections = new Connection[dop];
      oracleConns = new Oracle[dop];
      
      for(int idx =0; idx < dop; idx++) {
        oracleConns[idx]=pg.getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }
  
      if (ms_bDebug)
        ms_log.debug("exportFlatFiles:get elements using parallel ","execution");

      Iterator<? extends Edge>[] itEdgesArray = null;
      
      int partitionNumEdges = pg.getEdgePartitionsNumber();

      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of partitions edge table " + partitionNumEdges );
 
      int partitionNum = partitionNumEdges;

      // Example: 5 edge partitions with dop 2 gives ceil(2.5) = 3 batches, starting at partitions
      // 0, 2 and 4. The last batch uses one connection.
      int invokeNum = (int) Math.ceil( ( partitionNum / (double) dop ) );
 
      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of invocations " + invokeNum );
      
      boolean bCompletedEdges = false;
      
      for( int i = 0; i < invokeNum; i++ ) {
        if (ms_bShowProgress)
          ms_log.info("exportFlatFiles: edges - invocation " + i );
        
        int startSplitID = i * dop;
  
        if( !bCompletedEdges ) {
          if (ms_bShowProgress)
            ms_log.info("exportFlatFiles: edges - get another bucket of edges from start split " + startSplitID );            
  
          if( ( startSplitID + dop ) > partitionNumEdges ) {
            int numConns = partitionNum - startSplitID;
    
            if (ms_bShowProgress )
              ms_log.info("exportFlatFiles: edges - reduce number of connections to " + numConns ); 
  
            Connection cInvokeArray[] = new Connection[numConns];
            
            for( int j = 0 ; j < numConns; j++ ) 
              cInvokeArray[j] = connections[j];
            
            itEdgesArray = pg.edgesPartitioned( cInvokeArray, true, startSplitID );
            bCompletedEdges = true;
          } else {
            if ( ms_bShowProgress )
              ms_log.info("exportFlatFiles: edges - get iterables for connections " + connections.length );
    
            itEdgesArray = pg.edgesPartitioned( connections, true, startSplitID );
          }
        } 
  
        int threadSize = 0;
         
        if ( itEdgesArray != null )
          threadSize += itEdgesArray.length;
          
        // Ends the loop when no edge iterators are returned for the batch.
        if ( ( itEdgesArray == null ) ||
           ( itEdgesArray != null && itEdgesArray.length <= 0 ) ) 
          break;     

        threadSize += itEdgesArray.length;

        if ( ms_bShowProgress )
          ms_log.info("exportFlatFiles: edges - generate threads to retrieve elements " + threadSize );

        // The thread array is sized by the iterator count. The start and join loops below test idx
        // against that length, so exactly one thread is started and joined per iterator.
        Thread edgeExporters[] = new Thread[ itEdgesArray.length ];

        for( int idx = 0; idx < threadSize; idx++ ) {
          if ( edgeExporters != null && idx < itEdgesArray.length ) {
            ms_log.info("exportFlatFiles: start exporting edges at split " + idx );

            edgeExporters[idx] = new Thread( new ExportWorker( itEdgesArray[idx],
                                                              Edge.class,
                                                              osEdge ) ); 
            edgeExporters[idx].start();
          }
        }

        for( int idx = 0; idx < threadSize; idx++ ) {
          if( edgeExporters != null && idx < itEdgesArray.length ) {
            edgeExporters[idx].join();

            if ( ms_bShowProgress )
              ms_log.info( "exportFlatFiles: edges - finish exporting edges at split " + idx );
          }  
        }
      }

      ms_log.debug("exportFlatFiles: edges - close streams");

      // The stream is flushed in all successful cases and closed only when closeStream is true.
      osEdge.flush();

      if( closeStream ) {
        ms_log.debug("exportFlatFiles: edges - close streams");

        osEdge.close();
      }
    } catch( InterruptedException e ) {
      ms_log.error( "exportFlatFiles: operation not completed, exception is ", e );
      // Keeps the interrupt flag set for the caller before the exception is rethrown as an
      // OraclePropertyGraphException.
      Thread.currentThread().interrupt();
      throw new OraclePropertyGraphException( e );
    } catch ( Exception e ) {
      ms_log.error( "exportFlatFiles: operation not completed, exception is ", e );
      e.printStackTrace();
      throw new OraclePropertyGraphException( e );
    } finally {
      OraclePropertyGraphUtils.quietlyCloseConnections( oracleConns, connections );
    }

    ms_log.info("exportFlatFiles: end");
  }   
}
