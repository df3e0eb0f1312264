/*
 * Implements the database operations for Postgres through an autowired JdbcTemplate, with every
 * statement qualified by the configured schema (default public). A file is a row keyed by name and
 * folder id that holds the content as bytea. A folder is a row with a random UUID id, a name and a
 * parent id, so a path resolves by chaining name-and-parent lookups from ROOT_ID. Table existence
 * is read from JDBC metadata, and each insert records the current authenticated user and time.
 */
package com.fenmeno.spring.dbfileservice.db.postgres;

import com.fenmeno.spring.dbfileservice.db.AbstractDbOberations;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * Postgres db operations implementation
 */
public class PostgresDbOperations extends AbstractDbOberations {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * database schema
	 */
	@Value("${dbfileservice.schema:public}")
	private String schema;

	private static final Logger LOGGER = LoggerFactory.getLogger(PostgresDbOperations.class);

	/**
	 * Helper for tables
	 */
	private class DbMetaDataTablesExtract implements DatabaseMetaDataCallback {
		private String[] types = new String[] { "TABLE", "SEQUENCE" };
		private List<String> tableNames = null;
		private String schema;

		public DbMetaDataTablesExtract(String schema) {
			this.schema = schema;
		}

		public List<String> getTableNames() {
			if (tableNames == null) {
				return null;
			}
			List<String> result = new ArrayList<>();
			result.addAll(tableNames);
			return result;
		}

		@Override
		public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
			String catalog;
			// Only the first catalog row is read, and its name narrows the table lookup together
			// with the schema.
			try (ResultSet rs = dbmd.getCatalogs()) {
				rs.next();
				catalog = rs.getString(1);
			}
			try (ResultSet rs = dbmd.getTables(catalog, schema, "%", types)) {
				tableNames = new ArrayList<String>();
				String name;
				while (rs.next()) {
					name = rs.getString("table_name");
					// Names are upper-cased so that the checks for "FILES" and "FOLDERS" match
					// Postgres's lower-case table names.
					tableNames.add(name.toUpperCase());
				}

				return tableNames;
			}
		}
	}

	@Override
	public void createFilesTable() {
		// This column order fixes the positional parameters of the insert. The key on filename and
		// folder makes storing a second file with the same name in one folder fail.
		jdbcTemplate.execute("CREATE TABLE " + schema
				+ ".files (filename text not null, folder uuid not null, content bytea, changed_by character varying(30) not null, changed_at timestamp with time zone not null, created_by character varying(30) not null, created_at timestamp with time zone, CONSTRAINT files_pkey PRIMARY KEY (filename,folder));");
	}

	@Override
	public void createFoldersTable() {
		// Folder names are unique within a parent, which lets readFolderId expect at most one row.
		jdbcTemplate.execute("CREATE TABLE " + schema
				+ ".folders (id uuid not null, name text not null, parent uuid not null, changed_by character varying(30) not null, changed_at timestamp with time zone not null, created_by character varying(30) not null, created_at timestamp with time zone,"
				+ "CONSTRAINT folders_pkey PRIMARY KEY (id), " + " CONSTRAINT unique_foldernames UNIQUE (name, parent));");
	}

	@Override
	public boolean filesTableExists() {
		return getAllTableNames().contains("FILES");
	}

	@Override
	public boolean foldersTableExists() {
		return getAllTableNames().contains("FOLDERS");
	}

	private List<String> getAllTableNames() {
		try {
			DbMetaDataTablesExtract callback = new DbMetaDataTablesExtract(schema);
			// On any error the exception is logged and rethrown, so that init fails with its cause.
			JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), callback);
			return callback.getTableNames();
		} catch (Exception e) {
			LOGGER.error("getAllTableNames", e);
			throw new IllegalStateException("getAllTableNames", e);
		}
	}

	@Override
	public void insertIntoFiles(String name, UUID parentId, InputStream inputStream) throws SQLException {
		String user = getUser();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Takes its own connection from the DataSource, closed together with the statement. Values
		// follow the table's column order: the current user fills both changed_by and created_by,
		// and one timestamp fills both time columns.
		try (Connection conn = jdbcTemplate.getDataSource().getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO " + schema + ".files VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, name);
			ps.setObject(2, parentId);
			ps.setBinaryStream(3, inputStream);
			ps.setString(4, user);
			ps.setTimestamp(5, now);
			ps.setString(6, user);
			ps.setTimestamp(7, now);
			ps.executeUpdate();
		}
	}

	@Override
	public UUID insertIntoFolders(String name, UUID parent) throws SQLException {
		// The id is generated here rather than by the database, and is returned so createFolder
		// can use it as the next parent.
		UUID id = UUID.randomUUID();
		String user = getUser();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		jdbcTemplate.update("INSERT INTO " + schema + ".folders VALUES (?, ?, ?, ?, ?, ?, ?)", id, name, parent, user, now, user,
				now);
		return id;
	}

	@Override
	public UUID readFolderId(String name, UUID parent) throws SQLException {
		try {
			// queryForMap throws EmptyResultDataAccessException when no row matches, and that is
			// turned into null to mean the folder is absent.
			return (UUID) jdbcTemplate.queryForMap("SELECT id FROM " + schema + ".folders WHERE name=? AND parent=?", name, parent)
					.get("id");
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public InputStream readFileContent(String name, UUID folderId) {
		try {
			List<InputStream> result = jdbcTemplate.query("SELECT content FROM " + schema + ".files WHERE filename=? AND folder=?",
					new Object[] { name, folderId }, new RowMapper<InputStream>() {

						@Override
						public InputStream mapRow(ResultSet rs, int rowNum) throws SQLException {
							// Each matching row maps to a stream over its content column; the
							// primary key allows at most one such row.
							return rs.getBinaryStream(1);
						}
					});
			return result.get(0);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public UUID getFolderId(String path) throws SQLException {
		// Resolves from the right, recursively. For "a/b/c", c is looked up under the id of "a/b",
		// b under the id of "a", and a under ROOT_ID. Backslashes count as separators, and
		// replacing them character for character keeps lastIndex valid on the original path.
		int lastIndex = path.replace('\\', '/').lastIndexOf("/");
		if (lastIndex < 0) {
			return readFolderId(path, ROOT_ID);
		}
		String foldername = path.substring(lastIndex + 1);
		String parentname = path.substring(0, lastIndex);
		return readFolderId(foldername, getFolderId(parentname));
	}
}
