package com.pg.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.dao.CleanAndMovePGInfoDao;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.impl.BaseUploadService;
import com.zallavia.pcbd.domain.ChunkDetail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Sends the gateway's local records to the main DB through EBMS and removes each one sent. Backup
 * records go the way saveBackupFileInfoInMainDB sends them.
 */
public class CleanAndMovePGInfoDaoImpl extends BaseUploadService implements CleanAndMovePGInfoDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The backup logs of the batches.
	 */
	@Override
	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName) {
		for (BackupLog backupLog : mongoTemplate.findAll(BackupLog.class)) {
			putToEbms(cloudName + "/save/backuplog/gateway/" + gatewayName + "/", backupLog);
			mongoTemplate.remove(query(where("id").is(backupLog.getId())), BackupLog.class);
		}
	}

	/**
	 * The backup records of the files.
	 */
	@Override
	public void getInfoFromLocalODPGAndSaveToMainDB(String cloudName, String gatewayName) {
		for (BackupFile backupFile : mongoTemplate.findAll(BackupFile.class)) {
			saveBackupFileInfoInMainDB(backupFile, cloudName, backupFile.getUserName(), gatewayName);
			mongoTemplate.remove(query(where("id").is(backupFile.getId())), BackupFile.class);
		}
	}

	/**
	 * The number of chunks each user has in the blob store, from the chunk records, which stay.
	 */
	@Override
	public void getSizeOfBlobPGAndSaveToMainDB(String cloudName, String gatewayName) {
		Map<String, Long> sizes = new HashMap<String, Long>();
		for (ChunkDetail chunkDetail : mongoTemplate.findAll(ChunkDetail.class)) {
			sizes.merge(String.valueOf(chunkDetail.getUserName()), 1L, Long::sum);
		}
		putToEbms(cloudName + "/save/blobsize/gateway/" + gatewayName + "/", sizes);
	}

	private void putToEbms(String path, Object body) {
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		restTemplate.setMessageConverters(Collections.singletonList(new MappingJackson2HttpMessageConverter()));
		restTemplate.put(PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + path, body);
	}
}
