/*
 * Holds one table found while walking joins, together with the join and parent table it was
 * reached through. Both are null for the starting table.
 */
package fi.evdeno.kauklahti;

public class DatabaseWriterTable {

	private Table table;
	private Join parentJoin;
	private Table parentTable;
	
	DatabaseWriterTable(Table table, Join parentJoin, Table parentTable) {
		this.table = table;
		this.parentJoin = parentJoin;
		this.parentTable = parentTable;
	}

	public Table getTable() {
		return table;
	}

	public Join getParentJoin() {
		return parentJoin;
	}

	public Table getParentTable() {
		return parentTable;
	}

}
