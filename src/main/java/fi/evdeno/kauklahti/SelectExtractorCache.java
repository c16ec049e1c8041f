/*
 * Remembers the objects built during one extraction so that a row repeating a table's primary key
 * gets the existing instance back. Objects are filed per table under an Integer hash of their
 * primary key values, and a slot holds either one ObjectWrapper or, once two keys share a hash, a
 * list of them. A lookup confirms a hit by comparing the stored key values, so a hash collision
 * never returns the wrong object. Tables without primary key columns never produce a hit.
 */
package fi.evdeno.kauklahti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectExtractorCache {

  /**
   * Keeps the column values an object was built from, so that on a hash hit the real key values
   * can be compared.
   */
  private class ObjectWrapper {
    private Map<Column, Object> values;
    private Object obj;

    public ObjectWrapper(Object obj, Map<Column, Object> values) {
      this.values = values;
      this.obj = obj;
    }
  }

  /**
   * Table to (key hash to ObjectWrapper, or to a List of ObjectWrappers when hashes collide).
   */
  private HashMap<Table, HashMap<Object, Object>> extracted = new HashMap<Table, HashMap<Object, Object>>();

  /**
   * Meant to follow a missed get; for a table without primary key columns the key is null and the
   * object is filed under the null key, which get never reads.
   */
  void add(Table table, Object obj, Map<Column, Object> values) {
    ObjectWrapper objectWrapper = new ObjectWrapper(obj, values);
    HashMap<Object, Object> tableObjectsMap = fetchTableObjectsMap(table);
    Integer key = constructKey(table, values);
    Object extractedObj = tableObjectsMap.get(key);
    if (extractedObj == null) {
      tableObjectsMap.put(key, objectWrapper);                    
    } else if (extractedObj instanceof List) {
      ((List)extractedObj).add(objectWrapper);
    } else {
      List list = new ArrayList(2);
      list.add(extractedObj);
      list.add(objectWrapper);
      tableObjectsMap.put(key, list);
    }
  }

  private HashMap<Object, Object> fetchTableObjectsMap(Table table) {
    HashMap<Object, Object> tableObjectsMap = extracted.get(table);

    if (tableObjectsMap == null) {
      tableObjectsMap = new HashMap<Object, Object>();
      extracted.put(table, tableObjectsMap);
    }
    return tableObjectsMap;
  }

  Object get(Table table, Map<Column, Object> values) {
    HashMap<Object, Object> tableObjectsMap = extracted.get(table);
    if (tableObjectsMap == null) {
      return null;
    }

    Object key = constructKey(table, values);
    if (key == null) { // null if table does not have primary key columns
      return null;
    }

    Object extractedObject = tableObjectsMap.get(key);

    if (extractedObject == null) {
      return null;
    }

    if (extractedObject instanceof List) {
      return fetchObjectByPrimaryKey((List) extractedObject, table, values);
    } else {
      ObjectWrapper wrapper = (ObjectWrapper) extractedObject;
      return equalsByPrimaryKeys(table, wrapper.values, values) ? wrapper.obj : null;
    }
  }

  private Object fetchObjectByPrimaryKey(List<ObjectWrapper> list, Table table, Map<Column, Object> values) {
    for (ObjectWrapper listObject : list) {
      if (equalsByPrimaryKeys(table, listObject.values, values)) return listObject.obj;
    }
    return null;
  }

  /**
   * A null on either side counts as unequal, so rows with a null key value never match each other.
   */
  private boolean equalsByPrimaryKeys(Table table, Map<Column, Object> values1, Map<Column, Object> values2) {
    for (Column col : table.fetchPrimaryKeyColumns()) {
      Object value1 = values1.get(col);
      Object value2 = values2.get(col);
      if (value1 == null || value2 == null || !value1.equals(value2)) return false;
    }
    return true;
  }

  /**
   * One key column uses its value's hashCode; several use Arrays.hashCode in key-column order,
   * e.g. values 1 and 2 give 31*(31*1+1)+2 = 994.
   */
  private Integer constructKey(Table table, Map<Column, Object> columnValues) {
    List<Column> pkColumns = table.fetchPrimaryKeyColumns();
    if (pkColumns.size() == 0) {
      return null;
    } else if (pkColumns.size() == 1) {
      return columnValues.get(pkColumns.get(0)).hashCode();
    } else {
      Object[] valueArray = new Object[pkColumns.size()];
      for (int i = 0; i < valueArray.length; i++) valueArray[i] = columnValues.get(pkColumns.get(i));
      return Arrays.hashCode(valueArray);
    }
  }
}
