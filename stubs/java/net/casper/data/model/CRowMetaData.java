/*
 * Stand-in for the Casper datasets library (net.casper.data.model): the column names of a
 * CDataRowSet, numbered from 1 as in JDBC.
 */
package net.casper.data.model;

public class CRowMetaData {
	private final String[] columnNames;

	CRowMetaData(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column - 1];
	}

	int indexOf(String column) {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(column)) return i;
		}
		throw new IllegalArgumentException("Column not found: " + column);
	}
}
