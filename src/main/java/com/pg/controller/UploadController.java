/*
 * Receives backup uploads from client devices over HTTP and records them as backup files. Each
 * upload handler admits the device through a throttle map kept in MemoryStore, then checks free
 * space on the mount point and, in most paths, the user's storage quota. Bodies are handed to
 * ChunkableUploadService, either straight from the request or from a temp file under the temp
 * chunk path that is Base64-decoded. BackupService then creates the backup record and returns its
 * id; an empty id or ALREADY_EXISTS ends the request with success and nothing more. Otherwise
 * chunk files are moved from the temp folder into the device's chunk folder and a FileInfo is
 * saved through UploadService. Two MemoryStore entries are shared by every request: the insert
 * counter and the device throttle map.
 */
package com.pg.controller;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.helper.utils.Pair;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.util.NetworkThrottlingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;

/**
 * Upload handlers answer only through status codes: 502 when the device throttle refuses, 507 when
 * the mount point lacks room, 449 when the user's storage limit is hit, 500 on failure, and 200 on
 * success, including the already-exists case.
 */
@Controller
public class UploadController extends BaseController {

/**
 * Default value for the isAChunkFile header when it is absent; values are read with
 * Boolean.parseBoolean, so anything other than a case-insensitive "true" counts as false.
 */
public static final String FALSE="false";
public static final String IS_NORMAL_FILE="isNormalFile";
public static final String BACKUP_ID="backupId";
private static Logger logger = LoggerFactory.getLogger(UploadController.class);

@Autowired
private UploadService uploadService;

@Autowired
private ChunkableUploadService chunkableUploadService;

@Autowired
private BackupService backupService;

@Autowired
private UtilService utilService;

private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
private static final String DIRECT_CALL_STORAGE_LIMIT=" direct call .... storage limit ......."; 

private static final String ERROR_WHILE_WRITE_CHUNK_FILES = "@@@@ Error while trying to write chunk files  ";

/**
 * MemoryStore key for the running count of backup inserts, shared by both
 * insertEntryForBackupFromBK variants across all requests.
 */
private static final String UPLOAD_COUNT = "uploadCount";
/**
 * MemoryStore key for the throttle map, whose keys are device UUIDs with a -FULL or -INCRE suffix
 * and whose values are the times in milliseconds when each device was admitted.
 */
private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";
/**
 * Suffixes added to a device UUID to build its throttle key; full-backup keys get separate
 * eviction rules in checkForFullBackups.
 */
private static final String HYPHEN_FULL="-FULL";
private static final String HYPHEN_INCRE="-INCRE";


private static final String JOB_ID = "JobId";


private static final String CHUNK="chunk";

private static final String UNABLE_TO_DELETE = " unable to delete ... ";

private static final String PG_OVERLOAD_LIMIT_REACHED = " PG OVERLOAD limit reached ..... ";


/**
 * Value the backup insert can return when the record is already there; callers treat it like an
 * empty id and answer 200 without saving a FileInfo.
 */
private static final String ALREADY_EXISTS="ALREADY_EXISTS";

private static final String IS_A_CHUNK_FILE="isAChunkFile";

private static final String BATCH_ID_LOG="##batch id >>>>";

/**
 * Single-file upload. If dedupifiedBackupId is present, no body is read: the existing backup's
 * FileInfo is copied for the new path. Otherwise the multipart field "file" is streamed to the
 * chunk upload service as one chunk named by its MD5. Both branches then run the quota check,
 * create the backup record, and save the FileInfo.
 */
@RequestMapping(value = "/upload/file/", method = RequestMethod.POST)
public void uploadFileLatest(HttpServletRequest request, HttpServletResponse httpResponse) {

	logger.debug("Inside file upload ....  ");
	BluKryptElement bluKryptElement = null;
	try {
		String deviceUUID=request.getParameter("deviceUUID");
		logger.debug(" @@DeviceUUID from AGENT /upload/file/ ............ "+deviceUUID);
		// Cloud id 1 is fixed here; if the lookup returns null, the next line throws and the outer
		// catch answers 500.
		Cloud cloud = utilService.getCloud(1);
		String batchId=request.getParameter("backupBatchId");
		// The throttle runs before anything else is parsed, so a refused device gets 502 without
		// touching storage or the record store.
		boolean allowFileUpload=checkPGThrottlingAndAllowBackup(deviceUUID,batchId,cloud.getCloudId());
		if(!allowFileUpload)
		{
			httpResponse.setStatus(502);
			logger.error(PG_OVERLOAD_LIMIT_REACHED);
			return;
		}
		
		String dedupifiedBackupId = request.getParameter("dedupifiedBackupId");
		
		bluKryptElement = getBluKryptElementValues(request);
		
		// The versions-to-keep value is taken from the cloud's versioning setting as a decimal
		// string, not from the request.
		bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
		
	
		Device device =utilService.getDeviceForUUID(cloud.getCloudId(),deviceUUID);
		String prevGatewayName=request.getParameter("prevGatewayName");
        String fileSizeInString=request.getParameter("file-size");
        
        // file-size is parsed here; if it is missing or not numeric, a NumberFormatException
        // reaches the outer catch and the answer is 500.
        boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
         
        if(isMachineStorageReached){
        	
        	httpResponse.setStatus(507);
			logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
			return;
        }
		
		String cloudName = bluKryptElement.getCloudName();
		String fileName = bluKryptElement.getFileName();
		
		// Dedup path: the client only refers to content already stored under another backup id, so
		// this branch reads no request body.
		if (!StringUtils.isEmpty(dedupifiedBackupId)) {

			logger.debug(fileName + "@@@@@    DEDUP .... " + dedupifiedBackupId);

			FileInfo fileInfo = null;
			// If the UploadService lookup throws, the same FileInfo is looked up again through
			// UtilService; a failure there reaches the outer catch.
			try {
				fileInfo = uploadService.getBackupFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(),
						dedupifiedBackupId);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception while uploading latest file :" + e.getMessage());
				fileInfo = utilService.getFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(),
						dedupifiedBackupId);
			}

			FileInfo newFileInfo = updateDedupifiedBackup(fileName, bluKryptElement.getFileCompletePath(),
					dedupifiedBackupId, fileInfo);

			long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
			
			// Bytes are rounded up to whole KB before conversion. For example, 1,572,864 bytes
			// give 1536 KB and then 1.5 MB, while 1 byte gives 1 KB, which formats to 0.00 MB.
			long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
			double fileSizeInMb = getSizeinMb(filesizeInKB);
			
			boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb,
					bluKryptElement.getUserName(), device);
			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
				return;
			}

			logger.debug(" Before calling insert query  chunkable ...........");
			String backupId = insertEntryForBackupFromBK(request, cloudName, bluKryptElement.getUserName(),
					bluKryptElement.getVersionsToKeep(),device);
			logger.debug(" End of  calling insert query  chunkable ...........");
			
			// An empty id or ALREADY_EXISTS means there is no new record to attach, so the request
			// ends with 200 and no FileInfo is saved.
			if("".equals(backupId) ||
					ALREADY_EXISTS.equalsIgnoreCase(backupId)){
				 httpResponse.setStatus(200);	
				return;
			}
			
			// insertEntryForBackupFromBK returns null whenever it catches an exception, which this
			// branch turns into 500.
			if (backupId != null) {
				newFileInfo.setId(backupId);
				newFileInfo.setUserName(bluKryptElement.getUserName());
				// In the dedup case the FileInfo is saved under prevGatewayName rather than the
				// element's gateway name.
				uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(),prevGatewayName, newFileInfo);
				httpResponse.setStatus(200);
				logger.debug("End of save to one drive for dedup...  ");
			} else {
				httpResponse.setStatus(500);
			}
			return;
		}

		// The cast assumes a multipart request; any other request throws ClassCastException and
		// gets 500.
		MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
		MultipartFile file = multipartHttpServletRequest.getFile("file");
		InputStream inputStream = file.getInputStream();
		 long fileSize = Long.parseLong(request.getParameter("file-size"));

		// The client's fileMD5 serves as the chunk file name, the checksum and the only entry in
		// the chunk list, so the stored chunk is keyed by content.
		ChunkFileElement chunkFileElement =new ChunkFileElement();
		String checkSum=request.getParameter("fileMD5");
		List<String> list=new ArrayList<String>();
		list.add(checkSum);
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		String sourceFilePath=request.getParameter("file-path");
		String osType=request.getParameter("osType");
		String prevBackupId=request.getParameter("prevBackupId");
			checkNThrottleAndUploadFile(cloudName, bluKryptElement.getGatewayName(),
					inputStream, fileSize, chunkFileElement, sourceFilePath, osType, null);
	
		// The same list object was given to the chunk element; if it is empty after the upload
		// call, the MD5 is put back so getFileInfo and the move below still have one chunk name.
		if(CollectionUtils.isEmpty(list))
		{
			list.add(checkSum);
		}
		
		 // In this branch the quota is checked only after the body has already been passed to the
		 // upload service.
		 long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
		long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
		double fileSizeInMb = getSizeinMb(filesizeInKB);
		boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb,
				bluKryptElement.getUserName(), device);
		logger.debug(DIRECT_CALL_STORAGE_LIMIT+isUserStorageLimitReached);
		if(isUserStorageLimitReached){
			httpResponse.setStatus(449);
			logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
			return;
		}
		logger.debug(" Before calling insert query not chunkable ...........");
		String backupId = insertEntryForBackupFromBK(request, cloudName, bluKryptElement.getUserName(),
				bluKryptElement.getVersionsToKeep(),device);
		logger.debug("end of  calling insert query not chunkable ...........");
		if("".equals(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)){
			 httpResponse.setStatus(200);
			return;
		}
		if (backupId != null) {
			FileInfo fileInfo=getFileInfo(bluKryptElement, backupId, prevBackupId, list);
			fileInfo.setSize(fileSize);
			// Moves the chunk named by the MD5 from the temp folder for this device into the
			// device's chunk folder, which has no batch level.
			moveFilesFromTmpToChunkFolders(deviceUUID, cloudName, list);
			uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(),bluKryptElement.getGatewayName(), fileInfo);
			httpResponse.setStatus(200);
			}else{
				logger.error("Unable to get backupid from EBMS .. ");
				httpResponse.setStatus(500);
			}
		closeInputStreamIfExists(request);
	} catch (Exception e) {
		httpResponse.setStatus(500);
		logger.trace("" + e);
		logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
	}	
	logger.debug("End of save to one drive  ");
}

/**
 * Moves the named chunks from the temp path into the chunk folder without a batch level, using the
 * two-argument getUploadFilePath.
 */
private void moveFilesFromTmpToChunkFolders(String deviceUUID,String cloudName,List<String> list) throws IOException{
	String chunkPath=getUploadFilePath(deviceUUID, cloudName);

	moveFilesFromTmpPath(deviceUUID, list, chunkPath);
}


/**
 * Result is the configured upload path for the cloud, then the device UUID, then the separator and
 * "chunk". With base B and device d1 this gives "Bd1" + separator + "chunk"; no separator is added
 * between base and device.
 */
private String getUploadFilePath(String deviceUUID, String cloudName) {
	String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
			+ deviceUUID ;
	return deviceTempPath +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+CHUNK;
}

/**
 * A non-empty batchId adds a batch level, giving B + d1 + separator + batch + separator + "chunk";
 * a null or empty batchId gives the same path as the two-argument form.
 */
private String getUploadFilePath(String deviceUUID, String cloudName, String batchId) {
	String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
			+ deviceUUID ;
	
	if(!StringUtils.isEmpty(batchId))
		deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
	+ deviceUUID +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
	
	return deviceTempPath +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+CHUNK;
}

/**
 * Only acts when uploadSpeed is positive; it passes the size to the throttle utility as a negative
 * amount.
 */
private void releaseNThrottle(long fileSize, long uploadSpeed) {
	
	if(uploadSpeed >0){
		NetworkThrottlingUtil instance = NetworkThrottlingUtil.getInstance();
		instance.isThrottleLimitReached(-fileSize,uploadSpeed);
	}
	
}

/**
 * Passes straight through to the seven-argument upload service call, forwarding the batch id.
 */
private void checkNThrottleAndUploadFile(String cloudName, String gatewayName, InputStream inputStream,
		long fileSize,
		ChunkFileElement chunkFileElement, String sourceFilePath, String osType, String batchId) throws InterruptedException {
	
	chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream,chunkFileElement, fileSize,
			osType, sourceFilePath,batchId);
	

}


/**
 * Same as checkNThrottleAndUploadFile except that it calls the service overload with an extra
 * false flag; the multipart paths use this one.
 */
private void checkNThrottleAndUploadFileV2(String cloudName, String gatewayName, InputStream inputStream,
		long fileSize,
		ChunkFileElement chunkFileElement, String sourceFilePath, String osType, String batchId) throws InterruptedException {
	
	chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream,chunkFileElement, fileSize,
			osType, sourceFilePath,false,batchId);
	

}


/**
 * With a backup id, the partial-transfer logic decides which chunk to accept and which to ask for
 * next. Without one, the chunk is uploaded directly and the service's return value becomes the
 * next chunk name. The long half of the pair is always 0.
 */
private Pair<Long, String> checkNWThrottleAndUploadFileForChunks(String cloudName, String gatewayName,
		InputStream inputStream, long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath, String osType,
		String backupId, String nextChunkFileName, String userName) throws InterruptedException {
	
	long uploadSpeed = 0;
	
	String nextChunkFileNameTemp = nextChunkFileName;
		
		if (!StringUtils.isEmpty(backupId)) {
			
			nextChunkFileNameTemp = getNextChunkValueForPartialFileTransfer(cloudName, userName, gatewayName,
					inputStream, fileSize, chunkFileElement, sourceFilePath, osType, backupId, nextChunkFileNameTemp);
			
			
		}else
		{
			nextChunkFileNameTemp = chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream,
					chunkFileElement, fileSize, osType, sourceFilePath,null);
		}
	
	return Pair.makePair(uploadSpeed, nextChunkFileNameTemp);
}
	
/**
 * Chunked upload, one chunk per request. Responds with a nextChunk header naming the chunk the
 * client should send next. The value "-1" means nothing remains, and in that case the file is
 * finalized in the same request through uploadFileExternalStorage.
 */
@RequestMapping(value = "/upload/file/chunks/", method = RequestMethod.POST)
public void uploadFileChunks(HttpServletRequest request, HttpServletResponse httpResponse) {
	try {
		logger.debug("Entering uploadFileChunks ......  ");
		
		String batchId=request.getParameter("backupBatchId");
		String deviceUUID=request.getParameter("deviceUUID");
		logger.debug(" @@DeviceUUID from AGENT /upload/file/chunks/ ............ "+deviceUUID);
		Cloud cloud = utilService.getCloud(1);
		boolean allowFileUpload=checkPGThrottlingAndAllowBackup(deviceUUID,batchId,cloud.getCloudId());
		
		if(!allowFileUpload)
		{
			httpResponse.setStatus(502);
			logger.error(PG_OVERLOAD_LIMIT_REACHED);
			return;
		}
		
		String cloudName = request.getParameter("cloudName");
		String userName = request.getParameter("userName");
		String gatewayName=request.getParameter("gatewayName");
		
		String prevGatewayName  = request.getParameter("prevGatewayName");
		MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
		
		// prevGatewayName wins whenever the two differ, even when it is null; a null gatewayName
		// throws here and the answer is 500.
		if(!gatewayName.equals(prevGatewayName))
		{
			gatewayName=prevGatewayName;
		}

		// If the stream cannot be opened, the error is logged and processing continues with a null
		// stream.
		InputStream inputStream = null;
		try {
		MultipartFile file = multipartHttpServletRequest.getFile("file");
		 inputStream = file.getInputStream();
		 logger.debug(" INPUT STREAM ....."+inputStream );
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Error trying to get inpustream " + e.getMessage());
		}
		// fileSize and file-size are separate parameters: fileSize is the chunk size used for the
		// upload and throttle release, and file-size is the whole file size used for the storage
		// checks.
		long fileSize = Long.parseLong(request.getParameter("fileSize"));
		ChunkFileElement chunkFileElement =getChunkFileElementFromRequestHeader(request);
		String sourceFilePath=request.getParameter("file-path");
		String osType=request.getParameter("osType");
		String backupId = request.getParameter(BACKUP_ID);

		// "-1" is the sentinel for no more chunks; the partial-transfer path returns it unchanged
		// when it finds nothing to compare.
		String nextChunkFileName="-1";
		logger.debug("check machine storage info.........................."+fileSize);
		
		 String fileSizeInString=request.getParameter("file-size");
		    boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
	        
	        if(isMachineStorageReached)
	        {
	        	httpResponse.setStatus(507);
				logger.error(userName + USER_STORAGE_LIMIT_REACHED);
				return;
	        }
	        // The device is looked up with cloud id 1 directly, not with cloud.getCloudId() as in
	        // uploadFileLatest.
	        Device device = utilService.getDeviceForUUID(1, deviceUUID);
	        long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
	        long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
			double fileSizeInMb = getSizeinMb(filesizeInKB);
			boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb,
					userName, device);
			logger.debug(DIRECT_CALL_STORAGE_LIMIT+isUserStorageLimitReached);
			if(isUserStorageLimitReached){
				httpResponse.setStatus(449);
				logger.error(userName+ USER_STORAGE_LIMIT_REACHED);
				return;
			}
			
		Pair<Long, String> pairVal = checkNWThrottleAndUploadFileForChunks(cloudName, gatewayName, inputStream, fileSize, chunkFileElement,
				sourceFilePath, osType, backupId, nextChunkFileName, userName);
		long uploadSpeed=pairVal.getLongVal();
		nextChunkFileName = pairVal.getStringVal();
			logger.debug(uploadSpeed+" NEXT CHUNKKKKKKKK   ...."+nextChunkFileName);
		httpResponse.setStatus(200);
		// When no chunk is left, the backup record and FileInfo are created now; that call can
		// overwrite the 200 status set just above.
		if("-1".equals(nextChunkFileName))
		{
			uploadFileExternalStorage(request,  httpResponse,backupId);
		}
		httpResponse.setHeader("nextChunk",nextChunkFileName);
		
		closeInputStreamIfExists(request);
		releaseNThrottle(fileSize, uploadSpeed);
	} catch (Exception e) {
		httpResponse.setStatus(500);
		logger.trace("" + e);
		logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
	}
	logger.debug("@@@@ End of Uploading all chunks file drive  ");
}

/**
 * Works out which chunk the client should send, given the chunks already stored for this backup
 * plus those sitting in the device's chunk folder. remList is the element's own chunk list and is
 * changed in place. Example: expected [c1,c2,c3] with c1 stored leaves [c2,c3]. If this request
 * carries c2, it is uploaded and c3 is returned; if not, c2 is returned so the client resends it.
 */
private String getNextChunkValueForPartialFileTransfer(String cloudName, String userName, String gatewayName,
		InputStream inputStream, long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath, String osType,
		String backupId, String nextChunkFileName) {

	String nextChunkFileNameTemp = nextChunkFileName;
	
	logger.debug("@#@#@#@#@#@# list of chunks using direct call ........... ");
	
	// Stored chunk records for the backup; the chunk folder names found on disk are added to this
	// same list below.
	List<ChunkFile> list = utilService.getBackupFileIfExists(userName, cloudName, backupId, gatewayName);
	
	List<String> fileNames = new ArrayList<String>();
	
	String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
			+ chunkFileElement.getDeviceUUID();
	
	String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
	
	fileNames.addAll(getExistingChunkFileNames(intermediateUploadFolder));
	
	// Each file found on disk becomes a ChunkFile entry, so the loop below treats disk and stored
	// chunks the same way.
	for(String fileName:fileNames)
	{
		ChunkFile chunkFile= new ChunkFile();
		chunkFile.setFileName(fileName);
		
		list.add(chunkFile);
	}
	
	if (!CollectionUtils.isEmpty(list)) {

		String fileName = "";
		for (ChunkFile file : list) {

			fileName = file.getFileName();

			try {
				// Names with two or more dots lose their last extension, so "a.1.x" becomes "a.1",
				// while "a.b" stays as it is. A failure on one entry is logged and the loop moves
				// on.
				int occurance = StringUtils.countMatches(file.getFileName(), ".");
				if(occurance >1)
				fileName = file.getFileName().substring(0, file.getFileName().lastIndexOf('.'));

				fileNames.add(fileName);

			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("File modified completely .." + e.getMessage());
				
			}
		}

		List<String> remList = chunkFileElement.getFileChunks();
		
		logger.debug("fileNames List.......Size Before>>>>" + fileNames.size() + "Before newchunk List>>>>>>>"
				+ remList.size());
		
		@SuppressWarnings("unchecked")
		Collection<String> retained = org.apache.commons.collections.CollectionUtils.retainAll(fileNames,remList);
		
		logger.debug("retained list size>>>>>>>>>>>" + retained.size() );
		
		// After this removal, remList holds only the expected chunks with no stored or on-disk
		// copy, in the client's order.
		remList.removeAll(retained);
			
		
			logger.debug("#################################>>>>>>>>>>>>>>");
			logger.debug("fileNames List.......Size After>>>>" + remList.size());
		boolean fileUploaded = false;
		
		if (!CollectionUtils.isEmpty(remList)) {

			String chunkName = remList.get(0);
			logger.debug(chunkFileElement.getFileName()+"  ***** chunkName ******** "+chunkName);
			// Only the first missing chunk is accepted, so chunks are taken in list order; any
			// other chunk is not uploaded and the first missing one is requested instead.
			if (chunkName.equals(chunkFileElement.getFileName())) {
				
				chunkableUploadService.uploadChunkableFileToBackUpForPFT(cloudName, inputStream,chunkFileElement, fileSize, osType, sourceFilePath,false);
				
				fileUploaded = true;
			}

			if (fileUploaded) {
				if (remList.size() > 1) {
					nextChunkFileNameTemp = remList.get(1);
				} else {
					nextChunkFileNameTemp = "-1";
				}
			} else {
				nextChunkFileNameTemp = chunkName;
			}
		}

	}
	return nextChunkFileNameTemp;
}

/**
 * Finishes a chunked file once every chunk is present. It parses fileChunkNames, runs the storage
 * checks, creates the backup record, replaces the FileInfo chunk list with names suffixed by the
 * new backup id, moves the chunks out of the temp folder and saves. It is public and called from
 * uploadFileChunks.
 */
public void uploadFileExternalStorage(HttpServletRequest request, HttpServletResponse httpResponse,String backupId) 
{
	logger.debug("Entering uploadFileChunks ......  ");
	
	try {
		logger.debug("Entering uploadFileChunks request ......  ");
		String cloudName = request.getParameter("cloudName");
		String userName = request.getParameter("userName");
		String gatewayName=request.getParameter("gatewayName");
		String prevGatewayName  = request.getParameter("prevGatewayName");
		logger.debug(request.getParameter("gatewayName")+" GATEWAY uploadFileChunks ......  "+request.getParameter("prevGatewayName"));
		
		if(!gatewayName.equals(prevGatewayName))
		{
			gatewayName=prevGatewayName;
		}
		String fileChunkNames = request.getParameter("fileChunkNames");
		
		// Split on commas into a mutable list, for example "c2,c1" becomes [c2,c1]; a missing
		// fileChunkNames parameter throws and the answer is 500.
		List<String> list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));
		String fileName = request.getParameter("file-name");
		String sourceFilePath = request.getParameter("file-path");
		String osType=request.getParameter("osType");
		String deviceUUID=request.getParameter("deviceUUID");
		String prevBackupId=request.getParameter("prevBackupId");
		String maxVersionsToKeep = request.getParameter("maxVersions");
		
		Cloud cloud = utilService.getCloud(1);
		Device device=null;
		if(cloud!=null)
		{
			// When the cloud is found, its versioning setting replaces the maxVersions parameter;
			// the device also stays null unless the cloud is found.
			maxVersionsToKeep = Integer.toString(cloud.getVersioningEnabled());
			device =utilService.getDeviceForUUID(cloud.getCloudId(),deviceUUID);
		}
		logger.debug("check machine storage info..........................");
		
		 String fileSizeInString=request.getParameter("file-size");
	     boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
	        
	        if(isMachineStorageReached)
	        {
	        	httpResponse.setStatus(507);
				logger.error(userName + USER_STORAGE_LIMIT_REACHED);
			return;
	        }
	        
	        long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
	        long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
			double fileSizeInMb = getSizeinMb(filesizeInKB);
			boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb,
					userName, device);
			logger.debug(DIRECT_CALL_STORAGE_LIMIT+isUserStorageLimitReached);
			if(isUserStorageLimitReached){
				httpResponse.setStatus(449);
				logger.error(userName+ USER_STORAGE_LIMIT_REACHED);
				return;
			}
	        String newBackupId = insertEntryForBackupFromBK(request, cloudName, userName, maxVersionsToKeep,device);

	        
	        if("".equals(newBackupId) ||
					ALREADY_EXISTS.equalsIgnoreCase(	newBackupId)){
				 httpResponse.setStatus(200);
				
				return;
			}
	        
        	if (newBackupId != null) {

    			
    			// The example list [c2,c1] with backup id X becomes the sorted list [c1.X, c2.X];
    			// the original names in list are still used for the file move below.
    			List<String> resChunkList = getBackupIdAppendedToChunks(list, newBackupId);
    			
    			FileInfo fileInfo = getFileInfo(fileName, newBackupId, sourceFilePath, deviceUUID, osType, list,
    					userName);

    			fileInfo.setPrevBackupId(prevBackupId);
    			String sizeString=request.getParameter("file-size");
    			
    			// The size is set only when file-size is non-empty, although the same parameter
    			// was already parsed by the storage checks above.
    			if(!StringUtils.isEmpty(sizeString))
    			{
    				long fileSize = Long.parseLong(sizeString);
    				fileInfo.setSize(fileSize);
    			}
    			
    			// The chunk list built by getFileInfo is emptied and then replaced with the
    			// suffixed, sorted names.
    			fileInfo.getChunkFiles().clear();
    			
    			fileInfo.setChunkFiles(resChunkList);
    			
    			moveFilesFromTmpToChunkFolders(deviceUUID, cloudName, list);
    			
    			uploadService.saveFileInfo(cloudName, userName, gatewayName, fileInfo);
    			
    			
    			httpResponse.setStatus(200);
    		} else {
    			httpResponse.setStatus(500);
    		}
        
		
		logger.debug("@@@@ End of upload files to one drive  ");
	} catch (Exception e) {
		httpResponse.setStatus(500);
		logger.trace("" + e);
		logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
	}
}

/**
 * Returns true when free space on the mount point minus the incoming size is zero or less. With
 * 1000 bytes free, an incoming 1000 bytes is refused. File.getFreeSpace returns 0 for a path that
 * is not a partition, so a wrong mount point refuses any non-negative size. A non-numeric size
 * throws NumberFormatException.
 */
private boolean checkMachineStorage(String fileSizeInString) {
	File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
	long incomingFileSize=Long.parseLong(fileSizeInString);
	long availableSpaceInServer = file.getFreeSpace();
	logger.debug("Total space for this machine.."+file.getTotalSpace()+"FREE_SIZE"+file.getFreeSpace()+"incoming File Size:"+incomingFileSize);
	if(availableSpaceInServer - incomingFileSize <= 0){       
        logger.debug("Space in server is exceeded........");
	    return true;
	}
	else
	{
		return false;
	}
}

/**
 * Answers 400 for a missing backupId or an unknown backup, 200 after deletion, and 500 on any
 * exception.
 */
@RequestMapping(value = "/delete/file", method = RequestMethod.GET)
public void deleteFile(HttpServletRequest request, HttpServletResponse response) {

	logger.debug("Entering BlukryptBuilder deleteFile  ");
	try {
		String cloudName = request.getParameter("cloudName");
		String userName = request.getParameter("userName");
		String gatewayName = request.getParameter("gatewayName");
		
		String backupId = request.getParameter(BACKUP_ID);

		if (StringUtils.isEmpty(backupId)) {
			response.setStatus(400);
			return;
		}
		BackupFile backupFile = uploadService.getBackupFile(userName, cloudName, backupId,gatewayName);
		if (backupFile == null) {
			response.setStatus(400);
			return;
		}
		uploadService.deleteBackupFile(userName, cloudName, backupId, gatewayName);

		response.setStatus(200);

	} catch (Exception e) {
		response.setStatus(500);
		logger.error("@@@@ Error while trying to delete files  " + e);
	}

}

/**
 * Answers 200 on every call and does no other work.
 */
@RequestMapping(value = "/ping/", method = RequestMethod.GET)
public void pingCloud(HttpServletRequest request, HttpServletResponse response) {

	logger.debug("Entering Privacy Gateway ping  ");
	 response.setStatus(200);

}

/**
 * Builds the backup element from request parameters and asks BackupService for a new record id.
 * Missing or non-numeric file-size or modified values throw, and any exception is logged and
 * turned into a null result. Boolean.valueOf treats absent flags as false.
 */
protected String insertEntryForBackupFromBK(HttpServletRequest request, String cloudName,
		String userName,String maxVersionsToKeep,Device deviceObj) {
	String backupId = null;
	try {
		BackupElement fileElement = new BackupElement();
		fileElement.setFileName(request.getParameter("file-name"));
		fileElement.setFileCompletePath(request.getParameter("file-path"));
		fileElement.setPresent(Boolean.valueOf(request.getParameter("is-exists")));
		fileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
		fileElement.setMd5Checksum(request.getParameter("fileMD5"));
		fileElement.setSize(Long.valueOf(request.getParameter("file-size")));
		String fileModifiedTimestamp = request.getParameter("modified");
		fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
		fileElement.setBaseBackup(Boolean.valueOf(request.getParameter("is-base-folder")));
		fileElement.setGatewayName(request.getParameter("gatewayName"));
		String version = request.getParameter("maxVersions");
		String userUnderLegalHold=request.getParameter("userUnderLegalHold");
		
		
		// The version limit comes from the maxVersions request parameter, defaulting to 2 when
		// that parameter is empty or absent.
		int maxVersions = 2;
		if (!StringUtils.isEmpty(version)) {
			maxVersions = Integer.valueOf(version);
		}
		String deviceUUID=request.getParameter("deviceUUID");
		if (deviceUUID != null) {
			logger.debug("Device UUID is not null");
		}
		boolean isWriteConcernReplicaSafe = false;
		int uploadCount = 0;
		if (MemoryStore.get(UPLOAD_COUNT) != null) {
			uploadCount = (Integer) MemoryStore.get(UPLOAD_COUNT);
			logger.debug(" From MEMSTORE ........... " + uploadCount);
		}

		// Once the shared counter reaches the replica set limit, this insert waits for the
		// configured delay, asks for the replica-safe write flag, and restarts the count. With a
		// limit of 100, a counter at 100 triggers the pause and is stored afterwards as 1.
		if (uploadCount >= PCHelperConstant.getReplicaSetLimit()) {
			logger.debug(" Pause PG write once in a while ........." + PCHelperConstant.getReplicaSetLimit());
			isWriteConcernReplicaSafe = true;
			Thread.sleep(PCHelperConstant.getPGWriteDelayTime());
			uploadCount = 0;

		}
		logger.debug(" Before calling uploadExternalFileToBackUp ...........");
		backupId = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, maxVersions,deviceObj,isWriteConcernReplicaSafe,userUnderLegalHold,false);
		logger.debug(" After calling uploadExternalFileToBackUp ...........");
		uploadCount = uploadCount + 1;

		// Stores the incremented counter under the same key for the next request.
		MemoryStore.delete(UPLOAD_COUNT);

		MemoryStore.add(UPLOAD_COUNT, uploadCount);

	} catch (Exception e) {
		logger.trace("" + e);
		logger.error("Exception When Inserting Entry For Backup From BK :" + e.getMessage());
	}
	return backupId;

}
/**
 * Header-map version used by the multipart paths. It adds the full-backup flag and the container
 * name and type, with the type defaulting to "". It never pauses, never sets the replica-safe flag
 * and never resets the shared counter, so the counter only drops back when the request-based
 * version resets it.
 */
protected String insertEntryForBackupFromBK(Map<String, String> headerMap, String cloudName,
		String userName,String maxVersionsToKeep,Device deviceObj) {
	String backupId = null;
	try {
		BackupElement fileElement = new BackupElement();
		fileElement.setFileName(headerMap.get("file-name"));
		fileElement.setFileCompletePath(headerMap.get("file-path"));
		fileElement.setPresent(Boolean.valueOf(headerMap.get("is-exists")));
		fileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
		fileElement.setMd5Checksum(headerMap.get("fileMD5"));
		fileElement.setSize(Long.valueOf(headerMap.get("file-size")));
		String fileModifiedTimestamp = headerMap.get("modified");
		fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
		fileElement.setBaseBackup(Boolean.valueOf(headerMap.get("is-base-folder")));
		fileElement.setGatewayName(headerMap.get("gatewayName"));
		
		boolean isFullBackup=false;
		String fullBackup=headerMap.get("isFullBackup");
		if(!StringUtils.isEmpty(fullBackup))
		{
			isFullBackup=Boolean.parseBoolean(fullBackup);
		}
		
		String userUnderLegalHold=headerMap.get("userUnderLegalHold");
		fileElement.setContainerName(headerMap.get("containerName"));
		fileElement.setContainerType(headerMap.get("containerType")==null?"":headerMap.get("containerType"));
		String version = headerMap.get("maxVersions");
		int maxVersions = 2;
		if (!StringUtils.isEmpty(version)) {
			maxVersions = Integer.valueOf(version);
		}
		
		boolean isWriteConcernReplicaSafe = false;
		int uploadCount = 0;
		if (MemoryStore.get(UPLOAD_COUNT) != null) {
			uploadCount = (Integer) MemoryStore.get(UPLOAD_COUNT);
			logger.debug(" From MEMSTORE ........... " + uploadCount);
		}
		logger.debug(" Before calling uploadExternalFileToBackUp  insertEntryForBackupFromBK...........");
		backupId = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, maxVersions,deviceObj,isWriteConcernReplicaSafe,userUnderLegalHold,isFullBackup);
		logger.debug(" After calling uploadExternalFileToBackUp insertEntryForBackupFromBK...........");
		uploadCount = uploadCount + 1;

		MemoryStore.delete(UPLOAD_COUNT);

		MemoryStore.add(UPLOAD_COUNT, uploadCount);

	} catch (Exception e) {
		logger.trace("" + e);
		logger.error("Exception While Inserting Entry For Backup From BK :" + e.getMessage());
	}
	return backupId;
}

/**
 * Synchronized so that concurrent requests can't update the shared device map
 * in the memory store at the same time.
 * 
 * @param deviceUUIDForBackup
 * @param batchId
 * @param cloudId
 * @return true if the backup is allowed
 */
@SuppressWarnings("unchecked")
private synchronized boolean checkPGThrottlingAndAllowBackup(String deviceUUIDForBackup,String batchId,int cloudId) {

	// Returns whether this device may upload now. A device already in the map is admitted without
	// changing its stored time. A new device is added while the map is below the overload limit.
	// At the limit, full backups go through checkForFullBackups; otherwise the oldest entry is
	// evicted only if it has been in the map longer than the inactivity period. Example: with a
	// limit of 2 and a map of {A:t1, B:t2}, C replaces A once the current time passes t1 plus the
	// period, and is refused before then.
	Map<String, Long> deviceUUIDMap = new HashMap<String, Long>();

	boolean allowBackup = true;

	String deviceUUIDForBackupTemp = getDeviceUUID(deviceUUIDForBackup);

	if (!StringUtils.isEmpty(deviceUUIDForBackupTemp)) {

		if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) != null) {

			deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);

			boolean isDeviceAlreadyInMap =false;

			for (String key : deviceUUIDMap.keySet()) {

				logger.debug(deviceUUIDMap.size()+"@#@#@#Device uuid in map .................  " + key);

				// Matching uses a substring test, so any stored key that contains this key counts
				// as a match.
				if (key.contains(deviceUUIDForBackupTemp)) {
					isDeviceAlreadyInMap=true;
					break;
				}
					
			}
			
			if(isDeviceAlreadyInMap)
			{
				logger.debug(" DEVICE ALREADY in MAP ......");
				return true;
			}

			// Below the limit, the new key is added with the current time and the map is stored
			// back in MemoryStore.
			if (deviceUUIDMap.size() < PCHelperConstant.getPGOverloadLimit()) {
				logger.debug(deviceUUIDMap.size() + " $$$$$$NewdeviceUUID  added to memstore ........... "
						+ deviceUUIDForBackupTemp);
				deviceUUIDMap.put(deviceUUIDForBackupTemp, System.currentTimeMillis());
				MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
				return allowBackup;
			}


			// Picks the entry with the smallest admission time, which is the device admitted
			// longest ago.
			String deviceUUID = Collections.min(deviceUUIDMap.entrySet(), new Comparator<Map.Entry<String, Long>>() {
				@Override
				public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
					return o1.getValue().compareTo(o2.getValue());
				}
			}).getKey();

	
			Long oldestTimeStamp = deviceUUIDMap.get(deviceUUID);
				
				
				if (deviceUUIDForBackupTemp.contains(HYPHEN_FULL)) {
					return checkForFullBackups(deviceUUIDForBackupTemp,deviceUUIDMap, allowBackup,deviceUUID,oldestTimeStamp);
				}
				
				// When an incremental device evicts the oldest entry, updateInterruptedBackBatch
				// is called with this request's cloud and batch id before the swap.
				if(System.currentTimeMillis() > oldestTimeStamp
						+PCHelperConstant.getPGOverLoadInactivityPeriod()){
				utilService.updateInterruptedBackBatch(cloudId, batchId);
				deviceUUIDMap.remove(deviceUUID);
				deviceUUIDMap.put(deviceUUIDForBackupTemp, System.currentTimeMillis());
				logger.debug(" #####PGOVERLOAD LIMIT REACHED  old deviceUUID removed and New deviceUUID added  ...........old deviceUUID ... "
						+ deviceUUID + "... new deviceUUID .... " + deviceUUIDForBackupTemp);
				return allowBackup;
		
			}else{
				allowBackup = false;
				
				logger.debug("$$$$$$NewdeviceUUID PG OVERLOAD Limit Reached  size........... " + deviceUUIDMap.size());
				return allowBackup;
			}
		}else{
		// With no map in MemoryStore yet, the first device creates it and is always admitted.
		deviceUUIDMap.put(deviceUUIDForBackupTemp, System.currentTimeMillis());
		MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
		logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... " + deviceUUIDForBackupTemp);
		return allowBackup;
		}
	}
	return allowBackup;
}

/**
 * Returns the first stored throttle key that contains the raw UUID, so a device keeps its suffix
 * while it is in the map. Otherwise it builds a new key from the device's full-backup flag, for
 * example d1-FULL or d1-INCRE.
 */
@SuppressWarnings("unchecked")
private String getDeviceUUID(String deviceUUID) {
	
	Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
	
	String deviceUUIDForBackup="";
	
	if (deviceUUIDMap != null)
		for (String key : deviceUUIDMap.keySet()) {

		if (key.contains(deviceUUID)) {
			deviceUUIDForBackup = key;
			break;
			
		}
			
		}
	if (StringUtils.isEmpty(deviceUUIDForBackup)) {
		boolean isFullBackup = utilService.isDeviceFullBackup(1, deviceUUID);

		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUID + HYPHEN_FULL;

		} else {
			deviceUUIDForBackup = deviceUUID + HYPHEN_INCRE;
		}
	}
	return deviceUUIDForBackup;
}

/**
 * A full backup at the limit first evicts an incremental entry, whatever its age. Only when every
 * entry is a full backup does it evict the oldest, and then only once that entry is more than
 * 300000 ms (five minutes) old; this path does not mark any batch as interrupted.
 */
private static boolean checkForFullBackups(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap,
		boolean allowBackup, String deviceUUID, Long oldestTimeStamp) {
	boolean allowBackupTemp = allowBackup;
	String incrementBackupDeviceToRemove = getIncrementalDeviceToRemove();

	if (!StringUtils.isEmpty(incrementBackupDeviceToRemove)) {

		logger.debug(" Removing incremental backup .... " + incrementBackupDeviceToRemove + "..... Adding full backup ... "
				+ deviceUUIDForBackup);

		deviceUUIDMap.remove(incrementBackupDeviceToRemove);

		deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());

	} else {
		
		if(System.currentTimeMillis() > oldestTimeStamp	+300000L){

					deviceUUIDMap.remove(deviceUUID);
					deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
					logger.debug(" #####PGOVERLOAD LIMIT REACHED  ........... removed old deviceUUID ... " + deviceUUID
							+ "... added new deviceUUID .... " + deviceUUIDForBackup);

		}else {
			allowBackupTemp = false;
			logger.debug(deviceUUIDForBackup + " PG OVERLOAD LIMIT REACHED WITH ONLY FULL BACKUPS....... ");
		}
	}
	return allowBackupTemp;
}

@SuppressWarnings("unchecked")
private static String getIncrementalDeviceToRemove() {
	String deviceUUIDToRemove = "";
	Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);

	for (String key : deviceUUIDMap.keySet()) {
		if (key.contains(HYPHEN_INCRE)) {
			deviceUUIDToRemove = key;
			logger.debug("  deviceuuid to be removed in map ........... " + key);
			break;
		}

	}

	return deviceUUIDToRemove;
}


/**
 * Divides KB by 1024 and rounds to two decimals with DecimalFormat's default half-even rounding.
 * Locale.ROOT keeps '.' as the separator so that parseDouble can read the text back. Example: 1536
 * gives 1.5, and 1 gives 0.0009765…, which formats to 0.00.
 */
public static double getSizeinMb(long size) {
	double m = ((double) size / 1024);
	 DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
	 return Double.parseDouble(dec.format(m));
	}

/**
 * Reads the raw request body as a multipart stream with a fixed boundary, and each part's headers
 * carry that part's metadata. Each part goes through the throttle and then upload, which returns a
 * status code. Parts that are whole files and answered 200 are added to the batch totals, which
 * are written to the batch at the end.
 */
@RequestMapping(value = "/upload/files/all", method = RequestMethod.POST)
public void uploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
	logger.debug("Start multipart file DEBUG.........");
	 String boundary = "--PARABLUEOF";
	  byte[] boundaryBytes = boundary.getBytes();
	  String deviceUUID="";
	   String batchId="";
	  InputStream in = null;
	   List<String> chunkMd5s = new ArrayList<String>();
	   Map<String, String> headerMap =null;
	  int response=0;
	  try {

		  in = new BufferedInputStream(request.getInputStream(), 10240);
		 
	      MultipartStream multipartStream = new MultipartStream(in, boundaryBytes,4096); 
	      boolean nextPart = multipartStream.skipPreamble();
	      logger.debug(" nextpart ...... "+nextPart+"<<<<<<<<<");
	      int i = 1;
	      boolean isBackupRecorded=false;
	      int totalNoOfFiles=0;
	      long totalSize=0;
	      Cloud cloud = utilService.getCloud(1);
	      while(nextPart)
	      {
	    	  		String header = multipartStream.readHeaders();
	    	  		logger.debug(header +" header:"+ i);
	    	  		headerMap = parseHeader(header);
					// Device UUID and batch id come from the first part only and are reused for
					// every later part's throttle check.
					if (!isBackupRecorded) {
						deviceUUID = headerMap.get("deviceUUID");
						batchId = headerMap.get("backupBatchId");
						isBackupRecorded=true;
					}
					String isChunkOfAFile=FALSE;
					if(headerMap.get(IS_A_CHUNK_FILE)!=null)
					{
						isChunkOfAFile=headerMap.get(IS_A_CHUNK_FILE);
					}
					
					boolean allowFileUpload=checkPGThrottlingAndAllowBackup(deviceUUID,batchId,cloud.getCloudId());
					
					if(!allowFileUpload)
					{
						httpResponse.setStatus(502);
						logger.error(PG_OVERLOAD_LIMIT_REACHED);
						// A refusal partway through returns 502, while parts already handled stay
						// stored and the batch totals are not updated.
						return;
					}
	    	  		
	    	  		
					// The status is preset to 500 before each part, so it stays 500 unless upload
					// sets another status.
					httpResponse.setStatus(500);

					 response = upload(headerMap, multipartStream, httpResponse, i,chunkMd5s,cloud);
					if (response==200 && !Boolean.parseBoolean(isChunkOfAFile)) {
						totalNoOfFiles++;
						long fileSize=Long.parseLong(headerMap.get("file-size"));
						totalSize=totalSize+fileSize;
					}
	    	  		logger.debug("Upload response code#####....."+response);
					nextPart = multipartStream.readBoundary();
					i++;
			}
	      // The backup log is updated with the last part's headers only when that last part
	      // answered 200; the batch totals are written whatever the result.
	      if(response==200)
	      {
	    	  updateBackupLog(headerMap,false);
	    	 
	      }
		 utilService.updateBackBatch(cloud.getCloudId(), batchId, totalNoOfFiles, totalSize);
	      
		} catch (IOException e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			deleteTmpChunkFilesIfAnyException(batchId);
			logger.error(batchId+".....IOException While Uploading Multipart Files :" + e.getMessage());
		} catch (Exception e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
		}
	  
	  
	logger.debug("End multipart file.........DEBUG");

}

	/**
	 * Handles one multipart part and returns the status it set. Dedup parts copy an existing
	 * FileInfo. File and chunk parts are decoded and uploaded. A part that is neither is treated
	 * as the file's header: it closes the chunk MD5 list collected so far in chunkMd5s, which is
	 * shared across parts of one request. Any exception deletes the backup record made so far,
	 * using an empty id if none was made.
	 */
	private int upload(Map<String, String> headerMap, MultipartStream multipartStream, HttpServletResponse httpResponse, int partIndex, List<String> chunkMd5s, Cloud cloud) {

		 String backupId="";
		 int cloudId=0;
		String cloudName="";
		String batchId="";
		try {
			
			String deviceUUID = headerMap.get("deviceUUID");
			String dedupifiedBackupId = headerMap.get("dedupifiedBackupId");
			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			
			if(cloud!=null)
			bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			
			
			// The cloud is assumed to be non-null here, since the caller has already read its id;
			// a null cloud throws and the result is 500.
			cloudId=cloud.getCloudId();
			String prevGatewayName  = headerMap.get("prevGatewayName");
			
			String fileSizeInString=headerMap.get("file-size");
			String chunkFilechecksum=headerMap.get("chunkFileMD5");
			String chunkFileName=headerMap.get("chunkFileName");
			 batchId=headerMap.get("backupBatchId");
			String isChunkOfAFile=FALSE;
			
			String checkSum=headerMap.get("fileMD5");
			String prevBackupId=headerMap.get("prevBackupId");
			
			String isCompressed=headerMap.get("isCompressed");
			
			String isNormalFile="true";
			long fileSize = Long.parseLong(headerMap.get("file-size"));
			if(headerMap.get(IS_A_CHUNK_FILE)!=null)
			{
				isChunkOfAFile=headerMap.get(IS_A_CHUNK_FILE);
			}
			
			if(headerMap.get(IS_NORMAL_FILE)!=null)
			{
				isNormalFile=headerMap.get(IS_NORMAL_FILE);
			}

			logger.debug(BATCH_ID_LOG+batchId);
			List<String> list=new ArrayList<String>();
			 boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
		        
		        if(isMachineStorageReached)
		        {
		        	httpResponse.setStatus(507);
					logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
					return 507;
		        }

			 cloudName = bluKryptElement.getCloudName();
			 String fileName = bluKryptElement.getFileName();
			 double fileSizeInMb=getFileSizeInMb(headerMap);
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
				
			// The user quota is skipped when the cloud lists a customisable detail named "Server
			// Backup Enabled", matched without regard to case.
			if (!isFeatureEnabled(cloud,"Server Backup Enabled")) {

				boolean isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb,
						bluKryptElement.getUserName(), device);

				logger.debug(DIRECT_CALL_STORAGE_LIMIT + isUserStorageLimitReached);

				if (isUserStorageLimitReached) {
					httpResponse.setStatus(449);
					logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
					return 449;
				}
			}

				if (!StringUtils.isEmpty(dedupifiedBackupId)) {

				FileInfo fileInfo = null;
				try {
					fileInfo = uploadService.getBackupFileInfo(cloudName, bluKryptElement.getUserName(),
							bluKryptElement.getGatewayName(), dedupifiedBackupId);
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(BATCH_ID_LOG+batchId+" Exception while upload :" + e.getMessage());
					fileInfo = utilService.getFileInfo(cloudName, bluKryptElement.getUserName(),
							bluKryptElement.getGatewayName(), dedupifiedBackupId);
				}
				
				FileInfo newFileInfo = updateDedupifiedBackup(fileName, bluKryptElement.getFileCompletePath(),
						dedupifiedBackupId, fileInfo);
				
				// The dedup part's body is written as is to a temp file named after the file,
				// inside the batch's temp folder.
				File tempFilePath  =createFileInBackupPath(headerMap,cloudName,fileName);
				
				try (OutputStream tempFileOutput = new FileOutputStream(tempFilePath)) {
					multipartStream.readBodyData(tempFileOutput);
				}

				backupId = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(),
						bluKryptElement.getVersionsToKeep(),device);

				httpResponse.setStatus(200);
				if ("".equals(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)) {
					return 200;
				}
				

				if (!StringUtils.isEmpty(backupId)) {
					newFileInfo.setId(backupId);

					newFileInfo.setUserName(bluKryptElement.getUserName());

					newFileInfo.setBatchId(batchId);
					if(!StringUtils.isEmpty(headerMap.get(JOB_ID)))
					newFileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
					
					if(!StringUtils.isEmpty(isCompressed))
						newFileInfo.setCompressed(Boolean.valueOf(isCompressed));
					
					// As in uploadFileLatest, the dedup FileInfo is saved under prevGatewayName.
					uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), prevGatewayName, newFileInfo);
					httpResponse.setStatus(200);
					httpResponse.getWriter().print("Everything went well... yay!!");

					logger.debug(BATCH_ID_LOG +batchId+" End of multi part file...........");
					return 200;
				} else {
					httpResponse.setStatus(500);
					return 500;
				}

			}

				File tempFilePath =null;

				String orgChunkName;
			// isNormalFile defaults to "true" and is checked first, so a chunk part must send
			// isNormalFile=false for its chunk name to be used as the temp name. Parts that are
			// neither a normal file nor a chunk go to "chunkHeader.tmp".
			if(Boolean.parseBoolean(isNormalFile))
			{
				orgChunkName=fileName;
			}
			else if(Boolean.parseBoolean(isChunkOfAFile))
			{
				orgChunkName=chunkFileName;
			}else
			{
				orgChunkName="chunkHeader";
			}
			
			 tempFilePath  =createFileInBackupPath(headerMap,cloudName,orgChunkName+".tmp");
			try (OutputStream tempFileOutput = new FileOutputStream(tempFilePath)) {
				multipartStream.readBodyData(tempFileOutput);
				tempFileOutput.flush();
			}
			
			// The temp file is read back through a Base64 decoder (the false flag means decode),
			// so part bodies must be Base64 text.
			Base64InputStream stream = new Base64InputStream(new FileInputStream(tempFilePath), false);
			ChunkFileElement chunkFileElement = null;

			if(Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile))
			{
				chunkFileElement= createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName,checkSum, list);
				String sourceFilePath=headerMap.get("file-path");
				String osType=headerMap.get("osType");
				logger.debug("File name after creating the random uuid:"+chunkFileElement.getFileName());
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(),stream, fileSize, chunkFileElement, sourceFilePath, osType,batchId);
				// Chunk MD5s are collected in arrival order for the header part that follows.
				if(Boolean.parseBoolean(isChunkOfAFile))
				chunkMd5s.add(chunkFileElement.getMd5checksum());
				logger.debug("Chunk file md5 list>>>>>"+chunkMd5s.size());
				checkSum = chunkFileElement.getMd5checksum();
				
			}	
			else
			{

			// Header part: the chunk MD5s collected so far become this file's chunk list and the
			// collector is reset. fileMD5 becomes the MD5 of the list joined with commas, for
			// example the MD5 of "m1,m2". The temp file is deleted while the decoder above still
			// has it open.
			if(stream!=null){
			list.clear();
			
			list.addAll(chunkMd5s);
			chunkMd5s.clear();
			String chunkList = String.join(",", list);
			checkSum=	MD5Generator.generateMD5OfString(chunkList);
			headerMap.put("fileMD5", checkSum);
		
			if(tempFilePath.exists()){
				tempFilePath.delete();
			}
			}
			}
			// A chunk part ends here with 200; the record and FileInfo are created only when its
			// header part arrives.
			if(Boolean.parseBoolean(isChunkOfAFile))
			{
					logger.debug(BATCH_ID_LOG+batchId+" $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
					closeInputStreamAndDelTempFile(tempFilePath,stream);
					return 200;
			}
			
			logger.debug(" Before calling insert query not chunkable ...........");
			backupId = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(),
					bluKryptElement.getVersionsToKeep(),device);
			httpResponse.setStatus(200);
			if("".equals(backupId) ||
					ALREADY_EXISTS.equalsIgnoreCase(backupId)){
				closeInputStreamAndDelTempFile(tempFilePath,stream);
				return 200;
			}
			// A normal file has no collected chunks, so its own MD5 becomes its only chunk name.
			if(CollectionUtils.isEmpty(list))
			{
				logger.debug(BATCH_ID_LOG+batchId+" List is empty sooo adding md5checksum"+checkSum);
				list.add(checkSum);
			}
			if (!StringUtils.isEmpty(backupId)) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);


				fileInfo.setSize(fileSize);
				
				if(!StringUtils.isEmpty(headerMap.get(JOB_ID)))
				fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
				
				if(!StringUtils.isEmpty(isCompressed))
					fileInfo.setCompressed(Boolean.valueOf(isCompressed));
					
				// Only when the part carries chunkFileMD5 are chunk names suffixed with the backup
				// id and sorted, as in getBackupIdAppendedToChunks.
				if(!StringUtils.isEmpty(chunkFilechecksum)){
					List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
					fileInfo.getChunkFiles().clear();
					fileInfo.getChunkFiles().addAll(resChunkList);
					
				}
				
				fileInfo.setBatchId(batchId);
				
				// The destination includes the batch level; the sources are read from the temp
				// path plus the device UUID, not from the batch temp folder used for the part
				// bodies.
				String chunkPath=getUploadFilePath(deviceUUID, cloudName,fileInfo.getBatchId());
				logger.debug("orgchunks list>>"+list.size());
				 moveFilesFromTmpPath(deviceUUID, list, chunkPath);
	
				boolean isFullBackup=isFullBackupEnabled(headerMap);
				
				boolean fileExists=false;
				// For full backups, an existing FileInfo with this id in the record store is
				// updated in place instead of a new one being saved.
				if(isFullBackup)
				{
					FileInfo fileInfoObj= uploadService.getFileFromPG(bluKryptElement.getUserName(), cloudName, fileInfo.getId(),false);
					if(fileInfoObj!=null)
					{
						fileExists=true;
					}
					
					fileInfo.setFullBackup(true);
				}
				
				if(fileExists)
				{
					uploadService.updateFileInfo(cloudName,"", fileInfo);
				}else {
					uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(),bluKryptElement.getGatewayName(), fileInfo);
				}
				httpResponse.setStatus(200);
				logger.debug(BATCH_ID_LOG+batchId+" End of multi part ...........");
			}else{
				logger.error(BATCH_ID_LOG+batchId+" Unable to get backupid from EBMS .. ");
				// A missing backup id is written to the backup log as a failed file; that write
				// parses batchId, restartId, modified and file-size and throws if any of them is
				// malformed.
				boolean uploadFailed=true;
				updateBackupLog(headerMap,uploadFailed);
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(tempFilePath,stream);
				return 500;
			}
		
			closeInputStreamAndDelTempFile(tempFilePath,stream);
			// Deletes the temp file's parent as well, which is the whole batch temp folder,
			// including files from other parts of the batch.
			delTempfolder(tempFilePath);
			
			return 200;
		}catch (UncategorizedJmsException e) {
			logger.error(BATCH_ID_LOG+batchId+" JMSException connection refused exception backup upload ....... "+backupId);
			logger.trace("" + e);
			utilService.deleteBackupFile(cloudId, backupId);
			httpResponse.setStatus(500);
			return 500;
		} 
		catch (Exception e) {
			utilService.deleteBackupFile(cloudId, backupId);
			httpResponse.setStatus(500);
			logger.trace("" + e);
			logger.error(BATCH_ID_LOG+batchId+" Exception While Uploading :" + e.getMessage());
			return 500;
		}
	}
	/**
	 * Deletes the file, then its parent directory recursively. An IOException is logged and not
	 * rethrown, and the file must not be null.
	 */
	private void delTempfolder(File tempFilePath) {
		try {
			if(tempFilePath.exists())
			{
				tempFilePath.delete();
			}
			
			if(tempFilePath.getParentFile().exists())
			{
				FileUtils.deleteDirectory(tempFilePath.getParentFile());
			}
		} catch (IOException e) {
			logger.error("Unable to delete temp folder"+e);
		}
		
	}

	/**
	 * For each chunk name, moves the file at the temp path plus device UUID into chunkPath,
	 * creating the folder if needed. A name or device UUID that is more than one path component,
	 * or "..", is skipped. A source that does not exist is skipped with nothing logged. When the
	 * target exists, the suffixes _1, _2 and so on are tried: with c1 and c1_1 present, the file
	 * becomes c1_2.
	 */
	private void  moveFilesFromTmpPath(String deviceUUID, List<String> orgChunks, String chunkPath)
			throws IOException {
		for(String chunkName:orgChunks)
		{
			if(!isSinglePathName(chunkName) || !isSinglePathName(deviceUUID))
			{
				logger.error("Invalid device or chunk name, skipping move: " + deviceUUID + "/" + chunkName);
				continue;
			}
			String path=PCHelperConstant.getMntTempChunkPath()+deviceUUID;
			String srcfilePath = path+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkName;
			File fileObj=new File(srcfilePath);
			if(fileObj.exists())
			{
				File chunkDir = new File(chunkPath);
				if(!chunkDir.exists())
				{
					chunkDir.mkdirs();
				}
				
				String destPath=chunkPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkName;
				
				int dedupCount=1;
				
				while(new File(destPath).exists())
				{
					logger.debug("file is exist in destination path>>>>>>: "+destPath);
					destPath=chunkPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkName+"_"+dedupCount;
					dedupCount++;
				}
				File destFile=new File(destPath);
				
				fileObj.renameTo(destFile);
			}
		}
	}

	/**
	 * Closes the stream if there is one, then deletes the temp file; tempFilePath must not be
	 * null.
	 */
	private void  closeInputStreamAndDelTempFile(File tempFilePath, InputStream  inputStream) throws IOException {
		if(inputStream != null){
			inputStream.close();
		}
		if(tempFilePath.exists()){
			tempFilePath.delete();
		}
	}
	
	
	/**
	 * An empty list gets the file MD5 added, and this changes the caller's list. Without a chunk
	 * MD5 the element gets a random UUID as its name and the file-level MD5. With one, the chunk
	 * name is kept if it has exactly one dot, for example "abc.1"; otherwise a dot and a random
	 * UUID are appended, so "abc" becomes "abc.<uuid>". Its checksum, path and device are then
	 * taken from the chunk values.
	 */
	private ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
			String chunkFilechecksum, String chunkFileName, String checkSum,List<String> list) {
	    ChunkFileElement chunkFileElement = new ChunkFileElement();
	
	    if(CollectionUtils.isEmpty(list)) {
		   logger.debug("List is empty sooo adding md5checksum" + checkSum);
		   list.add(checkSum);
	      }
	
	    chunkFileElement.setFileChunks(list);
	    chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
	    chunkFileElement.setFileName(UUID.randomUUID().toString());
	    chunkFileElement.setMd5checksum(checkSum);
	    chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
	
	    if(!StringUtils.isEmpty(chunkFilechecksum)) {
	      int matches = StringUtils.countMatches(chunkFileName, ".");
	      if(matches == 1) {
	        chunkFileElement.setFileName(chunkFileName);
		} else {
	        chunkFileElement.setFileName(chunkFileName + "." + UUID.randomUUID().toString());
		}
	        chunkFileElement.setMd5checksum(chunkFilechecksum);
	      chunkFileElement.setFileChunks(list);
	      chunkFileElement.setFileCompletePath(chunkFileName);
	      chunkFileElement.setDeviceUUID(deviceUUID);
	    }
	
	    return chunkFileElement;
	  }
	/**
	 * True for null, and for a name equal to its own File.getName() that is not "..": "abc" and ""
	 * pass, while "a/b" and ".." fail.
	 */
	private static boolean isSinglePathName(String name) {
		return name == null || (new File(name).getName().equals(name) && !"..".equals(name));
	}

	/**
	 * Creates an empty file named fileName in a folder named by backupBatchId under the temp chunk
	 * path, replacing any file of that name. Names that are more than one path component are
	 * rejected with an IOException before anything is created.
	 */
	private File createFileInBackupPath(Map<String, String> headerMap, String cloudName, String fileName) throws IOException{
		
		String backupBatchId = headerMap.get("backupBatchId");
		if (!isSinglePathName(backupBatchId) || !isSinglePathName(fileName)) {
			throw new IOException("Invalid name for backup temp file: " + backupBatchId + " / " + fileName);
		}
		
		String batchTempPath = PCHelperConstant.getMntTempChunkPath()
				+ backupBatchId;
		
		File uploadBackupPath =new File(batchTempPath);
		
		uploadBackupPath.mkdirs();
		
		String filePath=uploadBackupPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fileName;
		logger.debug(" *******************"+filePath);
		
		File tempFilePath =new File(filePath);
		
		if(tempFilePath.exists()){
			logger.debug("Temp file exists so deleting the file####");
			tempFilePath.delete();
		
		}
		tempFilePath.createNewFile();
		return tempFilePath;
		
	}
	
	/**
	 * Splits the fileChunkNames header on commas, for example "a,b" becomes [a,b]; a missing or
	 * empty header gives an empty mutable list.
	 */
	private  List<String> getChunkNames(Map<String, String> headerMap) {
		String fileChunkNames="";
		if(headerMap.get("fileChunkNames")!=null)
		{
			fileChunkNames=headerMap.get("fileChunkNames");
		}
		List<String> list=new ArrayList<String>();
		if(!fileChunkNames.isEmpty())
		{
			list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));
		}
		return list;
	}
	
	/**
	 * Same rounding as the request handlers: bytes are rounded up to KB, then getSizeinMb converts
	 * to MB.
	 */
	private double getFileSizeInMb(Map<String, String> headerMap) {
	
		 long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
	     long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
		 return getSizeinMb(filesizeInKB);
	
	}
	
	/**
	 * Writes restart id and device for the batch's backup log, using backupBatchId as the
	 * ObjectId. On failure it also adds a single failed-file entry whose uploaded timestamp is the
	 * client's modified time. batchId must be a valid ObjectId string and restartId an integer,
	 * otherwise this throws.
	 */
	private  void updateBackupLog(Map<String, String> headerMap, boolean isuploadFailed) {
	
		String restartId=headerMap.get("restartId");
		String batchId=headerMap.get("backupBatchId");
		String fileName=headerMap.get("file-name");
		String cloudName=headerMap.get("cloudName");
		String sourceFilePath=headerMap.get("file-path");
		String md5=headerMap.get("fileMD5");
		Long lastmodified=Long.valueOf(headerMap.get("modified"));
		Long size=Long.valueOf(headerMap.get("file-size"));
		String deviceUUID=headerMap.get("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		
		if(isuploadFailed)
		{
			BackupFile backupFile=new BackupFile();
			backupFile.setFileName(fileName);
			backupFile.setFilePath(sourceFilePath);
			backupFile.setMd5(md5);
			backupFile.setUploadedTimestamp(lastmodified);
			backupFile.setSize(size);
			List<BackupFile> failedList=new ArrayList<>();
			failedList.add(backupFile);
			backupLog.setFailedFiles(failedList);
			
		}
		
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
	
	}
	
	 private boolean isFeatureEnabled(Cloud cloud, String feature) {

	    logger.debug("private boolean isFeatureEnabled(CloudLicenseTo cl, String feature) > BEGIN > feature > " + feature);

	        // Null entries are removed from the cloud's own list in place before the
	        // case-insensitive name match.
	        List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
	        list.removeAll(Collections.singleton(null));
              for(CloudCustomisableDetails customisableDetails:list){
	            if (customisableDetails.getName().equalsIgnoreCase(feature)) {
	                return true;
	           }
	        }
	        return false;
	    }
	 
	    /**
	     * Loads cloud 1 and logs its name; it sets no status and reads nothing from the request.
	     */
	    @RequestMapping(value = "/upload/filetest/", method = RequestMethod.POST)
		public void uploadFileLatest1(HttpServletRequest request, HttpServletResponse httpResponse) {
			logger.debug("Inside file filetest ....  ");
			Cloud cloud = utilService.getCloud(1);
	        
			logger.debug("..... end ..."+cloud.getCloudName());
			
		}
	    
	    /**
	     * Reads its values from request headers, not parameters. A missing or malformed batchId or
	     * restartId throws out of the handler, since there is no catch here.
	     */
	    @RequestMapping(value = "/update/restartid", method = RequestMethod.POST)
	  	public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {
	        String restartId=request.getHeader("restartId");
	        
	        String batchId=request.getHeader("backupBatchId");
	        String cloudName= request.getHeader("cloudName");
	        String deviceUUID=request.getHeader("deviceUUID");
	        
	        BackupLog backupLog = new BackupLog();
	        backupLog.setId(new ObjectId(batchId));
	        backupLog.setRestartId(Integer.valueOf(restartId));
	        backupLog.setDeviceUUID(deviceUUID);
	        logger.debug(" Before updating backupLog...........");
	        utilService.updateBackupLog(1, cloudName, backupLog);
	        logger.debug(" After updating backupLog...........");
			httpResponse.setStatus(200);
	    }
	    
	    /**
	     * Appends "." plus the backup id to each chunk name and sorts the result, so the stored
	     * order is alphabetical rather than upload order.
	     */
	    private List<String> getBackupIdAppendedToChunks(List<String> newChunkList,String newBackupId){
			List<String> resChunkList= new ArrayList<>();
			
			for(String chunkName:newChunkList){
				resChunkList.add(chunkName+"."+newBackupId);
			}
			Collections.sort(resChunkList);
			return resChunkList;
		}
	    
	    /**
	     * Absent or empty gives false; otherwise only a case-insensitive "true" gives true.
	     */
	    private boolean isFullBackupEnabled(Map<String, String> headerMap)
		{
			boolean isFullBackup=false;
			String fullBackup=headerMap.get("isFullBackup");
			if(!StringUtils.isEmpty(fullBackup))
			{
				isFullBackup=Boolean.parseBoolean(fullBackup);
			}
			return isFullBackup;
		}
	    
/**
 * Same stream parsing as uploadMultiPartFiles, but with no throttle, no batch totals and no backup
 * log update. The batch id is re-read from every part and used if the temp folder must be deleted
 * after an IOException.
 */
@RequestMapping(value = "/upload/files/rebkp", method = RequestMethod.POST)
		
		public void reuploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
			logger.debug("Start reuploadMultiPartFiles file DEBUG.........");
			String boundary = "--PARABLUEOF";
			byte[] boundaryBytes = boundary.getBytes();
			 String batchId="";
			InputStream in = null;
			   Map<String, String> headerMap =null;
			  int response=0;
			  try {

				  in = new BufferedInputStream(request.getInputStream(), 10240);
				 
			      MultipartStream multipartStream = new MultipartStream(in, boundaryBytes,4096); 
			      boolean nextPart = multipartStream.skipPreamble();
			      logger.debug(" nextpart ...... "+nextPart+"<<<<<<<<<");
			      int i = 1;
				while (nextPart) {
					String header = multipartStream.readHeaders();
					logger.debug(header + " header:" + i);
					headerMap = parseHeader(header);
					batchId = headerMap.get("backupBatchId");
					httpResponse.setStatus(500);

					 response = reupload(headerMap, multipartStream, httpResponse, i);
					
					logger.debug("Upload response code#####....." + response);
					nextPart = multipartStream.readBoundary();
					i++;
				}
				

			} catch (IOException e) {
				closeInputStreamIfExists(request);
				logger.trace("" + e);
				deleteTmpChunkFilesIfAnyException(batchId);
				logger.error(batchId + ".....IOException While Uploading Multipart Files :" + e.getMessage());
			} catch (Exception e) {
				closeInputStreamIfExists(request);
				logger.trace("" + e);
				logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
			}

			logger.debug("End multipart file.........DEBUG");

		}

	/**
	 * Re-upload of one part into an existing backup. The backup id comes from the part headers and
	 * no new record is created. The chunk list starts from the fileChunkNames header, and the
	 * header part's decoded body replaces it with its own comma-separated names. There are no
	 * quota checks and no record deletion on failure, and success also clears the backup from the
	 * re-backup set.
	 */
	private int reupload(Map<String, String> headerMap, MultipartStream multipartStream, HttpServletResponse httpResponse,int partIndex) 
	{
	
	
			 String backupId="";
			String cloudName="";
			String batchId="";
			try {
				
				String deviceUUID = headerMap.get("deviceUUID");
				
				BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
				
				Cloud cloud = utilService.getCloud(1);
				
				if(cloud!=null)
					bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
				
				String fileSizeInString=headerMap.get("file-size");
				String chunkFilechecksum=headerMap.get("chunkFileMD5");
				String chunkFileName=headerMap.get("chunkFileName");
				 batchId=headerMap.get("backupBatchId");
				String isChunkOfAFile=FALSE;
				
				String checkSum=headerMap.get("fileMD5");
				String prevBackupId=headerMap.get("prevBackupId");
				
				String isCompressed=headerMap.get("isCompressed");
				
				String isNormalFile="true";
				long fileSize = Long.parseLong(headerMap.get("file-size"));
				if(headerMap.get(IS_A_CHUNK_FILE)!=null)
				{
					isChunkOfAFile=headerMap.get(IS_A_CHUNK_FILE);
				}
				
				if(headerMap.get(IS_NORMAL_FILE)!=null)
				{
					isNormalFile=headerMap.get(IS_NORMAL_FILE);
				}

				logger.debug(BATCH_ID_LOG+batchId);
				List<String> list=getChunkNames(headerMap);
				 boolean isMachineStorageReached=checkMachineStorage(fileSizeInString);
			        
			        if(isMachineStorageReached)
			        {
			        	httpResponse.setStatus(507);
						logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
						return 507;
			        }
					
			    cloudName = bluKryptElement.getCloudName();

				
				File tempFilePath =null;

				String orgChunkName;
				if(Boolean.parseBoolean(isNormalFile))
				{
					// A normal file is stored under its MD5 rather than its file name, unlike in
					// upload.
					orgChunkName=checkSum;
				}
				else if(Boolean.parseBoolean(isChunkOfAFile))
				{
					orgChunkName=chunkFileName;
				}else
				{
					orgChunkName="chunkHeader";
				}
				
				 tempFilePath  =createFileInBackupPath(headerMap,cloudName,orgChunkName+".tmp");
				try (OutputStream tempFileOutput = new FileOutputStream(tempFilePath)) {
					multipartStream.readBodyData(tempFileOutput);
					tempFileOutput.flush();
				}
				
				Base64InputStream stream = new Base64InputStream(new FileInputStream(tempFilePath), false);
				ChunkFileElement chunkFileElement = null;

				if(Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile))
				{
					chunkFileElement= createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName,checkSum, list);
					String sourceFilePath=headerMap.get("file-path");
					String osType=headerMap.get("osType");
						
					checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(),stream, fileSize, chunkFileElement, sourceFilePath, osType,batchId);
				}	
				else
				{
					//if uploading manifest file we create the list of chunks to be assigned later
					if(stream!=null){
						list.clear();
						StringWriter writer = new StringWriter();
						IOUtils.copy(stream, writer);
						String chunkList = writer.toString();
						list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
						 checkSum=	MD5Generator.generateMD5OfString(chunkList);
						headerMap.put("fileMD5", checkSum);
					
						if(tempFilePath.exists()){
							tempFilePath.delete();
						}
					
						}
				}
				if(Boolean.parseBoolean(isChunkOfAFile))
				{
						logger.debug(BATCH_ID_LOG+batchId+" $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
						closeInputStreamAndDelTempFile(tempFilePath,stream);
						return 200;
				}
				
				backupId = headerMap.get(BACKUP_ID);
				
			
				httpResponse.setStatus(200);
				
				// With no backupId header there is nothing to attach the chunks to, so the temp
				// file is removed and 500 is returned to the caller.
				if(StringUtils.isEmpty(backupId)){
					closeInputStreamAndDelTempFile(tempFilePath,stream);
					logger.error(" Backup id is empty.............");
					return 500;
				}
				if(CollectionUtils.isEmpty(list))
				{
					logger.debug(BATCH_ID_LOG+batchId+" List is empty sooo adding md5checksum"+checkSum);
					list.add(checkSum);
				}
				if (!StringUtils.isEmpty(backupId)) {
					FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);


					fileInfo.setSize(fileSize);
					
					if(!StringUtils.isEmpty(headerMap.get(JOB_ID)))
					fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
					
					if(!StringUtils.isEmpty(isCompressed))
						fileInfo.setCompressed(Boolean.valueOf(isCompressed));
						
					if(!StringUtils.isEmpty(chunkFilechecksum)){
						List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
						fileInfo.getChunkFiles().clear();
						fileInfo.getChunkFiles().addAll(resChunkList);
						
					}
					
					fileInfo.setBatchId(batchId);
					
					String chunkPath=getUploadFilePath(deviceUUID, cloudName,fileInfo.getBatchId());

					moveFilesFromTmpPath(deviceUUID, list, chunkPath);
		
					uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(),bluKryptElement.getGatewayName(), fileInfo);
					String gateWayName=headerMap.get("gatewayName");
					
					// The gateway on the stored backup image is updated only when the part names
					// one.
					if(!StringUtils.isEmpty(gateWayName))
						utilService.updateGatewayInBackupImage(backupId,gateWayName);
					
					// backupId must be a valid ObjectId string here; otherwise this throws and the
					// part returns 500 after the FileInfo has already been saved.
					uploadService.deleteFileInfoFromReBackup(cloudName, new ObjectId(backupId));
					
					httpResponse.setStatus(200);
					logger.debug(BATCH_ID_LOG+batchId+" End of uploading multi part file...........");
				}
				closeInputStreamAndDelTempFile(tempFilePath,stream);
				delTempfolder(tempFilePath);
				
				return 200;
			}catch (UncategorizedJmsException e) {
				logger.error(BATCH_ID_LOG+batchId+" JMSException connection refused exception backup upload ....... "+backupId);
				logger.trace("" + e);
				httpResponse.setStatus(500);
				return 500;
			} 
			catch (Exception e) {
				httpResponse.setStatus(500);
				logger.trace("" + e);
				logger.error(" Exception While Uploading :" + e.getMessage());
				return 500;
			}

		}
	
	/**
	 * Removes the batch's temp folder under the temp chunk path, but only for a non-empty batch id
	 * that is a single path component and a folder that exists. A deletion failure is logged and
	 * not rethrown.
	 */
	private void deleteTmpChunkFilesIfAnyException(String batchId) {
	
		String path=PCHelperConstant.getMntTempChunkPath()+batchId;
		File deletePath= new File(path);
		if(!StringUtils.isEmpty(batchId) && isSinglePathName(batchId) && deletePath.exists())
		{
			try {
				FileUtils.forceDelete(deletePath);
				FileUtils.deleteDirectory(deletePath);
			} catch (IOException e1) {
				logger.debug(UNABLE_TO_DELETE + e1);
				logger.error(UNABLE_TO_DELETE + deletePath.getName() +"....."+deletePath.getPath()+"  ...  "+ e1.getMessage());
			}
		}
	}
}
