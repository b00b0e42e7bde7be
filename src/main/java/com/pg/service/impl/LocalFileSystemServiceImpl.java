/*
 * Copies a local file onto an SMB share whose path and credentials come from an HTTP lookup keyed
 * by cloud name. writeFilesToLocalFS first calls getLocalFSDetailsFromParacloud and stops if no
 * details come back. It then checks the user and file names, creates the per-user folder if it is
 * missing, and writes the file. Errors during the SMB steps are logged, not thrown.
 */
package com.pg.service.impl;

import com.pg.element.LocalFileSystemElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.io.IOUtils;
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

public class LocalFileSystemServiceImpl implements LocalFileSystemService {

	private static Logger logger = LoggerFactory.getLogger(LocalFileSystemServiceImpl.class);

	@Override
	public void writeFilesToLocalFS(String cloudName, File encryptedFile, String userName) {
		LocalFileSystemElement localFileSystemElement = getLocalFSDetailsFromParacloud(cloudName);
		// A null response body ends the call silently, with nothing written and nothing logged.
		if (localFileSystemElement == null)
			return;
		String userNameForAuth = localFileSystemElement.getFileServerUserName();
		String passwordForAuth = localFileSystemElement.getFileServerPassword();
		String fileServerPath = localFileSystemElement.getFileServerPath();
		String sharedFolder = "Zallavia/" + userName;
		String fileName = encryptedFile.getName();
		// Because these names are joined straight into the share URL, a value such as "../x" is
		// rejected here (it contains '/'), which keeps writes inside fileServerPath/Zallavia/.
		if (!isValidPathSegment(userName) || !isValidPathSegment(fileName)) {
			logger.error("Invalid user name or file name for Local FS write");
			return;
		}
		String path = fileServerPath + "/" + sharedFolder;
		logger.debug("user name for auth....." + userNameForAuth);
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", userNameForAuth, passwordForAuth);
		try {
			logger.debug(" PATH TO WRITE LOCAL FS........ :" + path);
			// For user "alice" and file "a.enc" the target is fileServerPath +
			// "/Zallavia/alice/a.enc".
			SmbFile smbFile = new SmbFile(path + "/" + fileName, auth);
			SmbFile folderPath = new SmbFile(path, auth);
			// mkdirs also creates missing parents, so only fileServerPath has to exist beforehand.
			if (!folderPath.exists()) {
				folderPath.mkdirs();
			}
			try (SmbFileOutputStream smbfos = new SmbFileOutputStream(smbFile);
					FileInputStream fileInputStream = new FileInputStream(encryptedFile)) {
				// The whole file is read into memory before a single write, so memory use grows
				// with file size.
				smbfos.write(IOUtils.toByteArray(fileInputStream));
				logger.debug("Local FileSystem write Completed!!!!!");
			}
		} catch (Exception e) {
			logger.trace("" + e);
			// The exception is swallowed, so callers cannot tell a failed write from a successful
			// one.
			logger.error("Exception While Writting Files to Local FS :" + e.getMessage());
		}
	}

	/**
	 * Accepts only a non-empty name other than "." or "..", with no '/', '\\' or NUL character.
	 */
	private static boolean isValidPathSegment(String segment) {
		return segment != null && !segment.isEmpty() && !segment.equals(".") && !segment.equals("..")
				&& segment.indexOf('/') < 0 && segment.indexOf('\\') < 0 && segment.indexOf('\0') < 0;
	}

	/**
	 * Issues a GET and lets Jackson map the JSON body to LocalFileSystemElement. Exceptions from
	 * exchange are not caught here or by the caller, which makes this call outside its try block.
	 */
	private LocalFileSystemElement getLocalFSDetailsFromParacloud(String cloudName) {
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
		logger.debug("cloud NAME inside get local file fs details IS:" + cloudName);
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
				+ "/get/localfs/details";
		ResponseEntity<LocalFileSystemElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,
				LocalFileSystemElement.class);
		return result.getBody();
	}

}
