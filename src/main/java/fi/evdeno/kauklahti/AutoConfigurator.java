/*
 * Builds a Table mapping for a class from its reflected fields. Fields whose type (or, for
 * collections, element type) matches the join regex become joins, and all other fields become
 * columns. config adds all columns first and then builds joins. While it builds the joins it keeps
 * the table in tablesInConfig and calls config recursively for joined classes, so classes that
 * refer to each other reuse the table already in progress. The protected resolve methods give
 * default names and keys and can be overridden.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AutoConfigurator extends BaseWriter {
	private static Logger logger = Logger.getLogger(AutoConfigurator.class);
	
	/**
	 * Set from the constructor argument; matches() is used, so the regex must match the whole
	 * class name, package included.
	 */
	private Pattern joinClassPattern = null;
	
	private FieldResolver fieldResolver = new FieldResolver();
	
	// tables of the classes whose joins are being configured, for classes that reference each other
	private Map<Class, Table> tablesInConfig = new HashMap<Class, Table>();

	public AutoConfigurator(String joinClassRegex) {
		setJoinClassRegex(joinClassRegex);
	}
	
	public void setJoinClassRegex(String joinClassRegex) {
		joinClassPattern = Pattern.compile(joinClassRegex);
	}
	
	// Builds the table mapping for the class, configuring joined classes recursively
	public Table config(Class targetClass) {
		List<Field> fields = fieldResolver.resolveFields(targetClass);
		
		String tableName = resolveTableName(targetClass);
		logger.info("table=" + tableName + " class=" + targetClass.getName());
		
		Table table = new Table(targetClass).tableName(tableName);
		
		List<Column> columns = constructColumns(targetClass, fields);
		// Columns are set on the table before joins are built, so fetchColumns can find and reuse
		// existing columns when it resolves foreign keys.
		Column[] columnArray = columns.toArray(new Column[columns.size()]);
		table.columns(columnArray);
		
		// Registering before constructJoins lets a joined class that points back (A to B to A) get
		// this partly built table instead of recursing forever; it is removed afterwards, so a
		// later config call builds a fresh table.
		tablesInConfig.put(targetClass, table);
		List<Join> joins = constructJoins(targetClass, fields, table);
		tablesInConfig.remove(targetClass);
		Join[] joinArray = joins.toArray(new Join[joins.size()]);
		table.joins(joinArray);
		
		return table;
	}
	
	private List<Column> constructColumns(Class targetClass, List<Field> fields) {
		List<Column> result = new ArrayList<Column>();
		
		// Construct columns
		for (Field field : fields) {
			if (!shouldHandle(targetClass, field)) continue;
			
			// Non-join fields become columns here; join fields are handled in the second pass
			// after every column exists.
			if (!isJoined(targetClass, field)) {
				Column col = resolveColumn(targetClass, field);
				
				if (col != null) result.add(col);
			}
		}
		
		return result;
	}
	
	private List<Join> constructJoins(Class targetClass, List<Field> fields, Table table) {
		List<Join> result = new ArrayList<Join>();
		
		for (Field field : fields) {
			if (!shouldHandle(targetClass, field)) continue;
			
			if (isJoined(targetClass, field)) {
				Join join = resolveJoin(targetClass, field, table);
			
				if (join != null) result.add(join);
			}
		}
		
		return result;
	}
	
	//--- flexible resolver methods
	
	protected boolean shouldHandle(Class targetClass, Field field) {
		// Subclasses can return false to skip a field in both passes; the default handles every
		// field.
		return true;
	}
	
	protected String resolveTableName(Class targetClass) {
		String className = targetClass.getName();
		// Keeps the text after the last dot, e.g. "a.b.Order" gives "Order"; a name with no dot
		// gives index 0 and stays whole.
		return className.substring(className.lastIndexOf(".") + 1);
	}
	
	protected SequenceReader resolveSequenceReader(Class targetClass, Field field) {
		// With no reader, CUDWriter leaves a null key value null.
		return null;
	}
	
	protected boolean resolveIsPrimaryKey(Class targetClass, Field field) {
		// By default only a field named exactly "id" is a primary key.
		return field.getName().equals("id");
	}

	protected String resolveColumnName(Class targetClass, Field field) {
		return field.getName();
	}
	
	private boolean isJoined(Class target, Field field) {
		// For a collection field the declared element type decides, so List<Line> is tested as
		// Line.
		Class fieldActualType = resolveActualType(field);
		return isJoined(target, field, fieldActualType);
	}
	
	protected boolean isJoined(Class target, Field field, Class fieldClass) {
		return joinClassPattern.matcher(fieldClass.getName()).matches();
	}
	
	/**
	 * Resolves the joined table in three cases: a self-join reuses the current table, a class
	 * already being configured further up reuses its partial table, and anything else is
	 * configured recursively.
	 */
	private Table configJoinedTable(Class targetClass, Table table, Class fieldActualType) {
		Table joinedTable;
		// protect against self referencing tables
		if (targetClass.equals(fieldActualType)) {
			joinedTable = table;
		} else if (tablesInConfig.containsKey(fieldActualType)) {
			joinedTable = tablesInConfig.get(fieldActualType);
		} else {
			joinedTable = config(fieldActualType);
		}
		
		return joinedTable;
	}
	
	protected Column resolveColumn(Class targetClass, Field field) {
		String columnName = resolveColumnName(targetClass, field);
		boolean isPrimaryKey = resolveIsPrimaryKey(targetClass, field);
		SequenceReader sequenceReader = resolveSequenceReader(targetClass, field);
		String mappedField = field.getName();
		
		Column column = new Column(columnName).mappedField(mappedField).
			primaryKey(isPrimaryKey).sequenceReader(sequenceReader);
		logger.info("column=" + columnName + " field=" + mappedField +
			" primaryKey=" + isPrimaryKey + " sequenceReader=" + sequenceReader);
		
		return column;
	}
	
	protected Join resolveJoin(Class targetClass, Field field, Table currentTable) {
		// The joined table is resolved before the foreign key columns, so those columns can be
		// looked up on it.
		Class fieldActualType = resolveActualType(field);
		
		Table joinedTable = configJoinedTable(targetClass, currentTable, fieldActualType);
		
		Table referencedTable = resolvedReferencedTable(targetClass, field,
				currentTable, joinedTable);
		
		// the foreign key lives on the side that is not referenced
		Table foreignKeyTable = currentTable == referencedTable ? joinedTable : currentTable;
		
		String[] fkColumnNames = resolveForeignKeyColumnNames(targetClass, field,
				foreignKeyTable, referencedTable);
		// Reuses an existing column of that name or adds a new one to the foreign key table.
		Column[] foreignKeyColumns = fetchColumns(foreignKeyTable, fkColumnNames);
		
		Column[] referencedColumns = resolveReferencedColumns(targetClass, field,
				currentTable, joinedTable);
		
		String mappedField = field.getName();
			
		Join join = new Join(mappedField).foreignKeyColumns(foreignKeyColumns).
			referencedTable(referencedTable);
		
		// Referenced columns are set only when a subclass resolves them; the default gives none.
		if (referencedColumns != null) join.referencedColumns(referencedColumns);
		
		logger.info("AutoConfigurator created Join: " + join.toString());
		return join;
	}
	
	protected Table resolvedReferencedTable(Class targetClass, Field field, Table currentTable,
			Table joinedTable) {
		// a collection field means the joined rows reference the current table
		if (Collection.class.isAssignableFrom(field.getType())) return currentTable;
		
		return joinedTable;
	}
	
	protected Column[] resolveReferencedColumns(Class targetClass, Field field,
			Table currentTable, Table joinedTable) {
		return null;
	}
	
	protected String[] resolveForeignKeyColumnNames(Class targetClass, Field field,
			Table foreignKeyTable, Table referencedTable) {
		// Lower-cases only the first character and appends "_id", e.g. table "OrderLine" gives
		// "orderLine_id".
		String tableName = referencedTable.tableName().substring(0, 1).toLowerCase() +
			referencedTable.tableName().substring(1);
		return new String[] {tableName + "_id"};
	}
	
	//--- helper methods
	
	private Column[] fetchColumns(Table table, String[] columnNames) {
		// Reusing the table's own Column instance matters because BaseWriter.fetchJoin compares
		// columns by reference; a missing name becomes a new column attached to the table.
		int i = 0;
		Column[] columns = new Column[columnNames.length];
		
		for (String columnName : columnNames) {
			Column column = table.getColumn(columnName);
			if (column == null) {
				column = new Column(columnName).table(table);
			}
				
			columns[i++] = column;
		}
		return columns;
	}
	
	private Class resolveActualType(Field field) {
		if (Collection.class.isAssignableFrom(field.getType())) {
			return resolveCollectionType(field);
		} else {
			return field.getType();
		}
	}
	
	private Class resolveCollectionType(Field field) {
		// The collection field must be declared with a type argument such as List<Line>; the first
		// argument is taken as the element class.
		ParameterizedType type = (ParameterizedType) field.getGenericType();

		return (Class) type.getActualTypeArguments()[0];
	}
}
