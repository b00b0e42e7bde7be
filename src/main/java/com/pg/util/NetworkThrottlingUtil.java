package com.pg.util;

/**
 * Counts the bytes being transferred at once against an upload speed limit.
 */
public final class NetworkThrottlingUtil {

	private static final NetworkThrottlingUtil INSTANCE = new NetworkThrottlingUtil();

	private long bytesInTransfer;

	private NetworkThrottlingUtil() {
	}

	public static NetworkThrottlingUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * A positive size takes its bytes unless they would pass the limit, which is then reported as
	 * reached; a negative size gives bytes back.
	 */
	public synchronized boolean isThrottleLimitReached(long fileSize, long uploadSpeed) {
		if (fileSize > 0 && bytesInTransfer > 0 && bytesInTransfer + fileSize > uploadSpeed) {
			return true;
		}
		bytesInTransfer = Math.max(0, bytesInTransfer + fileSize);
		return false;
	}
}
