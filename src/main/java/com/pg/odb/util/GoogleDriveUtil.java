package com.pg.odb.util;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.GoogleDriveService;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands uploads to Google Drive to the GoogleDriveService the program gives it.
 */
public final class GoogleDriveUtil {

	private static Logger logger = LoggerFactory.getLogger(GoogleDriveUtil.class);

	private static final GoogleDriveUtil INSTANCE = new GoogleDriveUtil();

	private GoogleDriveService googleDriveService;

	private GoogleDriveUtil() {
	}

	public static GoogleDriveUtil getInstance() {
		return INSTANCE;
	}

	public void setGoogleDriveService(GoogleDriveService googleDriveService) {
		this.googleDriveService = googleDriveService;
	}

	/**
	 * Uploads the file; the Drive file id it gets is the storage path, since downloads ask for it.
	 */
	public FileStatusElement uploadToGD(PciAuthorizationTokenElement tokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File file, String lastStoragePathForSameFile) {
		String fileId = googleDriveService.uploadFileToGD(tokenElement.getAccessToken(), tokenElement, file,
				lastStoragePathForSameFile);
		logger.debug(isSync + " uploaded to google drive ..... " + fileId);
		fileStatusElement.setUploadStatus(!StringUtils.isEmpty(fileId));
		fileStatusElement.setCloudStoragePath(fileId);
		return fileStatusElement;
	}
}
