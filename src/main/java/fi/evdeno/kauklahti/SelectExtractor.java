/*
 * Turns the rows of a joined result set into object graphs. fetchTables yields the same ordered
 * table list that writeSelectColumns uses to list columns, so each table's columns form one
 * consecutive block of the row. For each row, one object is built or reused per block, with a
 * per-extraction SelectExtractorCache returning an existing instance for a repeated primary key.
 * Each child object is then attached to its parent object from the same row through the field
 * mapped by the child's parent join. Only the first block's objects become result entries, and a
 * root is skipped only when its key equals the last root's, so a root's rows must be adjacent.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts data from result set.
 *
 */
public class SelectExtractor extends SelectWriter {

  /**
   * Reads column values converted to the target field type; the package-private setter can replace
   * it.
   */
  private ResultSetTypeConverter resultSetTypeConverter = new ResultSetTypeConverter();

  void setResultSetTypeConverter(ResultSetTypeConverter resultSetTypeConverter) {
    this.resultSetTypeConverter = resultSetTypeConverter;
  }

  /**
   * A new cache per call means object reuse happens only within one extraction; any failure comes
   * out as a MapperException.
   */
  List<Object> extract(ResultSet resultSet, Table rootTable) {
    try {
      SelectExtractorCache cache = new SelectExtractorCache();
      LinkedList<Object> result = new LinkedList<Object>();
      List<SelectWriterTable> tables = fetchTables(rootTable);
      while (resultSet.next()) {
        extractResultSetRow(resultSet, result, tables, cache);
      }
      return result;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new MapperException(ex);
    }
  }

  /**
   * JDBC columns are 1-based. If the root table has 3 columns and its child 2, the root reads 1..3
   * and the child 4..5; col advances even for a null block so later blocks stay aligned.
   */
  private void extractResultSetRow(ResultSet resultSet, LinkedList<Object> result, List<SelectWriterTable> tables, SelectExtractorCache cache) throws Exception {
    int col = 1;
    // Indexed in step with tables; an entry stays null when that table's block was all null in
    // this row, for example an outer join with no match.
    Object[] rowObjects = new Object[tables.size()];
    int i = 0;
    for (SelectWriterTable writerTable : tables) {
      Table table = writerTable.getTable();
      Object rowObject = constructRowObject(resultSet, table, col, cache);
      col += table.columns().length;
      if (rowObject != null) {
        // Index 0 is the root because fetchTables adds a table before any of its joined tables.
        if (i == 0) {
          addRoot(result, rowObject, table);
        } else {
          addChildObject(rowObject, writerTable, tables, rowObjects);
        }
        rowObjects[i] = rowObject;
      }

      i++;
    }
  }

  /**
   * Returns null when every column in the block is null; a cached object is returned as it is,
   * without refilling its fields from this row.
   */
  private Object constructRowObject(ResultSet resultSet, Table table, int colIndex, SelectExtractorCache cache) throws Exception {
    Class rowClass = table.mappedClass();
    Map<Column, Object> values = fetchValues(resultSet, table, colIndex);
    if (values.size() == 0) return null;

    // Looking up before constructing lets later rows with the same key reuse one instance, so
    // children from several rows gather on the same parent.
    Object alreadyAdded = cache.get(table, values);
    if (alreadyAdded != null) {
      return alreadyAdded;
    }

    Object rowObject = construct(rowClass, table, values);
    fillValues(rowObject, table, values);
    cache.add(table, rowObject, values);

    return rowObject;
  }

  /**
   * The parent sits earlier in tables, so its object for this row is already in rowObjects when
   * the child is handled.
   */
  private void addChildObject(Object rowObject, SelectWriterTable writerTable, List<SelectWriterTable> tables, Object[] rowObjects) throws Exception {
    SelectWriterTable parentWriterTable = writerTable.getParent();
    int parentIndex = tables.indexOf(parentWriterTable);
    Object parent = rowObjects[parentIndex];

    // The join's mapped field belongs to the parent's table, so it is resolved there.
    String parentMappedField = writerTable.getParentJoin().mappedField();
    Field parentField = parentWriterTable.getTable().getField(parentMappedField);
    Object parentValue = getFieldValue(parent, parentField);

    // A collection-typed field receives the child as an element; any other field is assigned the
    // child directly, replacing an earlier value.
    if (Collection.class.isAssignableFrom(parentField.getType())) {
      if (parentValue == null) {
        addToNewCollection(parent, parentField, rowObject);
      } else {
        addToExistingCollection((Collection) parentValue, rowObject);
      }
    } else {
      super.setFieldValue(parent, parentField, rowObject);
    }
  }

  private Collection addToNewCollection(Object parent, Field parentField, Object childObject) throws Exception {
    Collection newCollection = createCollection(parentField.getType());
    newCollection.add(childObject);
    checkAccessible(parentField);
    parentField.set(parent, newCollection);
    return newCollection;
  }

  /**
   * The List and Set interfaces are swapped for ArrayList and HashSet; any other type needs a
   * public no-argument constructor.
   */
  protected Collection createCollection(Class type) throws Exception {
    if (type.equals(List.class)) {
      type = ArrayList.class;
    } else if (type.equals(Set.class)) {
      type = HashSet.class;
    } else if (type.equals(Map.class)) {
      type = HashMap.class;
    }
    return (Collection) constructWithDefaultConstructor(type);
  }

  /**
   * Compares by identity rather than equals, so a cached child reached again on a later row is not
   * added twice, while distinct but equal objects are each kept.
   */
  private void addToExistingCollection(Collection collection, Object obj) throws Exception {
    Iterator it = collection.iterator();
    while (it.hasNext()) {
      Object collObj = it.next();
      if (collObj == obj) {
        return;
      }
    }
    collection.add(obj);
  }

  /**
   * Only non-null values are in the map, so a null column leaves the field at its default; columns
   * without a mapped field are skipped here.
   */
  private void fillValues(Object obj, Table table, Map<Column, Object> map) {
    for (Column col : map.keySet()) {
      if (col.mappedField() != null) {
        Field field = table.getField(col.mappedField());
        updateFieldValue(obj, field, map.get(col));
      }
    }
  }

  /**
   * Each column consumes exactly one index, null or not. Mapped columns are converted to their
   * field's type, while unmapped ones are read raw so they can still serve as key values in the
   * cache.
   */
  private Map<Column, Object> fetchValues(ResultSet resultSet, Table table, int colIndex) throws SQLException {
    Map<Column, Object> map = new HashMap<Column, Object>();
    for (Column col : table.columns()) {
        Object value = null;
        if (col.mappedField() != null) {
          Field field = table.getField(col.mappedField());
          value = resultSetTypeConverter.getObject(field.getType(), resultSet, colIndex);
        } else {
          value = resultSet.getObject(colIndex);
        }
        if (value != null) {
          map.put(col, value);
        }
        colIndex++;
      }
    return map;
  }

  /**
   * Enum fields get the constant matching the value; all other values are set unchanged.
   */
  private void updateFieldValue(Object obj, Field field, Object value) {
    try {
      Class<?> fieldType = field.getType();
      if (value != null && fieldType.isEnum()) {
        value = getEnumValue(fieldType, value);
      }

      setFieldValue(obj, field, value);
    } catch (Exception ex) {
      throw new MapperException("Error in setting value for " + obj.getClass().getName() + "." + field.getName(), ex);
    }
  }

  /**
   * The value must equal a constant's toString text exactly; with no match the result is null, and
   * the field is then set to null.
   */
  private Object getEnumValue(Class<?> clazz, Object value) {
    Object[] constants = clazz.getEnumConstants();
    for (Object constant : constants) {
      if (constant.toString().equals(value)) {
        return constant;
      }
    }
    return null;
  }

  /**
   * Only the last root is compared, so a root whose rows are split by another root's rows is
   * appended a second time.
   */
  private Object addRoot(LinkedList<Object> result, Object obj, Table table) {
    if (!result.isEmpty() && primaryKeyEquals(obj, result.getLast(), table)) {
      return result.getLast();
    }
    result.add(obj);
    return obj;
  }

  /**
   * Key columns with a mapped field are compared by field value; key columns without one are
   * compared through the parent object reached by their join.
   */
  private boolean primaryKeyEquals(Object obj1, Object obj2, Table table) {
    List<Column> pkColumns = table.fetchPrimaryKeyColumns();
    for (Column pkColumn : pkColumns) {
      if (pkColumn.mappedField() == null) {
        if (!foreignKeysEqual(obj1, obj2, table, pkColumn)) return false;
      } else if (!primaryKeysEqual(obj1, obj2, table, pkColumn)) {
        return false;
      }
    }
    return true;
  }

  private boolean primaryKeysEqual(Object obj1, Object obj2, Table table, Column pkColumn) {
    Field field = table.getField(pkColumn.mappedField());
    Object field1Value = getFieldValue(obj1, field);
    Object field2Value = getFieldValue(obj2, field);
    if (notMatch(field1Value, field2Value)) {
      return false;
    }
    return true;
  }

  /**
   * If no join covers the column it counts as equal; if either object lacks the parent it counts
   * as unequal.
   */
  private boolean foreignKeysEqual(Object obj1, Object obj2, Table table, Column foreignKeyColumn) {
    Join join = fetchJoin(table, foreignKeyColumn);
    if (join != null) {
      Field refField = table.getField(join.mappedField());
      Object parent1 = getFieldValue(obj1, refField);
      Object parent2 = getFieldValue(obj2, refField);
      if (parent1 == null || parent2 == null) return false;

      Table parentTable = join.referencedTable();

      Column referencedColumn = fetchReferencedColumn(join, foreignKeyColumn);

      Field parentField = parentTable.getField(referencedColumn.mappedField());
      Object field1Value = getFieldValue(parent1, parentField);
      Object field2Value = getFieldValue(parent2, parentField);
      if (notMatch(field1Value, field2Value)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null on either side counts as a mismatch, so two null keys never match.
   */
  private boolean notMatch(Object field1Value, Object field2Value) {
    return field1Value == null || field2Value == null || !field1Value.equals(field2Value);
  }

  private Object constructWithDefaultConstructor(Class aClass) {
    try {
      return aClass.getConstructor((Class[]) null).newInstance((Object[]) null);
    } catch (Exception ex) {
      throw new MapperException(aClass.getName() + " could not be instantiated with default constructor.", ex);
    }
  }

  /**
   * A table with constructor columns is built through a constructor taking those columns' values;
   * otherwise the public no-argument constructor is used.
   */
  private Object construct(Class aClass, Table table, Map<Column, Object> map) {
    List<Column> constructorColumns = table.fetchConstructorColumns();
    if (constructorColumns.isEmpty()) {
      return constructWithDefaultConstructor(aClass);
    }
    return constructWithSpecifiedConstructor(aClass, table, map, constructorColumns);
  }

  /**
   * Parameter types come from the mapped field types in constructor-column order; a column that
   * was null in the row is passed as null.
   */
  private Object constructWithSpecifiedConstructor(Class aClass, Table table, Map<Column, Object> map, List<Column> constructorColumns) {
    Class[] types = new Class[constructorColumns.size()];
    Object[] values = new Object[constructorColumns.size()];
    int i = 0;
    for (Column col : constructorColumns) {
      if (col.mappedField() == null) {
        throw new MapperException("Constructor column mappedField can not be null. " +
            "Constructor columns is supported only for basic Java types.");
      }
      Field field = table.getField(col.mappedField());
      types[i] = field.getType();
      values[i++] = map.get(col);
    }

    Constructor[] constructors = aClass.getConstructors();
    for (Constructor c : constructors) {
      if (match(c, types)) {
        return construct(aClass, values, c);
      }
    }

    throw new MapperException("Constructor not found for class " + aClass.getName() + ". Check Column constructor properties and make sure that " +
        "Columns are defined in same order as constructor parameters");
  }

  private Object construct(Class aClass, Object[] values, Constructor c) {
    try {
      return c.newInstance(values);
    } catch (Exception ex) {
      throw new MapperException("Error in calling specified constructor for class " + aClass.getName() + ". " +
          "Check Column constructor properties and make sure that Columns defined in same order as constructor parameters.", ex);
    }
  }

  /**
   * Types must be equal exactly, with no boxing or subtyping: an int field matches only an int
   * parameter, never Integer or Object.
   */
  private boolean match(Constructor c, Class[] types) {
    if (c.getParameterTypes().length != types.length) {
      return false;
    }
    int i = 0;
    for (Class type : c.getParameterTypes()) {
      if (!type.equals(types[i++])) return false;
    }
    return true;
  }
}
