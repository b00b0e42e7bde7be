/*
 * Uploads encrypted files to a SharePoint document library over its REST API, reads how many items
 * a library folder holds, and asks a remote service to delete a backup entry. uploadFileToODB and
 * uploadFile both hash the local file name into a server file name and hand the file to write.
 * write makes one POST and, on any failure, passes to retryWrite, which makes up to three more
 * attempts with growing waits. A 401 response leads to a token refresh through office365Dao, and
 * the refreshed token is stored through utilService. Every request goes either direct or through
 * an authenticated proxy, chosen from the PCHelperConstant proxy settings.
 */
package com.pg.service.impl;

import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uploads encrypted files to OneDrive for Business through the SharePoint REST API.
 */
public class Office365UploadServiceImpl implements Office365UploadService {

    /** logger for office365UploadServiceImpl. */
    private static Logger logger = LoggerFactory.getLogger(Office365UploadServiceImpl.class);
    /** declaring fileDao. */
    private FileDao fileDao;

    /** declaring office365Dao. */
    private Office365Dao office365Dao;

    /** declaring fileEncryptionService. */
    @Autowired(required = true)
    private FileEncryptionService fileEncryptionService;

    /** declaring localFileSystemService. */
    @Autowired(required = true)
    private LocalFileSystemService localFileSystemService;

    /** declaring utilService. */
    @Autowired
    private UtilService utilService;

    /**
     * Logged in uploadFile when the first folder creation call returns false, just before the
     * token is refreshed.
     */
    private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Sucess for creating folder is false so refreshh the token";

    /**
     * Prefix for the Authorization header of every SharePoint request; the access token is
     * appended to it.
     */
    private static final String BEARER = "Bearer ";

    /**
     * Middle segment of the delete URL built in deleteEntryForBackup, between the configured
     * service URL and the cloud name.
     */
    private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

    /**
     * Set the fileDao.
     *
     * @param fileDao fileDao to set on implementation
     */
    public void setFileDao(final FileDao fileDao) {
        this.fileDao = fileDao;
    }

    /**
     * Set the office365Dao.
     *
     * @param office365Dao dependency setter office365Dao.
     */
    public void setOffice365Dao(final Office365Dao office365Dao) {
        this.office365Dao = office365Dao;
    }

    /**
     * Set the fileEncryptionService.
     *
     * @param fileEncryptionService the fileEncryptionService to set
     */
    public void setFileEncryptionService(final FileEncryptionService fileEncryptionService) {
        this.fileEncryptionService = fileEncryptionService;
    }

    /**
     * Set the setUtilService.
     *
     * @param utilService util service
     */
    public void setUtilService(final UtilService utilService) {
        this.utilService = utilService;
    }

    /**
     * decodeBase64UTFString.
     *
     * @param encodedString Base64 encoded String
     * @return decoded String, or the input when decoding as UTF-8 fails
     */
    protected String decodeBase64UTFString(final String encodedString) {
        // Starts as the input so that the input itself is returned when decoding throws.
        String decodedString = encodedString;
        try {
            decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("UnsupportedEncodingException", e);
        }
        return decodedString;
    }

    /**
     * uploadFileToODB for feature.
     *
     * @param accessToken access Token
     * @param pcitokenElement token Element
     * @param encryptedFile encrypted File
     * @param cloudPath cloud storage path
     * @return encoded file name, or an empty string when the upload failed
     */
    @Override
    public String uploadFileToODB(final String accessToken, final PciAuthorizationTokenElement pcitokenElement,
            final File encryptedFile, final String cloudPath) {
        // Stays empty unless both checks below pass, so an empty return means either "not
        // configured" or "upload failed".
        String encodedFileName = "";
        final String userName = pcitokenElement.getUserName();
        final String accountId = pcitokenElement.getAccountId();
        // Uploads happen only when the upload-to-OneDrive property is set and a token was
        // supplied; otherwise no request is made.
        if (!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueUploadToOneDrive())
                && !StringUtils.isEmpty(accessToken)) {
            // Folder name comes from office365Dao with id 1, and "PB" is used when none is stored;
            // uploadFile has no such fallback.
            String pbFolderName = office365Dao.getOdbFolderName(1);
            if (StringUtils.isEmpty(pbFolderName)) {
                pbFolderName = "PB";
            }
            // The name is the 22-character Base64 MD5 of the local file name with "/" changed to
            // "_", so the same local name always maps to the same server name and never adds a
            // path level to the URL.
            encodedFileName = convertStringTOBase64(encryptedFile.getName()).replaceAll("/", "_");
            // isUserNameInUrl is false, so the library URL is built with an empty user name.
            final boolean uploadSuccess =
                    write(pcitokenElement.getSharePointUrl(), accessToken, encryptedFile, accountId,
                      userName, pcitokenElement, cloudPath, encodedFileName, false, pbFolderName);
            // The caller learns of failure only through the empty string; the encoded name is
            // returned only after write reports success.
            if (!uploadSuccess) {
                encodedFileName = "";
            }
        }
        return encodedFileName;
    }

    /**
     * This method writes the file to the one drive location.
     *
     * @param sharePointURL sharePointUrl
     * @param accessToken accessToken
     * @param encryptedFile file
     * @param accountId accountId
     * @param userName userName
     * @param pcitokenElement pci tokenelement
     * @param cloudStoragePath cloud storage path
     * @param encodedFileName encodedFileName
     * @param isUserNameInUrl whether the user name is used to build the url
     * @param pbFolder pbFolder
     * @return boolean
     */
    private boolean write(final String sharePointURL, final String accessToken, final File encryptedFile,
            final String accountId, final String userName, final PciAuthorizationTokenElement pcitokenElement,
            final String cloudStoragePath, final String encodedFileName, final boolean isUserNameInUrl, final String pbFolder) {
        // Working copies that change when a 401 or 404 leads to a token refresh; the arguments
        // themselves stay as given.
        PciAuthorizationTokenElement pcitokenElementTemp = pcitokenElement;
        String userNameToGetUrl = userName;
        String tokenTemp = accessToken;
        boolean uploadSuccess = true;
        // When isUserNameInUrl is false, an empty user name is passed to getZallaviaLibraryUrl instead of
        // the real one.
        if (!isUserNameInUrl) {
            userNameToGetUrl = StringUtils.EMPTY;
        }
        // The same URL inputs, including the possibly emptied user name, are handed on to
        // retryWrite so that every retry targets the same library.
        final String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId,
                userNameToGetUrl, cloudStoragePath, pbFolder);
        // SharePoint's Files/add endpoint with overwrite=true replaces any existing file of that
        // name, so uploading the same local file again overwrites the earlier copy.
        final String fileUrl = uploadurl + "/Files/add(overwrite=true,url='" + encodedFileName + "')";
        logger.debug("url>>>>>>>>>>>" + fileUrl);
        HttpPost httpPost = new HttpPost(fileUrl);
        httpPost.setEntity(new FileEntity(encryptedFile, "*/*"));

        httpPost.addHeader("Authorization", BEARER + tokenTemp);
        // odata=verbose asks SharePoint for the verbose JSON form of the response.
        httpPost.addHeader("Accept", "application/json;odata=verbose");
        HttpResponse result = null;

        final String proxyUserName = PCHelperConstant.getProxyUserName();
        final String password = PCHelperConstant.getProxyPassword();
        final String host = PCHelperConstant.getProxyHost();
        final int port = PCHelperConstant.getProxyPort();
        // Records which route was taken so that retryWrite uses the same route without checking
        // the settings again.
        boolean isProxyEnabled = false;
        try {
            // The proxy is used only when user name, password and host are all non-empty and port
            // is positive; a single missing setting sends the request directly.
            if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
                    || port <= 0) {
                final HttpClient httpclient = HttpClientUtil.getSSlConnection();
                result = httpclient.execute(httpPost);
            } else {
                isProxyEnabled = true;
                // Proxy credentials are scoped to the proxy host and port, and the request config
                // routes this one POST through that proxy.
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                final AuthScope authScope = new AuthScope(host, port);
                credsProvider.setCredentials(authScope,
                        new UsernamePasswordCredentials(proxyUserName, password));
                final CloseableHttpClient httpclient = HttpClients.custom()
                        .setDefaultCredentialsProvider(credsProvider).build();
                final HttpHost proxy = new HttpHost(host, port);
                final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                httpPost.setConfig(config);
                result = httpclient.execute(httpPost);
            }
            // Only status 200 counts as success; every other code falls into one of the branches
            // below.
            final int responseCode = result.getStatusLine().getStatusCode();
            logger.debug("Response status code: " + responseCode);

            // 401: invalid token, refresh it and retry
            if (responseCode == 401) {
                // Stays false if the refresh returns null, since then no retry is made.
                uploadSuccess = false;
                pcitokenElementTemp = office365Dao.getAccessToken(pcitokenElementTemp);
                if (pcitokenElementTemp != null) {
                    tokenTemp = pcitokenElementTemp.getAccessToken();
                    // The retry runs with the refreshed token; the refreshed element is then
                    // stored under the original user name, not the possibly emptied one used for
                    // the URL.
                    uploadSuccess = retryWrite(sharePointURL, tokenTemp, encryptedFile, accountId,
                            userNameToGetUrl, pcitokenElementTemp, cloudStoragePath, encodedFileName, pbFolder,
                            isProxyEnabled);
                    utilService.updatePciAuthorizationToken(
                            pcitokenElementTemp, userName);
                }

            } else if (responseCode == 404) {
                // A 404 is taken to mean the library is missing, so creation is attempted with the
                // token element's current token before uploading again.
                final boolean success = office365Dao.createLibraryIfNotExists(pcitokenElementTemp.getSharePointUrl(),
                        pcitokenElementTemp.getAccessToken(), pcitokenElementTemp.getAccountId(),
                        pbFolder, cloudStoragePath);
                if (!success) {
                    pcitokenElementTemp = office365Dao.getAccessToken(pcitokenElementTemp);
                    if (pcitokenElementTemp != null) {
                        tokenTemp = pcitokenElementTemp.getAccessToken();
                        uploadSuccess = retryWrite(sharePointURL, tokenTemp, encryptedFile, accountId,
                                userNameToGetUrl, pcitokenElementTemp, cloudStoragePath, encodedFileName, pbFolder,
                                isProxyEnabled);
                        utilService.updatePciAuthorizationToken(
                                pcitokenElementTemp, userName);
                    }
                }
                // Whatever the branch above did, a 404 always ends with this retry run, and its
                // result is the one write returns.
                uploadSuccess = false;
                uploadSuccess = retryWrite(sharePointURL, tokenTemp, encryptedFile, accountId, userNameToGetUrl,
                        pcitokenElementTemp, cloudStoragePath, encodedFileName, pbFolder, isProxyEnabled);
            } else if (responseCode != 200) {
                uploadSuccess = false;
                uploadSuccess = retryWrite(sharePointURL, tokenTemp, encryptedFile, accountId, userNameToGetUrl,
                        pcitokenElementTemp, cloudStoragePath, encodedFileName, pbFolder, isProxyEnabled);
            }
        } catch (Exception e) {
            // Network or client errors go through the same retry path as non-200 responses,
            // keeping the current token.
            uploadSuccess = false;
            logger.trace("" + e);
            logger.error("Exception While Writting :" + e.getMessage());
            uploadSuccess = retryWrite(sharePointURL, tokenTemp, encryptedFile, accountId, userNameToGetUrl,
                    pcitokenElementTemp, cloudStoragePath, encodedFileName, pbFolder, isProxyEnabled);
        } finally {
            // Releases the connection in every case, including after the retries above have run.
            httpPost.releaseConnection();
        }
        return uploadSuccess;
    }

    /**
     * Retries the upload up to three times, doubling the wait after each failed attempt.
     *
     * @param sharePointURL sharePointUrl
     * @param token token
     * @param encryptedFile file
     * @param accountId accountId
     * @param userName userName
     * @param pcitokenElement pci tokenelement
     * @param cloudStoragePath cloud storage path
     * @param encodedFileName encodedFileName
     * @param pbFolder pbFolder
     * @param isProxyEnabled Proxy Status
     * @return boolean
     */
    private boolean retryWrite(final String sharePointURL, final String token, final File encryptedFile,
            final String accountId, final String userName, final PciAuthorizationTokenElement pcitokenElement,
            final String cloudStoragePath, final String encodedFileName, final String pbFolder,
            final boolean isProxyEnabled) {
        // Each call starts from the given token; a refresh inside the loop replaces only this
        // local copy.
        String tokenTemp = token;
        int retryCount = 0;
        // First wait is 60 seconds and doubles after each wait: a run that fails all three
        // attempts sleeps 60 s, 120 s and 240 s, 420 seconds in all, including a wait after the
        // last attempt.
        long sleepTime = 60000L;
        PciAuthorizationTokenElement pcitokenElementTemp = pcitokenElement;
        HttpPost httpPost = null;

        boolean uploadSuccess = true;
        boolean retry;
        // Each pass makes one POST; the loop repeats while the last attempt failed and fewer than
        // three attempts have been made, so at most three requests are sent per call.
        do {
            retry = false;
            // Reset on every pass so that a success after earlier failures returns true.
            uploadSuccess = true;
            try {
                // The URL is rebuilt on every pass from the same inputs, so it does not change
                // between attempts.
                final String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId,
                        userName, cloudStoragePath, pbFolder);
                final String fileUrl = uploadurl + "/Files/add(overwrite=true,url='" + encodedFileName + "')";
                httpPost = new HttpPost(fileUrl);
                httpPost.setEntity(new FileEntity(encryptedFile, "*/*"));
                httpPost.addHeader("Authorization", BEARER + tokenTemp);
                httpPost.addHeader("Accept", "application/json;odata=verbose");

                HttpResponse result;
                // The route is fixed by the caller's flag; the proxy settings are read again only
                // to build the credentials.
                if (!isProxyEnabled) {
                    final HttpClient httpclient = HttpClientUtil.getSSlConnection();
                    result = httpclient.execute(httpPost);
                } else {
                    final String proxyUserName = PCHelperConstant.getProxyUserName();
                    final String password = PCHelperConstant.getProxyPassword();
                    final String host = PCHelperConstant.getProxyHost();
                    final int port = PCHelperConstant.getProxyPort();
                    final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    final AuthScope authScope = new AuthScope(host, port);
                    credsProvider.setCredentials(authScope,
                            new UsernamePasswordCredentials(proxyUserName, password));
                    final CloseableHttpClient httpclient = HttpClients.custom()
                            .setDefaultCredentialsProvider(credsProvider).build();
                    final HttpHost proxy = new HttpHost(host, port);
                    final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                    httpPost.setConfig(config);
                    result = httpclient.execute(httpPost);
                }
                final int responseCode = result.getStatusLine().getStatusCode();
                logger.debug("Response status code: " + responseCode + "result message"
                        + result.getStatusLine().getReasonPhrase());

                // On 401 the token is refreshed for the next pass; the refreshed element is kept
                // only inside this loop and is not stored through utilService here.
                if (responseCode == 401) {
                    pcitokenElementTemp = office365Dao.getAccessToken(pcitokenElementTemp);
                    tokenTemp = pcitokenElementTemp.getAccessToken();
                    uploadSuccess = false;
                    retry = true;
                    retryCount++;
                    sleepTime = sleepForGivenTime(sleepTime);
                } else if (responseCode != 200) {
                    uploadSuccess = false;
                    retry = true;
                    retryCount++;
                    sleepTime = sleepForGivenTime(sleepTime);
                }
            } catch (Exception e) {
                uploadSuccess = false;
                retry = true;
                retryCount++;
                sleepTime = sleepForGivenTime(sleepTime);
                logger.trace("" + e);
                logger.error("Exception While Retrying Writting :" + e.getMessage());
            } finally {
                // httpPost is still null if building the request throws on the first pass.
                if (httpPost != null) {
                    httpPost.releaseConnection();
                }
            }
        } while (retry && (retryCount < 3));
        return uploadSuccess;
    }

    /**
     * Sleeps for the given time and returns the doubled time for the next attempt.
     *
     * @param sleepTime time to sleep in milliseconds
     * @return next sleep time
     */
    private long sleepForGivenTime(final long sleepTime) {
        // If the sleep is interrupted, the unchanged time is returned and the interrupt flag is
        // set again, so later Thread.sleep calls throw at once and the remaining waits are
        // skipped.
        long nextSleepTime = sleepTime;
        try {
            logger.debug("SleepTime is" + nextSleepTime);
            Thread.sleep(nextSleepTime);
            final int sleepMultiplier = 2;
            // Example: 60000 becomes 120000 for the next wait.
            nextSleepTime = nextSleepTime * sleepMultiplier;
        } catch (InterruptedException e1) {
            logger.error("Thread interupted error");
            Thread.currentThread().interrupt();
        }
        return nextSleepTime;
    }

    /**
     * Delegates to office365Dao.getAccessToken, the same refresh call the upload and count methods
     * make after an authorization failure.
     */
    @Override
    public PciAuthorizationTokenElement getAccessToken(
            final PciAuthorizationTokenElement pciAuthorizationTokenElement) {
        return office365Dao.getAccessToken(pciAuthorizationTokenElement);
    }

    /**
     * Reads the thread size for the named cloud from fileDao; this is the only use of fileDao in
     * this class.
     */
    @Override
    public long getThreadSize(final String cloud) {
        return fileDao.getThreadSize(cloud);
    }

    /**
     * @param localFileSystemService the localFileSystemService to set
     */
    public void setLocalFileSystemService(final LocalFileSystemService localFileSystemService) {
        this.localFileSystemService = localFileSystemService;
    }

    /**
     * deletes the entry for backup id.
     *
     * @param backupId backup id
     * @param cloudName cloud name
     * @param userName user for the pci
     * @param dedupedBkId deduped backup id
     * @return backupId
     */
    protected String deleteEntryForBackup(final String backupId, final String cloudName, final String userName,
            final String dedupedBkId) {
        logger.debug("Delete entry for backup ..... ");
        // The client's connection manager is shut down in the finally block, so this client serves
        // only this one request.
        final HttpClient httpclient = HttpClientUtil.getSSlConnection();
        // URL form: <configured service
        // URL>/paracloud/cloud/<cloudName>/externalbackup/<userName>/delete/.
        final String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
                + "/externalbackup/" + userName + "/delete/";
        final HttpPost httpPost = new HttpPost(url);
        HttpResponse response;
        try {
            // The two ids are sent as text parts of a browser-compatible multipart form.
            final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("backupId", new  StringBody(backupId));
            entity.addPart("dedupedBkId", new  StringBody(dedupedBkId));
            httpPost.setEntity(entity);
            response = httpclient.execute(httpPost);
            final Header[] headerarr = response.getAllHeaders();
            // The response is checked only for a header named isFileDeleted, and only to log it;
            // its value and the status code are not read.
            for (Header header : headerarr) {
                if ("isFileDeleted".equals(header.getName())) {
                    logger.debug("Deleted backup Id for file ..... " + header.getName());
                }
            }
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
        } finally {
            httpPost.releaseConnection();
            // Closes connections idle for more than one microsecond, in effect every idle one,
            // before the manager is shut down.
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        // backupId is returned whether or not the request succeeded.
        return backupId;
    }

    @Override
    public boolean uploadFile(final File encryptedFile, final PciAuthorizationTokenElement tokenElement) {
        PciAuthorizationTokenElement pciTokenElement = tokenElement;
        boolean fileUploaded = false;
        final String accessToken = pciTokenElement.getAccessToken();
        final String accountId = pciTokenElement.getAccountId();
        final String userName = pciTokenElement.getUserName();
        // With an empty token nothing is attempted and false is returned.
        if (!StringUtils.isEmpty(accessToken)) {
            String pbFolderName = office365Dao.getOdbFolderName(1);
            // The folder URL and the call both use the real user name, while the upload below
            // builds its library URL without it.
            boolean success = office365Dao.createZallaViaFolderIfNotExists(pciTokenElement.getSharePointUrl(),
                    accessToken, PCHelperConstant.getZallaviaFolderUrl(
                            pciTokenElement.getSharePointUrl(),
                            pciTokenElement.getAccountId(),
                            pciTokenElement.getUserName(),
                            StringUtils.EMPTY, pbFolderName),
                    pciTokenElement.getAccountId(),
                    pciTokenElement.getUserName(), StringUtils.EMPTY, pbFolderName);
            if (!success) {
                logger.debug(FOLDER_CREATION_FALSE_REFRESH_TOKEN);
                // If folder creation fails, the token is refreshed and stored before the folder is
                // created once more with the new token. The result of that second attempt is not
                // checked.
                pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
                // A null element from the refresh means no token could be obtained; the upload
                // below is then skipped.
                if (pciTokenElement != null) {
                    utilService.updatePciAuthorizationToken(pciTokenElement, userName);
                    office365Dao.createZallaViaFolderIfNotExists(pciTokenElement.getSharePointUrl(),
                            pciTokenElement.getAccessToken(), PCHelperConstant.getZallaviaFolderUrl(
                                    pciTokenElement.getSharePointUrl(),
                                    pciTokenElement.getAccountId(),
                                    pciTokenElement.getUserName(),
                                    StringUtils.EMPTY, pbFolderName),
                            pciTokenElement.getAccountId(),
                            pciTokenElement.getUserName(), StringUtils.EMPTY, pbFolderName);
                }
            }

            // Uses the element's current token, which is the refreshed one when folder creation
            // first failed.
            if (pciTokenElement != null) {
                final String cloudStoragePath = StringUtils.EMPTY;
                // An empty cloud storage path is passed here, unlike in uploadFileToODB; the file
                // name is encoded the same way.
                fileUploaded = write(pciTokenElement.getSharePointUrl(), pciTokenElement.getAccessToken(),
                          encryptedFile, accountId, userName, pciTokenElement, cloudStoragePath,
                          convertStringTOBase64(encryptedFile.getName()).replaceAll("/", "_"), false, pbFolderName);
            }
        }
        return fileUploaded;
    }

    /**
     * Builds a file name from the Base64 encoded MD5 digest of the given string, without the trailing padding.
     *
     * @param encodeStr string to encode
     * @return String
     */
    private String convertStringTOBase64(final String encodeStr) {
        // Null input gives a null result, which would throw at the replaceAll calls in the upload
        // methods.
        String base64EncodeString = null;
        if (encodeStr != null) {
            // MD5 gives 16 bytes, and Base64 of 16 bytes is 24 characters ending in "==".
            final byte[] bytes = DigestUtils.md5(encodeStr);
            final byte[] bytesEncoded = Base64.encodeBase64(bytes);
            base64EncodeString = new String(bytesEncoded);
            // Dropping the last two characters removes that "==" padding, leaving 22 characters.
            base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
            logger.debug("ecncoded value for given string is " + base64EncodeString);
        }
        return base64EncodeString;

    }

    /**
     * @param tokenElement tokenElement
     * @param cloudStoragePath cloudStoragePath
     * @return number of items in the folder
     */
    @Override
    public int getCountOfFilesInFolder(final PciAuthorizationTokenElement tokenElement,
            final String cloudStoragePath) {
        // Public entry point; starts with isRetry false so that one token refresh is allowed.
        return getCountOfFilesInFolder(tokenElement, cloudStoragePath, false);
    }

    /**
     * @param isRetry true for the count taken again after a token refresh, which refreshes no more
     */
    private int getCountOfFilesInFolder(final PciAuthorizationTokenElement tokenElement,
            final String cloudStoragePath, final boolean isRetry) {
        PciAuthorizationTokenElement pciTokenElement = tokenElement;
        // Unlike the refresh branch below, the URL here uses the stored folder name without the
        // "PB" fallback.
        String pbFolderName = office365Dao.getOdbFolderName(1);
        // The url is built without a user name, as for uploads made with isUserNameInUrl false.
        final String zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),
                pciTokenElement.getAccountId(), StringUtils.EMPTY, cloudStoragePath, pbFolderName);
        logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
        int count = 0;
        // SharePoint is asked for the item count of the library path built above.
        final String fileUrl = zallaViaFolderPath + "/itemcount";
        final HttpGet httpGet = new HttpGet(fileUrl);
        httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
        httpGet.addHeader("Accept", "application/json;odata=verbose");
        HttpResponse result = null;
        try {
            final String proxyUserName = PCHelperConstant.getProxyUserName();
            final String password = PCHelperConstant.getProxyPassword();
            final String host = PCHelperConstant.getProxyHost();
            final int port = PCHelperConstant.getProxyPort();

            // Same proxy rule as in write: all four settings must be present with a positive port,
            // or the request goes direct.
            if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
                    || port <= 0) {
                logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.." + fileUrl);
                final HttpClient httpclient = HttpClientUtil.getSSlConnection();
                result = httpclient.execute(httpGet);
            } else {
                logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.." + fileUrl);
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                final AuthScope authScope = new AuthScope(host, port);
                credsProvider.setCredentials(authScope,
                        new UsernamePasswordCredentials(proxyUserName, password));
                final CloseableHttpClient httpclient = HttpClients.custom()
                        .setDefaultCredentialsProvider(credsProvider).build();
                final HttpHost proxy = new HttpHost(host, port);
                final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                httpGet.setConfig(config);
                result = httpclient.execute(httpGet);
            }

            int statusCode = result.getStatusLine().getStatusCode();
            // 401, 403 and 404 are all treated as an expired token. The token is refreshed from
            // the caller's element, membership of PBGROUP is checked, the token is stored under
            // the service account user name, and the count is taken once more with the refreshed
            // element.
            if (!isRetry && (statusCode == 401 || statusCode == 404
                    || statusCode == 403)) {
                // The status that caused the refresh is not logged, only the two user names.
                logger.debug(pciTokenElement.getServiceAcctUserName() + " token expired ......... retry count ....."
                        + tokenElement.getUserName());
                pciTokenElement = office365Dao.getAccessToken(tokenElement);
                if (pciTokenElement != null) {
                    final String groupName = "PBGROUP";
                    logger.debug("*********************************   permission denied........."
                            + pciTokenElement.getUserName());
                    // The fallback is applied only here, so the recursive call still builds its
                    // URL from the stored name and not from "PB".
                    if (StringUtils.isEmpty(pbFolderName)) {
                        pbFolderName = "PB";
                    }

                    // The result of the group check is only logged; the refreshed token is stored
                    // and the count is retried whatever it returns.
                    boolean userAddedToGroup = office365Dao.checkUserIsAssignedForGroupId(pciTokenElement.getSharePointUrl(),
                            pciTokenElement.getAccessToken(), groupName, pciTokenElement.getAccountId(),
                            pciTokenElement.getUserName(), pciTokenElement.getServiceAcctUserName(),
                            pciTokenElement.getServiceUserAcctLoginName(), pbFolderName);
                    logger.debug("******************************   permission allowed........." + userAddedToGroup);
                    utilService.updatePciAuthorizationToken(pciTokenElement,
                            pciTokenElement.getServiceAcctUserName());
                    // isRetry true stops a second refresh, so at most two GETs are made; if the
                    // refresh returns null, the code below returns 0 instead.
                    return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, true);
                }
            }
            // Any non-200 status, including an auth failure on the retried call, gives a count of
            // 0.
            if (statusCode != 200) {
                logger.error(" path doesnot exists ......... " + statusCode);
                return count;
            }
            logger.debug(" status code ................ " + statusCode);
            // The expected body is {"d": {"ItemCount": ...}}.
            final String json = EntityUtils.toString(result.getEntity());
            JSONObject jsonObject = new JSONObject(json);
            // optString gives an empty string when "d" is missing; parsing that throws, and the
            // catch leaves count at 0.
            String itemCount = jsonObject.optString("d");

            if (itemCount != null) {
                jsonObject = new JSONObject(itemCount);
                itemCount = jsonObject.optString("ItemCount");
                // A value that is not an integer throws NumberFormatException before count is set,
                // so 0 is returned.
                count = Integer.parseInt(itemCount);
            }
            logger.debug(" item count ................ " + itemCount);
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Getting Count of Files In Folder :" + e.getMessage());
        } finally {
            httpGet.releaseConnection();
        }

        // Zero stands both for an empty folder and for every failure path, so callers cannot tell
        // them apart.
        return count;

    }
}
