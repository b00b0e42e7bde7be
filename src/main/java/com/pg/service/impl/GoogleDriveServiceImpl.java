/*
 * Uploads files to and downloads files from Google Drive on behalf of a user authorization
 * element. An upload builds a Drive client from the element's token and finds or creates the
 * configured folder by title. If no folder id comes back, it refreshes the access token through
 * the OAuth refresh-token grant, saves the refreshed element through UtilService and retries the
 * folder step once before uploading. A download always refreshes the token first, reads the file's
 * metadata for its download URL and returns a buffered stream over the HTTP response. Also
 * included are a helper that posts a backup-entry delete to the configured remote service and a
 * Base64 decoding helper.
 */
package com.pg.service.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.activation.MimetypesFileTypeMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GoogleDriveServiceImpl implements GoogleDriveService {

    /**
     * Content type used for the token refresh request.
     */
    public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    private static Logger logger = LoggerFactory.getLogger(GoogleDriveServiceImpl.class);
    /**
     * Buffer size in bytes for the stream that downloadFileFromGD returns.
     */
    private static final int BUFFER_CHUNK_SIZE = 1024;
    /**
     * Supplies the Drive folder name used for uploads. It is set only through its setter.
     */
    private Office365Dao office365Dao;
    @Autowired
    private UtilService utilService;
    private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Success for creating folder is false so refresh the token";
    /**
     * Path segment placed between the configured base URL and the cloud name in the delete URL.
     */
    private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

    public void setOffice365Dao(Office365Dao office365Dao) {
        this.office365Dao = office365Dao;
    }

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    /**
     * Returns the UTF-8 text of the Base64 input. If the encoding is reported unsupported, which
     * cannot happen for UTF-8 on a standard Java platform, the input is returned unchanged.
     */
    protected String decodeBase64UTFString(String encodedString) {
        String decodedString = encodedString;
        try {
            decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("UnsupportedEncodingException", e);
        }
        return decodedString;
    }

    /**
     * The credential is given the element's access token and the client secrets.
     */
    private static Drive getDrive(String accessToken, String clientId, String clientSecret) {

        // Each call creates its own transport and JSON factory, so Drive clients share nothing.
        // The client id and secret go into the credential together with the supplied access token.
        HttpTransport httpTransport = new NetHttpTransport();
        JacksonFactory jsonFactory = new JacksonFactory();

        GoogleCredential credential = new GoogleCredential.Builder().setJsonFactory(jsonFactory).setTransport(httpTransport)
                .setClientSecrets(clientId, clientSecret).build();

        credential.setAccessToken(accessToken);

        return new Drive.Builder(httpTransport, jsonFactory, credential).build();
    }

    /**
     * Returns the uploaded file's Drive id, or an empty string when uploading is switched off by
     * configuration, when the accessToken argument is blank, when no folder can be obtained even
     * after a refresh, or when the upload fails.
     */
    @Override
    public String uploadFileToGD(String accessToken,
                                                                   PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
                                                                   String cloudStoragePath) {
        String fileId="";
        // Working copy that is replaced by the refreshed element if a token refresh is needed.
        PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
        String userName = pciTokenElementTemp.getUserName();
        // The accessToken argument only decides whether an upload happens. The Drive client itself
        // is built from the token stored in the element.
        if (!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueUploadToOneDrive()) && !StringUtils.isEmpty(accessToken)) {

            // Folder title comes from the DAO and falls back to "PB" when blank.
            String pbFolderName = office365Dao.getOdbFolderName(1);
            if (StringUtils.isEmpty(pbFolderName)) {
                pbFolderName = "PB";
            }
            Drive drive = getDrive(pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getClientId(),
                    pciTokenElementTemp.getClientSecret());
            String zallaviaFolderId = getOrCreateZallaViaFolder(drive, pbFolderName);
            logger.debug(" **Acmevault folder created *** " + zallaviaFolderId);
            // An empty id means the folder list or create call failed with an IOException, which
            // is treated as an expired token.
            if (StringUtils.isEmpty(zallaviaFolderId)) {
                logger.debug(FOLDER_CREATION_FALSE_REFRESH_TOKEN);
                pciTokenElementTemp = getGoogleDriveAccessToken(pciTokenElementTemp);
                logger.debug("token...." + " " + pciTokenElementTemp);
                if (pciTokenElementTemp != null) {
                    logger.debug(pciTokenElementTemp.getCloudName() + ".....before update...." + userName);
                    // The refreshed element is saved before the client is rebuilt, so later calls
                    // for this user start from the new token.
                    utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
                    logger.debug("after update....");
                    drive = getDrive(pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getClientId(),
                            pciTokenElementTemp.getClientSecret());
                    logger.debug("after update. getDrive...");
                    zallaviaFolderId = getOrCreateZallaViaFolder(drive, pbFolderName);
                    logger.debug(" **Acmevault folder created after refresh token *** " + zallaviaFolderId);
                }

            }
            // The refresh step always returns the element, even when it holds an empty token, so
            // this mainly depends on the retried folder id being non-empty.
            if (pciTokenElementTemp != null && !StringUtils.isEmpty(zallaviaFolderId)) {
                 fileId =  uploadFileToGoogleDrive(encryptedFile, drive, zallaviaFolderId);
            }
        }
        return fileId;
    }

    /**
     * Places the file inside the given folder under its local file name. Returns the new Drive id,
     * or an empty string on any exception.
     */
    private static String uploadFileToGoogleDrive(File encryptedFile, Drive drive, String folderId) {
        String fileId = "";
        try {
            // The MIME type is looked up from the file name's extension, and unknown extensions
            // get application/octet-stream.
            String mimetype = new MimetypesFileTypeMap().getContentType(encryptedFile);
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setParents(Arrays.asList(new ParentReference().setId(folderId)));
            fileMetadata.setTitle(encryptedFile.getName());
            FileContent mediaContent = new FileContent(mimetype, encryptedFile);
            Drive.Files.Insert insert = drive.files().insert(fileMetadata, mediaContent);
            MediaHttpUploader uploader = insert.getMediaHttpUploader();
            // Direct upload sends the whole file in a single request rather than as a resumable,
            // chunked upload.
            uploader.setDirectUploadEnabled(true);
            com.google.api.services.drive.model.File uploadedFile = insert.execute();
            logger.debug(uploadedFile.getId() + " @@@@@@@@@  " + "uploadFile  " + " ...." + uploadedFile.getTitle());
            fileId = uploadedFile.getId();
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error(" error uploadFileToGoogleDrive ... " + e.getMessage());
        }
        return fileId;

    }

    /**
     * Posts the backup id and deduped backup id as multipart form fields. It only logs whether the
     * response carries an isFileDeleted header. It returns backupId whether the call succeeds or
     * throws, so callers cannot tell the outcome from the return value.
     */
    protected String deleteEntryForBackup(String backupId, String cloudName,String userName, String dedupedBkId) {
        logger.debug("Delete entry for backup ..... ");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();
        // For example, base URL "B", cloud "gd" and user "u" give
        // "B/paracloud/cloud/gd/externalbackup/u/delete/".
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
                + "/externalbackup/" + userName + "/delete/";
        HttpPost httpPost = new HttpPost(url);
        try {
            MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            mpe.addPart("backupId", new StringBody(backupId));
            mpe.addPart("dedupedBkId", new StringBody(dedupedBkId));
            httpPost.setEntity(mpe);
            HttpResponse response = httpclient.execute(httpPost);
            Header[] headerarr = response.getAllHeaders();
            for(Header header: headerarr){
                if("isFileDeleted".equals(header.getName())){
                    logger.debug("Deleted backup Id for file ..... "+header.getName());
                }
            }
        } catch (Exception e) {
            logger.trace(""+e);
            logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
            return backupId;
        } finally {
            // Runs on both success and failure. It releases the request and shuts the connection
            // manager down, so each client from HttpClientUtil is used for a single call.
            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        
        return backupId;
    }


    @Override
    public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath) {
    	return 1;
    }

    /**
     * Lists non-trashed folders anywhere in the drive and takes the first one whose title exactly
     * equals the name. If none matches, it creates a folder with that title. Any IOException is
     * logged and yields an empty id, which uploadFileToGD relies on to trigger a token refresh.
     */
    private static String getOrCreateZallaViaFolder(Drive drive, String pbFolderName) {
        String folderId = "";
        try {
            FileList files = drive.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false").execute();
            List<com.google.api.services.drive.model.File> folders = files.getItems();
            for (com.google.api.services.drive.model.File file : folders) {
                if (pbFolderName.equals(file.getTitle())) {
                    folderId = file.getId();
                    break;
                }
            }
            if (StringUtils.isEmpty(folderId)) {
                // No parent is set on the new folder, so Drive creates it at the root of the
                // drive.
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle(pbFolderName);
                body.setMimeType("application/vnd.google-apps.folder");
                com.google.api.services.drive.model.File file = drive.files().insert(body).execute();
                folderId = file.getId();
            }

            return folderId;
        } catch (IOException e) {
            logger.trace("" + e);
            logger.error("Error trying to get Acmevault folder Id for Google Drive " + e.getMessage());
        }

        return folderId;
    }

    /**
     * Exchanges the element's refresh token for a new access token at Google's OAuth token
     * endpoint. The token is written into the same element, which is then returned, so the method
     * never returns null.
     */
    private static PciAuthorizationTokenElement getGoogleDriveAccessToken(
            PciAuthorizationTokenElement element) {
        Client client = Client.create();
        WebResource webResource = client.resource("https://accounts.google.com/o/oauth2/token");

        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("client_id", element.getClientId());
        queryParams.add("client_secret", element.getClientSecret());
        queryParams.add("refresh_token", element.getRefreshToken());
        // Client id, client secret, refresh token and the refresh_token grant type form the
        // request body posted below.
        queryParams.add("grant_type", "refresh_token");

        webResource.queryParams(queryParams);
        webResource.accept(APPLICATION_X_WWW_FORM_URLENCODED);
        webResource.type(APPLICATION_X_WWW_FORM_URLENCODED);
        String output = webResource.type(APPLICATION_X_WWW_FORM_URLENCODED).accept("application/xml")
                .post(String.class, queryParams);
        String accessToken = "";
        try {
            JSONObject json = new JSONObject(output);
            // Only access_token is read from the JSON reply, and any refresh token or expiry in it
            // is ignored.
            accessToken = json.get("access_token").toString();
        } catch (JSONException e) {
            logger.trace("" + e);
            logger.error(" ERROR fetching access token for Google drive account :" + e.getMessage());
        }
        // If the reply is not JSON or lacks access_token, an empty token is stored, and later
        // Drive calls made with it fail.
        element.setAccessToken(accessToken);
        return element;
    }

    @Override
    public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId) {
    	 BufferedInputStream bufferedInputStream = null;    	
        try {
            logger.debug(" file to download .....gd latest...... " + fileId);
            // Every download starts with a refresh, so a stored token that has expired does not
            // block it. The refreshed token is not saved here.
            PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
            Drive drive = getDrive(element.getAccessToken(), pciTokenElement.getClientId(), pciTokenElement.getClientSecret());
            com.google.api.services.drive.model.File serviceFile = drive.files().get(fileId).execute();

            // The download URL comes from the file's metadata, and the refreshed token is sent as
            // a Bearer header.
            HttpGet get = new HttpGet(serviceFile.getDownloadUrl());
            get.addHeader("Authorization", "Bearer " + element.getAccessToken());

            HttpClient httpclient = HttpClientUtil.getSSlConnection();
            HttpResponse response = httpclient.execute(get);
            HttpEntity entity = response.getEntity();
            // Any status other than 200 returns null after the body is consumed, so the connection
            // is released.
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error(" Download File failed..... " + response.getStatusLine());
                EntityUtils.consumeQuietly(entity);
                return null;
            }

            InputStream inputStream = entity.getContent();
            // The stream reads straight from the live HTTP response, so the connection stays open
            // until the caller reads the stream to the end or closes it.
            bufferedInputStream = new BufferedInputStream(inputStream,BUFFER_CHUNK_SIZE);              
            return bufferedInputStream;
        } catch (Exception e) {
            logger.error(" Download File failed..... " + e.getMessage());
            logger.trace(""+e);
            return bufferedInputStream;
        }
    }

}
