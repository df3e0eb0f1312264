/*
 * Stores and reads files by resolving a folder path to a folder id and passing that id, with the
 * file name, to the autowired DbOperations bean. Storing creates missing folders level by level
 * from ROOT_ID, while reading only looks folders up. The two schema tables are created at startup
 * if absent, so they exist before the first store or read.
 */
package com.fenmeno.spring.dbfileservice.db;

import com.fenmeno.spring.dbfileservice.DbFileService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

/**
 * Database file system service implementation
 */
public class DbFileServiceImpl implements DbFileService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DbFileServiceImpl.class);

	@Autowired
	private DbOperations db;

	@Override
	public void storeFile(MultipartFile mpfile, String path) throws IOException {
		String name = mpfile.getOriginalFilename();
		InputStream in = mpfile.getInputStream();
		storeFile(name, path, in);
	}

	@Override
	public void storeFile(String name, String path, InputStream inputStream) throws IOException {
		try {
			db.insertIntoFiles(name, createFolder(path), inputStream);
		} catch (SQLException sqle) {
			LOGGER.error("store file", sqle);
			throw new IOException("store file", sqle);
		} finally {
			// The stream is closed here in every case, even when the insert fails, so callers hand
			// ownership of it to this method.
			inputStream.close();
		}

	}

	/**
	 * Walks the path one segment at a time, reusing an existing child folder or inserting a new
	 * one, and returns the id of the last segment. For example, "a\b/" becomes "a/b/" and splits
	 * into "a" and "b". A path of separators only gives no segments and returns ROOT_ID, while an
	 * empty path gives one empty-named folder under root.
	 */
	public UUID createFolder(String path) throws SQLException {
		String[] folders = path.replace('\\', '/').split("/");
		UUID parentId = DbOperations.ROOT_ID;
		UUID resultId = null;
		for (String folder : folders) {
			resultId = db.readFolderId(folder, parentId);
			if (resultId == null) {
				resultId = db.insertIntoFolders(folder, parentId);
			}
			parentId = resultId;
		}
		return parentId;
	}

	@Override
	public InputStream getFile(String name, String path) throws IOException {
		try {
			// As in createFolder, trailing separators add no folder and separators alone are ROOT_ID.
			// Any lookup failure, unchecked ones included, surfaces as IOException.
			String folderPath = path.replaceAll("[/\\\\]+$", "");
			return db.readFileContent(name,
					folderPath.isEmpty() && !path.isEmpty() ? DbOperations.ROOT_ID : db.getFolderId(folderPath));
		} catch (Exception e) {
			throw new IOException("getFile", e);
		}
	}

	@Override
	public byte[] getFileContent(String name, String path) throws IOException {
		return IOUtils.toByteArray(getFile(name, path));
	}

	@Override
	public String getTextFileContent(String name, String path) throws IOException {
		return new String(getFileContent(name, path), "UTF-8");
	}

	/**
	 * Setup db schema if not exists
	 */
	@PostConstruct
	private void init() {
		// Each table is checked and created on its own, so a schema that already has one of the
		// tables only gets the other one added.
		if (!db.filesTableExists()) {
			db.createFilesTable();
		}
		if (!db.foldersTableExists()) {
			db.createFoldersTable();
		}
	}
}
