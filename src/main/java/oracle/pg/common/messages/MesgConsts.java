package oracle.pg.common.messages;

/**
 * Marks the classes that report errors through Message texts of the bundle
 * oracle.pg.common.messages.Messages. Each such class creates the Message
 * instances it needs from their keys.
 */
public interface MesgConsts {
}
