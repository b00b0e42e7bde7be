package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;

/**
 * This interface with provide the functionality of uploading the files to
 * O365 cloud by acting as an intermediate service.
 * 
 *
 */
public interface Office365UploadService {

	/**
	 * This method will provide the functionality of returning an 
	 * access token to upload the file on O365. 
	 * 
	 * @param tokenElement
	 * @return
	 */
	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

	/**
	 * This method will provide the functionality of returning the number of threads
	 * respective to a user.
	 * 
	 * @param userName
	 * @return
	 */
	long getThreadSize(String userName);

	/**
	 * This method will provide the functionality of uploading a file to O365
	 * 
	 * @param file
	 * @param tokenElement
	 * @return
	 */
	boolean uploadFile(File file, PciAuthorizationTokenElement tokenElement);

	/**
	 * This method will send the file to the dao layer to upload it to
	 * the O365 cloud using a separately provided token.
	 * 
	 * @param accessToken
	 * @param pciAuthToken
	 * @param encryptedFile
	 * @param cloudPath
	 * @return
	 */
	String uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciAuthToken, File encryptedFile, String cloudPath);

	/**
	 * This method will return the number of files inside the folder on OneDrive for
	 * Business.
	 * 
	 * @param pciToken
	 * @param childPath
	 * @return
	 */
	int getCountOfFilesInFolder(PciAuthorizationTokenElement pciToken, String childPath);

}
