/*
 * Defines one table column through a fluent interface: its name, mapped field, primary key flag,
 * sequence reader and size limits, with each setter returning this for chaining. Changing the
 * primary key or constructor flag on a column that is already attached asks its table to refresh
 * its lists for that column.
 */
package fi.evdeno.kauklahti;

/**
 * Column definition with a fluent interface.
 *
 */
public class Column extends TableElement {
	private String columnName;
	private boolean primaryKey;
	private SequenceReader sequenceReader;
	
	/**
	 * -1 means that width, precision and scale are not set.
	 */
	private int width = -1;
	private int precision = -1;
	private int scale = -1;
	private boolean notNull = false;
	private boolean constructor = false;
	
	public Column(String columnName) {
		// A null or empty name raises MapperException.
		checkNotNull(columnName, "columnName");
		this.columnName = columnName;
	}
	
	public Column mappedField(String mappedField) {
		super.setMappedField(mappedField);
		return this;
	}
	
	public String columnName() {
		return columnName;
	}

	public Column columnName(String columnName) {
		checkNotNull(columnName, "columnName");
		this.columnName = columnName;
		return this;
	}
	
	public boolean primaryKey() {
		return primaryKey;
	}
	
	public Column primaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
		
		// The refresh happens only for a column that is already attached to a table.
		if (table() != null) {
			table().refreshPrimaryKeyColumns(this);
		}
		return this;
	}
	
	public SequenceReader sequenceReader() {
		return sequenceReader;
	}
	
	public Column sequenceReader(SequenceReader sequenceReader) {
		this.sequenceReader = sequenceReader;
		return this;
	}
	
	public boolean constructor() {
		return constructor;
	}
	
	public Column constructor(boolean constructor) {
		this.constructor = constructor;
		
		if (table() != null) {
			table().refreshConstructorColumns(this);
		}
		return this;
	}
	
	public int width() {
		return width;
	}

	public Column width(int width) {
		this.width = width;
		return this;
	}

	public int precision() {
		return precision;
	}
	
	public Column precision(int precision) {
		this.precision = precision;
		return this;
	}
	
	public int scale() {
		return scale;
	}
	
	public Column scale(int scale) {
		this.scale = scale;
		return this;
	}
	
	public boolean notNull() {
		return notNull;
	}
	
	public Column notNull(boolean notNull) {
		this.notNull = notNull;
		return this;
	}
	
	public Column table(Table table) {
		checkNotNull(table, "table");
		// Attaching is done by the table's addColumn; a null table raises MapperException first.
		table.addColumn(this);
		return this;
	}

	public Column remove() {
		// Does nothing for a column that is not attached.
		if (table() != null) table().removeColumn(this);
		return this;
	}
	
	@Override
	public String toString() {
		return "column=" + columnName + " primary key=" + primaryKey;
	}
}
