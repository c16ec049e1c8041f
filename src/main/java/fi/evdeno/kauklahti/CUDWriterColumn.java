/*
 * Holds the name, value and primary key flag of one column in a pending row; the value can be
 * changed within the package, so copied keys can be written into rows that already exist.
 */
package fi.evdeno.kauklahti;

public class CUDWriterColumn {
	private String column;
	private boolean primaryKey;
	private Object value;

	CUDWriterColumn(String column, Object value, boolean primaryKey) {
		this.column = column;
		this.value = value;
		this.primaryKey = primaryKey;
	}

	public String getColumn() {
		return column;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public Object getValue() {
		return value;
	}

	void setValue(Object value) {
		this.value = value;
	}
}
