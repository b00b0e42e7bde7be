package com.pg.dao.impl;

import com.pg.dao.FileDao;
import com.pg.helper.constant.PCHelperConstant;

public class FileDaoImpl implements FileDao {

	/**
	 * The thread limit setting; one thread when it is not set.
	 */
	@Override
	public long getThreadSize(String userName) {
		return PCHelperConstant.getPropertyFileValueThreadLimit();
	}
}
