/*
 * Base for column and join mappings: holds the name of the class field an element maps and the
 * table it belongs to. setTable keeps each element in at most one table at a time.
 */
package fi.evdeno.kauklahti;

/**
 * Base table mapping class
 */
public class TableElement extends BaseConf {

    private String mappedField;
    private Table table;

    public String mappedField() {
        return mappedField;
    }

    protected void setMappedField(String mappedField) {
        this.mappedField = mappedField;
    }

    public Table table() {
        return this.table;
    }

    /**
     * Attaches this element to a table.
     */
    protected void setTable(Table table) {
        // Re-attaching to the same table or detaching with null is allowed. For example, a column
        // in table A passed to table B throws until A detaches it.
        if (table != null && this.table != null && table != this.table) {
            throw new MapperException("Element \"" + toString() + "\"  is already attached to table " + this.table.tableName()
                    + ". Remove it before adding to new Table or create another instance.");
        }
        this.table = table;
    }

    protected String formatDebug(Column[] columns) {

        if (columns == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        for (Column col : columns) {
            sb.append(col.columnName() + ",");
        }
        return sb.toString();
    }
}
