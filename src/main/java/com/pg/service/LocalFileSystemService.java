/*
 * Contract for writing a user's encrypted file to the local file system.
 */
package com.pg.service;

import java.io.File;

@FunctionalInterface
public interface LocalFileSystemService {
	void writeFilesToLocalFS(String cloudName, File encryptedFile, String userName);
}
