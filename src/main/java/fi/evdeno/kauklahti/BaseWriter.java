/*
 * Reflection and join lookup helpers shared by writers. Field access forces accessibility and
 * wraps any reflection failure in MapperException.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;

/**
 * Base class with reflection helpers for writers.
 *
 */
public class BaseWriter {
	protected Integer objectKey(Object obj) {
		// Uses the identity hash, not equals or hashCode, so equal but distinct objects get
		// separate keys.
		return new Integer(System.identityHashCode(obj));
	}
	
	protected void setFieldValue(Object obj, Field field, Object value) {
		try {
			checkAccessible(field);
			field.set(obj, value);
		} catch (Exception ex) {
			throw new MapperException(ex);
		}
	}
	
	
	protected Join fetchJoin(Table table, Column foreignKeyColumn) {
		for (Join join : table.joins()) {
			for (Column col : join.foreignKeyColumns()) {
				// Matches by reference, so the column must be the same instance that is stored in
				// the join.
				if (col == foreignKeyColumn) return join;
			}
		}
		
		return null;
	}
	
	protected Column fetchReferencedColumn(Join join, Column foreignKeyColumn) {
		int i = 0;
		for (Column col : join.foreignKeyColumns()) {
			// Foreign key and referenced columns are paired by position, so index i of one matches
			// index i of the other.
			if (foreignKeyColumn == col) return join.referencedColumns()[i];
			i++;
		}
		
		return null;
	}
	
	protected Object getFieldValue(Object obj, Field field) {
		try {
			checkAccessible(field);
			return field.get(obj);
		} catch (Exception ex) {
			throw new MapperException(ex);
		}
	}

	protected void checkAccessible(Field field) {
		if (!field.isAccessible()) field.setAccessible(true);
	}
}
