/*
 * Defines the "/" constant for cloud paths; the private constructor means the class is never
 * instantiated.
 */
package com.pg.helper.constant;

public final class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
