/*
 * Holds one pending statement: the mapped object, its table, the operation and the column values
 * that CUDWriter fills in. getColumnValues returns the live list, which callers add to and update
 * in place.
 */
package fi.evdeno.kauklahti;

import java.util.ArrayList;
import java.util.List;

/**
 * Unit for CUD manipulation.
 *
 */
public class CUDWriterRow {
	private Operation operation = null;
	private List<CUDWriterColumn> columnValues = new ArrayList<CUDWriterColumn>();
	/**
	 * CUDWriter uses this object's identity hash as the key for tracking visited objects.
	 */
	private Object mappedObject = null;
	private Table table = null;
	
	CUDWriterRow(Object mappedObject, Table table, Operation operation) {
		this.table = table;
		this.mappedObject = mappedObject;
		this.operation = operation;
	}
	
	Operation getOperation() {
		return operation;
	}
	
	Table getTable() {
		return table;
	}
	
	List<CUDWriterColumn> getColumnValues() {
		return columnValues;
	}
	
	Object getMappedObject() {
		return mappedObject;
	}
	
	void setMappedObject(Object mappedObject) {
		this.mappedObject = mappedObject;
	}
}
