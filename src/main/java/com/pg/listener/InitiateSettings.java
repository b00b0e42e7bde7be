/*
 * Loads the settings of one component from the database into the static values held by
 * PCHelperConstant. initiateComponentProperty reads componentName and componentID from a
 * properties file on the classpath and asks ComponentSettingService for the matching Components
 * record. It then copies each known key of that record's property map through the helper's
 * matching setter. The service must be injected through setComponentSettingService before loading
 * runs, and any failure ends the load with an IllegalStateException.
 */
package com.pg.listener;

import com.zallavia.pcbd.domain.Components;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Keeps no state of its own besides the injected service; the loaded values live only in
 * PCHelperConstant, so any code that reads that helper sees them.
 */
public class InitiateSettings
{

	private static Logger logger = LoggerFactory.getLogger(InitiateSettings.class);
	
	/**
	 * Set through setComponentSettingService; if it is still null when loading runs, the call
	 * below throws and the start fails.
	 */
	private ComponentSettingService componentSettingService;


	/**
	 * Public entry point. It throws when the settings cannot be loaded, so the start fails instead
	 * of going on with default or partly applied settings.
	 */
	public void initiateComponentProperty() {
		// All the work is delegated. setComponentSettingService must run before this call, and
		// calling it again repeats the DB read and applies the keys then present in the record
		// once more.
		initiatePropertiesFromDB();
	}


	/**
	 * Copies the component properties stored in the DB into the helper class.
	 */
	private void initiatePropertiesFromDB()
	{
		logger.debug("Inside InitiateSettings");
	    Properties props = null;
		try {
		// The classpath file supplies only the componentName and componentID used to look up the
		// DB record. A missing or unreadable file throws here and the start fails.
		Resource resource=new ClassPathResource("privacygateway.properties");
		// loadProperties reads the whole file into a new Properties object, of which only the two
		// lookup keys are used.
		props=PropertiesLoaderUtils.loadProperties(resource);

		
			// getProperty returns null for a key the file lacks, and that null is passed on to
			// getComponents as is.
			Components components=componentSettingService.getComponents(props.getProperty("componentName"), props.getProperty("componentID"));
			// A null result from getComponents throws on this line and the start fails.
			logger.debug("getting components properties from db of"+components.getComponentName());

			// A null map makes the first containsKey below throw, so the start fails.
			Map<String,String> propertyValuesFromDB= components.getComponentsProperties();

			// Each block below follows one rule: a key is copied only when the DB map contains it,
			// so an absent key leaves the helper's current value in place. A key that is present
			// with a null value still passes containsKey, and null is handed to the setter. For
			// example, a map holding only the report display records key changes that one value
			// and no other.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyReportDisplayRecords)){
				PCHelperConstant.setpropertyFileValueReportDisplayRecords(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyReportDisplayRecords));
			}

			// The blocks run in order, and a setter that throws ends the method, so every setter
			// above it has already changed the helper by then.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyParacloudMountPoint)){
				PCHelperConstant.setPropertyFileValueParacloudMountPoint(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyParacloudMountPoint));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyParacloudURL)){
		PCHelperConstant.setPropertyFileValueParacloudURL(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyParacloudURL));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyLocalDBURL)){
				PCHelperConstant.setpropertyFileValueLocalURL(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyLocalDBURL));
			}

			// CouchDB user name, password, port and protocol are set by separate blocks, so the
			// record can change any one of them without the others.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyCouchDBUserName)){
				PCHelperConstant.setPropertyFileValueCouchDBUserName(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyCouchDBUserName));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyCouchDBPWD)){
				PCHelperConstant.setPropertyFileValueCouchDBPWD(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyCouchDBPWD));
			}
			// The storage account name and key, and the S3 secret key, access key and bucket name,
			// are copied as plain strings; nothing here checks that they belong together.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyAzureStorageAccountName)){
				PCHelperConstant.setPropertyFileValueAzureStorageAccountName(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyAzureStorageAccountName));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyAzureStorageAccountKey)){
				PCHelperConstant.setPropertyFileValueAzureStorageAccountKey(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyAzureStorageAccountKey));
			}

			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyAmazonS3StorageSecretKey)){
				PCHelperConstant.setPropertyFileValueAmazons3StorageSecretKey(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyAmazonS3StorageSecretKey));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyAmazonS3StorageAccessKey)){
				PCHelperConstant.setPropertyFileValueAmazonS3StorageAccessKey(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyAmazonS3StorageAccessKey));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyAmazonS3StorageBuketName)){
				PCHelperConstant.setPropertyFileValueAmazonS3StorageBuketName(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyAmazonS3StorageBuketName));
			}
			// Values reach the setters as raw strings, and this method parses none of them, flags
			// and numeric limits included.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyUoloadToONEDRIVE)){
				PCHelperConstant.setPropertyFileValueUploadToONEDRIVE(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyUoloadToONEDRIVE));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFilekeyEnvironmant)){
				PCHelperConstant.setPropertyFileValueEnvironmant(propertyValuesFromDB.get(PCHelperConstant.propertyFilekeyEnvironmant));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.properyFileKeyCouchPort)){
				PCHelperConstant.setProperyFileValueCouchPort(propertyValuesFromDB.get(PCHelperConstant.properyFileKeyCouchPort));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyClouchProtocol)){
				PCHelperConstant.setPropertyFileKeyClouchProtocol(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyClouchProtocol));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyUploadToLocalFS)){
				PCHelperConstant.setPropertyFileValueUploadToLocalFS(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyUploadToLocalFS));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeySSLAuthEnabled)){
				PCHelperConstant.setPropertyFileValueSSLAuthEnabled(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeySSLAuthEnabled));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyEncryptionEnabled)){
				PCHelperConstant.setPropertyFileValueEncryptionEnabled(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyEncryptionEnabled));
			}
			// The sync FTP host, user and password blocks are independent, as are the FTP enabled
			// flag and upload path further down.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeySyncFTPHost)){
				PCHelperConstant.setPropertyFileValueSyncFTPHost(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeySyncFTPHost));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeySyncFTPHostUser)){
				PCHelperConstant.setPropertyFileValueSyncFTPHostUser(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeySyncFTPHostUser));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeySyncFTPHostPWD)){
				PCHelperConstant.setPropertyFileValueSyncFTPHostPWD(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeySyncFTPHostPWD));
			}
			// A record must store each setting under exactly the key constant PCHelperConstant
			// defines; a record key that matches none of the constants checked here is skipped
			// without any message.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyQuesryLimit)){
				PCHelperConstant.setPropertyFileValueQuesryLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyQuesryLimit));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyThreadLimit)){
				PCHelperConstant.setPropertyFileValueThreadLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyThreadLimit));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeySyncUploadPath)){
				PCHelperConstant.setPropertyFileValueSyncUploadPath(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeySyncUploadPath));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyBKPLoacalStoragePath)){
				PCHelperConstant.setPropertyFileValueBKPLoacalStoragePath(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyBKPLoacalStoragePath));
			}
			// The enabled flags for FTP sync, local storage and PG to EBMS are each copied alone;
			// this method does not relate a flag to the path or host it governs.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeySyncFTPEnabled)){
				PCHelperConstant.setPropertyFileValueSyncFTPEnabled(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeySyncFTPEnabled));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyLocalStorageEnabled)){
				PCHelperConstant.setPropertyFileValueLocalStorageEnabled(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyLocalStorageEnabled));
			}
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyPGToEBMSEnabled)){
				PCHelperConstant.setPropertyFileValuePGToEBMSEnabled(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyPGToEBMSEnabled));
			}
			
			// Overload limit and inactivity period are set independently, so a record may supply
			// one without the other.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyPGOverLoadLimit)){
				PCHelperConstant.setPropertyFileValuePGOverLoadLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyPGOverLoadLimit));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyPGOverLoadInActivityPeriod)){
				PCHelperConstant.setPropertyFileValuePGOverLoadInActivityPeriod(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyPGOverLoadInActivityPeriod));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyReplicaSafeLimit)){
				PCHelperConstant.setPropertyFileValueReplicaSafeLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyReplicaSafeLimit));
			}			
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyReadPerference)){
				PCHelperConstant.setPropertyFileValueReadPerference(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyReadPerference));
			}
			
			
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyPGWriteDelayLimit)){
				PCHelperConstant.setPropertyFileValuePGWriteDelayLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyPGWriteDelayLimit));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyUploadODServiceACC)){
				PCHelperConstant.setPropertyFileValueUploadODServiceACC(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyUploadODServiceACC));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyRestoreQueryLimit)){
				PCHelperConstant.setPropertyFileValueRestoreQueryLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyRestoreQueryLimit));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyJobThreadLimit)){
				PCHelperConstant.setPropertyFileValueJobThreadLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyJobThreadLimit));
			}
			
			// Proxy port, user name, password and host are four separate keys; a record that
			// supplies only some of them leaves the rest as the helper held them.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyProxyPort)){
				PCHelperConstant.setPropertyFileValueProxyPort(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyProxyPort));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyProxyUserName)){
				PCHelperConstant.setPropertyFileValueProxyUserName(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyProxyUserName));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyProxyPassword)){
				PCHelperConstant.setPropertyFileValueProxyPassword(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyProxyPassword));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyProxyHost)){
				PCHelperConstant.setPropertyFileValueProxyHost(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyProxyHost));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyMaxReTryChunkUpdate)){
				PCHelperConstant.setPropertyFileValueMaxReTryChunkUpdate(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyMaxReTryChunkUpdate));
			}
			
			// Only the presence of the key is tested, so an empty string value is copied just like
			// any other.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyExpiryDeleteSyncFilesLimit)){
				
				PCHelperConstant.setPropertyFileValueExpiryDeleteSyncFilesLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyExpiryDeleteSyncFilesLimit));
			}
			
			// BluKryptListener takes the directory it clears at context start from
			// getMntTempChunkPath of this same helper.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyMntTempChunkPath)){
				PCHelperConstant.setPropertyFileValueMntTempChunkPath(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyMntTempChunkPath));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyMemcached_URL)){
				PCHelperConstant.setPropertyFileKeyMemcached_URL(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyMemcached_URL));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyMemcachedPort)){
				PCHelperConstant.setPropertyFileValueMemcachedPort(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyMemcachedPort));
			}
			
			
			
if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyMeMcachedTimeout)){
				
				PCHelperConstant.setPropertyFileValueMeMcachedTimeout(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyMeMcachedTimeout));
			}
			
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyODBFrequencyCallLimit)){
				PCHelperConstant.setPropertyFileValueODBFrequencyCallLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyODBFrequencyCallLimit));
			}
			
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyFailedJobThreadLimit)){
				PCHelperConstant.setPropertyFileValueFailedJobThreadLimit(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyFailedJobThreadLimit));
			}
			
			
			
			// This is the last key copied; a value stored in the DB record under a key not checked
			// in this method is never applied.
			if(propertyValuesFromDB.containsKey(PCHelperConstant.propertyFileKeyRestoreMD5Check_Enabled)){
				PCHelperConstant.setPropertyFileValueRestoreMD5Check_Enabled(propertyValuesFromDB.get(PCHelperConstant.propertyFileKeyRestoreMD5Check_Enabled));
			}
			
		
			
		}catch (Exception e) {
			
			// Any failure is logged and rethrown, so the start stops instead of going on with
			// default or partly applied settings.
			logger.error("  ********************EXCEPTION while trying to load " + e);
			// Wrapping keeps the first failure as the cause. Because the catch takes every
			// Exception, a NullPointerException from a missing service, record or map reaches the
			// caller the same way as an IO failure reading the file.
			throw new IllegalStateException("Unable to load the component settings", e);
		}
	}

	/**
	 * @param componentSettingService
	 *            The componentSettingService to set.
	 */
	public void setComponentSettingService(
			ComponentSettingService componentSettingService) {
		// Stores the reference as given; passing null here makes the later load fail at the
		// getComponents call.
		this.componentSettingService = componentSettingService;
	}
}
