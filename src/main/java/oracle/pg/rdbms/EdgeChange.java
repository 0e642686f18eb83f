/*
 * An immutable DataChange for an edge that adds the edge label and the svid and dvid values,
 * created only through getInstance because the constructor is private. Its toString renders a
 * one-line summary with fixed-width SCN, XID and element ID columns.
 */
package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;

public final class EdgeChange extends DataChange {
	// --- Log
	protected static final SimpleLog LOG = SimpleLog.getLog(EdgeChange.class);

	// --- Instance fields
	private final String edgeLabel;
	private final Long svid;
	private final Long dvid;
	
	
	// --- Constructor
	private EdgeChange(DataChange.ChangeAction changeAction, Long elementId, String propertyKey, Object value, Long startScn, Long endScn, String xId, String edgeLabel, Long svid, Long dvid) {
		super (changeAction, elementId, propertyKey, value, startScn, endScn, xId);
		this.edgeLabel = edgeLabel;
		this.svid = svid;
		this.dvid = dvid;
	}

	static public EdgeChange getInstance(DataChange.ChangeAction changeAction, Long elementId, String propertyKey, Object value, Long startScn, Long endScn, String xId, String edgeLabel, Long svid, Long dvid) {
		return new EdgeChange(changeAction, elementId, propertyKey, value, startScn, endScn, xId, edgeLabel, svid, dvid);
	}
			
	// --- Getters
	
	/**
	 * @return the edgeLabel
	 */
	public String getEdgeLabel() {
		return edgeLabel;
	}
	/**
	 * @return the svid
	 */
	public Long getSVID() {
		return svid;
	}
	/**
	 * @return the dvid
	 */
	public Long getDVID() {
		return dvid;
	}
	
	// --- Various
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// ADD prints [I], REMOVE prints [D], and any other action prints [U], the same letters
		// translateIntoChangeAction reads.
		if (changeAction == DataChange.ChangeAction.ADD) {
			sb.append("[I]");
		}
		else if (changeAction == DataChange.ChangeAction.REMOVE) {
			sb.append("[D]");
		}
		else {
			sb.append("[U]");			
		}
		
		// SCNs pad to 12 characters and the XID and element ID to 24, so short values line up in
		// columns while longer ones push later fields right. A null in those four prints as
		// blanks, but SVID, DVID, key and label print "null".
		sb.append(" SSCN=").append(pad(startScn, 12, ' '))
		.append(" ESCN=").append(pad(endScn, 12, ' '))
		.append(" XID=").append(pad(xId, 24, ' '))
		.append(" EID=").append(pad(elementId, 24, ' '))
		.append(" SVID=").append(svid)
		.append(" DVID=").append(dvid)
		.append(" Key=").append(propertyKey)
		.append(" Value=").append(OraclePropertyGraph.getStringForObj(this.value))
		.append(" LBL=").append(edgeLabel);
		return sb.toString();
	}	
	
}
