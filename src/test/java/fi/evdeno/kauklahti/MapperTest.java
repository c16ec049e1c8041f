/*
 * Runs the mapper against an in-memory H2 database in Oracle mode, using small public-field
 * classes as the object graph. Before each test, open() takes a fresh connection and builds the
 * Customer→Purchase→Product tables with the AutoConfigurator. Helpers write DDL with
 * writeCreateTable, run WriterResult lists as prepared statements and read rows back through
 * writeSelect and extract. Keys come from one counter per test instance, and JUnit 4 makes a new
 * instance for each test method. So the expected ids in the assertions depend only on the order in
 * which the writers visit objects within that test.
 */
package fi.evdeno.kauklahti;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MapperTest {

	/**
	 * Stored as text: the expected DDL gives status VARCHAR(1000), and inserts write the
	 * constant's name, e.g. DONE.
	 */
	public enum Status { OPEN, DONE }

	/**
	 * Root of the graph; the purchases list becomes a join whose child table Purchase gets a
	 * customer_id foreign key rather than a column here.
	 */
	public static class Customer {
		public Integer id;
		public String name;
		public Status status;
		/**
		 * A boolean field becomes an INTEGER column in the expected DDL, while the insert
		 * parameter stays true.
		 */
		public boolean vip;
		public List<Purchase> purchases;
	}

	/**
	 * total maps to FLOAT; product becomes the product_id foreign key referencing Product.
	 */
	public static class Purchase {
		public Integer id;
		public BigDecimal total;
		public Product product;
	}

	/**
	 * Has no no-argument constructor; the configurator flags its id column with constructor(true),
	 * the only column so flagged.
	 */
	public static class Product {
		public Integer id;
		public String title;
		public Product(Integer id) { this.id = id; }
	}

	public static class Person {
		public Integer id;
		public String name;
		/**
		 * The byte[] field maps to BLOB in the DDL test and is used to build a composite-key row.
		 */
		public byte[] photo;
		public List<Task> tasks;
	}

	/**
	 * parent points back to Task and gives the self join; owner and reviewer are two joins to the
	 * same Person table.
	 */
	public static class Task {
		public Integer id;
		public String title;
		public Task parent;
		public Person owner;
		public Person reviewer;
	}

	private int nextId = 0;
	/**
	 * Ignores both arguments and returns 1, 2, 3… in call order, so ids follow the order in which
	 * the writers ask for keys.
	 */
	private final SequenceReader sequence = (owner, sequenceName) -> ++nextId;

	/**
	 * Only these five nested classes match; the dots and the $ of the nested-class binary names
	 * are escaped in the regex.
	 */
	private final AutoConfigurator config = new AutoConfigurator("fi\\.evdeno\\.kauklahti\\.MapperTest\\$(Customer|Purchase|Product|Person|Task)") {
		// Tables take the simple class name, giving Customer, Purchase, Product, Person and Task.
		protected String resolveTableName(Class targetClass) { return targetClass.getSimpleName(); }
		// Only fields named id draw from the sequence; every other field gets no sequence reader.
		protected SequenceReader resolveSequenceReader(Class targetClass, Field field) {
			return field.getName().equals("id") ? sequence : null;
		}
		protected Column resolveColumn(Class targetClass, Field field) {
			// Keeps the default column and only adds the constructor flag, which is true just for
			// Product.id.
			return super.resolveColumn(targetClass, field).constructor(targetClass == Product.class && field.getName().equals("id"));
		}
	};

	private Mapper mapper = new Mapper();
	private Connection db;
	private Table customers;

	@Before
	public void open() throws SQLException {
		db = DriverManager.getConnection("jdbc:h2:mem:test;MODE=Oracle");
		customers = config.config(Customer.class);
	}

	@After
	public void close() throws SQLException {
		// Closing the only connection drops H2's in-memory database, so tables created in one test
		// are gone in the next.
		db.close();
	}

	// Task with a self join, an inner join to Person and an outer join to Person again
	private Table taskTable() {
		// photo is left unmapped, so Person selects only id and name.
		Table person = new Table(Person.class).tableName("Person").columns(
				new Column("id").mappedField("id").primaryKey(true), new Column("name").mappedField("name"));
		// The three *_id columns have no mapped field; the joins below carry those relations.
		Table task = new Table(Task.class).tableName("Task").columns(
				new Column("id").mappedField("id").primaryKey(true), new Column("title").mappedField("title"),
				new Column("parent_id"), new Column("owner_id"), new Column("reviewer_id"));
		// parent and owner name only a referenced table, so their referenced columns come from its
		// primary key. reviewer names only the referenced column. outerJoin(false) makes owner the
		// single inner join.
		return task.joins(new Join("parent").foreignKeyColumns(task.getColumn("parent_id")).referencedTable(task),
				new Join("owner").foreignKeyColumns(task.getColumn("owner_id")).referencedTable(person).outerJoin(false),
				new Join("reviewer").foreignKeyColumns(task.getColumn("reviewer_id")).referencedColumns(person.getColumn("id")));
	}

	/**
	 * Adds one Purchase per argument with no total. A null argument still adds a purchase, with a
	 * null product.
	 */
	private Customer customer(String name, Product... products) {
		Customer customer = new Customer();
		customer.name = name;
		customer.status = Status.DONE;
		customer.vip = true;
		customer.purchases = new ArrayList<Purchase>();
		for (Product product : products) {
			Purchase purchase = new Purchase();
			purchase.product = product;
			customer.purchases.add(purchase);
		}
		return customer;
	}

	private Product product(String title) {
		// Leaves id null so the insert draws a key for it from the sequence.
		Product product = new Product(null);
		product.title = title;
		return product;
	}

	// two purchases of one product, the second with no total
	private Customer ann() {
		Customer ann = customer("Ann", product("Pen"), null);
		ann.purchases.get(0).total = new BigDecimal("10.5");
		// Replaces the null product with the same Pen instance, so both purchases share one
		// Product object.
		ann.purchases.get(1).product = ann.purchases.get(0).product;
		return ann;
	}

	private Customer insertAnn() throws SQLException {
		Customer ann = ann();
		execute(mapper.writeCreateTable(customers));
		run(mapper.writeInsert(ann, customers));
		return ann;
	}

	/**
	 * Runs statements in list order on one Statement; order matters because Purchase's foreign
	 * keys need Customer and Product to exist.
	 */
	private void execute(List<String> sqls) throws SQLException {
		try (Statement statement = db.createStatement()) {
			for (String sql : sqls) statement.execute(sql);
		}
	}

	/**
	 * Logs each statement as "sql [params]" plus a newline before executing it, and the tests
	 * compare that text. Parameters are bound 1-based.
	 */
	private String run(List<WriterResult> results) throws SQLException {
		StringBuilder written = new StringBuilder();
		for (WriterResult result : results) {
			written.append(result.getSql()).append(' ').append(Arrays.toString(result.getParams())).append('\n');
			try (PreparedStatement statement = db.prepareStatement(result.getSql())) {
				for (int i = 0; i < result.getParams().length; i++) statement.setObject(i + 1, result.getParams()[i]);
				statement.executeUpdate();
			}
		}
		return written.toString();
	}

	/**
	 * Reads with the mapper's own select so extract sees the columns in the order it wrote them.
	 */
	private List<Object> select(Table table) throws SQLException {
		try (ResultSet rs = db.createStatement().executeQuery(mapper.writeSelect(table))) {
			return mapper.extract(rs, table);
		}
	}

	private int count(String table) throws SQLException {
		try (ResultSet rs = db.createStatement().executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * getColumnByField("owner") is null because a join, not a column, carries that field.
	 */
	@Test
	public void handMadeMappingIsBuiltAndBadOnesAreRefused() {
		Table task = taskTable();
		Join owner = task.getJoin("owner");
		Table person = owner.referencedTable();
		// Without explicit referenced columns, a join falls back to the referenced table's primary
		// key columns.
		assertArrayEquals(person.fetchPrimaryKeyColumns().toArray(), owner.referencedColumns());
		assertSame(person, owner.childTable());
		assertSame(task, task.getJoin("parent").childTable());
		assertNull(task.getColumnByField("owner"));

		assertThrows(MapperException.class, () -> new Column(null));
		assertThrows(MapperException.class, () -> new Table(Person.class).tableName(""));
		// An empty foreign-key list is refused.
		assertThrows(MapperException.class, () -> new Join("owner").foreignKeyColumns(new Column[0]));
		// Two foreign-key columns against one referenced column are refused.
		assertThrows(MapperException.class, () -> new Join("owner").referencedColumns(person.getColumn("id"))
				.foreignKeyColumns(task.getColumn("owner_id"), task.getColumn("reviewer_id")));
		// A column that was never added to a table is refused as a foreign key.
		assertThrows(MapperException.class, () -> new Join("owner").foreignKeyColumns(new Column("owner_id")));
		// title already belongs to task, so adding it to person is refused.
		assertThrows(MapperException.class, () -> person.columns(task.getColumn("title")));
		// Person has no field named age, so mapping to it is refused.
		assertThrows(MapperException.class, () -> new Table(Person.class).columns(new Column("age").mappedField("age")));
		assertThrows(MapperException.class, () -> task.selfJoinLevel(-1));
		assertThrows(MapperException.class, () -> task.selfJoinLevel(101));
	}

	@Test
	public void autoConfiguratorMapsFieldsAndJoins() {
		// Columns follow field order; purchases is absent because it became a join.
		assertEquals("[column=id primary key=true, column=name primary key=false, column=status primary key=false, "
				+ "column=vip primary key=false]", Arrays.toString(customers.columns()));
		Join purchases = customers.getJoin("purchases");
		Table purchase = purchases.childTable();
		assertEquals("Purchase", purchase.tableName());
		assertSame(purchase.getColumn("customer_id"), purchases.foreignKeyColumns()[0]);
		assertSame(customers.getColumn("id"), purchases.referencedColumns()[0]);
		Join product = purchase.getJoin("product");
		assertSame(purchase.getColumn("product_id"), product.foreignKeyColumns()[0]);
		assertEquals("Product", product.referencedTable().tableName());

		Table task = config.config(Task.class);
		assertSame(task, task.getJoin("parent").referencedTable());
		// The self-reference column is named task_id after the class, not parent_id after the
		// field.
		assertSame(task.getColumn("task_id"), task.getJoin("parent").foreignKeyColumns()[0]);
		// Person.tasks leads back to the very same Task instance, so one Table is reused per
		// class.
		assertSame(task, task.getJoin("owner").referencedTable().getJoin("tasks").childTable());
	}

	@Test
	public void createTableWritesEveryJoinedTableInOrder() throws SQLException {
		List<String> ddl = mapper.writeCreateTable(customers);
		// Customer and Product come before Purchase, which references both.
		assertEquals(Arrays.asList(
				"create table Customer(id INTEGER,name VARCHAR(1000),status VARCHAR(1000),vip INTEGER, primary key (id))",
				"create table Product(id INTEGER,title VARCHAR(1000), primary key (id))",
				"create table Purchase(id INTEGER,total FLOAT,product_id INTEGER,customer_id INTEGER, primary key (id),"
						+ "foreign key (customer_id) references Customer(id),foreign key (product_id) references Product(id))"),
				ddl);
		execute(ddl);

		Table sized = new Table(Purchase.class).tableName("Sized").columns(new Column("id").mappedField("id").precision(9).notNull(true),
				new Column("total").mappedField("total").precision(8).scale(2));
		// precision gives NUMBER(9), precision with scale NUMBER(8,2). No primary key clause is
		// written when no column is a key.
		assertEquals("[create table Sized(id NUMBER(9) not null,total NUMBER(8,2))]", mapper.writeCreateTable(sized).toString());
		assertEquals("[create table Photo(photo BLOB)]", mapper.writeCreateTable(new Table(Person.class).tableName("Photo")
				.columns(new Column("photo").mappedField("photo"))).toString());
	}

	@Test
	public void dropTableDropsDependentsFirst() throws SQLException {
		execute(mapper.writeCreateTable(customers));
		List<String> drop = mapper.writeDropTable(customers);
		// Drops run in the reverse of creation order, so no table is dropped while another still
		// references it.
		assertEquals("[drop table Purchase, drop table Product, drop table Customer]", drop.toString());
		execute(drop);
	}

	@Test
	public void insertWritesTheGraphWithKeysFromTheSequence() throws SQLException {
		execute(mapper.writeCreateTable(customers));
		Customer ann = ann();
		// Keys are drawn in visiting order: Customer 1, first Purchase 2, Pen 3, second Purchase
		// 4. The Product row is still written before the Purchase rows that reference it. The
		// second purchase's null total drops that column from its insert. The shared Pen is
		// inserted once.
		assertEquals("INSERT INTO Customer(id,name,status,vip) VALUES (?,?,?,?) [1, Ann, DONE, true]\n"
				+ "INSERT INTO Product(id,title) VALUES (?,?) [3, Pen]\n"
				+ "INSERT INTO Purchase(id,total,product_id,customer_id) VALUES (?,?,?,?) [2, 10.5, 3, 1]\n"
				+ "INSERT INTO Purchase(id,product_id,customer_id) VALUES (?,?,?) [4, 3, 1]\n",
				run(mapper.writeInsert(ann, customers)));
		// The insert stores each drawn key back into its object.
		assertEquals(Integer.valueOf(1), ann.id);
		assertEquals(Integer.valueOf(3), ann.purchases.get(1).product.id);
	}

	@Test
	public void insertOfACollectionWritesTheRootRowsFirst() throws SQLException {
		execute(mapper.writeCreateTable(customers));
		Product kept = product("Ink");
		kept.id = 50;
		// kept already has id 50, so it takes no key from the sequence. Bo's purchase gets 2,
		// right after Bo's 1, so keys are drawn depth-first per customer even though both Customer
		// rows are written first.
		String written = run(mapper.writeInsert(Arrays.asList(customer("Bo", kept), customer("Cy", product("Cup"))), customers));
		assertTrue(written, written.matches("INSERT INTO Customer.*\nINSERT INTO Customer.*\nINSERT INTO Product.*\\[50, Ink\\]\n"
				+ "INSERT INTO Purchase.*\\[2, 50, 1\\]\nINSERT INTO Product.*\nINSERT INTO Purchase.*\n"));
	}

	@Test
	public void updateSetsEveryColumnWhereThePrimaryKey() throws SQLException {
		Customer ann = insertAnn();
		ann.name = null;
		String written = run(mapper.writeUpdate(ann, customers));
		// A null value is written inline as "name= null" rather than as a parameter, so only four
		// values are bound. The key also appears in SET. startsWith allows further statements
		// after these.
		assertTrue(written, written.startsWith("UPDATE Customer SET id= ?,name= null,status= ?,vip= ? WHERE id=? [1, DONE, true, 1]\n"
				+ "UPDATE Purchase SET id= ?,total= ?,product_id= ?,customer_id= ? WHERE id=? [2, 10.5, 3, 1, 2]\n"));
		assertNull(((Customer) select(customers).get(0)).name);
	}

	@Test
	public void deleteRemovesDependentsFirst() throws SQLException {
		Customer ann = insertAnn();
		// Purchases are deleted before the Product they reference, and that before the Customer.
		// The shared Pen is deleted once.
		assertEquals("DELETE FROM Purchase WHERE id=? [2]\nDELETE FROM Purchase WHERE id=? [4]\n"
				+ "DELETE FROM Product WHERE id=? [3]\nDELETE FROM Customer WHERE id=? [1]\n",
				run(mapper.writeDelete(ann, customers)));
		assertEquals(0, count("Customer") + count("Purchase") + count("Product"));
	}

	@Test
	public void insertUpdateDeleteFollowsTheResolver() throws SQLException {
		Customer ann = insertAnn();
		Purchase added = new Purchase();
		ann.purchases.add(added);
		Purchase deleted = ann.purchases.get(1);
		// Each object gets the operation the resolver returns. IGNORE objects, the first purchase
		// and the Pen, write nothing.
		String written = run(mapper.writeInsertUpdateDelete(ann, customers, obj -> obj == ann ? Operation.UPDATE
				: obj == added ? Operation.INSERT : obj == deleted ? Operation.DELETE : Operation.IGNORE));
		// The added purchase draws key 5, after insertAnn used 1–4, and only id and customer_id
		// are non-null.
		assertEquals("UPDATE Customer SET id= ?,name= ?,status= ?,vip= ? WHERE id=? [1, Ann, DONE, true, 1]\n"
				+ "DELETE FROM Purchase WHERE id=? [4]\nINSERT INTO Purchase(id,customer_id) VALUES (?,?) [5, 1]\n", written);
		assertEquals(2, count("Purchase"));
		assertEquals(1, count("Product"));
	}

	@Test
	public void selectJoinsAliasesRepeatedTablesAndSelfJoinsToTheLevel() throws SQLException {
		// Level 2 adds two aliased copies of Task along the parent chain.
		Table task = taskTable().selfJoinLevel(2);
		// Repeated tables get _1 and _2 aliases. Only owner is a plain join; the second self join
		// comes last and starts from Task_1.
		assertEquals("SELECT Task.id,Task.title,Task.parent_id,Task.owner_id,Task.reviewer_id,"
				+ "Task_1.id,Task_1.title,Task_1.parent_id,Task_1.owner_id,Task_1.reviewer_id,"
				+ "Task_2.id,Task_2.title,Task_2.parent_id,Task_2.owner_id,Task_2.reviewer_id,"
				+ "Person.id,Person.name,Person_1.id,Person_1.name FROM Task"
				+ " left outer join Task Task_1 on (Task.parent_id=Task_1.id)"
				+ " join Person Person on (Task.owner_id=Person.id)"
				+ " left outer join Person Person_1 on (Task.reviewer_id=Person_1.id)"
				+ " left outer join Task Task_2 on (Task_1.parent_id=Task_2.id)", mapper.writeSelect(task));
		execute(mapper.writeCreateTable(task));
		execute(Arrays.asList("insert into Person values (1, 'Pia')",
				"insert into Task values (1, 'Plan', null, 1, null)", "insert into Task values (2, 'Do', 1, 1, 1)"));
		List<Object> read = select(task);
		Task done = (Task) read.get(1);
		// Rows with the same key map to one object, so Do's parent is the Plan object itself, and
		// Pia serves as both owner and reviewer.
		assertSame(read.get(0), done.parent);
		assertSame(done.owner, done.reviewer);
		assertNull(((Task) read.get(0)).reviewer);
	}

	@Test
	public void extractReadsTheGraphBack() throws SQLException {
		insertAnn();
		run(mapper.writeInsert(customer("Bo"), customers));
		List<Object> read = select(customers);
		assertEquals(2, read.size());
		Customer ann = (Customer) read.get(0);
		assertEquals(Status.DONE, ann.status);
		assertTrue(ann.vip);
		assertEquals(2, ann.purchases.size());
		assertEquals(new BigDecimal("10.5"), ann.purchases.get(0).total);
		assertNull(ann.purchases.get(1).total);
		assertSame(ann.purchases.get(0).product, ann.purchases.get(1).product);
		assertEquals("Pen", ann.purchases.get(0).product.title);
		// Bo was inserted with an empty list, yet reads back with a null purchases field.
		assertNull(((Customer) read.get(1)).purchases);

		// keys with one hash code
		Table names = new Table(Person.class).tableName("Names").columns(new Column("name").mappedField("name").primaryKey(true));
		execute(mapper.writeCreateTable(names));
		execute(Arrays.asList("insert into Names values ('Aa')", "insert into Names values ('BB')"));
		// Two objects come back, so rows whose keys share a hash code are not merged.
		assertEquals(2, select(names).size());
	}

	@Test
	public void extractFindsARowAgainByItsCompositeKeyAlone() {
		Table person = new Table(Person.class).tableName("Person").columns(new Column("id").mappedField("id").primaryKey(true),
				new Column("name").mappedField("name").primaryKey(true), new Column("photo").mappedField("photo"));
		SelectExtractorCache cache = new SelectExtractorCache();
		Person pia = new Person();
		// The lookup row carries a new photo array, and Java arrays compare by identity. It still
		// finds pia only because the lookup uses the id and name key columns.
		cache.add(person, pia, row(person, 1, "Pia", new byte[] {1}));
		assertSame(pia, cache.get(person, row(person, 1, "Pia", new byte[] {1})));
	}

	// one row's values as a result set gives them, in column order
	private Map<Column, Object> row(Table table, Object... values) {
		Map<Column, Object> row = new HashMap<Column, Object>();
		// Maps the i-th value to the i-th column; more values than columns would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) row.put(table.columns()[i], values[i]);
		return row;
	}

	@Test
	public void callerReplacementsChangeWhatMapperGives() throws SQLException {
		// Changes only character columns in the DDL.
		mapper.columnTypeConverter(new ColumnTypeConverter() {
			protected String getCharType(Column column) { return "VARCHAR2(80)"; }
		});
		mapper.resultSetTypeConverter(new ResultSetTypeConverter() {
			// Upper-cases every String read back, whatever its column.
			protected Object getObject(Class fieldType, ResultSet rs, int column) throws SQLException {
				Object value = super.getObject(fieldType, rs, column);
				return value instanceof String ? ((String) value).toUpperCase() : value;
			}
		});
		mapper.selectWriter(new SelectWriter() {
			protected String writeSelectSql(List<SelectWriterTable> tables) {
				// Bo draws id 5, after Ann's 1–4, so the descending order puts Bo first and it
				// reads back as BO.
				return super.writeSelectSql(tables) + " order by Customer.id desc";
			}
		});
		assertTrue(mapper.writeCreateTable(customers).get(0).contains("name VARCHAR2(80)"));
		insertAnn();
		run(mapper.writeInsert(customer("Bo"), customers));
		List<Object> read = select(customers);
		assertEquals("BO", ((Customer) read.get(0)).name);
	}
}
