/*
 * A plain pair of strings, such as an ID with its display name. Its helper copies only the values,
 * in list order, into a new list.
 */
package com.norvatro.shopmanagement;

import java.util.ArrayList;

public class KeyValue {
	public String key;
	public String value;

	public KeyValue() {
	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static ArrayList<String> convertToValueList(ArrayList<KeyValue> list) {
		ArrayList<String> values = new ArrayList<String>();
		for (KeyValue item : list) {
			values.add(item.value);
		}
		return values;
	}
}
