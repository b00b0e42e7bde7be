/*
 * Declares one lookup: the thread size for a given user name.
 */
package com.pg.dao;

public interface FileDao {

	long getThreadSize(String userName);
}
