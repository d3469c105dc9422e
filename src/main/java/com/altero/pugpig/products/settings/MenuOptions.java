/*
 * Holds menu entries both in insertion order for list display and by id for lookup, and add writes
 * to both so they stay in step. A duplicate id appends a second list entry, but the map keeps only
 * the newer item.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuOptions {
	private List<Item> list = new ArrayList<Item>();
	private Map<String, Item> map = new HashMap<String, Item>();

	public void add(Item item) {
		list.add(item);
		map.put(item.id, item);
	}

	public void add(String id, String content) {
		add(new Item(id, content));
	}
	
	public Item get(String id) {
		return map.get(id);
	}
	
	public Item get(int index) {
		return list.get(index);
	}

	public  List<Item> list() {
		return list;
	}

	public  Map<String, Item> map() {
		return map;
	}
	
	
	static public class Item {
		public String id;
		public String content;
	
		public Item(String id, String content) {
			this.id = id;
			this.content = content;
		}
		
		@Override
		public String toString() {
			// ArrayAdapter shows an item's toString as the row text, so content is what the list
			// displays.
			return content;
		}
	}
}
