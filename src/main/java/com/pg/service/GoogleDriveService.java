package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

/**
 * This interface will provide the functionality of all the GoogleDrive
 * Operations
 *
 *
 */
public interface GoogleDriveService {
	/**
	 * This method will make a call to the method respective in the dao layer to
	 * upload the required file to the GoogleDrive account
	 * 
	 * @param accessToken
	 * @param pciAuthToken
	 * @param encryptedFile
	 * @param cloudStoragePath
	 * @return
	 */
	String uploadFileToGD(String accessToken, PciAuthorizationTokenElement pciAuthToken, File encryptedFile,
			String cloudStoragePath);

	/**
	 * This method will return the count of items in the respective folder.
	 * 
	 * @param pciAuthToken
	 * @param folderId
	 */
	int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthToken, String folderId);

	/**
	 * This method will download the file from the GoogleDrive account and provide
	 * us with the Buffered Input stream
	 * 
	 * @param pciAuthToken
	 * @param fileId
	 * @return
	 */
	BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciAuthToken, String fileId);
}
