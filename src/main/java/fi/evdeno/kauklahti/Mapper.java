package fi.evdeno.kauklahti;

import java.sql.ResultSet;
import java.util.List;

/**
 * SqlMapper.
 * 
 * Write create, insert, update, delete and select statements 
 * and extract objects from ResultSet
 * 
 */
public class Mapper {
	
	/**
	 * Each collaborator can be swapped through the setters below; a swap affects every later call.
	 */
	private CUDWriter cudWriter = new CUDWriter();
	private SelectWriter selectWriter = new SelectWriter();
	private SelectExtractor selectExtractor = new SelectExtractor();
	private DatabaseWriter databaseWriter = new DatabaseWriter();
	
	/**
	 * Resolves if insert, update or delete should be done
	 * @param obj
	 * @param table
	 * @param resolver
	 * @return writer results
	 */
	public List<WriterResult> writeInsertUpdateDelete(Object obj, Table table, OperationResolver resolver) {
		return cudWriter.write(obj, table, resolver);
	}
	
	/**
	 * Always do insert
	 * @param obj
	 * @param table
	 * @return writer results
	 */
	public List<WriterResult> writeInsert(Object obj, Table table) {
		return cudWriter.write(obj, table, resolverInsert);
	}

	/**
	 * Always do update (must use other sql for insert)
	 * @param obj
	 * @param table
	 * @return writer results
	 */
	public List<WriterResult> writeUpdate(Object obj, Table table) {
		return cudWriter.write(obj, table, resolverUpdate);
	}
	
	/**
	 * Always do delete
	 * @param obj
	 * @param table
	 * @return writer results
	 */
	public List<WriterResult> writeDelete(Object obj, Table table) {
		return cudWriter.write(obj, table, resolverDelete);
	}

	/**
	 * @param table
	 * @return sql
	 */
	public String writeSelect(Table table) {
		return selectWriter.write(table);
	}
	
	/**
	 * Extract and fill objects from result set
	 */ 
	public List<Object> extract(ResultSet resultSet, Table table) {
		return selectExtractor.extract(resultSet, table);
	}
	
	/**
	 * Convert the database column to java type
	 * @param resultSetTypeConverter
	 */
	public void resultSetTypeConverter(ResultSetTypeConverter resultSetTypeConverter) {
		selectExtractor.setResultSetTypeConverter(resultSetTypeConverter);
	}
	
	/**
	 * @param table
	 * @return ddl for table and all joined tables
	 */
	public List<String> writeCreateTable(Table table) {
		return databaseWriter.writeCreate(table);
	}
	
	/**
	 * @param table
	 * @return ddl
	 */
	public List<String> writeDropTable(Table table) {
		return databaseWriter.writeDrop(table);
	}

	/**
	 * Used if special width or precision or scale is wanted for columns based on field class
	 * @param columnTypeConverter
	 */
	public void columnTypeConverter(ColumnTypeConverter columnTypeConverter) {
		databaseWriter.setColumnTypeConverter(columnTypeConverter);
	}

	/**
	 * Set custom cudwriter
	 * @param cudWriter
	 */
	public void cudWriter(CUDWriter cudWriter) {
		this.cudWriter = cudWriter;
	}

	/**
	 * Set custom selectWriter
	 * @param selectWriter
	 */
	public void selectWriter(SelectWriter selectWriter) {
		this.selectWriter = selectWriter;
	}
	
	/**
	 * Set custom databaseWriter
	 * @param databaseWriter
	 */
	public void databaseWriter(DatabaseWriter databaseWriter) {
		this.databaseWriter = databaseWriter;
	}
	
	/**
	 * These resolvers ignore the object and always return the same operation. They back
	 * writeInsert, writeUpdate and writeDelete.
	 */
	private OperationResolver resolverInsert = new OperationResolver() {
		public Operation resolve(Object obj) {return Operation.INSERT; }
	};
	private OperationResolver resolverUpdate = new OperationResolver() {
		public Operation resolve(Object obj) {return Operation.UPDATE; }
	};
	private OperationResolver resolverDelete = new OperationResolver() {
		public Operation resolve(Object obj) {return Operation.DELETE; }
	};
	
}
