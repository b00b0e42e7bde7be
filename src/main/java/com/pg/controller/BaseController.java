/*
 * Shared helpers for controllers that talk to a remote cloud service and turn incoming request
 * data into domain objects. The network helpers build a URL from the configured base URL,
 * "/paracloud/cloud/" and the cloud name, then fetch a PCI authorization token, register a backup
 * entry or fetch a salt key; each creates and tears down its own HTTP client, so no connection
 * state carries over between calls. The other helpers fill BluKryptElement, ChunkFileElement and
 * FileInfo objects from servlet parameters, headers or a raw header block that parseHeader splits
 * into a map. The backup-entry and salt-key calls log failures and return null instead of
 * throwing.
 */
package com.pg.controller;

import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Base controller with shared request and backup helpers.
 */
public abstract class BaseController {

	/**
	 * Static so the static helpers getExistingChunkFileNames and parseHeader can log as well.
	 */
	private static Logger logger = LoggerFactory.getLogger(BaseController.class);
	
	/**
	 * Placed between the base URL and the cloud name; with base B and cloud c1 the token URL
	 * becomes B/paracloud/cloud/c1/pcitoken.
	 */
	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";
	
	
	/**
	 * Xml view
	 */
	protected static final String XML_VIEW  = "xmlview";
	/**
	 * Error message
	 */
	protected static final String HTTP_ERROR_MESSAGE  = "errorMessage";
	
	/**
	 * Backup user..
	 */
	protected static final int BACKUP_USER = 0;
	
	/**
	 * Sync user..
	 */
	protected static final int SYNC_USER = 1;
	
	/**
	 * Holds the same view name as XML_VIEW, so returning either selects the same view.
	 */
	protected static final String GZIP_VIEW = "xmlview";
	
	protected static final String JSON_VIEW = "jsonview";
	
	protected static final String APLLICATION_XML = "application/xml";	
	/**
	 * A failure while closing is logged at debug level and swallowed, so the caller carries on
	 * either way.
	 */
	protected void closeInputStreamIfExists(HttpServletRequest request){
		try {
			if(request.getInputStream() != null){
				request.getInputStream().close();
			}
		} catch (IOException e) {
			logger.debug("Error trying to close inputstream .... ",e);
		}
	}
	
	
	/**
	 * Gets the pci authorization token element.
	 * 
	 * @param cloudName the cloud name
	 * @param userName the user name
	 * @return the pci authorization token element
	 */
	protected PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName,String userName){
		// The factory is destroyed once the response has been read, so the RestTemplate built on
		// it is only good for this one call.
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		// Jackson is the only converter registered, so the response body must be JSON that maps
		// onto PciAuthorizationTokenElement.
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		// The user name travels as a request header; the entity is sent with a GET, and the
		// service is addressed by cloud name in the path.
		HttpEntity<String> entity = new HttpEntity<String>("parameters" ,headers);
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+PARACLOUD_CLOUD+cloudName+"/pcitoken";
		// Exceptions from exchange are not caught here and go straight to the caller; the try
		// below guards only the factory shutdown.
		ResponseEntity<PciAuthorizationTokenElement> result = restTemplate.exchange(url,HttpMethod.GET,
														entity, PciAuthorizationTokenElement.class);
		PciAuthorizationTokenElement pciAuthorizationTokenElement = result.getBody();
		// The caller's user and cloud names replace whatever the service put in those fields.
		pciAuthorizationTokenElement.setUserName(userName);
		pciAuthorizationTokenElement.setCloudName(cloudName);
		// A failure while destroying the factory is only logged; the token already read is still
		// returned.
		try {
			reqFactory.destroy();      
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Authorization Token Element :"+e.getMessage());
		}
		return pciAuthorizationTokenElement;
	}
	
	/**
	 * Insert entry for backup.
	 * 
	 * @param request the request
	 * @param cloudName the cloud name
	 * @param userName the user name
	 * @param maxVersionsToKeep the max versions to keep
	 * @return the string
	 */
	protected String insertEntryForBackup(HttpServletRequest request,
			String cloudName,String userName,String maxVersionsToKeep) {
		String fileSize=request.getParameter("file-size");
		logger.debug("INSIDE"+"insert for backup ..... ");
		// A new SSL client is made on every call and shut down in the finally block, so nothing is
		// pooled across calls.
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String backupId=null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+PARACLOUD_CLOUD+cloudName+"/externalbackup/upload";
		HttpPost httpPost = new HttpPost(url);
		try {
			// Every field except maxVersions is copied from the incoming request parameters under
			// the same name; maxVersions comes from the argument.
			MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("token",new StringBody(request.getParameter("token")));
			entity.addPart("file-size",new StringBody(fileSize));
			entity.addPart("file-name",new StringBody(request.getParameter("file-name")));
			entity.addPart("file-path",new StringBody(request.getParameter("file-path")));
			entity.addPart("is-exists",new StringBody(request.getParameter("is-exists")));
			entity.addPart("is-folder",new StringBody(request.getParameter("is-folder")));
			entity.addPart("fileMD5",new StringBody(request.getParameter("fileMD5")));
			entity.addPart("file-size",new StringBody(request.getParameter("file-size")));
			entity.addPart("modified",new StringBody(request.getParameter("modified")));
			entity.addPart("is-base-folder",new StringBody(request.getParameter("is-base-folder")));
			entity.addPart("deviceUUID",new StringBody(request.getParameter("deviceUUID")));
			entity.addPart("maxVersions",new StringBody(maxVersionsToKeep));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr=response.getAllHeaders();
			// The backup id is read from a response header, not the body; if several headers are
			// named backupId the last one wins, and with none the method returns null.
			for(Header header : headerarr){
				if("backupId".equals(header.getName())){
					backupId = header.getValue();
					logger.debug("Recieved backup Id for file ..... "+backupId);
				}
			}
		} catch (Exception e) {
			logger.trace(""+e	);
			logger.error("Exception While Inserting Entry For Backup :"+e.getMessage());
		}finally{
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1,TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();	
		}
		return backupId;
	}
	
	
	/**
	 * Gets the encrypted key.
	 * 
	 * @param token the token
	 * @param cloudName the cloud name
	 * @return the encrypted key
	 */
	protected String getEncryptedKey(String token,String cloudName) {
		logger.debug("INSIDE"+" getEncryptedKey ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String saltKey=null;
		// Same pattern as insertEntryForBackup, but only the token is posted and the result comes
		// from a saltKey response header.
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+PARACLOUD_CLOUD+cloudName+"/load/encryptionKey/";
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("token",new StringBody(token));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr=response.getAllHeaders();
			for(Header header : headerarr){
				if("saltKey".equals(header.getName())){
					saltKey = header.getValue();
					logger.debug("Recieved salt key ..... ");
				}
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Encryption Key :"+e.getMessage());
		}finally{
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1,TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();	
		}
		return saltKey;
	}
	
	
	/**
	 * Reads request parameters only, never headers, unlike getBluKryptElementValues.
	 */
	protected ChunkFileElement getChunkFileElementFromRequestHeader(HttpServletRequest request) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		String deviceUUID = request.getParameter("deviceUUID");
		String fileChunkNames =request.getParameter("fileChunkNames");
		String fileName =request.getParameter("fileName");
		String fileCompletePath =request.getParameter("fileCompletePath");
		String checkSum =request.getParameter("checkSum");
		// Chunk names arrive comma-separated, so "c1,c2,c3" becomes [c1, c2, c3] and an empty
		// string gives one empty name; the copy into an ArrayList lets callers add to or remove
		// from the list later.
		List<String> list =   new ArrayList<String>(Arrays.asList(fileChunkNames.split(",")));
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(fileCompletePath);
		chunkFileElement.setFileName(fileName);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(deviceUUID);
		return chunkFileElement;
	}
	
	protected static List<String> getExistingChunkFileNames(String chunkPath) {
		List<String> namesList =new ArrayList<String>();
		File folder = new File(chunkPath);
		// listFiles returns null when the path is not a directory or cannot be read; that case
		// yields an empty list instead of an error.
		File[] listOfFiles = folder.listFiles(); 
		if (listOfFiles != null) {
			// Sorting uses File's natural order, which compares full pathnames as strings, so
			// "chunk10" comes before "chunk2".
			Arrays.sort(listOfFiles);
			for (File file : listOfFiles) {

				namesList.add(file.getName());
			}
		}
		return namesList;
	}
	/**
	 * Name and path come from the arguments while chunks, device, MD5, OS type and size are copied
	 * from the existing entry; the id is left unset and the new entry points to the earlier backup
	 * through dedupifiedBackupId.
	 */
	protected  FileInfo updateDedupifiedBackup(String fileName,String fileCompletePath,String dedupifiedBackupId,FileInfo fileInfo) {
		FileInfo newFileInfo=new FileInfo();
		newFileInfo.setFileName(fileName);
		newFileInfo.setFilePath(fileCompletePath);
		newFileInfo.getChunkFiles().addAll(fileInfo.getChunkFiles());           
		newFileInfo.setDeviceUUID(fileInfo.getDeviceUUID());
		newFileInfo.setMd5(fileInfo.getMd5());
		newFileInfo.setOsType(fileInfo.getOsType());
		newFileInfo.setSize(fileInfo.getSize());
		newFileInfo.setDedupBackupId(dedupifiedBackupId);
		return newFileInfo;
	}
	/**
	 * Parsing "HH:mm" in GMT counts from the epoch's midnight, so "01:30" gives 5,400,000 ms;
	 * SimpleDateFormat is lenient by default, so "25:00" gives 90,000,000. Unparseable input
	 * returns null.
	 */
	protected Long getmillisecondsForTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date=null;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Milliseconds For Time :"+e.getMessage());
			return null;
		}
		return date.getTime();
	}
	
	
	protected  FileInfo getFileInfo(BluKryptElement bluKryptElement,String backupId,String prevBackupId,
										List<String> list) {
		FileInfo fileInfo=new FileInfo();
		// The chunk list is a fresh ArrayList filled from the argument, so later changes to the
		// caller's list do not reach this FileInfo; MD5 and size are not set here.
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(bluKryptElement.getFileName());
		fileInfo.setId(backupId); 
		fileInfo.setFilePath(bluKryptElement.getFilePath());
		fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
		fileInfo.setOsType(bluKryptElement.getOsType());
		fileInfo.setPrevBackupId(prevBackupId);
		fileInfo.setUserName(bluKryptElement.getUserName());
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}
	
	/**
	 * Same as the element-based overload but with fields passed directly and no previous backup
	 * id.
	 */
	protected  FileInfo getFileInfo(String fileName,String backupId,String sourceFilePath,
									 String deviceUUID,String osType,List<String> list, String userName) {
		FileInfo fileInfo=new FileInfo();
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(fileName);
		fileInfo.setId(backupId); 
		fileInfo.setFilePath(sourceFilePath);
		fileInfo.setDeviceUUID(deviceUUID);
		fileInfo.setOsType(osType);
		fileInfo.setUserName(userName);
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}
	
	protected BluKryptElement getBluKryptElementValues(HttpServletRequest request) {
		BluKryptElement bluKryptElement = new BluKryptElement();
		// Each value comes from getValue, so a non-empty request parameter beats a header of the
		// same name.
		bluKryptElement.setCloudName(getValue(request,"cloudName"));
		bluKryptElement.setUserName(getValue(request,"userName"));
		String gatewayName=getValue(request,"gatewayName");
		String prevGatewayName =getValue(request,"prevGatewayName");
		// When both gateway names are present and differ, the previous one is kept: gateway "g2"
		// with previous "g1" stores "g1". If either is empty, gatewayName is used as given.
		if(!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName) && !gatewayName.equals(prevGatewayName))
			gatewayName=prevGatewayName;
		bluKryptElement.setGatewayName(gatewayName);
		bluKryptElement.setDeviceUUID(getValue(request,"deviceUUID"));
		bluKryptElement.setFileName(getValue(request,"file-name"));
		// file-path fills both the complete path and the plain path.
		bluKryptElement.setFileCompletePath(getValue(request,"file-path"));
		bluKryptElement.setVersionsToKeep(getValue(request,"maxVersions"));
		// Long.valueOf throws NumberFormatException for a missing or non-numeric size, and it is
		// not caught here.
		bluKryptElement.setFileSize(Long.valueOf(getValue(request,"file-size")));
		bluKryptElement.setFilePath(getValue(request,"file-path"));
		bluKryptElement.setOsType(getValue(request,"osType"));
		return bluKryptElement;
	}
	
	/**
	 * Same mapping as the request-based overload, fed by the map that parseHeader produces.
	 */
	protected BluKryptElement getBluKryptElementValues(Map<String,String> headerMap) {
		BluKryptElement bluKryptElement = new BluKryptElement();
		bluKryptElement.setCloudName(headerMap.get("cloudName"));
		bluKryptElement.setUserName(headerMap.get("userName"));
		String gatewayName=headerMap.get("gatewayName");
		String prevGatewayName =headerMap.get("prevGatewayName");
		if(!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName) && !gatewayName.equals(prevGatewayName))
			gatewayName=prevGatewayName;
		bluKryptElement.setGatewayName(gatewayName);
		bluKryptElement.setDeviceUUID(headerMap.get("deviceUUID"));
		bluKryptElement.setFileName(headerMap.get("file-name"));
		bluKryptElement.setFileCompletePath(headerMap.get("file-path"));
		bluKryptElement.setVersionsToKeep(headerMap.get("maxVersions"));
		logger.debug(headerMap.get("deviceUUID")+" $$$$File size .......&&&&"+headerMap.get("file-size")+"^^");
		String size =headerMap.get("file-size");
		// Trimming first lets a padded value such as " 1024 " parse as 1024; a missing file-size
		// entry throws at this point.
		size=size.trim();
		logger.debug(" $$$$File size .after trim......&*"+size+"**");
		bluKryptElement.setFileSize(Long.valueOf(size));
		bluKryptElement.setFilePath(headerMap.get("file-path"));
		bluKryptElement.setOsType(headerMap.get("osType"));
		// Container fields are set only when non-empty, leaving the element's own values
		// otherwise.
		if(!StringUtils.isEmpty(headerMap.get("containerName"))) {
			bluKryptElement.setContainerName(headerMap.get("containerName"));
		}
		if(!StringUtils.isEmpty(headerMap.get("containerType"))) {
			bluKryptElement.setContainerType(headerMap.get("containerType"));
		}
		return bluKryptElement;
	}
	
	
	/**
	 * An empty or missing parameter falls back to the header, which can itself be null.
	 */
	private static String getValue(HttpServletRequest request, String paramName) {
		if(!StringUtils.isEmpty(request.getParameter(paramName))) {
			return request.getParameter(paramName);
		}
		else {
			return request.getHeader(paramName);
		}
	}
	/**
	 * Lines are split on newline; any carriage returns left over from CRLF input are stripped
	 * before trimming.
	 */
	protected static Map<String,String> parseHeader(String header) {
		Map<String,String> headerMap = new HashMap<String,String>();
		String[] headers = header.split("\n");
		logger.debug("Before Parse headers>>>>>>>>>>");
		for (String s : headers) {
			 // The limit of 2 splits at the first colon only, so "time: 10:30" gives key "time"
			 // and value "10:30".
			 String[] keyValues = s.split(":",2);
			 // Lines without a colon are skipped, and a repeated key keeps the last value seen.
			 if (keyValues.length>1){
				 String key = keyValues[0].replaceAll("[\n\r]", "");
				 String value = keyValues[1].replaceAll("[\n\r]", "");
				 key = key.trim(); 
				 value = value.trim();
				 headerMap.put(key, value);
			 }
		}
		return headerMap;
	}
}
