/*
 * Stages file uploads that arrive as HTTP input streams into per-device temporary folders, and
 * keeps backup and chunk records up to date. The protected upload methods build the staging path
 * from a configured root, the device UUID and the file name, then create the folder and copy the
 * stream to disk. After the copy the staged file is handled in one of three ways: it is renamed
 * with its MD5 appended, it is split into chunks whose checksums are returned, or it is checked
 * against an expected checksum. Each upload method validates its path segments before any folder
 * or file is created. Other members send backup and sync file records as JSON PUT requests to a
 * configured service, and count references to stored chunks through a DAO, retrying when an
 * optimistic lock conflict occurs.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.pg.domain.BackupFile;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.util.PathConversionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Abstract base whose protected upload helpers are called by concrete services; apart from the
 * logger it keeps no instance state, so calls share nothing but the file system.
 */
public abstract class BaseUploadService
{

   private Logger logger = LoggerFactory.getLogger(BaseUploadService.class);

   /**
    * Name of the last folder level used for sync staging, and one of the two folders made by
    * createFoldersForUpload.
    */
   private static final String CHUNK = "chunk";

   private static final String FOLDER_NOT_CREATED = " folder  Folder Not Created";

   private static final String TEMP_PATH = "  TEMPORARY PATH ............... ";

   private static final String TRANSFER_FILE_FROM_STREAM = "  tranferFileFromStream ................ ";

   private static final String IO_EXCEPTION_WHILE_CREATING_TEMPFILE = "IO Exception while creating tempFile";

   private static final String IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT = "IO Exception while transfering from client";

   /**
    * Stages the stream under the configured temp chunk root plus the device UUID, with no
    * separator added between them, and then rewrites element's name and checksum fields to the
    * checksum-derived name; the rename on disk happens only when isPortalUpload is false.
    */
   protected void uploadFile(String cloudName, InputStream is, 
                             ChunkFileElement element, boolean isPortalUpload, String batchId)
      throws IOException, NoSuchAlgorithmException
   {
     
      // The UUID becomes a folder name, so it is validated before it is joined into any path.
      checkPathSegment(element.getDeviceUUID());
      String intermediateUploadFolder = PCHelperConstant.getMntTempChunkPath()
            + element.getDeviceUUID();
      String fileName = element.getFileName();
      checkPathSegment(fileName);
      String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + fileName;
      File intermediateFile = new File(pathname);
      // Passing a null index path means no copy is made to a search index location for this kind
      // of upload.
      String uploadedFileCheckSum = readFileItemAndUploadToTempPath(intermediateUploadFolder,
            intermediateFile, element.getMd5checksum(), is, isPortalUpload, null);
      // Appending md5checksum to file name
      element.setMd5checksum(getFileNameWithMd5Appended(fileName, uploadedFileCheckSum));
      // This name must equal the file name given to the staged file by tranferFileFromStream,
      // since both come from getFileNameWithMd5Appended on the same name and checksum. With
      // "report.pdf" and checksum X both become "report.X", and "logs.tar.gz" becomes "logs.tar.X".
      element.setFileName(getFileNameWithMd5Appended(fileName, uploadedFileCheckSum));
   }

   /**
    * Stages a sync upload at <sync root><UUID><sep>chunk<sep><name>; for device "d1" and file
    * "a.txt" that is <sync root>d1<sep>chunk<sep>a.txt, which is then renamed to "a.<md5>" unless
    * isPortalUpload is true. The returned checksum is discarded and element is left unchanged.
    */
   protected void uploadSyncFile(String cloudName, InputStream is, 
                                 ChunkFileElement element, boolean isPortalUpload, 
                                 String indexPath)
      throws IOException, NoSuchAlgorithmException
   {
     
      checkPathSegment(element.getDeviceUUID());
      String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
            + element.getDeviceUUID();
      String fileName = element.getFileName();
      checkPathSegment(fileName);
      String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + CHUNK;
      String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + fileName;
      logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
      File intermediateFile = new File(pathname);
      readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile,
            element.getMd5checksum(), is, isPortalUpload, indexPath);
   }

   /**
    * Same as the index-path variant, except that a non-empty batchId adds one more folder level
    * between the device folder and "chunk", which keeps separate batches from the same device
    * apart.
    */
   protected void uploadSyncFile(String cloudName, InputStream is, 
                                 ChunkFileElement element, boolean isPortalUpload, 
                                 String indexPath, String batchId)
      throws IOException, NoSuchAlgorithmException
   {
     
      checkPathSegment(element.getDeviceUUID());
      // All three segments are checked before any path is built; a null batchId passes the check
      // and then falls through to the device-level folder.
      checkPathSegment(batchId);
      checkPathSegment(element.getFileName());
      String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
            + element.getDeviceUUID();
      // StringUtils.isEmpty is true for both null and "", so either of them keeps the path without
      // a batch folder.
      if(!StringUtils.isEmpty(batchId)){
      	deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
                 + element.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
      }
      
      String fileName = element.getFileName();
      String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + CHUNK;
      String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + fileName;
      logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
      File intermediateFile = new File(pathname);
      readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile,
            element.getMd5checksum(), is, isPortalUpload, indexPath);
   }

   /**
    * Portal variant: it uses the same staging path as the sync upload but returns the checksums of
    * the chunks the staged file is split into, with no checksum rename.
    */
   protected List<String> uploadSyncFileForPortal(int[] chunkDetails, String cloudName, InputStream is,
                                                  ChunkFileElement element, String indexPath, String userName)
      throws IOException, NoSuchAlgorithmException
   {
      checkPathSegment(element.getDeviceUUID());
      String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
            + element.getDeviceUUID();
      String fileName = element.getFileName();
      checkPathSegment(fileName);
      String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + CHUNK;
      String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + fileName;
      logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
      File intermediateFile = new File(pathname);
      return readFileItemAndUploadToTempPathForPortal(chunkDetails,intermediateUploadFolder, intermediateFile,
            element.getMd5checksum(), is, indexPath,userName);
   }

   /**
    * Deletes the staged file at the path the sync upload methods build from the element's current
    * file name, when such a file exists. The method returns false only when an exception is
    * raised, which includes a rejected path segment, because the validation runs inside the try
    * block.
    */
   protected boolean cancelUploadSyncFile(String cloudName, 
                                          ChunkFileElement element, String indexPath)
      throws IOException, NoSuchAlgorithmException
   {
      boolean success = true;
      try {
         checkPathSegment(element.getDeviceUUID());
         String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
                 + element.getDeviceUUID();
         String fileName = element.getFileName();
         checkPathSegment(fileName);
         String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                 + CHUNK;
         String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                 + fileName;
         logger.debug(intermediateUploadFolder + "  TEMPORARY PATH inside CANCEL SYNC FILE ............... " + pathname);
         File intermediateFile = new File(pathname);
         // A failed delete is not reported, so true means "no exception" rather than "a file was
         // removed".
         if (intermediateFile.exists()) {
            intermediateFile.delete();
         }
      } catch (Exception e) {
    	 logger.trace("" + e);
         logger.error("Exception While Canceling Upload of Sync File :" + e.getMessage());
         success = false;
      }

      return success;
   }

   /**
    * Same as the index-path sync variant, with no copy to an index location.
    */
   protected void uploadSyncFile(String cloudName, InputStream is, 
                                 ChunkFileElement element, boolean isPortalUpload)
      throws IOException, NoSuchAlgorithmException
   {
     
      checkPathSegment(element.getDeviceUUID());
      String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
            + element.getDeviceUUID();
      String fileName = element.getFileName();
      checkPathSegment(fileName);
      String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + CHUNK;
      String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + fileName;
      logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
      File intermediateFile = new File(pathname);
      readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile,
            element.getMd5checksum(), is, isPortalUpload, null);
   }

   /**
    * Rejects a segment that is exactly "..", or that contains '/' or the platform separator, with
    * a 400 error; "a/b" is rejected while "..x", "." and "" are accepted. A null segment passes
    * unchanged.
    */
   private static void checkPathSegment(String segment) throws IOException
   {
      if (segment != null && (segment.equals("..") || segment.indexOf('/') >= 0
            || segment.indexOf(File.separatorChar) >= 0)) {
         throw new ParacloudBackupException("Invalid path segment: " + segment, 400);
      }
   }

   /**
    * osType must be non-null because equals is called on it; only the exact string "Android" sets
    * the flag.
    */
   protected String convertToServerPath(String fileCompletePath, String osType)
   {
      return PathConversionHelper.getServerCompatiblePath(fileCompletePath,
            osType.equals("Android"));
   }

   /**
    * Creates the whole folder chain when it is missing, then copies the stream; any failure to
    * create the folder surfaces as a 500 before a single byte is read.
    */
   protected String readFileItemAndUploadToTempPath(String intermediateUploadCompleteFolderPath, 
                                                    File intermediateFile, String md5checksum, 
                                                    InputStream is, boolean isPortalUpload, String indexPath)
         throws IOException, NoSuchAlgorithmException
   {
      File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
      if (!intermediateFolder.exists()) {
         if (!intermediateFolder.mkdirs()) {
            throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED,
                  500);
         }
      }
      // A null result from a failed rename is turned into a 500 just below.
      String uploadedFileChecksum = tranferFileFromStream(is, intermediateFile, md5checksum,
            isPortalUpload, indexPath);
      if (null == uploadedFileChecksum) {
         throw new ParacloudBackupException("checksum creation error",
               500);
      }

      return uploadedFileChecksum;
   }

   /**
    * Same folder preparation as readFileItemAndUploadToTempPath, then hands off to the
    * split-and-write transfer; the list it gets back is returned as is.
    */
   protected List<String> readFileItemAndUploadToTempPathForPortal(int[] chunkDetails, 
                                                                   String intermediateUploadCompleteFolderPath, 
                                                                   File intermediateFile, String md5checksum,
                                                                   InputStream is, String indexPath, String userName)
      throws IOException, NoSuchAlgorithmException
   {

      File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
      if (!intermediateFolder.exists()) {
         if (!intermediateFolder.mkdirs()) {
            throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED,
                  500);
         }
      }
      return tranferFileFromStreamForPortal(chunkDetails, is, intermediateFile, md5checksum, indexPath, userName);

   }

   /*
    * Copies the http stream into a temp file and returns the md5checksum of the written file.
    * Unless it is a portal upload, the file is renamed with it appended (null is returned when
    * the rename fails).
    */
   protected String tranferFileFromStream(InputStream is, File intermediateFile, 
                                          String md5Checksum, boolean isPortalUpload,
                                          String indexPath)
         throws NoSuchAlgorithmException, IOException
   {
      // The stream is copied in 4096-byte blocks, so memory use stays fixed whatever the upload
      // size.
      byte[] b = new byte[4096];
      String uploadedFileMd5Checksum=null;
      MessageDigest md = MessageDigest.getInstance("MD5");
      logger
            .debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM + intermediateFile.getPath());

      // If the file already exists, createNewFile returns false and the FileOutputStream below
      // truncates the file, so a repeated upload overwrites the earlier bytes.
      intermediateFile.createNewFile();
      try (FileOutputStream outstream = new FileOutputStream(intermediateFile);) {
         int bytesRead = -1;
         // read returns -1 only at end of stream; only the bytesRead prefix of the buffer is
         // written, because the last block is usually partial.
         while ((bytesRead = is.read(b)) != -1) {
            outstream.write(b, 0, bytesRead);
            md.update(b, 0, bytesRead);
         }
         
          logger.debug(intermediateFile.getAbsolutePath()
                + "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
                + getSizeinMb(intermediateFile.length()));
      } catch (FileNotFoundException e) {
         logger.debug("Exception",e);
         intermediateFile.delete();
         throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,
                                            500);
      } catch (IOException e) {
         logger.debug("Exception",e);
         intermediateFile.delete();
         throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e,
                                            500);
      }catch(Exception e){
    	  logger.trace("" + e);
          logger.error("Exception While Transfering File From Stream :" + e.getMessage());
      } finally {
         // The caller's stream is closed on every path, including thrown exceptions, so callers
         // must not rely on reading from it afterwards.
         IOUtils.closeQuietly(is);
      }

      File uploadedFile = intermediateFile;
      // The checksum is taken from the file on disk after try-with-resources has closed the output
      // stream, so every written byte is included.
      uploadedFileMd5Checksum =MD5Generator.generateMD5OfFile(intermediateFile);
      // For "<chunk>/a.txt" with checksum c, the file becomes "<chunk><sep>a.c" in the same
      // folder; when renameTo fails, null is returned and readFileItemAndUploadToTempPath turns
      // that into a 500.
      if(!isPortalUpload){
              // rename the uploaded file with its checksum appended
              String fileNameWithMd5Appended=getFileNameWithMd5Appended(intermediateFile.getName(),uploadedFileMd5Checksum);
              String filePathAfterMd5Appended=intermediateFile.getParent()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fileNameWithMd5Appended;
             File  renamedFile= new File(filePathAfterMd5Appended);
              boolean success=intermediateFile.renameTo(renamedFile);
              if(!success){
            	  logger.error("file rename failure fiel name "+renamedFile.getName()+"file path>>"+renamedFile.getParent());
            	  return null;
              }else{
            	  logger.debug("File rename succcess fileName: "+renamedFile.getName()+"file path>>"+renamedFile.getParent());
            	  uploadedFile = renamedFile;
              }
      }
      // The index copy is taken from the renamed file when a rename happened. Missing parent
      // folders are created first, and copy errors are only logged, so the upload itself still
      // succeeds.
      if (!StringUtils.isEmpty(indexPath)) {
         try {
            File indexFile = new File(indexPath);
            File indexFolder = indexFile.getParentFile();
            if(!indexFolder.exists()){
            	indexFolder.mkdirs();
            }
            logger.debug(" move file to search path" + indexPath);
            FileUtils.copyFile(uploadedFile, indexFile);
            logger.debug(" end of move file to search path");

         } catch (Exception e) {
        	 logger.trace("" + e);
             logger.error(" Error trying to create index file ....... " + e.getMessage());
            
         }

      }
      return uploadedFileMd5Checksum; 
   }

   
  /**
   * Replaces everything after the last dot with the checksum: "report.pdf" becomes "report.<md5>"
   * and "logs.tar.gz" becomes "logs.tar.<md5>". A name with no dot becomes just the checksum.
   */
  private String getFileNameWithMd5Appended(String name, String uploadedMd5Checksum) {
		// The count is used only to detect "no dot". With one or more dots, everything up to and
		// including the last dot is kept: ".bashrc" becomes "." followed by the checksum, and "a."
		// becomes "a." followed by the checksum.
		int occuranceCount = StringUtils.countMatches(name, ".");
		logger.debug("file name:"+name+" Occurances>>"+occuranceCount);
		if (occuranceCount == 0) {
			return uploadedMd5Checksum;
		} else {
			return name.substring(0, name.lastIndexOf('.') + 1) + uploadedMd5Checksum;
		}

	}

/**
 * Stages the whole stream as one file, splits it into chunk files in the same folder and returns
 * the chunk checksums; the staged file is not renamed.
 */
protected List<String> tranferFileFromStreamForPortal(int[] chunkDetails, InputStream is,
                                                      File intermediateFile, String md5Checksum,
                                                      String indexPath, String userName)
      throws NoSuchAlgorithmException, IOException
  {
	List<String> chunkFiles=new ArrayList<String>();
     byte[] b = new byte[4096];
     MessageDigest md = MessageDigest.getInstance("MD5");
     logger
           .debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM + intermediateFile.getPath());

     intermediateFile.createNewFile();
     try (FileOutputStream outstream = new FileOutputStream(intermediateFile);) {
        int bytesRead = -1;
        while ((bytesRead = is.read(b)) != -1) {
           outstream.write(b, 0, bytesRead);
           md.update(b, 0, bytesRead);
        }
     } catch (FileNotFoundException e) {
     	logger.debug("Exception",e);
        intermediateFile.delete();
        throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,
                                           500);
     } catch (IOException e) {
     	logger.debug("Exception",e);
        intermediateFile.delete();
        throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e,
                                           500);
     } catch(Exception e){
   	  logger.trace("" + e);
        logger.error("Exception While Transfering File From Stream For Portal :" + e.getMessage());
     } finally {
        IOUtils.closeQuietly(is);
     }
     logger.debug(" Before call split and write ... "+intermediateFile.length());
     // The project's own FileUtils is fully qualified because the commons-io FileUtils is already
     // imported. The output folder is passed with a literal "/" appended.
     Map<String, String> md5Map = com.pg.util.FileUtils.splitAndWrite(
                                                                      chunkDetails,
                                                                      intermediateFile.getPath(), intermediateFile.getParent()+"/",userName);           
     // Only the map's values are kept in the returned list; its keys are dropped.
     for(String md5key : md5Map.values()){
    	 chunkFiles.add(md5key);
     }

     // The index copy is made from the whole staged file rather than from its chunks.
     if (!StringUtils.isEmpty(indexPath)) {
        try {
           File indexFile = new File(indexPath);
           File indexFolder = indexFile.getParentFile();
           if(!indexFolder.exists()){
        	   indexFolder.mkdirs();
           }
           logger.debug(" move file to search path" );
           FileUtils.copyFile(intermediateFile, indexFile);
           logger.debug(" end of move file to search path");

        } catch (Exception e) {
       	 logger.trace("" + e);
            logger.error(" Error trying to create index file ....... " + e.getMessage());
        }
     }

     return chunkFiles;
}
  
  /*
   * Copies the http stream into a temp file and, unless it is a portal upload, checks its
   * md5checksum against the supplied one; on mismatch the file is deleted and an exception is thrown.
   */
  protected void tranferFileFromStream(InputStream is, File intermediateFile, String md5Checksum,boolean isPortalUpload)
	      throws NoSuchAlgorithmException, IOException
	  {
	     // This overload neither renames nor copies to an index; it either returns normally or
	     // throws, after checking the written file against the expected checksum.
	     byte[] b = new byte[4096];
	     MessageDigest md = MessageDigest.getInstance("MD5");
	     logger
	           .debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM + intermediateFile.getPath());

	     intermediateFile.createNewFile();
	     try (FileOutputStream outstream = new FileOutputStream(intermediateFile);) {
	        int bytesRead = -1;
	        while ((bytesRead = is.read(b)) != -1) {
	           outstream.write(b, 0, bytesRead);
	           md.update(b, 0, bytesRead);
	        }
	        
	         logger.debug(intermediateFile.getAbsolutePath()
	               + "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
	               + getSizeinMb(intermediateFile.length()));
	     } catch (FileNotFoundException e) {
	     	logger.debug("Exception",e);
	        intermediateFile.delete();
	        throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,
	                                           500);
	     } catch (IOException e) {
	     	logger.debug("Exception",e);
	        intermediateFile.delete();
	        throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e,
	                                           500);
	     }catch(Exception e){
	    	  logger.trace("" + e);
	          logger.error("Exception While Transfering File From Stream :" + e.getMessage());
	      } finally {
	        IOUtils.closeQuietly(is);
	     }

	     // As in the other overload, the checksum is read back from disk after the output stream
	     // has been closed.
	     String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(intermediateFile);
	     
	     // The check is exact, case-sensitive string equality, so an expected checksum that is
	     // null or written in a different letter case counts as a mismatch and the file is
	     // deleted; portal uploads skip the check entirely.
	     if(!isPortalUpload && !uploadedFileMd5Checksum.equals(md5Checksum)) {
	           intermediateFile.delete();
	           logger.error(uploadedFileMd5Checksum + " MD5CHECKSUMERROR ...... " + md5Checksum);
	           throw new ParacloudBackupException("File Upload Not Successful,"
	                 + "due to MD5 mismatch", 500);
	        }

	     
	  }
  

   /**
    * Uses mkdir rather than mkdirs, so pathname must already exist or neither subfolder is
    * created; mkdir results are ignored.
    */
   public void createFoldersForUpload(String pathname)
   {
      File encryptedDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "encrypted");
      if (!encryptedDir.exists()) {
         encryptedDir.mkdir();
      }
      File chunkDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK);
      if (!chunkDir.exists()) {
         chunkDir.mkdir();
      }
   }

   /**
    * Joins with a literal "/" rather than CLOUD_PATH_SEPARATOR; like the upload variant, the
    * parent folder must already exist.
    */
   public void createFoldersForDownload(String pathname)
   {
      File decryptedDir = new File(pathname + "/decrypted");
      if (!decryptedDir.exists()) {
         decryptedDir.mkdir();
      }
      File mergeDir = new File(pathname + "/merge");
      if (!mergeDir.exists()) {
         mergeDir.mkdir();
      }
   }

   /**
    * Forwards to the PUT helper; gatewayName is not passed on.
    */
   public void saveBackupFileInfoInMainDB(BackupFile backupFile, String cloudName, String userName, String gatewayName)
   {
      saveBackupInfoMainDbThruEbms(backupFile, cloudName, userName);
   }

   /**
    * Builds a RestTemplate whose only converter is Jackson, so the element is sent as JSON.
    * Properties are copied by matching bean names, and backupId is then set from its string form,
    * so getBackupId must be non-null or toString throws.
    */
   private void saveBackupInfoMainDbThruEbms(BackupFile file, String cloudName, String userName)
   {
      HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
      RestTemplate restTemplate = new RestTemplate(reqFactory);
      List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
      messageConverters.add(new MappingJackson2HttpMessageConverter());
      restTemplate.setMessageConverters(messageConverters);
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      BluKryptBackupFileElement element = new BluKryptBackupFileElement();
      BeanUtils.copyProperties(file, element);
      element.setBackupId(file.getBackupId().toString());

      HttpEntity<BluKryptBackupFileElement> entity = new HttpEntity<BluKryptBackupFileElement>(
            					element, headers);
      // The URL is the configured base, a fixed path with the cloud name and user name inserted as
      // they are without encoding, and a trailing slash.
      String url = PCHelperConstant
            .getPropertyFileValueForParacloudUrl()
            + "/paracloud/cloud/"
            + cloudName + "/save/backupfile/user/" + userName + "/";

      // PUT returns nothing, so success means only that no exception was thrown. The request
      // factory obtained for this call is destroyed afterwards, and failures while destroying it
      // are only logged.
      restTemplate.put(url, entity, new Object[] {});
      try {
         reqFactory.destroy();
      } catch (Exception e) {
    	  logger.trace("" + e);
          logger.error("Exception While Saving Backup Info Into Main DB Through EBMS :" + e.getMessage());
      }
   }

   /**
    * Same JSON PUT as the backup variant, but with the "syncfile" path and the user name taken
    * from backupFile itself.
    */
   public void saveSyncFileInfoInMainDB(BackupFile backupFile, String cloudName, String gatewayName)
   {
      HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
      RestTemplate restTemplate = new RestTemplate(reqFactory);
      List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
      messageConverters.add(new MappingJackson2HttpMessageConverter());
      restTemplate.setMessageConverters(messageConverters);
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      BluKryptBackupFileElement element = new BluKryptBackupFileElement();
      BeanUtils.copyProperties(backupFile, element);
      element.setBackupId(backupFile.getBackupId().toString());
      HttpEntity<BluKryptBackupFileElement> entity = new HttpEntity<BluKryptBackupFileElement>(
            element, headers);
      String url = PCHelperConstant
            .getPropertyFileValueForParacloudUrl()
            + "/paracloud/cloud/"
            + cloudName + "/save/syncfile/user/" + backupFile.getUserName() + "/";
      restTemplate.put(url, entity, new Object[] {});
      try {
         reqFactory.destroy();
      } catch (Exception e) {
    	  logger.trace("" + e);
          logger.error("Exception While Saving Sync File Info In Main DB :" + e.getMessage());
      }
      
   }

   /**
    * Parses "HH:mm" in GMT on the epoch date, so the result is milliseconds since midnight:
    * "01:30" gives 5,400,000. Parsing is lenient by default, so "25:00" gives 90,000,000.
    * Unparseable input returns null rather than throwing.
    */
   public Long getmillisecondsForTime(String time)
   {
     
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      Date date = null;
      try {
         date = sdf.parse(time);
      } catch (ParseException e) {
    	  logger.trace("" + e);
         logger.error("Exception While Getting Milliseconds For Time :" + e.getMessage());
         return null;
      }
      return date.getTime();
   }

   /**
    * Decodes Base64 bytes as UTF-8, so "aGk=" gives "hi". Every Java platform must support UTF-8,
    * so the fallback of returning the input unchanged is not reached in practice.
    */
   protected String decodeBase64UTFString(String encodedString)
   {
      String decodedString = encodedString;
      try {
         decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
      } catch (UnsupportedEncodingException e) {
    	logger.debug("UnsupportedEncodingException",e);
      }
      return decodedString;
   }
   
   /**
    * For each chunk, either creates a record with a reference count of 1 or adds one to the count
    * of the existing record with the same MD5. On a full backup no lookup is done, so every chunk
    * gets a new record even if that MD5 is already stored.
    */
   protected void updateRefChunks(List<ChunkFile> list, String backupId, ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName, String dedupType, String userName, boolean isFullBackup){
	  // now either save chunk detail or update its ref count. This is cloud independent.
	   for(ChunkFile chunkFile:list){
		   logger.debug(" update chunk refs ............"+chunkFile.getMd5());
		   ChunkDetail chunkDetail=null;
		   if(!isFullBackup){
			   chunkDetail=externalStorageBackupFileDao.getChunkDetailForMd5(1, chunkFile.getMd5(),dedupType,userName,true);
		   }
		   String cloudChunkName=chunkFile.getFileName();
		   // Either a full backup or no stored record for this MD5 leads here.
		   if(chunkDetail==null){
			   chunkDetail=new ChunkDetail();
			   chunkDetail.setCloudChunkName(cloudChunkName);
			   if(!StringUtils.isEmpty(containerName)){
				 chunkDetail.setContainerName(containerName);
			   }
			   chunkDetail.setMd5(chunkFile.getMd5());
			   chunkDetail.setRefCount(1);
			   chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
			   chunkDetail.setProductType(chunkFile.getProductType());
			   chunkDetail.setChunkCreatedTime(System.currentTimeMillis());
			   chunkDetail.setUserName(userName);
			   chunkDetail.setCloudCredentialName(chunkFile.getCloudCredentialName());
			   externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
			   logger.debug(" Chunk save succcessfully  .........."+cloudChunkName);
		   }
		   else{
			   try{
				   logger.debug(chunkDetail.getRefCount()+" Chunk updated   .........."+cloudChunkName);
				   // For example, a stored count of 3 is saved as 4; the save can fail when
				   // another thread saved the same record first.
				   int refCount=chunkDetail.getRefCount()+1;
				   chunkDetail.setRefCount(refCount);
				   externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
				   logger.debug(refCount+" Chunk updated succcessfully  .........."+cloudChunkName);
				   
			   }
			   catch(OptimisticLockingFailureException e){
				   logger.trace("" + e);
			       logger.error("Exception while updating ref chunks :" + e);
			       int count=0;
			       boolean retry=true;
			         //if already updated by some other thread then get the latest record and update it,
			         //again each time another thread wins, up to maxReTryChunkUpdate times.
			       while(retry){
			         // The flag is cleared at the start of each pass, so only a further lock
			         // conflict below sets it again; success or any other exception ends the loop.
			         retry=false;
					     try{
						     logger.debug(" retry chunk update ..............."+chunkFile.getMd5());
						     // The record is reloaded so the increment builds on the other
						     // thread's count: a count of 4 saved by the other thread is saved
						     // here as 5.
						     ChunkDetail chunkDetailObj=externalStorageBackupFileDao.getChunkDetailForMd5(1, chunkFile.getMd5(),dedupType,userName,true);
						     // If the record is gone by the time of the retry, a new one is
						     // created with a count of 1.
						     if(chunkDetailObj==null){
						    	 chunkDetailObj=new ChunkDetail();
						    	 chunkDetailObj.setCloudChunkName(cloudChunkName);
						    	 chunkDetailObj.setMd5(chunkFile.getMd5());
						    	 if(!StringUtils.isEmpty(containerName)){
									 chunkDetailObj.setContainerName(containerName);
								   }
						    	 chunkDetailObj.setRefCount(1);
						    	 chunkDetailObj.setCloudStoragePath(chunkFile.getCloudStoragePath());
						    	 chunkDetailObj.setProductType(chunkFile.getProductType());
						    	 chunkDetailObj.setChunkCreatedTime(System.currentTimeMillis());
						    	 chunkDetailObj.setUserName(userName);
						    	 chunkDetailObj.setCloudCredentialName(chunkFile.getCloudCredentialName());
								 externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
						     }else{
						         int refCount=chunkDetailObj.getRefCount()+1;
							      chunkDetailObj.setRefCount(refCount);
							      logger.debug(chunkFile.getMd5()+" @@@@@@ ................ retry count "+ count);
							      externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
						     }
					    
					     }
					     catch(OptimisticLockingFailureException ex){
					    	 count++;
					    	 // With a configured maximum of 3, conflicts on the first and second
					    	 // retries go round again and a third conflict ends the loop, so the
					    	 // retry loop runs at most three times.
					    	 retry=count<PCHelperConstant.getPropertyFileValueMaxReTryChunkUpdate();
					    	 logger.error(" retry chunk update conflict ..."+ex.getMessage());
					     }
					     catch(Exception ex){
					    	 logger.trace("" + ex);
						     logger.error(" ex ..."+ex.getMessage());
					     }
			       }
			   }

		   }
	   }
   }
   
   /**
    * Rounds bytes up to whole KB, divides by 1024 and keeps two decimals: 1,572,864 bytes gives
    * 1536 KB and then 1.5, while a single byte gives 1 KB, which is 0.00098 MB and becomes 0.0.
    */
   public static double getSizeinMb(long fileSizeInBytes){
	   //불러온 바이트를 1024로 나누어 kb(킬로바이트)로 변환한다.
	   long filesizeInKB = (long) Math.ceil(fileSizeInBytes/1024.0);

	   //동일한 방법으로 kb(킬로바이트)를 mb(메가바이트)로..
	   double m = filesizeInKB / (1024.0);
	  
	   //소수점 두번째 자리까지만 표현해주는 포멧이다.
	   DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
	   // Locale.ROOT makes the formatter write '.' as the decimal mark, which Double.parseDouble
	   // needs; other locales could write a comma and make parsing fail.
	   return Double.parseDouble(dec.format(m));
	
   }
}
