/*
 * Describes how one mapped class is filled from a named table: which columns and joins the table
 * has, and which field of the class each one feeds. The constructor reads the class's fields once.
 * Each column or join added is attached to this table, and its mapped field name must match one of
 * those fields; the match is cached by name for getField. Columns flagged as constructor or
 * primary key are also kept in separate lists, which the refresh methods resync when a flag
 * changes. Array views of the columns and joins are built on demand and discarded on every add or
 * remove.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Database table defines actual number of columns needed to map the class.
 *  Usually there is one to one mapping between table and java class. But if
 *  there is need to map multiple tables to one java class, simply create
 *  Table mapper for each required mappings.
 *  Database table is made for the purpose of defining named sequence of
 *  columns needed to populate java bean / pojo.
 */
public class Table extends BaseConf {
    private final Class mappedClass;
    private String tableName;
    private int selfJoinLevel = 1;
    /**
     * Fields resolved once in the constructor; every mapped field name of a column or join must be
     * among these.
     */
    private List<Field> classFields;
    private List<Column> columns = new ArrayList<Column>();
    private List<Join> joins = new ArrayList<Join>();
    /**
     * Built on demand by columns() and reset to null whenever a column is added or removed.
     */
    private Column columnArray[] = null;
    private Join joinArray[] = null;
    /**
     * Keyed by field name. Each column or join that names a field adds an entry here.
     */
    private Map<String, Field> fieldMap = new HashMap<String, Field>();
    private List<Column> constructorColumns = new ArrayList<Column>();
    private List<Column> primaryKeyColumns = new ArrayList<Column>();
    private FieldResolver fieldResolver = new FieldResolver();

    public Table(Class mappedClass) {
        super();
        checkNotNull(mappedClass, "mappedClass");
        this.mappedClass = mappedClass;

        // Resolved before any column is added, because cacheField checks mapped field names
        // against this list.
        this.classFields = fieldResolver
                .resolveFields(mappedClass);
    }

    public Class mappedClass() {
        return mappedClass;
    }

    public String tableName() {
        return tableName;
    }

    public Table tableName(String tableName) {
        checkNotNull(tableName, "tableName");
        this.tableName = tableName;
        return this;
    }

    public Column[] columns() {
        // Rebuilt only after a change has nulled the cache, so repeated calls return the same
        // array.
        if (columnArray == null) {
            columnArray = columns.toArray(new Column[columns.size()]);
        }
        return columnArray;
    }

    /**
     * Clears the current list, then adds each column through addColumn, so the attach and field
     * checks apply to each one in order.
     */
    public Table columns(Column... columnArray) {
        columns.clear();
        for (Column c : columnArray) {
            addColumn(c);
        }

        return this;
    }

    public Join[] joins() {
        if (joinArray == null) {
            joinArray = joins.toArray(new Join[joins.size()]);
        }
        return joinArray;
    }

    public Table joins(Join... joinArray) {
        joins.clear();
        for (Join j : joinArray) {
            addJoin(j);
        }

        return this;
    }

    public int selfJoinLevel() {
        return selfJoinLevel;
    }
    
    /**
     * How "deep" joins this table should support.
     */
    public Table selfJoinLevel(int selfJoinLevel) {
        // For example, -1 or 101 are passed to handleException; the value is still stored if that
        // call returns.
        if (selfJoinLevel<0 || selfJoinLevel>100) {
            handleException("Reasonable selfJoinLevel is between 0-100, suggested value "+selfJoinLevel);
        }
        this.selfJoinLevel = selfJoinLevel;
        return this;
    }

    void addColumn(Column c) {
        // Attaching comes first, so a column already attached to another table throws before it is
        // put into the list or caches.
        c.setTable(this);
        columns.add(c);
        cacheColumn(c);
        columnArray = null;
    }

    private void cacheColumn(Column c) {

        cacheField(c);

        if (c.constructor()) {
            constructorColumns.add(c);
        }
        if (c.primaryKey()) {
            primaryKeyColumns.add(c);
        }
    }

    private void cacheField(TableElement elem) {
        if (elem.mappedField() != null) {
            // An unknown name fails at once. For example, a column mapped to "nmae" on a class
            // with only "name" throws MapperException.
            Field f = fetchField(elem.mappedField(), classFields);
            if (f == null)
                throw new MapperException("Field " + elem.mappedField()
                        + " not found in class "
                        + this.mappedClass.getName());
            this.fieldMap.put(f.getName(), f);
        }
    }

    private void removeColumnFromCache(Column c) {
        removeFieldFromCache(c);
        if (c.constructor()) {
            constructorColumns.remove(c);
        }
        if (c.primaryKey()) {
            primaryKeyColumns.remove(c);
        }
    }

    private void removeFieldFromCache(TableElement c) {
        if (c.mappedField() != null) {
            // The cache key equals the element's mapped field name, because cacheField stored the
            // matched field under that same name.
            this.fieldMap.remove(c.mappedField());
        }
    }

    void removeColumn(Column c) {
        // Detaching comes first, so the column can later be added to another table without
        // setTable throwing.
        c.setTable(null);
        columns.remove(c);
        removeColumnFromCache(c);
        columnArray = null;
    }

    public Column getColumnByField(String fieldName) {
        // Linear scan; the first column mapped to the field wins, and null means no column maps
        // it.
        for (Column col : columns) {
            if (col.mappedField() != null && col.mappedField().equals(fieldName)) {
                return col;
            }
        }
        return null;
    }

    public Column getColumn(String columnName) {
        for (Column col : columns) {
            if (col.columnName().equals(columnName)) {
                return col;
            }
        }
        return null;
    }

    void addJoin(Join join) {
        join.setTable(this);
        joins.add(join);
        cacheField(join);
        joinArray = null;
    }

    void removeJoin(Join join) {
        join.setTable(null);
        joins.remove(join);
        removeFieldFromCache(join);
        joinArray = null;
    }

    public Join getJoin(String fieldName) {
        for (Join j : joins) {
            // Matches on the mapped field name, not on any column name.
            if (j.mappedField().equals(fieldName)) {
                return j;
            }
        }
        return null;
    }

    private Field fetchField(String name, List<Field> classFields) {

        Iterator<Field> it = classFields.iterator();
        while (it.hasNext()) {
            Field f = it.next();
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    List<Column> fetchPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    List<Column> fetchConstructorColumns() {
        return constructorColumns;
    }

    /**
     * Call after a column's constructor flag changes. The contains check stops a column already in
     * the list from being added twice.
     */
    void refreshConstructorColumns(Column column) {

        if (column.constructor()) {
            if (!constructorColumns.contains(column)) {
                constructorColumns.add(column);
            }
        } else {
            constructorColumns.remove(column);
        }
    }

    void refreshPrimaryKeyColumns(Column column) {
        if (column.primaryKey()) {
            if (!primaryKeyColumns.contains(column)) {
                primaryKeyColumns.add(column);
            }
        } else {
            primaryKeyColumns.remove(column);
        }

    }

    /**
     * Returns only fields named by a column or join added so far; any other field gives null.
     */
    Field getField(String fieldName) {
        return fieldMap.get(fieldName);
    }
    
    @Override
    public String toString() {
        return "table="+tableName+" mappedClass="+mappedClass.getName();
    }
}
