/*
 * Describes one customer cloud by numeric id and name, with a versioningEnabled setting and a list
 * of CloudCustomisableDetails entries that each carry only a name.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * The customer cloud this gateway serves.
 */
public class Cloud {

	private int cloudId;
	private String cloudName;
	/**
	 * Stored as an int rather than a boolean; it reads 0 until set, and this class gives no
	 * meaning to any other value.
	 */
	private int versioningEnabled;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}
}
