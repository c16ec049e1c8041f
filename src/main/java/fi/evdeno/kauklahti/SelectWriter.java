/*
 * Builds a SELECT statement for a root table and the tables reachable through its joins.
 * fetchTables walks the joins depth first, producing a flat list in which each SelectWriterTable
 * records its parent, the join that reached it, and an alias. writeSelectColumns lists every
 * column of every entry in that order, qualified by alias, and writeFromSql adds one join clause
 * per parent and child pair. A TableCounter shared across the walk limits self-join depth and
 * numbers repeated table names, and the protected methods let subclasses change parts of the
 * statement.
 */
package fi.evdeno.kauklahti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SelectWriter extends BaseWriter {

  protected static final Logger logger = Logger.getLogger(SelectWriter.class);

  protected static final List<SelectWriterTable> EMPTY_RESULT = new ArrayList<SelectWriterTable>(0);

  String write(Table table) {
    List<SelectWriterTable> tables = fetchTables(table);
    return writeSelectSql(tables);
  }

  // template method
  protected String writeSelectSql(List<SelectWriterTable> tables) {
    StringBuilder columnSql = writeSelectColumns(tables);
    StringBuilder fromSql = writeFromSql(tables);

    // The finished SQL is logged at info level before it is returned.
    StringBuilder result = new StringBuilder("SELECT ").append(columnSql).append(" FROM ").append(fromSql);
    logger.info(result);
    return result.toString();
  }

  /**
   * Column order here is the order SelectExtractor reads values back in, so the two must stay in
   * step.
   */
  protected StringBuilder writeSelectColumns(List<SelectWriterTable> tables) {
    StringBuilder columnSql = new StringBuilder();
    for (SelectWriterTable tempTable : tables) {
      String tableName = tempTable.getSelectTableName();
      for (Column column : tempTable.getTable().columns()) {
        if (columnSql.length() > 0) columnSql.append(',');
        columnSql.append(tableName).append('.').append(column.columnName());
      }
    }
    return columnSql;
  }

  /**
   * The root's alias begins the FROM clause; each later table enters only through a join clause on
   * its parent.
   */
  protected StringBuilder writeFromSql(List<SelectWriterTable> tables) {
    StringBuilder fromSql = new StringBuilder();
    fromSql.append(tables.get(0).getSelectTableName());
    int i = 0;
    for (SelectWriterTable table : tables) {
      // i becomes the index just after the current table, where the search for its children
      // starts, since children always follow their parent.
      i++;
      for (Join join : table.getTable().joins()) {
        SelectWriterTable joined = fetchJoinedTable(tables, table, join, i);
        if (joined != null) {
          fromSql.append(writeFromJoinSql(table, join, joined));
        }
      }
    }
    return fromSql;
  }

  /**
   * Matched by identity of both join and parent; returns null when shouldHandle pruned that join.
   */
  private SelectWriterTable fetchJoinedTable(List<SelectWriterTable> tables, SelectWriterTable parent, Join join, int startIndex) {
    for (int i = startIndex; i < tables.size(); i++) {
      SelectWriterTable table = tables.get(i);
      if (table.getParentJoin() == join && table.getParent() == parent) {
        return table;
      }
    }
    return null;
  }

  private StringBuilder writeFromJoinSql(SelectWriterTable parent, Join join, SelectWriterTable joined) {
    StringBuilder result = new StringBuilder();
    if (join.outerJoin()) {
      result.append(" left outer");
    }
    // The child appears under its real table name followed by its alias, e.g. " left outer join T
    // T_1 on (...)".
    result.append(" join ").append(joined.getTable().tableName()).append(' ').append(joined.getSelectTableName()).append(" on (");
    result.append(writeFromJoinOn(parent, joined, join));
    result.append(')');
    return result;
  }

  /**
   * Foreign-key and referenced columns are paired by position. parentHasForeignKey decides which
   * side gets the foreign-key column, and two pairs yield "p.a=c.x and p.b=c.y".
   */
  private StringBuilder writeFromJoinOn(SelectWriterTable parent, SelectWriterTable child, Join join) {
    String parentTableName = parent.getSelectTableName();
    String childTableName = child.getSelectTableName();
    StringBuilder result = new StringBuilder();
    int i = 0;
    for (Column column : join.foreignKeyColumns()) {
      Column refC = join.referencedColumns()[i++];
      String parentColumnName = null;
      String childColumnName = null;
      if (join.parentHasForeignKey()) {
        parentColumnName = column.columnName();
        childColumnName = refC.columnName();
      } else {
        parentColumnName = refC.columnName();
        childColumnName = column.columnName();
      }
      // i was already incremented, so the separator is written from the second pair onward.
      if (i > 1) {
        result.append(" and ");
      }
      result.append(parentTableName).append('.').append(parentColumnName).append('=').append(childTableName).append('.').append(childColumnName);
    }

    return result;
  }

  /**
   * A fresh counter per call makes aliases and self-join counts start over for each statement.
   */
  protected List<SelectWriterTable> fetchTables(Table table) {
    return fetchTables(table, null, null, new TableCounter());
  }

  /**
   * Pre-order: a table is added and counted before its joined tables are walked, so every parent
   * precedes its descendants in the list.
   */
  protected List<SelectWriterTable> fetchTables(Table table, SelectWriterTable parent, Join parentJoin, TableCounter counter) {
    if (!shouldHandle(table, parent, parentJoin, counter)) {
      return EMPTY_RESULT;
    }

    ArrayList<SelectWriterTable> resultList = new ArrayList<SelectWriterTable>();
    SelectWriterTable writerTable = new SelectWriterTable(table, parent, parentJoin, resolveSelectTableName(table, counter));

    resultList.add(writerTable);
    // Counting after the alias is resolved gives the first occurrence the bare name and the second
    // the suffix _1.
    counter.addCount(table);

    addJoinedTables(writerTable, counter, resultList);
    return resultList;
  }

  /**
   * A join back to the same table is limited by selfJoinLevel; any other join is skipped when the
   * grandparent or any higher ancestor already declares that same join.
   */
  private boolean shouldHandle(Table table, SelectWriterTable parent, Join parentJoin, TableCounter counter) {
    if (table == null) return false;
    if (parent != null) {
      if (parent.getTable() == table) {
          return shouldHandleSelfJoin(table, counter);
      } else {
        return !joinHandledBefore(parent.getParent(), parentJoin);
      }
    }
    return true;
  }

  private boolean joinHandledBefore(SelectWriterTable table, Join join) {
    while(table != null) {
      for (Join j : table.getTable().joins()) {
        if (join == j) return true;
      }
      table = table.getParent();
    }
    return false;
  }

  /**
   * count is how many times the table has been added so far in the whole walk. With selfJoinLevel
   * 1, the root gives count 1, so one self-joined copy is added, and the next gives count 2, which
   * stops.
   */
  private boolean shouldHandleSelfJoin(Table table, TableCounter counter) {
    int count = counter.fetchTableCount(table);
    if (count > table.selfJoinLevel()) {
      return false;
    }
    return true;
  }

  /**
   * Counted by name, so different Table objects with the same name still get distinct aliases: T,
   * then T_1, T_2.
   */
  private String resolveSelectTableName(Table table, TableCounter counter) {
    String tableName = table.tableName();
    int count = counter.fetchTableNameCount(table);
    if (count == 0) {
      return tableName;
    }
    return tableName + "_" + count;
  }

  private void addJoinedTables(SelectWriterTable table, TableCounter counter, ArrayList<SelectWriterTable> resultList) {
    for (Join join : table.getTable().joins()) {
      List<SelectWriterTable> childResults = fetchTables(join.childTable(), table, join, counter);
      resultList.addAll(childResults);
    }
  }

  /**
   * Keeps two counts: by Table instance for the self-join limit and by table name for alias
   * numbering.
   */
  protected class TableCounter {

    private Map<String, Integer> tableNameCount = new HashMap<String, Integer>();
    private Map<Table, Integer> tableCount = new HashMap<Table, Integer>();

    private void addCount(Table table) {
      addCount(table, tableCount);
      addCount(table.tableName(), tableNameCount);
    }

    private void addCount(Object key, Map map) {
      Integer instances = (Integer) map.get(key);
      if (instances == null) {
        instances = new Integer(1);
      } else {
        instances = instances + 1;
      }
      map.put(key, instances);
    }

    private int fetchTableCount(Table table) {                     
      return fetchCount(table, tableCount);
    }

    private int fetchTableNameCount(Table table) {
      return fetchCount(table.tableName(), tableNameCount);
    }

    private int fetchCount(Object key, Map map) {
      Integer i = (Integer) map.get(key);
      if (i == null) return 0;
      return i;
    }
  }
}
