/*
 * Builds a Project→Task→Person mapping with the AutoConfigurator, then takes it through every
 * writer against an in-memory H2 database. The steps are create tables, insert the graph, select
 * and extract it back, update, delete and drop, and each statement is printed. Insert stores the
 * drawn keys in the objects, and the later update and delete find rows by those keys. Drop runs
 * last, after the rows are deleted.
 */
package fi.evdeno.kauklahti.example;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.evdeno.kauklahti.AutoConfigurator;
import fi.evdeno.kauklahti.Mapper;
import fi.evdeno.kauklahti.SequenceReader;
import fi.evdeno.kauklahti.Table;
import fi.evdeno.kauklahti.WriterResult;

/**
 * Maps a project with its tasks and their owners, and runs the SQL on H2 in memory.
 */
public class Example {

	public static class Person {
		public Integer id;
		public String name;
		public String toString() { return name + "#" + id; }
	}

	public static class Task {
		public Integer id;
		public String title;
		public Person owner;
		public String toString() { return title + "#" + id + " owner " + owner; }
	}

	public static class Project {
		public Integer id;
		public String name;
		public List<Task> tasks;
		public String toString() { return name + "#" + id + " tasks " + tasks; }
	}

	public static void main(String[] args) throws Exception {
		// A one-element array lets the anonymous reader change the counter; the first key handed
		// out is 101.
		final int[] next = {100};
		final SequenceReader ids = new SequenceReader() {
			public Object readSequence(Object owner, String sequenceName) { return ++next[0]; }
		};
		// \w+ matches any nested class of Example, so all three classes are followed.
		Table table = new AutoConfigurator("fi\\.evdeno\\.kauklahti\\.example\\.Example\\$\\w+") {
			protected String resolveTableName(Class targetClass) { return targetClass.getSimpleName(); }
			protected SequenceReader resolveSequenceReader(Class targetClass, Field field) {
				return field.getName().equals("id") ? ids : null;
			}
		}.config(Project.class);

		Project project = new Project();
		project.name = "Website";
		project.tasks = new ArrayList<Task>();
		// Each task gets its own new Person, so two owner rows are inserted.
		for (String[] taskAndOwner : new String[][] {{"Design", "Aino"}, {"Build", "Eero"}}) {
			Task task = new Task();
			task.title = taskAndOwner[0];
			task.owner = new Person();
			task.owner.name = taskAndOwner[1];
			project.tasks.add(task);
		}

		Mapper mapper = new Mapper();
		// Try-with-resources closes the connection, which drops the in-memory database.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:example;MODE=Oracle")) {
			for (String ddl : mapper.writeCreateTable(table)) execute(db, ddl);
			execute(db, mapper.writeInsert(project, table));

			String select = mapper.writeSelect(table);
			System.out.println(select);
			try (ResultSet rs = db.createStatement().executeQuery(select)) {
				System.out.println("read back: " + mapper.extract(rs, table));
			}

			project.name = "New website";
			execute(db, mapper.writeUpdate(project, table));
			execute(db, mapper.writeDelete(project, table));
			for (String ddl : mapper.writeDropTable(table)) execute(db, ddl);
		}
	}

	/**
	 * Prints each statement with its parameters, then binds them 1-based and executes.
	 */
	private static void execute(Connection db, List<WriterResult> results) throws Exception {
		for (WriterResult result : results) {
			System.out.println(result.getSql() + " " + Arrays.toString(result.getParams()));
			try (PreparedStatement statement = db.prepareStatement(result.getSql())) {
				for (int i = 0; i < result.getParams().length; i++) statement.setObject(i + 1, result.getParams()[i]);
				statement.executeUpdate();
			}
		}
	}

	private static void execute(Connection db, String ddl) throws Exception {
		System.out.println(ddl);
		db.createStatement().execute(ddl);
	}
}
