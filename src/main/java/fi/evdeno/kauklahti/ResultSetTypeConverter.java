/*
 * Reads one result-set column as the Java type of the target field, choosing the JDBC getter by
 * exact class match. Types that are not listed fall back to getObject. A subclass can override
 * getObject and be installed on SelectExtractor.
 */
package fi.evdeno.kauklahti;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Converts jdbc types to java types
 * 
 * @see SelectExtractor#setResultSetTypeConverter(ResultSetTypeConverter)
 */
public class ResultSetTypeConverter {

	/**
	 * column is a JDBC index starting at 1. Primitive getters return 0 or false for SQL NULL, so
	 * for example a NULL read for an int field would be Integer 0 without the wasNull check below.
	 */
	protected Object getObject(Class fieldType, ResultSet rs, int column) throws SQLException {
        // Exactly one getter runs below, so wasNull afterwards reports on this column; no other
        // read may come between the getter and that check.
        Object value = null;
        // Because matching is exact, a java.util.Date field receives a Timestamp, which is a
        // subclass and so can be assigned to it.
        if ( String.class.equals(fieldType) )
            value = rs.getString(column);
        else if ( byte.class.equals(fieldType) || Byte.class.equals(fieldType) )
        	value = new Byte(rs.getByte(column));
        else if ( short.class.equals(fieldType) || Short.class.equals(fieldType) )
        	value = new Short(rs.getShort(column));
        else if ( int.class.equals(fieldType) || Integer.class.equals(fieldType) )
        	value = new Integer(rs.getInt(column));
        else if ( long.class.equals(fieldType) || Long.class.equals(fieldType) )
        	value = new Long(rs.getLong(column));
        else if ( float.class.equals(fieldType) || Float.class.equals(fieldType) )
        	value = new Float(rs.getFloat(column));
        else if ( double.class.equals(fieldType) || Double.class.equals(fieldType)
        		// Number is read as Double
        		|| Number.class.equals(fieldType) )
        	value = new Double(rs.getDouble(column));
        else if ( byte[].class.equals(fieldType) )
            value = rs.getBytes(column);
        else if ( Date.class.equals(fieldType) )
            value = rs.getDate(column);
        else if ( Time.class.equals(fieldType) )
            value = rs.getTime(column);
        else if ( Timestamp.class.equals(fieldType) || java.util.Date.class.equals(fieldType) )
            value = rs.getTimestamp(column);
        else if ( BigDecimal.class.equals(fieldType) )
        	value = rs.getBigDecimal(column);
        else if ( Blob.class.equals(fieldType) )
        	value = rs.getBlob(column);
        else if ( Clob.class.equals(fieldType) )
        	value = rs.getClob(column);
        else if (boolean.class.equals(fieldType) || Boolean.class.equals(fieldType)) {
            // The boolean is autoboxed, so value is never null here and the wasNull check can
            // still turn it into null.
            value = rs.getBoolean(column);
        }
        else
        	value = rs.getObject(column);
        
        // If value was null, it should be null even for primitives (like int)
        if ( value != null && rs.wasNull() ) 
            value = null;
        
        // At this point an SQL NULL is returned as null for every type, primitives included.
        return value;
    }
	
}
