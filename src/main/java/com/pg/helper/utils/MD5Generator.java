/*
 * Computes the MD5 digest of a file's bytes or of a string's UTF-8 bytes with Commons Codec, as 32
 * lower-case hex characters.
 */
package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 checksums as lower-case hex strings.
 */
public final class MD5Generator {

	private MD5Generator() {
	}

	/**
	 * Streams the file rather than reading it whole into memory; try-with-resources closes the
	 * stream on every exit, and an IOException reaches the caller.
	 */
	public static String generateMD5OfFile(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(in);
		}
	}

	/**
	 * Encodes as UTF-8 so the digest does not depend on the platform charset; a null value throws
	 * NullPointerException.
	 */
	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value.getBytes(StandardCharsets.UTF_8));
	}
}
