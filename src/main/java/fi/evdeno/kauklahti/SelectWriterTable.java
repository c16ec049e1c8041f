/*
 * One node of the flattened join tree: the table, the parent node and the join it was reached by
 * (both null for the root), and the alias used for it in the SQL; the fields are set only in the
 * constructor.
 */
package fi.evdeno.kauklahti;

public class SelectWriterTable {

  private Table table;
  private SelectWriterTable parent;
  private Join parentJoin;
  private String selectTableName;

  SelectWriterTable(Table table, SelectWriterTable parent, Join parentJoin, String selectTableName) {
    this.table = table;
    this.parent = parent;
    this.parentJoin = parentJoin;
    this.selectTableName = selectTableName;
  }

  public String getSelectTableName() {
    return selectTableName;
  }

  public Table getTable() {
    return table;
  }

  SelectWriterTable getParent() {
    return parent;
  }

  Join getParentJoin() {
    return parentJoin;
  }
}
