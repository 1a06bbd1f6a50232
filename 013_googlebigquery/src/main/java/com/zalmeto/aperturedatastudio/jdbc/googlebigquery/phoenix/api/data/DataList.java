package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of unnamed elements; a null entry stands for a JSON null.
 */
public class DataList extends DataElement {
	private final List<DataElement> items = new ArrayList<>();

	public DataList(String name) {
		super(name, null, null);
	}

	public void add(DataElement element) {
		items.add(element);
	}

	public int size() {
		return items.size();
	}

	public DataElement get(int i) {
		return items.get(i);
	}

	@Override
	public Object getValue() {
		return items;
	}
}
