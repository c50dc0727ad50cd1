/*
 * Finds or creates a HomeAutomation folder on external storage, with Album and Video subfolders
 * under it. Photo bytes are written into Album, and Video supplies timestamped .mp4 paths. Every
 * directory getter returns null when external storage is not mounted. Each lookup calls mkdirs, so
 * the folders are made on first use.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class FileStorageManager {

	private static final String EXT_PRE_ALBUM = "Album";
	private static final String EXT_PRE_VIDEO = "Video";
	private static final String EXT_STORAGE_PATH_PREFIX = "HomeAutomation";

	public static File getDirAllApiLevels() {
		File file = null;
		if (isExternalStorageWritable()) {
			file = new File(Environment.getExternalStorageDirectory(),
					EXT_STORAGE_PATH_PREFIX);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	public static File getAlbumDirAllApiLevels() {
		File file = null;
		if (isExternalStorageWritable()) {
			// Calling getDirAllApiLevels here also creates the HomeAutomation parent, so the album
			// folder is always nested under it.
			file = new File(getDirAllApiLevels(), EXT_PRE_ALBUM);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	private static File getVideoDirAllApiLevels() {
		File file = null;
		if (isExternalStorageWritable()) {
			file = new File(getDirAllApiLevels(), EXT_PRE_VIDEO);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted read-write state counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	// save photo bytes to the album directory
	public static boolean storagePhoto(Context context, String filename,
			byte[] data) {
		boolean isOk;
		try {
			File outFile = new File(getAlbumDirAllApiLevels(), filename);
			// writeByteArrayToFile creates missing parent folders and overwrites a file of the
			// same name; any IOException turns into a false result.
			FileUtils.writeByteArrayToFile(outFile, data);
			isOk = true;
		} catch (IOException ioe) {
			Log.e("FileStorageManager", "IOException: " + ioe.getMessage());
			isOk = false;
		}
		return isOk;
	}

	/**
	 * Second resolution, e.g. "2024_03_05_141205.mp4", so each recording (12 s at least) gets
	 * its own path. A null video directory yields a path starting "null/".
	 */
	public static String getRecordingVideoPath() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		String currentDateandTime = sdf.format(new Date());
		return getVideoDirAllApiLevels() + "/" + currentDateandTime + ".mp4";
	}
}
