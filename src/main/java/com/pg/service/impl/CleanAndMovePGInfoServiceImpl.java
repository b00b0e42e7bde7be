/*
 * Moves data gathered in a local PG into the main DB for one cloud and gateway by calling three
 * DAO steps in fixed sequence.
 */
package com.pg.service.impl;

import com.pg.dao.CleanAndMovePGInfoDao;
import com.pg.service.CleanAndMovePGInfoService;

public class CleanAndMovePGInfoServiceImpl implements CleanAndMovePGInfoService {

	private CleanAndMovePGInfoDao cleanAndMovePGInfoDao;

	/**
	 * The DAO must be set through this setter before use.
	 */
	public void setCleanAndMovePGInfoDao(CleanAndMovePGInfoDao cleanAndMovePGInfoDao) {
		this.cleanAndMovePGInfoDao = cleanAndMovePGInfoDao;
	}

	@Override
	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName) {
		cleanAndMovePGInfoDao.getInfoFromLocalPGAndSaveToMainDB(cloudName,gatewayName);
		cleanAndMovePGInfoDao.getInfoFromLocalODPGAndSaveToMainDB(cloudName,gatewayName);
		cleanAndMovePGInfoDao.getSizeOfBlobPGAndSaveToMainDB(cloudName,gatewayName);
	}
}
