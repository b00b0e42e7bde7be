package com.pg.util;

import com.pg.helper.utils.MD5Generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folder listing and the splitting of staged files into chunks.
 */
public final class FileUtils {

	private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	private FileUtils() {
	}

	/**
	 * Names of the files in the folder, sorted; an empty list when the folder does not exist.
	 */
	public static List<String> getExistingFileNamesForGivenPath(String path) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				names.add(file.getName());
			}
		}
		return names;
	}

	/**
	 * Cuts the file into chunks of chunkDetails[0] bytes, each written to destFolder (a prefix
	 * ending with "/") under its own MD5. Returns the chunk number mapped to the chunk name, in
	 * file order.
	 */
	public static Map<String, String> splitAndWrite(int[] chunkDetails, String filePath, String destFolder,
			String userName) throws IOException {
		Map<String, String> chunks = new LinkedHashMap<String, String>();
		byte[] buffer = new byte[chunkDetails[0]];
		try (InputStream in = new FileInputStream(filePath)) {
			int chunkNumber = 0;
			int read;
			while ((read = readFully(in, buffer)) > 0) {
				File chunk = new File(destFolder + chunkNumber + ".part");
				try (OutputStream out = new FileOutputStream(chunk)) {
					out.write(buffer, 0, read);
				}
				String md5 = MD5Generator.generateMD5OfFile(chunk);
				File named = new File(destFolder + md5);
				if (named.exists() || !chunk.renameTo(named)) {
					chunk.delete();
				}
				chunks.put(String.valueOf(chunkNumber++), md5);
			}
		}
		logger.debug(filePath + " split into chunks ..... " + chunks.size());
		return chunks;
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int read;
		while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) != -1) {
			total += read;
		}
		return total;
	}
}
