/*
 * Carries one recorded change to a graph element: the action, element ID, property key and value,
 * start and end SCN, and transaction ID. All are final and set once through the protected
 * constructor by subclasses. Static helpers pad values into fixed-width text for a subclass
 * toString and map one-letter operation codes onto ChangeAction.
 */
package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

public abstract class DataChange implements MesgConsts {
	// --- Log
	protected static final SimpleLog LOG = SimpleLog.getLog(DataChange.class);

	/**
	 * Change actions 
	 * 
	 */
	public enum ChangeAction {
	    ADD,
	    REMOVE,
	    UPDATE
	}
	
	// --- Instance fields
	
	/** Change actions. */
	protected final DataChange.ChangeAction changeAction;
	/** The element ID. */
	protected final Long elementId;
	/** The property key. */
	protected final String propertyKey;
	/** The property value. */
	protected final Object value;
	/** The start SCN. */
	protected final Long startScn;
	/** The end SCN. */
	protected final Long endScn;
	/** The transaction ID. */
	protected final String xId;
	
	// --- Constructor
	protected DataChange(ChangeAction changeAction, Long elementId, String propertyKey, Object value, Long startScn, Long endScn, String xId) {
		this.changeAction = changeAction;
		this.propertyKey = propertyKey;
		this.elementId = elementId;
		this.value = value;
		this.startScn = startScn;
		this.endScn = endScn;
		this.xId = xId;
	}

	// --- Getters

	/**
	 * @return the changeAction
	 */
	public DataChange.ChangeAction getChangeAction() {
		return changeAction;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return propertyKey;
	}
	/**
	 * @return the id
	 */
	public Long getID() {
		return elementId;
	}
	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
	/**
	 * @return the startScn
	 */
	public Long getStartSCN() {
		return startScn;
	}
	/**
	 * @return the endScn
	 */
	public Long getEndSCN() {
		return endScn;
	}
	/**
	 * @return the xId
	 */
	public String getXID() {
		return xId;
	}
	
	/**
	 * A null Long is passed on as a null String, so it pads to a full run of the pad character;
	 * otherwise its decimal text is padded.
	 */
	static public String pad(Long l, int length, char c) {
		if (l == null) {
			return pad((String)null, length, c);
		}
		else {
			return pad(l.toString(), length, c);
		}
	}
	
	/**
	 * Appends s, then the pad character until the result reaches length; for example pad("12", 5,
	 * ' ') gives "12" followed by three spaces. A longer s is returned whole, never cut, and null
	 * yields length copies of c.
	 */
	static public String pad(String s, int length, char c) {
		StringBuilder sb = new StringBuilder();
		if (s == null) {
			for (int idx = 0; idx < length; idx++) {
				sb.append(c);
			}
		}
		else {
			sb.append(s);
			for (int idx = 0; idx < length-s.length(); idx++) {
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The match is exact and case-sensitive: "I", "D" and "U" become ADD, REMOVE and UPDATE. Null
	 * or any other text, such as "i", raises IllegalArgumentException carrying a Message text.
	 */
	static public DataChange.ChangeAction translateIntoChangeAction(String s) {
		if (s == null) {
			Message msg = new Message("ERR_INPUT_NOT_NULL");
			throw new IllegalArgumentException(msg.toString());
		}
		if ("I".equals(s)) { return ChangeAction.ADD; }
		if ("D".equals(s)) { return ChangeAction.REMOVE; }
		if ("U".equals(s)) { return ChangeAction.UPDATE; }
		Message msg = new Message("ERR_INVALID_CHANGE_ACTION", s);
		throw new IllegalArgumentException(msg.toString());
	}
}
