package oracle.pg.common;

/**
 * A listener that a caller can pass to the long-running graph operations
 * (counting, scanning, bulk updates).
 */
public interface ProgressListener {
}
