package com.icbc.hsm.utils;

import java.io.File;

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
}
