/*
 * Describes a foreign-key link: key columns on one table matched by position to referenced columns
 * on another. It is built fluently. Setting the referenced table fills in the referenced columns
 * from its primary key, and setting the referenced columns fills in the table from the first
 * column, so either can be set first. Each setter checks the column count against the other side
 * once both are known. Whether the key columns belong to the owning table decides the direction
 * reported by parentHasForeignKey and childHasForeignKey, and childTable returns the other end.
 */
package fi.evdeno.kauklahti;

import java.util.List;

/**
 * Joins tables to each other
 */
public class Join extends TableElement {
    private Column[] foreignKeyColumns = null;
    private Table referencedTable = null;
    private Column[] referencedColumns = null;
    private boolean outerJoin = true;

    public Join(String mappedField) {
        checkNotNull(mappedField, "mappedField");
        super.setMappedField(mappedField);
    }

    /**
     * Returns the table that was joined to this table
     * @return null if not defined yet
     */
    public Table referencedTable() {
        return referencedTable;
    }

    /**
     * Referenced columns that are already set are kept, so calling referencedColumns before this
     * overrides the primary-key default.
     */
    public Join referencedTable(Table referencedTable) {
        checkNotNull(referencedTable, "referencedTable");
        this.referencedTable = referencedTable;
        initReferencedColumns();
        return this;
    }

    public boolean outerJoin() {
        return outerJoin;
    }

    public Join outerJoin(boolean outerJoin) {
        this.outerJoin = outerJoin;
        return this;
    }

    public Column[] referencedColumns() {
        return referencedColumns;
    }

    /**
     * Column[] to referenced table like prj.id
     * Referenced columns must be columns (have table)
     * @param referencedColumns where to join, default: referencedTable primarykey
     * @return join
     */
    public Join referencedColumns(Column ... referencedColumns) {
        checkColumns(referencedColumns, "referencedColumns");
        checkNumberOfColumns(foreignKeyColumns, referencedColumns);
        this.referencedColumns = referencedColumns;
        // The table is derived only when none is set yet, so a table set earlier stays even if
        // these columns belong to another table.
        initReferencedTable();
        return this;
    }

    public Column[] foreignKeyColumns() {
        return foreignKeyColumns;
    }

    /**
     * Column[] to local table like prj.lead
     * where lead_id references id in another table
     * @param columns id
     * @return join
     */
    public Join foreignKeyColumns(Column ... columns) {
        checkColumns(columns, "foreignKeyColumns");
        // For example, two key columns against a one-column referenced list fail the check. If the
        // referenced columns are still null, the check waits until they are set.
        checkNumberOfColumns(columns, referencedColumns);
        foreignKeyColumns = columns;
        return this;
    }

    private void checkColumns(Column[] columns, String property) {
        checkNotNull(columns, property);
        checkColumnTables(columns, property);
    }

    /**
     * Positions in messages count from 1. Tables are compared by reference, so all columns must
     * share the same Table instance.
     */
    private void checkColumnTables(Column[] columns, String property) {
        int i = 0;
        Table prevTable = null;
        for (Column col : columns) {
            i++;
            if (col == null) {
                handleException("Join " + mappedField() + " has null " + property + " in position " + i);
            }
            Table columnTable = col.table();
            if (columnTable == null) {
                handleException("Join " + mappedField() + " has column " + col.columnName() + " with null table");
            }
            if (prevTable != null && columnTable != prevTable) {
                handleException("All tables for " + property + " must be same. In join " + mappedField() + " found "
                        + prevTable + " and " + columnTable);
            }
            prevTable = columnTable;
        }
    }

    private void checkNumberOfColumns(Column[] foreign, Column[] referenced) {
        // Skipped while either side is still null.
        if (foreign != null && referenced != null && foreign.length != referenced.length) {
            handleException("ForeignKeyColumns length must be same as referencedColumns length. In join "
                    + mappedField() + " now " + foreign.length + " and " + referenced.length);
        }
    }

    /**
     * @param mappedField
     * @return join
     */
    public Join mappedField(String mappedField) {
        checkNotNull(mappedField, "MappedField");
        super.setMappedField(mappedField);
        return this;
    }

    // defaults to the primary key columns of the referenced table
    private void initReferencedColumns() {
        if (referencedColumns == null) {
            // The order of the primary key columns decides which key column pairs with which
            // referenced column.
            List<Column> primaryKeyColumns = referencedTable.fetchPrimaryKeyColumns();
            Column[] cols = primaryKeyColumns.toArray(new Column[primaryKeyColumns.size()]);
            checkNumberOfColumns(foreignKeyColumns, cols);
            referencedColumns = cols;
        }
    }

    private void initReferencedTable() {
        if (referencedTable == null) {
            // The first column is enough because checkColumnTables has already required all of
            // them to share one table.
            referencedTable = referencedColumns[0].table();
        }
    }

    public Join table(Table table) {
        checkNotNull(table, "table");
        // Attaching is left to table.addJoin; this method stores no field itself.
        table.addJoin(this);
        return this;
    }

    public Join remove() {
        if (table() != null) {
            table().removeJoin(this);
        }
        return this;
    }

    // only package visibility

    boolean parentHasForeignKey() {
        // Compares the owning table with the first key column's table by reference, so it needs
        // foreignKeyColumns to be set. childHasForeignKey is its exact opposite.
        return table() == foreignKeyColumns[0].table();
    }

    boolean childHasForeignKey() {
        return table() != foreignKeyColumns[0].table();
    }

    /**
     * If user holds dept_id toward department, the child is department, the referenced table. If
     * the key is child.task_id, the child is the key columns' table.
     */
    public Table childTable() {
        if (parentHasForeignKey()) {
            return referencedTable;
        }
        return foreignKeyColumns[0].table();
    }

    @Override
    public String toString() {
        // Referenced columns are printed only when a referenced table is set.
        return "mappedfield=" + mappedField() + " foreignKeys=" + formatDebug(foreignKeyColumns) + " referencedTable="
                + (referencedTable == null ? "null"
                : referencedTable.tableName() + " referencedColumns=" + formatDebug(referencedColumns));
    }
}
