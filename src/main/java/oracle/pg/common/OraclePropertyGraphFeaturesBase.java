package oracle.pg.common;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * The TinkerPop feature description of the property graph. All methods of
 * Graph.Features have default implementations, which this class keeps.
 */
public class OraclePropertyGraphFeaturesBase implements Graph.Features {
}
