/*
 * Keeps a PostgreSQL test database resettable by holding a template copy of it and rebuilding the
 * database from that copy. initialize makes sure the original database exists, builds the template
 * from it when no database flagged as template is found, and then drops the original and clones it
 * again from the template. reset drops both databases and leaves an empty original. Each operation
 * opens its own admin connection from the settings in Config, and the steps that drop or copy
 * databases first end other sessions on both databases, because PostgreSQL refuses to do either
 * while they are connected.
 */
package dev.norsaria.rapiddbtest.core.postgres;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles database-related tasks.
 */
public class PostgresDatabaseManager {
	private final Logger log = LoggerFactory.getLogger(PostgresDatabaseManager.class);
	private final Config config;

	public PostgresDatabaseManager(String host,
	                               int port,
	                               String adminDatabaseName,
	                               String adminDatabaseUser,
	                               String adminDatabasePassword,
	                               String originalDatabaseName) {
		this(String.format("jdbc:postgresql://%s:%d/%s", host, port, adminDatabaseName),
				adminDatabaseUser,
				adminDatabasePassword,
				originalDatabaseName);
	}


	public PostgresDatabaseManager(String jdbcUrl,
	                               String adminDatabaseUser,
	                               String adminDatabasePassword,
	                               String originalDatabaseName) {
		// Validation runs before lower-casing, so a null name throws IllegalArgumentException here
		// rather than a NullPointerException.
		validateDatabaseName(originalDatabaseName);
		// PostgreSQL folds the unquoted name to lower case, so the pg_database lookups take that form too.
		this.config = new Config(jdbcUrl,
				adminDatabaseUser,
				adminDatabasePassword,
				originalDatabaseName.toLowerCase(Locale.ROOT));
	}

	/**
	 * The name is later formatted unquoted into SQL text, so only an identifier shape is accepted:
	 * "my_db1" passes, while "1db", "my-db" or "" throw.
	 */
	private void validateDatabaseName(String databaseName) {
		if (databaseName == null || databaseName.isEmpty()
				|| !databaseName.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
			throw new IllegalArgumentException("Invalid database name: " + databaseName);
		}
	}

	/**
	 * Initializes the test environment by ensuring necessary databases exist.
	 */
	public void initialize() {
		ensureOriginalDatabaseExists();

		// Returns true only when the template row exists and is flagged as a template, so a
		// template built by an earlier run is reused.
		if (!doesTemplateDbExists()) {
			createTemplateDatabase();
		}

		// Runs on every call, so each initialize leaves a fresh clone of the template under the
		// original name.
		recreateTestDatabaseFromTemplate();
	}

	/**
	 * Resets the test environment by dropping and recreating necessary databases.
	 */
	public void reset() {

		try (Connection connection = getAdminDatabaseConnection();
				Statement stmt = connection.createStatement()) {

			terminateAllDatabaseConnections(connection);
			// CREATE DATABASE and DROP DATABASE cannot run inside a transaction block, so
			// autocommit must be on.
			connection.setAutoCommit(true);

			dropTemplateAndOriginalDatabases(stmt);
			recreateOriginalDatabase(stmt);

		} catch (SQLException e) {
			throw new RuntimeException("Failed to reset test environment", e);
		}
	}

	public void createTemplateDatabase() {
		log.info("Creating template database...");

		try (Connection connection = getAdminDatabaseConnection();
				Statement stmt = connection.createStatement()) {

			terminateAllDatabaseConnections(connection);
			connection.setAutoCommit(true);

			createTemplateFromOriginal(stmt);

		} catch (SQLException e) {
			throw new RuntimeException("Failed to create template database", e);
		}

		log.info("Template database created.");
	}

	/**
	 * The template flag is cleared before the drop because PostgreSQL refuses to drop a database
	 * marked IS_TEMPLATE.
	 */
	private void dropTemplateAndOriginalDatabases(Statement stmt) throws SQLException {
		// The DO block checks pg_database first, so the ALTER is skipped and reset still works
		// when no template exists yet.
		stmt.execute(String.format(
				"DO $$ BEGIN IF EXISTS (SELECT 1 FROM pg_database WHERE datname = '%s') "
						+ "THEN EXECUTE 'ALTER DATABASE %s IS_TEMPLATE false'; END IF; END $$;",
				config.getTemplateDatabaseName(), config.getTemplateDatabaseName()));
		stmt.execute(String.format("DROP DATABASE IF EXISTS %s;", config.getTemplateDatabaseName()));
		stmt.execute(String.format("DROP DATABASE IF EXISTS %s;", config.getOriginalDatabaseName()));
	}

	private void recreateOriginalDatabase(Statement stmt) throws SQLException {
		stmt.execute(String.format("CREATE DATABASE %s;", config.getOriginalDatabaseName()));
	}

	/**
	 * Sets the template flag on the original only while it is being copied, then clears it again
	 * and sets the flag on the new copy instead.
	 */
	private void createTemplateFromOriginal(Statement stmt) throws SQLException {
		stmt.execute(String.format("ALTER DATABASE %s IS_TEMPLATE true;", config.getOriginalDatabaseName()));
		try {
			stmt.execute(String.format("CREATE DATABASE %s TEMPLATE %s;", config.getTemplateDatabaseName(), config.getOriginalDatabaseName()));
		} finally {
			// Also when the copy fails, for reset cannot drop an original left flagged.
			stmt.execute(String.format("ALTER DATABASE %s IS_TEMPLATE false;", config.getOriginalDatabaseName()));
		}
		// This flag is what doesTemplateDbExists reads, so later initialize calls skip building
		// the template again.
		stmt.execute(String.format("ALTER DATABASE %s IS_TEMPLATE true;", config.getTemplateDatabaseName()));
	}

	private void ensureOriginalDatabaseExists() {

		String query = String.format("SELECT 1 FROM pg_database WHERE datname = '%s'", config.getOriginalDatabaseName());
		try(final var connection = getAdminDatabaseConnection();
				final var statement = connection.prepareStatement(query);
				final var rs = statement.executeQuery()) {
			if (!rs.next()) {
				createDatabase(config.getOriginalDatabaseName());
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * The DROP has no IF EXISTS; within initialize the original was created beforehand if it was
	 * missing.
	 */
	private void recreateTestDatabaseFromTemplate() {
		log.info("Creating new database from template database.");
		try (Connection con = getAdminDatabaseConnection();
				Statement stmt = con.createStatement()) {

			terminateAllDatabaseConnections(con);

			stmt.execute(String.format("DROP DATABASE %s;", config.getOriginalDatabaseName()));
			// Copying fails while any session is connected to the template, which the termination
			// above prevents.
			stmt.execute(String.format("CREATE DATABASE %s TEMPLATE %s;", config.getOriginalDatabaseName(), config.getTemplateDatabaseName()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.info("Database from template created.");
	}

	/**
	 * Ends every other session on the template and on the original, so the drop, copy and flag
	 * changes that follow are not blocked.
	 */
	private void terminateAllDatabaseConnections(Connection connection) {
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(String.format("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '%s'", config.getTemplateDatabaseName()));
			stmt.execute(String.format("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '%s'", config.getOriginalDatabaseName()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens a new connection on each call; every caller closes it through try-with-resources.
	 */
	private Connection getAdminDatabaseConnection() throws SQLException {
		return DriverManager.getConnection(
				config.getConnectionString(),
				config.getAdminDatabaseUser(),
				config.getAdminDatabasePassword());
	}

	private boolean doesTemplateDbExists() {

		// No row and a row with datistemplate false both lead to false.
		String query = String.format("SELECT datistemplate FROM pg_database WHERE datname = '%s'", config.getTemplateDatabaseName());
		try (final var connection = getAdminDatabaseConnection();
				final var statement = connection.prepareStatement(query);
				final var rs = statement.executeQuery()) {
			if (rs.next()) {
				return rs.getBoolean("datistemplate");
			}
			return false;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	private void createDatabase(String dbName) {
		String createQuery = String.format("CREATE DATABASE %s", dbName);
		try (final var connection = getAdminDatabaseConnection();
				final var createStatement = connection.prepareStatement(createQuery)) {
			createStatement.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException("Failed to create database " + dbName, e);
		}
	}

	/**
	 * Holds the connection settings and the lower-cased original name, from which the template
	 * name is derived.
	 */
	private static class Config {
		private final String connectionString;
		private final String adminDatabaseUser;
		private final String adminDatabasePassword;
		private final String originalDatabaseName;

		public Config(String connectionString,
		              String adminDatabaseUser,
		              String adminDatabasePassword,
		              String originalDatabaseName) {
			this.connectionString = connectionString;
			this.adminDatabaseUser = adminDatabaseUser;
			this.adminDatabasePassword = adminDatabasePassword;
			this.originalDatabaseName = originalDatabaseName;
		}

		public String getAdminDatabaseUser() {
			return adminDatabaseUser;
		}

		public String getAdminDatabasePassword() {
			return adminDatabasePassword;
		}

		public String getOriginalDatabaseName() {
			return originalDatabaseName;
		}

		public String getConnectionString() {
			return connectionString;
		}

		public String getTemplateDatabaseName() {
			// For example, original "orders" gives template "orders_template_db".
			return originalDatabaseName + "_template_db";
		}
	}

}
