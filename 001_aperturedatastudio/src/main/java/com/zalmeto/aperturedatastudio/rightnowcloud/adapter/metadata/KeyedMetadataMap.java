package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import java.util.HashMap;
import java.util.Set;

/**
 * Correlates objects in remote and local schemas uses the local column as the key. 
 */
public class KeyedMetadataMap {
	//Class info
	static String revision = "$Revision$";
	
	/**
	 * Local columns to remote pair.
	 */
	private final HashMap<Column, MetadataPair> entries = new HashMap<Column, MetadataPair>();

	/**
	 * Cached keys of the mapped columns, reset when the mapping changes.
	 */
	private int[] keyOrder;
	
	/**
	 * The source table.
	 */
	private final TableMetadata table;
	
	/**
	 * Create object
	 * @param local Local schema container.
	 */
	public KeyedMetadataMap(TableMetadata local) {
		this.table = local;
	}
	
	/**
	 * Adds a partial mapping for a column
	 * @param local Local column.
	 * @param remote	Schema and map containing the remote object metadata.
	 */
	public void put(Column local, MetadataPair remote) {
		// Any change drops the cached key array so getKeys rebuilds it.
		keyOrder = null;
		// Lookups depend on Column's equals and hashCode; putting the same column again replaces
		// its pair.
		entries.put(local, remote);
	}

	/**
	 * Recovers the mapping for the local column from this schema mapping.
	 * @param local Column.
	 * @return Map object or null if column is not mapped.
	 */
	public MetadataPair get(Column local) {
		return entries.get(local);
	}

	/**
	 * Recovers the mapping for the local column from this schema mapping.
	 * @param local Column index.
	 * @return Map object or null if column is not mapped.
	 */
	public MetadataPair getByIndex(int local) {
		// Returns null when the column at that index has no mapping.
		Column colum = table.getColumn(local);
		return entries.get(colum);
	}
	
	/**
	 * Returns the keys of the mapped objects.
	 * @return Array of the keys of the mapped columns. 
	 */
	public int[] getKeys() {
		// Key order follows HashMap iteration, not column order. The cached array itself is
		// returned, so callers share it until the next put.
		if(keyOrder == null) {
			Set<Column> source = entries.keySet();
			keyOrder = new int[source.size()];
			int i = 0;
			for(Column itr : source) {
				keyOrder[i++] = itr.getKey();
			}
		}

		return keyOrder;
	}
	
	/**
	 * Returns the number of mapped objects.
	 * @return Count.
	 */
	public int size() {
		return entries.size();
	}
}
