package com.pg.util;

/**
 * Converts the path of a file on an agent's machine into the form the server stores.
 */
public final class PathConversionHelper {

	private PathConversionHelper() {
	}

	/**
	 * Windows paths get "/" separators and lose the drive colon ("C:\docs\a.txt" gives
	 * "/C/docs/a.txt"); Android paths are kept as they are. Every result starts with "/".
	 */
	public static String getServerCompatiblePath(String path, boolean isAndroid) {
		if (path == null) {
			return null;
		}
		String serverPath = path;
		if (!isAndroid) {
			serverPath = serverPath.replace('\\', '/');
			if (serverPath.length() > 1 && serverPath.charAt(1) == ':') {
				serverPath = serverPath.charAt(0) + serverPath.substring(2);
			}
		}
		return serverPath.startsWith("/") ? serverPath : "/" + serverPath;
	}
}
