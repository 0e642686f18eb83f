/*
 * Adds no behavior to RdbmsFlatFileGraphLoader. Its constructor only passes all its arguments to
 * the parent constructor.
 */
package oracle.pg.rdbms.loader;

import oracle.pg.common.OracleElementBase;
import oracle.pg.rdbms.OraclePropertyGraph;

public class RdbmsFlatFileGraphMerger<T extends OracleElementBase> extends RdbmsFlatFileGraphLoader<T> {

	public RdbmsFlatFileGraphMerger(Object[] sources, Class<T> elementType, OraclePropertyGraph opg, RdbmsDataLoaderConfig config) throws Exception {
		super(sources, elementType, opg, config);
	}

}
