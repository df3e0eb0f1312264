/*
 * Declares a store of files addressed by a name plus a folder path. Files can be stored from an
 * upload or a stream, and read back as a stream, as bytes or as text.
 */
package com.fenmeno.spring.dbfileservice;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * Database file system service
 */
public interface DbFileService {

	void storeFile(MultipartFile file, String path) throws IOException;
	
	void storeFile(String name, String path, InputStream inputStream) throws IOException;

	InputStream getFile(String name, String path) throws IOException;
	
	byte[] getFileContent(String name, String path) throws IOException;

	String getTextFileContent(String name, String path) throws IOException;

}
