package com.pg.dao;

/**
 * Moves the gateway's local records to the main DB through EBMS.
 */
public interface CleanAndMovePGInfoDao {

	void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName);

	void getInfoFromLocalODPGAndSaveToMainDB(String cloudName, String gatewayName);

	void getSizeOfBlobPGAndSaveToMainDB(String cloudName, String gatewayName);
}
