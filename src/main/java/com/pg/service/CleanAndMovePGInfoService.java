package com.pg.service;

/**
 * Keep this the only abstract method, or the FunctionalInterface annotation stops compiling.
 */
@FunctionalInterface
public interface CleanAndMovePGInfoService {

	/**
	 * This method is responsible for moving the info from the local PG to the main DB
	 * 
	 * @param cloudName
	 * @param gatewayName
	 */
	void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName);
}
