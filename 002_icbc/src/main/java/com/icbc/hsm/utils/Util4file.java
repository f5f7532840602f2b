package com.icbc.hsm.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File checks made before a file is read or written.
 */
public final class Util4file {

	private Util4file() {
	}

	public static boolean checkFileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean checkFileReadAccess(String path) {
		return checkFileExists(path) && new File(path).canRead();
	}

	/** True when the file can be written, or created in a writable folder. */
	public static boolean checkFileWriteAccess(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path).getAbsoluteFile();
		if (file.exists()) {
			return file.isFile() && file.canWrite();
		}
		File dir = file.getParentFile();
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/** Closes a stream that may not have been opened; a failing close is only printed. */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
