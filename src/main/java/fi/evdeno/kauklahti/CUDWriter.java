/*
 * Turns an object graph into ordered INSERT, UPDATE and DELETE statements with positional
 * parameters. write walks the graph from the root through the table's joins and asks the
 * OperationResolver for each object's operation. It records one CUDWriterRow per object in a map
 * keyed by identity hash, so each object is visited once and cycles stop. During the walk it
 * copies key values between related rows and object fields, and it orders the rows by which side
 * holds the foreign key. writeCUD then renders each row as SQL text and parameters.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CUDWriter extends BaseWriter {
	private static Logger logger = Logger.getLogger(CUDWriter.class);
	
	/**
	 * Returned for skipped objects; callers only read from it.
	 */
	private static final List<CUDWriterRow> EMPTY_RESULT = new ArrayList<CUDWriterRow>(0);

	List<WriterResult> write(Object obj, Table table, OperationResolver resolver) {
		Map<Integer,CUDWriterRow> iterated = new HashMap<Integer,CUDWriterRow>();
		// A fresh visited map per call, so objects written in one call are not skipped in the
		// next.
		List<CUDWriterRow> tempResults = fetchCUDObjects(obj, table, iterated, resolver);
		
		return writeCUD(tempResults);
	}
	
	private List<WriterResult> writeCUD(List<CUDWriterRow> tempResults) {
		ArrayList<WriterResult> writerResults = new ArrayList<WriterResult>(tempResults.size());
		
		for (CUDWriterRow tempResult : tempResults) {
			// Rows whose operation is none of these three add no statement.
			if (tempResult.getOperation() == Operation.INSERT) {
				writerResults.add(writeInsert(tempResult.getTable(), tempResult.getColumnValues()));
			} else if (tempResult.getOperation() == Operation.UPDATE) {
				writerResults.add(writeUpdate(tempResult.getTable(), tempResult.getColumnValues()));
			} else if (tempResult.getOperation() == Operation.DELETE) {
				writerResults.add(writeDelete(tempResult.getTable(), tempResult.getColumnValues()));
			}
		}
		
		return writerResults;
	}
	
	protected WriterResult writeDelete(Table table, List<CUDWriterColumn> columns) {
		// Only primary key columns go into the WHERE clause, so the row needs at least one primary
		// key column.
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table.tableName());
		List<Object> params = new ArrayList<Object>();
		
		sql.append(" WHERE ");
		addPrimaryKeyCriteria(columns, sql, params);
		
		return constructWriterResult(sql, params);
	}

	
	protected WriterResult writeUpdate(Table table, List<CUDWriterColumn> columns) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.tableName()).append(" SET ");
		StringBuilder columnSql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		// Every column, keys included, is set; null values are written as a literal null and not
		// bound. Example: id=5, name=null, qty=2 gives "UPDATE T SET id= ?,name= null,qty= ? WHERE
		// id=?" with params [5, 2, 5].
		for (CUDWriterColumn columnValue : columns) {
			addSeparator(columnSql, ",");
			
			if (columnValue.getValue() == null) {
				columnSql.append(columnValue.getColumn()).append("= null");					
			} else {
				columnSql.append(columnValue.getColumn()).append("= ?");
				params.add(columnValue.getValue());
			}
		}
		
		sql.append(columnSql);
		
		sql.append(" WHERE ");
		addPrimaryKeyCriteria(columns, sql, params);
		
		return constructWriterResult(sql, params);
	}

	protected WriterResult writeInsert(Table table, List<CUDWriterColumn> columns) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").
			append(table.tableName()).append('(');
		StringBuilder columnSql = new StringBuilder();
		StringBuilder valueSql = new StringBuilder();
		
		List<Object> params = new ArrayList<Object>(columns.size());
		
		for (CUDWriterColumn columnValue : columns) {
			// Columns with null values are left out of the statement. Example: id=null, name="a"
			// gives "INSERT INTO T(name) VALUES (?)" with params ["a"].
			if (columnValue.getValue() != null) {
				addSeparator(columnSql, ",");
				addSeparator(valueSql, ",");
				
				columnSql.append(columnValue.getColumn());
				valueSql.append('?');
				params.add(columnValue.getValue());
			}
		}
		
		sql.append(columnSql).append(") VALUES (").
			append(valueSql).append(')');
		
		return constructWriterResult(sql, params);
	}

	private void addSeparator(StringBuilder stringBuilder, String separator) {
		// The separator is added only when something precedes it, so the first item has none.
		if (stringBuilder.length() > 0) stringBuilder.append(separator);
	}
	
	//---helper methods
	
	protected void addPrimaryKeyCriteria(List<CUDWriterColumn> columnValues, StringBuilder sql,
			List<Object> params) {
		StringBuilder pkSql = new StringBuilder();
		
		for (CUDWriterColumn columnValue : columnValues) {
			if (columnValue.isPrimaryKey()) {
				addSeparator(pkSql, " AND ");
				
				// Key params are appended after any SET params, which matches the placeholder
				// order in the final SQL.
				pkSql.append(columnValue.getColumn()).append("=?");
				params.add(columnValue.getValue());
			}
		}
		
		sql.append(pkSql);
	}
	
	protected WriterResult constructWriterResult(StringBuilder sql, List<Object> params) {
		// Parameters are formatted only when info logging is enabled.
		if (logger.isInfoEnabled()) logWriterResult(sql, params);
		
		Object[] paramArray = params.toArray(new Object[params.size()]);
		
		return new WriterResult(sql.toString(), paramArray);
	}

	private void logWriterResult(StringBuilder sql, List<Object> params) {
		logger.info(sql);
		
		StringBuffer sbParams = new StringBuffer();
		for (Object param : params) {
			sbParams.append(param.toString()).append(' ');
		}
		logger.info(sbParams);
	}
	
	//--- refresh keys methods
	
	private List<CUDWriterRow> fetchCUDObjects(Object obj, Table table,
			Map<Integer,CUDWriterRow> iterated, OperationResolver resolver) {
		// A collection is expanded element by element; any other object is handled as one
		// hierarchy.
		if (obj instanceof Collection) {
			return fetchCUDObjectsInCollection(obj, table, iterated, resolver);
		} else {
			return fetchCUDObjectsInHierarchy(obj, table, iterated, resolver);
		}
	}
	
	private List<CUDWriterRow> fetchCUDObjectsInCollection(Object obj, Table table,
			Map<Integer,CUDWriterRow> iterated, OperationResolver resolver) {
		List<CUDWriterRow> resultList = new ArrayList<CUDWriterRow>();
		
		List<CUDWriterRow> childTempResultList = new ArrayList<CUDWriterRow>();
		for (Object collObj : (Collection) obj) {
			List<CUDWriterRow> hierarchyObjects = fetchCUDObjectsInHierarchy(
					collObj, table, iterated, resolver);
			
			// When an element's first row is for this table and it has further rows, only its own
			// row is added now; its child rows are appended after all elements. Example: two
			// orders with one line each become [O1, O2, L1, L2] instead of [O1, L1, O2, L2].
			if (currentTableFirstInHierarchy(table, hierarchyObjects)) {
				// keep child rows to be executed after all collection rows
				childTempResultList.addAll(hierarchyObjects.subList(1, hierarchyObjects.size()));
				
				resultList.add(hierarchyObjects.get(0));
			} else {
				resultList.addAll(hierarchyObjects);
			}
		}
		
		resultList.addAll(childTempResultList);
		
		return resultList;
	}

	private boolean currentTableFirstInHierarchy(Table table, List<CUDWriterRow> hierarchyObjects) {
		// A single row has no child rows to defer; tables are compared by reference.
		return hierarchyObjects.size() > 1 &&
			hierarchyObjects.get(0).getTable() == table;
	}
	
	private List<CUDWriterRow> fetchCUDObjectsInHierarchy(Object obj, Table table,
			Map<Integer,CUDWriterRow> iterated, OperationResolver resolver) {
		Operation operation = resolver.resolve(obj);
		if (!shouldHandle(obj, iterated, operation)) return EMPTY_RESULT;
		// A join without a child table contributes nothing.
		if (table == null) return EMPTY_RESULT;
		
		ArrayList<CUDWriterRow> resultList = new ArrayList<CUDWriterRow>();
		
		// has own value
		CUDWriterRow cudObject = createTempResult(obj, operation, table);
		resultList.add(cudObject);
		
		// Marked visited before its joins are walked, so a child that points back to this object
		// is skipped instead of recursing.
		updateIterated(cudObject, iterated);

		// joined values
		addJoins(obj, iterated, operation, table, resultList, resolver);
		
		return resultList;
	}

	private boolean shouldHandle(Object obj, Map<Integer,CUDWriterRow> iterated,
			Operation operation) {
		if (obj == null) return false;
		if (operation == Operation.IGNORE) return false;
		
		// if already iterated, won't do it again
		if (iterated.containsKey(objectKey(obj))) return false;
		
		return true;
	}
	
	private void updateIterated(CUDWriterRow cudObject, Map<Integer,CUDWriterRow> iterated) {
		Integer key = objectKey(cudObject.getMappedObject());
		iterated.put(key, cudObject);
	}
	
    private CUDWriterRow fetchIteratedResult(Object obj, Map<Integer,CUDWriterRow> iterated) {
		if (obj == null) return null;
		
		Integer key = objectKey(obj);
		return iterated.get(key);
	}
	
	private void addJoins(Object parent, Map<Integer,CUDWriterRow> iterated,
			Operation operation, Table table, ArrayList<CUDWriterRow> resultList,
			OperationResolver resolver) {
		for (Join join : table.joins()) {
			Field field = table.getField(join.mappedField());
			Object childObj = getFieldValue(parent, field);
			
			if (childObj != null) {
				List<CUDWriterRow> childResults = fetchCUDObjects(childObj,
						join.childTable(), iterated, resolver);
				
				// Runs after the child rows exist in the iterated map, so copyNewValuesIntoResults
				// can find and update them.
				refreshRefKeys(parent, table, childObj, iterated, join);
				
				addJoinedChildrenInCorrectPosition(operation, resultList, join, childResults);
			}
		}
	}
	
	private void refreshRefKeys(Object parent, Table parentTable, Object child,
			Map<Integer,CUDWriterRow> iterated, Join join) {
		// If the child holds the foreign key, the parent's referenced values go into the child's
		// key columns; otherwise the child's referenced values go into the parent's. Values are
		// read from object fields, which checkSequence may already have filled.
		if (join.childHasForeignKey()) {
			Object[] parentValues = fetchValues(parent, parentTable, join.referencedColumns());
			
			copyNewValuesIntoResults(parentValues, join.foreignKeyColumns(), child, iterated);
		} else {
			Object[] childValues = fetchValues(child, join.referencedTable(), join.referencedColumns());
			
			copyNewValuesIntoResults(childValues, join.foreignKeyColumns(), parent, iterated);
		}
	}

	private Object[] fetchValues(Object obj, Table table, Column[] columns) {
		Object[] values = new Object[columns.length];
		
		int i = 0;
		for (Column col : columns) {
			// Columns without a mapped field are skipped without advancing i, so their slots stay
			// null at the end of the array.
			if (col.mappedField() != null) {
				Field field = table.getField(col.mappedField());
				Object value = getFieldValue(obj, field);
				
				values[i++] = value;
			}
		}
		
		return values;
	}
	
	private void copyNewValuesIntoResults(Object[] values, Column[] columns, Object target,
			Map<Integer,CUDWriterRow> iterated) {
		// For a collection target, each element's row and fields are updated by recursion.
		if (target instanceof Collection) {
			for (Object collObj : (Collection) target) {
				copyNewValuesIntoResults(values, columns, collObj, iterated);
			}
		}
		
		CUDWriterRow targetResult = fetchIteratedResult(target, iterated);
		if (targetResult != null) {
			// Values and columns are paired by index.
			for (int i = 0; i < values.length; i++) {
				String columnName = columns[i].columnName();
				
				Object value = values[i];
				// Both the pending row and the object's field are updated, so later reads of the
				// field see the new key.
				updateColumnValue(targetResult, columnName, value);
		
				updateFields(target, columnName, value, targetResult.getTable());
			}
		}
	}

	private void updateColumnValue(CUDWriterRow targetResult, String columnName, Object value) {
		for (CUDWriterColumn colValue : targetResult.getColumnValues()) {
			// Names here are compared case-insensitively, and only the first match is updated.
			if (colValue.getColumn().toLowerCase().equals(columnName.toLowerCase())) {
				colValue.setValue(value);
				return;
			}
		}
	}

	private void updateFields(Object target, String columnName, Object value,
			Table targetTable) {
		for (Column col : targetTable.columns()) {
			// Names here must match exactly; every matching mapped column gets its field set.
			if (col.columnName().equals(columnName) && col.mappedField() != null) {
				Field targetField = targetTable.getField(col.mappedField());
					
				setFieldValue(target, targetField, value);
			}
		}
	}
	
	private void addJoinedChildrenInCorrectPosition(Operation operation, ArrayList<CUDWriterRow> resultList,
			Join join, List<CUDWriterRow> childResults) {
		if (executeChildFirst(operation, join)) {
			// Prepending puts the child rows before the parent row and before any rows already
			// added for earlier joins.
			resultList.addAll(0, childResults);
		} else {
			resultList.addAll(childResults);
		}
	}
	
	private boolean executeChildFirst(Operation operation, Join join) {
		// execute child before parent if parent has fk to child (on insert),
		// or child has fk to parent (on delete)
		
		return (operation == Operation.INSERT && join.parentHasForeignKey()) ||
			(operation == Operation.DELETE && join.childHasForeignKey());
	}
	
	//--- helper methods
	
	private CUDWriterRow createTempResult(Object obj, Operation operation, Table table) {
		CUDWriterRow cudObject = new CUDWriterRow(obj, table, operation);
		
		// One value per table column, in table column order, which fixes the column order of the
		// statements.
		for (Column column : table.columns()) {
			addColumnToTempResult(cudObject, column);
		}
		
		return cudObject;
	}

	private void addColumnToTempResult(CUDWriterRow cudObject, Column column) {
		Object value = null;

		if (column.mappedField() != null) {
			Field field = cudObject.getTable().getField(column.mappedField());
			
			Object obj = cudObject.getMappedObject();
			
			value = resolveFieldValue(obj, field);
			
			// in case was not set earlier
			if (value == null) value = checkSequence(cudObject, column, field, obj);
		}
		
		cudObject.getColumnValues().add(new CUDWriterColumn(column.columnName(),
				value, column.primaryKey()));
	}

	private Object resolveFieldValue(Object obj, Field field) {
		Object value = getFieldValue(obj, field);
		
		if (value != null && value instanceof Enum) {
			// Enum values are stored as their toString() text.
			value = value.toString();
		}
		
		return value;
	}

	private Object checkSequence(CUDWriterRow cudObject, Column column,
			Field field, Object obj) {
		if (column.sequenceReader() != null && column.mappedField() != null) {
			// The read value is also written into the object's field, so refreshRefKeys can later
			// copy it into related rows.
			Object value = column.sequenceReader().readSequence(obj, column.mappedField());
			
			logger.info("read sequence value " + value + " for table " +
				cudObject.getTable().tableName() + " column " +
				column.columnName());
			
			setFieldValue(obj, field, value);
			
			return value;
		}
		
		return null;
	}
}
