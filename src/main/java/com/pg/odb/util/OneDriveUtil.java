package com.pg.odb.util;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.Office365UploadService;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands uploads to OneDrive for Business to the Office365UploadService the program gives it.
 */
public final class OneDriveUtil {

	private static Logger logger = LoggerFactory.getLogger(OneDriveUtil.class);

	private static final OneDriveUtil INSTANCE = new OneDriveUtil();

	private static final int MAX_FILES_IN_FOLDER = 4000;

	private Office365UploadService office365UploadService;

	private OneDriveUtil() {
	}

	public static OneDriveUtil getInstance() {
		return INSTANCE;
	}

	public void setOffice365UploadService(Office365UploadService office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	/**
	 * Uploads into the folder of the file's previous version, or else into numbered folder "1",
	 * moving on to the next number once a folder holds 4000 files. Status and folder are set on the
	 * element, which is returned.
	 */
	public FileStatusElement uploadToODB(PciAuthorizationTokenElement tokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File file, String lastStoragePathForSameFile) {
		String storagePath = lastStoragePathForSameFile;
		if (StringUtils.isEmpty(storagePath)) {
			int folder = 1;
			while (office365UploadService.getCountOfFilesInFolder(tokenElement, String.valueOf(folder))
					>= MAX_FILES_IN_FOLDER) {
				folder++;
			}
			storagePath = String.valueOf(folder);
		}
		String uploadedName = office365UploadService.uploadFileToODB(tokenElement.getAccessToken(), tokenElement,
				file, storagePath);
		logger.debug(isSync + " uploaded to onedrive ..... " + uploadedName);
		fileStatusElement.setUploadStatus(!StringUtils.isEmpty(uploadedName));
		fileStatusElement.setCloudStoragePath(storagePath);
		return fileStatusElement;
	}
}
