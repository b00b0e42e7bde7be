/*
 * Receives one piece of a client file at a time for backup, sync or portal uploads, hands it to
 * inherited upload helpers, and tells the caller what to send next. Each upload method first
 * rewrites the element's complete path into server form using the client OS type, then uploads,
 * and closes the input stream in a finally block. Several variants then list the names already
 * present in a per-device temp chunk folder, drop them from the element's chunk list and return
 * the first remaining name, or "-1" when nothing is left. The shorter public overloads delegate to
 * the fuller variants.
 */
package com.pg.service.impl;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;
import com.pg.sync.service.SyncUploadService;
import com.pg.util.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class ChunkableUploadServiceImpl extends BaseUploadService implements ChunkableUploadService {

	private Logger logger = LoggerFactory.getLogger(ChunkableUploadServiceImpl.class);

	/**
	 * Used only by the portal sync upload, to obtain chunk sizing for the file's user.
	 */
	@Autowired
	private SyncUploadService syncUploadService;
	/**
	 * Name of the subfolder under a device's sync temp path whose file names count as chunks
	 * already received.
	 */
	private static final String CHUNK = "chunk";
	private static final String INSIDE_UPLOAD_CHUNKABLE_FILE = "@@@@ Inside upload chunkable file ";
	private static final String EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP = " Exception inside uploadChunkableFileToBackUp for file  ";
	private static final String IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC = "@@@@ Inside upload uploadChunkableFileForSync file ";
	private static final String COMPLETE_PATH = "COMPLETE PATH...............";

	/**
	 * Portal-capable backup upload. Unlike the other variants, a failure here is logged and
	 * rethrown as ParacloudBackupException with 500, so the caller gets an error instead of a
	 * next-chunk name. The next name is the first entry of the element's chunk list as it stands,
	 * with no filtering against chunks already on disk; an empty or null list yields "-1".
	 */
	@Override
	public String uploadChunkableFileToBackUp(String cloudName, InputStream inputStream,
			ChunkFileElement fileElement, long size, String osType, String sourceFilePath, boolean isPortalUpload, String batchId) {
		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			// The converted path is written back into the element before the upload, so uploadFile
			// and any later reader of the element see the server form.
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, inputStream, fileElement, isPortalUpload, batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
			throw new ParacloudBackupException(e.getMessage(), 500);
		} finally {
			// Runs on success and on failure, so the caller never closes the stream; the chunk
			// lookup below happens after it is closed.
			IOUtils.closeQuietly(inputStream);
		}

		String intermediateUploadFolder = PCHelperConstant.getMntTempChunkPath() + fileElement.getDeviceUUID();
		FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder);

		List<String> fileChunks = fileElement.getFileChunks();

		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);

		}
		return nextChunkName;
	}

	/**
	 * Backup upload without portal mode: upload errors are logged and swallowed, and the next
	 * chunk is still computed, so the returned name depends only on what is present in the temp
	 * folder.
	 */
	@Override
	public String uploadChunkableFileToBackUp(String cloudName, InputStream inputStream,
			ChunkFileElement fileElement, long size, String osType, String sourceFilePath, String batchId) {

		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, inputStream, fileElement, false, batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// The device UUID is appended directly to the mount temp chunk path, with no separator
		// added here.
		String intermediateUploadFolder = PCHelperConstant.getMntTempChunkPath() + fileElement.getDeviceUUID();
		List<String> areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder);

		List<String> fileChunks = fileElement.getFileChunks();

		// Example: chunks [a, b, c] with a and b present in the folder leaves [c], so "c" is
		// returned; if all three are present the list is empty and "-1" comes back.
		fileChunks.removeAll(areadyUploadedChunks);

		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);

		}

		return nextChunkName;
	}

	/**
	 * Sync upload into the per-device sync folder; indexPath is null when reached through the
	 * shorter overload.
	 */
	@Override
	public String uploadChunkableFileForSync(String cloudName, BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, boolean isPortalUpload, String indexPath) {

		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH + convertedPath);
			uploadSyncFile(cloudName, inputStream, fileElement, isPortalUpload, indexPath);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileElement.getDeviceUUID();
		// Creates the device folder before it is listed; chunk names are then read from its
		// "chunk" subfolder.
		createFoldersForUpload(deviceTempPath);

		String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;

		List<String> areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder);

		List<String> fileChunks = fileElement.getFileChunks();

		fileChunks.removeAll(areadyUploadedChunks);

		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}

		return nextChunkName;
	}

	/**
	 * Batch-aware sync upload, reached only through the public overload that takes a batch ID.
	 */
	private String uploadChunkableFileForSyncWithBatchID(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload, String indexPath,
			String batchId) {

		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH + convertedPath);
			uploadSyncFile(cloudName, inputStream, fileElement, isPortalUpload, indexPath, batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileElement.getDeviceUUID();
		// With a non-empty batch ID each batch gets its own folder: for device D and batch B the
		// listing reads syncPath + D + separator + B + separator + "chunk"; a null or empty batch
		// ID falls back to syncPath + D + separator + "chunk".
		if (!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
					+ fileElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		createFoldersForUpload(deviceTempPath);

		String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;

		List<String> areadyUploadedChunks = FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder);

		List<String> fileChunks = fileElement.getFileChunks();

		fileChunks.removeAll(areadyUploadedChunks);

		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}

		return nextChunkName;
	}

	/**
	 * Cancels an in-progress sync upload after converting the path and returns the helper's
	 * result; no stream is involved, so nothing is closed here.
	 */
	@Override
	public boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement,
			ChunkFileElement fileElement, String indexPath) {

		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		// Starts true; it is false when cancelUploadSyncFile returns false or anything throws.
		boolean success = true;
		try {
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH + convertedPath);
			success = cancelUploadSyncFile(cloudName, fileElement, indexPath);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
			success = false;
		}

		return success;
	}

	@Override
	public String uploadChunkableFileForSync(String cloudName, BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, boolean isPortalUpload) {
		// Delegates with a null index path.
		return uploadChunkableFileForSync(cloudName, bluKryptElement, inputStream, fileElement, isPortalUpload, null);
	}

	@Override
	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, String indexPath, String batchId) {
		// The cloud name is taken from the BluKrypt element and portal mode is forced off.
		return uploadChunkableFileForSyncWithBatchID(bluKryptElement.getCloudName(), bluKryptElement, inputStream,
				fileElement, false, indexPath, batchId);
	}

	/**
	 * Upload without a batch ID whose errors are swallowed; it creates the default upload folder
	 * for the device but returns the first listed chunk without comparing against files on disk.
	 */
	@Override
	public String uploadChunkableFileToBackUpForPFT(String cloudName, InputStream inputStream,
			ChunkFileElement fileElement, long size, String osType, String sourceFilePath, boolean isPortalUpload) {

		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, inputStream, fileElement, isPortalUpload, null);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileElement.getDeviceUUID();
		createFoldersForUpload(deviceTempPath);

		List<String> fileChunks = fileElement.getFileChunks();

		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;
	}

	/**
	 * Returns every chunk name produced for the file rather than a single next name. Chunk sizing
	 * comes from the sync upload service for the file's user and is passed to the inherited portal
	 * upload helper; because the assignment is the last step in the try block, any exception
	 * leaves the empty list created here as the result.
	 */
	@Override
	public List<String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload, String indexPath) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		List<String> chunkFiles = new ArrayList<>();
		try {
			String convertedPath = convertToServerPath(fileElement.getFileCompletePath(), bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH + convertedPath);
			int[] chunkDetails = syncUploadService.getChunkSizeForSyncUser(1, cloudName,
					bluKryptElement.getUserName());

			chunkFiles = uploadSyncFileForPortal(chunkDetails, cloudName, inputStream, fileElement, indexPath,
					bluKryptElement.getUserName());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP + fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return chunkFiles;
	}

}
