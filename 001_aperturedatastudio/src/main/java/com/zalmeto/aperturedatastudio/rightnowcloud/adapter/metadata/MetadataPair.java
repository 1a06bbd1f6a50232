package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * Correlates related objects in remote and local schemas. 
 */
public class MetadataPair {
	//Class info
	static String revision = "$Revision$";

	/**
	 * One of the objects in the 'mapping'. 
	 */
	private final Adapter primary;
	
	/**
	 * The corresponding object in the 'mapping'.
	 */
	private final Column secondary;

	/**
	 * Constructs a mapping pair.
	 * 
	 * @param inbound First object of the pair.
	 * @param outbound Second object of the pair.
	 */
	public MetadataPair(Adapter inbound, Column outbound) {
		// Both references are stored as given, null included; nothing ties one side to the other.
		this.primary = inbound;
		this.secondary = outbound;
	}
	
	/**
	 * Partner in the mapping.
	 * @return The second object in the map, can be null.
	 */
	public Column getSecondary() {
		return secondary;
	}

	/**
	 * Partner in the mapping.
	 * @return The first object in the map, can be null.
	 */
	public Adapter getPrimary() {
		return primary;
	}
}
