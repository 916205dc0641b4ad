/*
 * Walks one database through the manager's lifecycle and prints a count after each step. reset
 * gives an empty database, then three rows are added and createTemplateDatabase snapshots them.
 * Two more rows follow, initialize restores the snapshot, and a final reset empties the database.
 * The name comes from the first argument or defaults to "orders", and connection settings come
 * from the PG* environment variables.
 */
package dev.norsaria.rapiddbtest.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import dev.norsaria.rapiddbtest.core.postgres.PostgresDatabaseManager;

/**
 * Uses the library end to end, as a test suite would, against the server that
 * scripts/start-postgres.sh starts. Run: mvn -q test-compile exec:java -Dexec.args=NAME
 */
public class Example {
	public static void main(String[] args) throws SQLException {
		String name = args.length > 0 ? args[0] : "orders";
		String host = System.getenv().getOrDefault("PGHOST", "127.0.0.1");
		int port = Integer.parseInt(System.getenv().getOrDefault("PGPORT", "54329"));
		String user = System.getenv().getOrDefault("PGUSER", "postgres");
		String password = System.getenv().getOrDefault("PGPASSWORD", "postgres");

		PostgresDatabaseManager manager;
		try {
			manager = new PostgresDatabaseManager(host, port, "postgres", user, password, name);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			// exit does not return, but the compiler cannot know that; the return keeps manager
			// definitely assigned below.
			System.exit(1);
			return;
		}
		// PostgreSQL folds the unquoted name to lower case.
		String url = String.format("jdbc:postgresql://%s:%d/%s", host, port, name.toLowerCase(Locale.ROOT));

		// Starting from reset means the CREATE TABLE below does not collide with a table from an
		// earlier run.
		manager.reset();
		try (Connection db = DriverManager.getConnection(url, user, password);
				Statement stmt = db.createStatement()) {
			stmt.execute("CREATE TABLE item (id int)");
			insert(db, 1, 2, 3);
			System.out.println("reset(), then a table with rows: " + count(db, "SELECT count(*) FROM item"));
		}

		manager.createTemplateDatabase();
		System.out.println("createTemplateDatabase(): snapshot taken");

		try (Connection db = DriverManager.getConnection(url, user, password)) {
			insert(db, 4, 5);
			// Prints 5: the 3 snapshotted rows plus ids 4 and 5.
			System.out.println("rows after a test adds some: " + count(db, "SELECT count(*) FROM item"));
		}

		manager.initialize();
		try (Connection db = DriverManager.getConnection(url, user, password)) {
			// Prints 3, because initialize brought back the snapshot taken before ids 4 and 5 were
			// added.
			System.out.println("rows after initialize(): " + count(db, "SELECT count(*) FROM item"));
		}

		manager.reset();
		try (Connection db = DriverManager.getConnection(url, user, password)) {
			// Prints 0, since reset leaves no tables in the public schema.
			System.out.println("tables after reset(): "
					+ count(db, "SELECT count(*) FROM pg_tables WHERE schemaname = 'public'"));
		}
	}

	/**
	 * Reuses one prepared statement and runs it once per id, so each id becomes one row.
	 */
	private static void insert(Connection db, int... ids) throws SQLException {
		try (PreparedStatement stmt = db.prepareStatement("INSERT INTO item VALUES (?)")) {
			for (int id : ids) {
				stmt.setInt(1, id);
				stmt.executeUpdate();
			}
		}
	}

	/**
	 * Reads only the first row, so the query must return exactly one, such as a count(*).
	 */
	private static int count(Connection db, String query) throws SQLException {
		try (PreparedStatement stmt = db.prepareStatement(query);
				ResultSet rs = stmt.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
