package oracle.pg.common;

/**
 * Constants of the property graph.
 */
public interface OraclePropertyGraphConstants {

  /**
   * What a queued update of an element does when it is flushed: add (or
   * update) the element, or remove it.
   */
  enum QueueAction {
    ADD,
    REMOVE
  }
}
