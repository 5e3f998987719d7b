/*
 * Stand-in for the Casper datasets library (net.casper.data.model), which no registry serves:
 * only the members the app calls. It caches the rows of a JDBC ResultSet in memory.
 */
package net.casper.data.model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CDataCacheDBAdapter {
	private final CDataRowSet rowSet;

	private CDataCacheDBAdapter(CDataRowSet rowSet) {
		this.rowSet = rowSet;
	}

	/** Reads every row of the result set; the name, primary key columns and the map are not used here. */
	public static CDataCacheDBAdapter loadData(ResultSet rs, String name, String[] primaryKeyColumns, Map<?, ?> map) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		String[] columns = new String[md.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = md.getColumnLabel(i + 1);
		}
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			rows.add(row);
		}
		return new CDataCacheDBAdapter(new CDataRowSet(new CRowMetaData(columns), rows));
	}

	public CDataRowSet getAll() {
		return rowSet;
	}
}
