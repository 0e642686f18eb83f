package oracle.pg.common;

/**
 * A listener that a caller can attach to a data load through its
 * configuration.
 */
public interface DataLoaderListener {
}
