/*
 * Turns the Java type of a mapped field into an SQL column type string for create-table
 * statements. getColumnType sorts the field's declared class into one category by exact class
 * match, then passes the Column to that category's method, which reads width, precision or scale
 * from it. The protected category methods can be overridden by a subclass installed through
 * DatabaseWriter.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Responsible for converting java types to database columns
 * 
 * @see DatabaseWriter#setColumnTypeConverter(ColumnTypeConverter)
 */
public class ColumnTypeConverter {

	private static Logger logger = Logger.getLogger(ColumnTypeConverter.class);
	
	/**
	 * VARCHAR width used when a column's width is -1.
	 */
	public static final int DEFAULT_WIDTH = 1000;
	
	/**
	 * Matching compares the declared class with equals, so a subclass or any type not listed here,
	 * such as an enum or Character, falls to the VARCHAR branch. Boolean fields are given
	 * whole-number columns.
	 */
	protected String getColumnType(Table table, Column column, Field field) {
		String columnType = null;

		Class<?> fieldType = field.getType();
		if ( String.class.equals(fieldType) )
			columnType = getCharType(column);
		else if ( (byte.class.equals(fieldType) || Byte.class.equals(fieldType))
				|| (short.class.equals(fieldType) || Short.class.equals(fieldType))
				|| (int.class.equals(fieldType) || Integer.class.equals(fieldType))
				|| (long.class.equals(fieldType) || Long.class.equals(fieldType)) )
			columnType = getWholeNumberType(column);
		else if ( float.class.equals(fieldType) || Float.class.equals(fieldType)
				|| double.class.equals(fieldType) || Double.class.equals(fieldType)
				|| BigDecimal.class.equals(fieldType) )
			columnType = getDecimalNumberType(column);
		else if ( Clob.class.equals(fieldType) )
			columnType = getClobType(column);
		else if ( byte[].class.equals(fieldType) || Blob.class.equals(fieldType) )
			columnType = getBlobType(column);
		else if ( Date.class.equals(fieldType) )
			columnType = getDateType(column);
		else if ( Time.class.equals(fieldType) )
			columnType = getTimeType(column);
		else if ( Timestamp.class.equals(fieldType) || java.util.Date.class.equals(fieldType) )
			columnType = getTimeStampType(column);
		else if ( boolean.class.equals(fieldType) || Boolean.class.equals(fieldType) )
			columnType = getWholeNumberType(column);
		else
			columnType = getCharType(column);
		
		return columnType;
	}

	protected String getTimeType(Column column) {
		return "TIME";
	}

	protected String getTimeStampType(Column column) {
		return "TIMESTAMP";
	}

	protected String getDateType(Column column) {
		return "DATE";
	}

	private String getClobType(Column column) {
		return "CLOB";
	}

	private String getBlobType(Column column) {
		return "BLOB";
	}

	/**
	 * A value of -1 in either precision or scale means it is not set. For example, precision 10
	 * with scale 2 gives NUMBER(10,2), while precision 10 with scale -1 gives FLOAT.
	 */
	protected String getDecimalNumberType(Column column) {
		int precision = column.precision();
		int scale = column.scale();
		if (precision == -1 || scale == -1 )
			return "FLOAT";
		else
			return "NUMBER("+precision+","+scale+")";
	}

	/**
	 * Precision 5 gives NUMBER(5), and precision -1 gives INTEGER.
	 */
	protected String getWholeNumberType(Column column) {
		int precision = column.precision();
		if (precision == -1 )
			return "INTEGER";
		else
			return "NUMBER("+precision+")";
	}

	/**
	 * Width -1 is replaced by DEFAULT_WIDTH with a warning, giving VARCHAR(1000). Any other width,
	 * 0 included, is used unchanged.
	 */
	protected String getCharType(Column column) {
		int width = column.width();
		if ( width == -1 ) {
			logger.warn("Width for VARCHAR not defined, using "+DEFAULT_WIDTH);
			width = DEFAULT_WIDTH;
		}
		return "VARCHAR("+width+")";
	}
}
