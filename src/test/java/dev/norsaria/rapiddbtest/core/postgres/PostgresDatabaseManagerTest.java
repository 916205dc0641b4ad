/*
 * Integration tests that drive PostgresDatabaseManager against a live PostgreSQL server and check
 * its effects by querying pg_database and the managed databases over JDBC. Connection settings
 * come from the PG* environment variables, with local defaults. Each helper opens a new connection
 * per call and closes it before returning. Each test uses its own database name, so tests share
 * the server but not databases. The snapshot is expected in a database named after the managed one
 * plus "_template_db".
 */
package dev.norsaria.rapiddbtest.core.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Runs against the server that scripts/start-postgres.sh starts, with the same settings.
 */
class PostgresDatabaseManagerTest {
	private static final String HOST = System.getenv().getOrDefault("PGHOST", "127.0.0.1");
	private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("PGPORT", "54329"));
	private static final String USER = System.getenv().getOrDefault("PGUSER", "postgres");
	private static final String PASSWORD = System.getenv().getOrDefault("PGPASSWORD", "postgres");

	private static String url(String database) {
		return String.format("jdbc:postgresql://%s:%d/%s", HOST, PORT, database);
	}

	private static PostgresDatabaseManager manager(String name) {
		return new PostgresDatabaseManager(HOST, PORT, "postgres", USER, PASSWORD, name);
	}

	private static Connection connect(String database) throws SQLException {
		return DriverManager.getConnection(url(database), USER, PASSWORD);
	}

	private static void execute(String database, String sql) throws SQLException {
		try (Connection connection = connect(database); Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

	/**
	 * Binds params by position (JDBC indexes start at 1) and returns the first column of the first
	 * row; the query must yield a row, as count(*) always does.
	 */
	private static int count(String database, String sql, Object... params) throws SQLException {
		try (Connection connection = connect(database);
				PreparedStatement stmt = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** Counts the databases of that name; with flagged, only one flagged as a template counts. */
	private static int databases(String name, boolean flagged) throws SQLException {
		// The second parameter makes the OR true for every row when flagged is false, so only the
		// name filters; with flagged true it reduces to datistemplate.
		return count("postgres", "SELECT count(*) FROM pg_database WHERE datname = ? AND (datistemplate OR NOT ?)",
				name, flagged);
	}

	@Test
	void nameRules() throws SQLException {
		// Null, empty, a leading digit, a hyphen and a semicolon must each be rejected by the
		// constructor, before any server call.
		for (String bad : new String[] {null, "", "1orders", "my-db", "orders;drop"}) {
			assertThrows(IllegalArgumentException.class, () -> manager(bad));
		}

		PostgresDatabaseManager mixedCase = manager("MixedCase");
		// Repeated initialize followed by reset must not fail; the database is then found under
		// the lower-case name and no template remains.
		mixedCase.initialize();
		mixedCase.initialize();
		mixedCase.reset();
		assertEquals(1, databases("mixedcase", false));
		assertEquals(0, databases("mixedcase_template_db", false));
	}

	@Test
	void initializeRestoresSnapshot() throws SQLException {
		// Uses the URL constructor; reset and then the drop leave neither database nor template,
		// so initialize must create both from nothing.
		PostgresDatabaseManager manager = new PostgresDatabaseManager(url("postgres"), USER, PASSWORD, "init_job");
		manager.reset();
		execute("postgres", "DROP DATABASE init_job");

		manager.initialize();
		assertEquals(1, databases("init_job", false));
		assertEquals(1, databases("init_job_template_db", true));

		execute("init_job", "CREATE TABLE item (id int)");
		// initialize runs while a session on init_job stays open; the table made after the
		// snapshot must still be gone afterwards.
		try (Connection open = connect("init_job")) {
			manager.initialize();
		}
		assertThrows(SQLException.class, () -> count("init_job", "SELECT count(*) FROM item"));
	}

	@Test
	void createTemplateDatabaseSnapshotsCurrentState() throws SQLException {
		PostgresDatabaseManager manager = manager("template_job");
		manager.reset();
		execute("template_job", "CREATE TABLE item (id int); INSERT INTO item VALUES (1), (2)");

		manager.createTemplateDatabase();
		assertEquals(1, databases("template_job_template_db", true));

		// Row 3 is added after the snapshot, so restoring it brings the count back from 3 to 2.
		execute("template_job", "INSERT INTO item VALUES (3)");
		manager.initialize();
		assertEquals(2, count("template_job", "SELECT count(*) FROM item"));
	}

	@Test
	void resetDropsTemplateAndLeavesEmptyDatabase() throws SQLException {
		PostgresDatabaseManager manager = manager("reset_job");
		manager.reset();
		manager.reset();
		execute("reset_job", "CREATE TABLE item (id int)");
		manager.createTemplateDatabase();
		// A second snapshot while one already exists is expected to throw.
		assertThrows(RuntimeException.class, manager::createTemplateDatabase);

		manager.reset();
		assertEquals(0, databases("reset_job_template_db", false));
		// The table created earlier must be gone, leaving no tables in the public schema.
		assertEquals(0, count("reset_job", "SELECT count(*) FROM pg_tables WHERE schemaname = 'public'"));
	}

	@Test
	void wrongPasswordFails() {
		PostgresDatabaseManager manager = new PostgresDatabaseManager(HOST, PORT, "postgres", USER, "wrong", "password_job");
		// A login failure is expected as an unchecked exception from initialize, not as
		// SQLException.
		assertThrows(RuntimeException.class, manager::initialize);
	}
}
