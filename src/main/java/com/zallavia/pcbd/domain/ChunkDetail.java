/*
 * Records where one stored chunk lives (chunk name, container, storage path and credential name),
 * together with its md5, its owning user and its refCount. ExternalStorageBackupFileDaoImpl finds
 * a chunk by md5 plus userName and writes it back with save. It also gathers chunks whose refCount
 * has dropped to zero or below and deletes them by id.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Version;

/**
 * Reference count of a chunk stored in cloud storage.
 */
public class ChunkDetail {

	private ObjectId id;
	private String cloudChunkName;
	private String containerName;
	private String md5;
	/**
	 * Zero or below makes the chunk a candidate for getUnReferencedChunks, so a count pushed to -1
	 * is collected as well.
	 */
	private int refCount;
	private String cloudStoragePath;
	private String productType;
	private long chunkCreatedTime;
	private String userName;
	private String cloudCredentialName;
	/**
	 * Spring Data's optimistic lock: each save raises this value, and a save carrying an older
	 * value is rejected. Two jobs that loaded the same chunk therefore cannot both write their
	 * refCount.
	 */
	@Version
	private Long version;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public long getChunkCreatedTime() {
		return chunkCreatedTime;
	}

	public void setChunkCreatedTime(long chunkCreatedTime) {
		this.chunkCreatedTime = chunkCreatedTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCloudCredentialName() {
		return cloudCredentialName;
	}

	public void setCloudCredentialName(String cloudCredentialName) {
		this.cloudCredentialName = cloudCredentialName;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}
}
