package com.fenmeno.spring.dbfileservice.db;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Database operations
 */
public interface DbOperations {
	
	/**
	 * Fixed parent of top-level folders. No folder row is created for it, since inserted folders
	 * get random ids.
	 */
	UUID ROOT_ID = UUID.fromString("153f7e5f-1cbf-4ff0-a4cb-c48f6884d663");

	boolean filesTableExists();

	boolean foldersTableExists();

	/**
	 * Creates files table to db schema
	 */
	void createFilesTable();
	
	/**
	 * Creates folders table to db schema
	 */
	void createFoldersTable();

	/**
	 * Store file to database
	 * 
	 * @param name
	 * @param folderId
	 * @param inputStream
	 * @throws SQLException
	 */
	void insertIntoFiles(String name, UUID folderId, InputStream inputStream) throws SQLException;

	/**
	 * Insert folder into folders
	 * 
	 * @param name
	 * @param parent
	 * @return id of the new folder
	 * @throws SQLException
	 */
	UUID insertIntoFolders(String name, UUID parent) throws SQLException;
	
	/**
	 * Resolves a folder path, with segments separated by '/' or '\', to the id of its last
	 * segment.
	 */
	UUID getFolderId(String path) throws SQLException;
	/**
	 * Read folderId from db by name and parentId
	 * 
	 * @param name
	 * @param parent
	 * @return id
	 * @throws SQLException
	 */
	UUID readFolderId(String name, UUID parent) throws SQLException;

	/**
	 * Get inputstream from db
	 * 
	 * @param name
	 * @param folderId parent folder
	 * @return file content
	 */
	InputStream readFileContent(String name, UUID folderId);

}
