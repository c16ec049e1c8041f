/*
 * Generates create-table and drop-table statements for a table and for every table reachable
 * through its joins. fetchTables walks the joins depth first and records each table with the join
 * and parent it was reached through. It orders the list so that a table referenced by a foreign
 * key comes before the table that holds the key. writeCreate then builds one statement per table
 * from its columns, primary key and foreign keys, and writeDrop emits the same list in reverse.
 * Column types come from a ColumnTypeConverter that can be replaced.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseWriter extends BaseWriter {

	private ColumnTypeConverter columnTypeConverter = new ColumnTypeConverter();
	
	/**
	 * Returned for a null table or an already visited one. It is one list shared by all calls, and
	 * the callers shown here only read from it or reorder it.
	 */
	protected static final List<DatabaseWriterTable> EMPTY_RESULT = new ArrayList<DatabaseWriterTable>(0);

	/**
	 * @param table
	 * @return ddl
	 */
	List<String> writeCreate(Table table) {
		// A fresh visited set on each call lets every top-level request walk the whole join graph.
		List<DatabaseWriterTable> tables = fetchTables(table, new HashSet<Table>(), null, null);
		return writeCreate(tables);
	}

	/**
	 * @param table
	 * @param iterated for preventing looping in tables that have joins to themselves
	 * @param parentTable
	 * @param parentJoin
	 * @return the table and its joined tables in creation order
	 */
	private List<DatabaseWriterTable> fetchTables(Table table, Set<Table> iterated, Table parentTable, Join parentJoin) {
		// Skipping visited tables means a self-join or a cycle yields each table once, keeping the
		// parent join of the first path that reached it.
		if ( table == null || iterated.contains(table) ) {
			return EMPTY_RESULT;
		}
		else {
			ArrayList<DatabaseWriterTable> resultList = new ArrayList<DatabaseWriterTable>();
			DatabaseWriterTable databaseWriterTable = new DatabaseWriterTable(table, parentJoin, parentTable);
			resultList.add(databaseWriterTable);
			// The table is marked visited before recursing, so a join leading back to it stops
			// there.
			iterated.add(table);
			addJoinedTables(table, iterated, resultList);
			return resultList;
		}
	}
	
	/**
	 * The whole subtree of each child is placed before or after the parent. For example, if user
	 * holds dept_id toward department, the result is [department, user]. If child holds task_id
	 * toward task, the result is [task, child].
	 */
	private void addJoinedTables(Table table, Set<Table> iterated, ArrayList<DatabaseWriterTable> resultList) {
		for (Join join : table.joins()) {
			List<DatabaseWriterTable> childResults = fetchTables(join.childTable(), iterated, table, join);
			if ( join.parentHasForeignKey() ) {
				// add child tables first so that the parent can reference them
				resultList.addAll(0, childResults);				
			}
			else {
				// add child tables last so that the child tables can reference this table id
				resultList.addAll(childResults);
			}
		}
	}

	/**
	 * Each table gets its own ColumnHelper, so duplicate detection and key lists stay separate per
	 * table. Example output: create table user(id INTEGER not null,dept_id INTEGER, primary key
	 * (id),foreign key (dept_id) references department(id)).
	 */
	protected List<String> writeCreate(List<DatabaseWriterTable> tables) {
        List<String> result = new ArrayList<String>(tables.size());
        for (DatabaseWriterTable writerTable : tables) {
            Table table = writerTable.getTable();
	        ColumnHelper columnHelper = new ColumnHelper();
	        
	        writeColumns(writerTable, columnHelper);
	        
	        writeForeignKeys(writerTable, columnHelper);
	        
	        StringBuilder createTable = new StringBuilder("create table ").append(table.tableName()).append('(').append(columnHelper.columns);
	
	        if ( columnHelper.primaryKeys.length() > 0 ) {
	        	createTable.append(',').append(" primary key (").append(columnHelper.primaryKeys).append(')');
	        }
	        
	        if ( columnHelper.foreignKeys.length() > 0 ) {
	        	createTable.append(',').append(columnHelper.foreignKeys);
	        }
	            
	        createTable.append(')');
	            
	        result.add(createTable.toString());
        }
		
		return result;
	}
	
	private void writeColumns(DatabaseWriterTable writerTable, ColumnHelper columnHelper) {
		Table table = writerTable.getTable();
		for (Column column : table.columns()) {
			String columnType = resolveColumnType(writerTable, table, column);
		    // A repeated column name is written only once, because ColumnHelper skips names it has
		    // already seen.
		    columnHelper.writeColumn(column.columnName(), columnType, column.notNull());
		    if ( column.primaryKey() ) {
		    	columnHelper.addPrimaryKey(column.columnName());
		    }
		}
	}

	/**
	 * A column with a mapped field takes its type from that field on its own table. A column
	 * without one takes its type from the mapped field of the column it references. If fetchJoin
	 * finds a join of this table for the column, that join's child table is used. Otherwise the
	 * parent join's referenced table is used.
	 */
	private String resolveColumnType(DatabaseWriterTable writerTable, Table table, Column column) {
		Field field = null;
		if ( column.mappedField() != null ) {
			field = table.getField(column.mappedField());
		}
		else {
			Join parentJoin = writerTable.getParentJoin();
			Join join = fetchJoin(table, column);
			if ( parentJoin == null || join != null ) {
				// must fetch from joins
				Column referencedColumn = fetchReferencedColumn(join, column);
				field = join.childTable().getField(referencedColumn.mappedField());
			}
			else {
				// must fetch from parent table using join reference
				Table referencedTable = parentJoin.referencedTable();
				Column referencedColumn = fetchReferencedColumn(parentJoin, column);
        		field = referencedTable.getField(referencedColumn.mappedField());
			}
		}
		return columnTypeConverter.getColumnType(table, column, field);
	}

	/**
	 * A table collects foreign keys from two sources. One is the join it was reached through, when
	 * the key columns sit on this child. The other is each of its own joins in which this table
	 * holds the key.
	 */
	private void writeForeignKeys(DatabaseWriterTable writerTable, ColumnHelper columnHelper) {
		Join parentJoin = writerTable.getParentJoin();
		Table table = writerTable.getTable();
		
		// child.task_id references task(id)
		// this child table holds the foreign key to its parent
		if ( parentJoin != null && parentJoin.childHasForeignKey() ) {
			writeForeignKey(parentJoin, columnHelper);
		}
		
		// user references department
		for (Join join : table.joins()) {
			if ( join.parentHasForeignKey() ) {
				writeForeignKey(join, columnHelper);
			}
		}
	}

	/**
	 * @param join
	 * @param columnHelper
	 */
	private void writeForeignKey(Join join, ColumnHelper columnHelper) {
		// Key columns and referenced columns are listed in array order and so paired by position,
		// which relies on Join keeping both arrays the same length.
		StringBuilder foreignKeyColumns = new StringBuilder();
		StringBuilder referencedColumns = new StringBuilder();
		// task.child_id references task(id)
		for (Column column : join.foreignKeyColumns()) {
			columnHelper.append(foreignKeyColumns, column.columnName());
		}
		for (Column column : join.referencedColumns()) {
			columnHelper.append(referencedColumns, column.columnName());
		}
		
		StringBuilder foreignKey = new StringBuilder("foreign key (").append(foreignKeyColumns).append(") references ").append(join.referencedTable().tableName()).append('(').append(referencedColumns).append(')');
		columnHelper.addForeignKey(foreignKey.toString());
	}
	
	/**
	 * Collects the comma-separated column definitions, primary key names and foreign key clauses
	 * for one table. writtenColumns ensures each column name is defined only once.
	 */
	private class ColumnHelper {
		private StringBuilder columns = new StringBuilder();
		private Set<String> writtenColumns = new HashSet<String>();
		private StringBuilder foreignKeys = new StringBuilder();
		private StringBuilder primaryKeys = new StringBuilder();

		private void writeColumn(String columnName, String columnType, boolean notNull) {
			if ( !writtenColumns.contains(columnName) ) {
				writtenColumns.add(columnName);
				StringBuilder writtenColumn = new StringBuilder(columnName).append(' ').append(columnType);
				if (notNull)
					writtenColumn.append(" not null");
				append(columns, writtenColumn);
	        }
		}

		private void addPrimaryKey(String primaryKey) {
			append(primaryKeys, primaryKey);
		}

		private void addForeignKey(String foreignKey) {
			append(foreignKeys, foreignKey);
		}

		private void append(StringBuilder list, String item) {
			append(list, new StringBuilder(item));
		}

		/**
		 * A comma is added only between items, so the first item has no leading separator.
		 */
		private void append(StringBuilder list, StringBuilder item) {
			if ( list.length() > 0 )
				list.append(',');
			list.append(item);
		}
	}

	/**
	 * The new converter applies to every later writeCreate call on this writer.
	 */
	void setColumnTypeConverter(ColumnTypeConverter columnTypeConverter) {
		this.columnTypeConverter = columnTypeConverter;
	}

	/**
	 * Uses the same traversal as writeCreate, so the drop order is exactly the creation order
	 * reversed.
	 */
	List<String> writeDrop(Table table) {
		List<DatabaseWriterTable> tables = fetchTables(table, new HashSet<Table>(), null, null);
		// reverse to drop child tables first
		Collections.reverse(tables);
		return writeDrop(tables);
	}

	/**
	 * @param tables
	 * @return drop statements
	 */
	protected List<String> writeDrop(List<DatabaseWriterTable> tables) {
		// Produces one plain drop table statement per entry, in list order.
		List<String> result = new ArrayList<String>(tables.size());
        for (DatabaseWriterTable writerTable : tables) {
            StringBuilder dropTable = new StringBuilder("drop table ").append(writerTable.getTable().tableName());
            result.add(dropTable.toString());
        }
		return result;
	}

	
}
