package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.List;

/**
 * This Interface will provide the functionality of uploading chunkable files
 * 
 *
 */
public interface ChunkableUploadService {
	/**
	 * Uploads a chunk of a backup file and returns the name of the next chunk
	 * to upload, or "-1" if none is left.
	 * 
	 * @return String
	 */
	String uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, ChunkFileElement chunkFileElement,
			long fileSize, String osType, String absoluteSrcPath, String batchId);

	/**
	 * Same as the overload above, but the caller chooses whether the upload came from the portal.
	 * The implementation of the other overload always passes false.
	 */
	String uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, ChunkFileElement chunkFileElement,
			long fileSize, String osType, String absoluteSrcPath, boolean isPortalUpload, String batchId);

	/**
	 * PFT variant takes no batch id; the implementation uploads with a null batch id and returns
	 * the first listed chunk without checking which chunks are already on disk.
	 */
	public String uploadChunkableFileToBackUpForPFT(String cloudName, InputStream inputStream,
			ChunkFileElement chunkFileElement, long fileSize, String osType, String absoluteSrcPath,
			boolean isPortalUpload);

	/**
	 * No cloud name here: the implementation reads it from the BluKryptElement and always uploads
	 * as a non-portal upload.
	 */
	String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, String indexPath, String batchId);

	String uploadChunkableFileForSync(String cloudName, BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, boolean isPortalUpload, String indexPath);

	/**
	 * The implementation delegates with a null index path.
	 */
	String uploadChunkableFileForSync(String cloudName, BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement fileElement, boolean isPortalUpload);

	/**
	 * The file path is converted to server form before the cancel, the same way as for upload.
	 */
	boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement, ChunkFileElement fileElement,
			String indexPath);

	/**
	 * This method returns the chunks created for a sync file uploaded from the
	 * portal.
	 * 
	 * @param cloudName
	 * @param bluKryptElement
	 * @param inputStream
	 * @param fileElement
	 * @param isPortalUpload
	 * @param indexPath
	 * @return
	 */
	List<String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload, String indexPath);
}
