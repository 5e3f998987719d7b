/*
 * Stand-in for the Casper datasets library (net.casper.data.model): rows cached from a JDBC
 * ResultSet with a cursor. Columns are found by name (ignoring case) or by a 0-based index.
 */
package net.casper.data.model;

import java.util.List;

public class CDataRowSet {
	private final CRowMetaData metaData;
	private final List<Object[]> rows;
	private int cursor = -1;

	CDataRowSet(CRowMetaData metaData, List<Object[]> rows) {
		this.metaData = metaData;
		this.rows = rows;
	}

	public boolean next() {
		if (cursor < rows.size()) cursor++;
		return cursor < rows.size();
	}

	public int size() {
		return rows.size();
	}

	public CRowMetaData getMetaDefinition() {
		return metaData;
	}

	public Object getObject(String column) {
		return rows.get(cursor)[metaData.indexOf(column)];
	}

	public String getString(String column) {
		return asString(getObject(column));
	}

	public String getString(int column) {
		return asString(rows.get(cursor)[column]);
	}

	public Integer getInt(String column) {
		Object value = getObject(column);
		if (value == null) return null;
		if (value instanceof Number) return ((Number) value).intValue();
		if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
		return Integer.valueOf(value.toString().trim());
	}

	public Boolean getBoolean(String column) {
		Object value = getObject(column);
		if (value == null) return null;
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		String text = value.toString().trim();
		return text.equals("1") || text.equalsIgnoreCase("true");
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}
}
