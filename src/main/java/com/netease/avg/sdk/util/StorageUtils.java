/*
 * Builds and creates the directory tree under "AvgNetease" on external storage, appends text lines
 * to log and crash files, deletes cached resources and reports free space. Each get...Dir method
 * concatenates onto rootDir, creates the directory with mkdirs if it is missing and returns the
 * path, so callers can write into it at once. Most of these paths end in a separator, but
 * getGameResourceDir and getSpecialDir do not. The append methods cap how many entries a directory
 * may hold before new text is silently dropped, and the background variants run them on an
 * AsyncTask so callers do not block on file I/O.
 */
package com.netease.avg.sdk.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

	/**
	 * Read once when the class loads, and ends in a separator; every path below is built as
	 * rootDir + "AvgNetease" + ...
	 */
	public static String rootDir = (Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator);

	public static List<String> pendingFiles = new ArrayList<String>();
	public static List<String> doneFiles = new ArrayList<String>();


	/**
	 * Fire-and-forget: nothing is returned and any exception from appendLog is swallowed.
	 */
	public static void appendLogInBackground(final String text,
											 final String fileName, final String dir) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... unused) {
				try {
					appendLog(text, fileName, dir);
				} catch (Exception e) {
				}
				return null;
			}
		}.execute();
	}

	/**
	 * dir must end with a separator because the path is dir + fileName, e.g. "/sdcard/logs/" +
	 * "a.txt". Every failure is swallowed, so callers cannot tell whether the line was written.
	 */
	public static void appendLog(String text, String fileName, String dir) {
		// Stop writing once the directory holds more than 100 files
		try {
			File file = new File(dir);
			File[] listItems = file.listFiles();
			if (listItems != null) {
				// Subdirectories count too: with 101 entries present nothing is written, even to a
				// file that already exists. A missing dir lists as null and passes the check.
				if (listItems.length > 100) {
					return;
				}
			}
		} catch (Exception e) {
			return;
		}
		String filePath = dir + fileName;
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				// If dir does not exist yet, this call throws and the error is only logged; the
				// block below creates the parent directories and tries again.
				f.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String savePath = dir + fileName;
		String entry = text + "\r\n";
		try {
			File saveFile = new File(savePath);
			if (!saveFile.exists()) {
				Log.d("TestFile", "Create the file:" + savePath);
				saveFile.getParentFile().mkdirs();
				saveFile.createNewFile();
			}

			// Mode "rwd" writes content synchronously to the device. Seeking to the current length
			// appends the line with a CRLF ending, encoded in the platform default charset.
			try (RandomAccessFile randomFile = new RandomAccessFile(saveFile, "rwd")) {
				long fileLength = saveFile.length();
				randomFile.seek(fileLength);
				randomFile.write(entry.getBytes());
			}

		} catch (Exception e) {
		}
	}

	public static void appendCrashLogInBackground(final String text, final String fileName) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... unused) {
				try {
					appendCrashLog(text, fileName);
				} catch (Exception e) {
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Same steps as appendLog, but always in getCrashDir() and with a limit of 15 entries.
	 */
	public static void appendCrashLog(String text, String fileName) {
		// Stop writing once the crash directory holds more than 15 files
		try {
			File file = new File(getCrashDir());
			File[] listItems = file.listFiles();
			if (listItems != null) {
				if (listItems.length > 15) {
					return;
				}
			}
		} catch (Exception e) {
			return;
		}
		String filePath = getCrashDir() + fileName;
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String savePath = getCrashDir() + fileName;
		String entry = text + "\r\n";
		try {
			File saveFile = new File(savePath);
			if (!saveFile.exists()) {
				Log.d("TestFile", "Create the file:" + savePath);
				saveFile.getParentFile().mkdirs();
				saveFile.createNewFile();
			}

			try (RandomAccessFile randomFile = new RandomAccessFile(saveFile, "rwd")) {
				long fileLength = saveFile.length();
				randomFile.seek(fileLength);
				randomFile.write(entry.getBytes());
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole file into one buffer sized from its length and decodes it as UTF-8. Returns
	 * null if opening or reading throws, for example when the file is missing.
	 */
	public static String readText(File f) {
		String result = null;
		try {
			byte[] buffer = new byte[(int) f.length()];
			try (FileInputStream is = new FileInputStream(f)) {
				is.read(buffer);
			}
			result = new String(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getGameDoneDir() {
		String path = rootDir + "AvgNetease" + File.separator + "gameResource" + File.separator + "game"
				+ File.separator + "filedone" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * The path has no trailing separator, so callers add "/game/..." themselves, as
	 * createResourceDirs does.
	 */
	public static String getGameResourceDir() {
		String path = rootDir + "AvgNetease" + File.separator + "gameResource";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * Ensures gameResource/game/filedone/ and gameResource/game/filetemp/ exist; the first is the
	 * same directory that getGameDoneDir returns.
	 */
	public static void createResourceDirs() {
		File doneDir = new File(getGameResourceDir() + "/game/filedone/");
		if (!doneDir.exists()) {
			doneDir.mkdirs();
		}
		File tempDir = new File(getGameResourceDir() + "/game/filetemp/");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

	}

	public static String getSpecialDir() {
		String path =  rootDir + "AvgNetease" + File.separator + "gameResource" + File.separator + "game/special";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getCrashDir() {
		String path = rootDir + "AvgNetease" + File.separator + "crash" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getLoadingDir() {
		String path = rootDir + "AvgNetease" + File.separator + "loading" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getFrameDir() {
		String path = rootDir + "AvgNetease" + File.separator + "frame" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getEngineDir() {
		String path = rootDir + "AvgNetease" + File.separator + "engine" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * Going through getEngineDir creates both engine/ and engine/avg_engine/ when needed.
	 */
	public static String getAvgEngineDir() {
		String path = getEngineDir() + "avg_engine" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getAppDoneDir() {
		String path = rootDir + "AvgNetease" + File.separator + "gameResource" + File.separator + "app"
				+ File.separator + "filedone" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public static String getShareDir() {
		String path = rootDir + "AvgNetease" + File.separator + "share" + File.separator;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * Deletes only the direct entries of the crash directory, and errors are swallowed. Because
	 * getCrashDir recreates the directory, it exists afterwards even if it was gone before.
	 */
	public static void clearCrashLogs() {
		try {
			String dirPath = getCrashDir();
			File dir = new File(dirPath);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null && files[i].exists()) {
						files[i].delete();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes only the single file gameResource/app/avg_engine.zip, if it is present.
	 */
	public static void deleteEngineZip() {
		String path = rootDir + "AvgNetease" + File.separator + "gameResource" + File.separator + "app"
				+ File.separator + "avg_engine.zip";
		File originFile = new File(path);
		if (originFile.exists()) {
			originFile.delete();
		}
	}

	/**
	 * Builds the path by hand rather than through getAvgEngineDir, which would create the very
	 * directory that is about to be deleted.
	 */
	public static void deleteEngine() {
		String path = rootDir + "AvgNetease" + File.separator + "engine" + File.separator + "avg_engine";
		File originFile = new File(path);
		deleteRecursively(originFile);
	}

	/**
	 * Depth-first: children are deleted before their directory because File.delete fails on a
	 * directory that is not empty. A directory that cannot be listed is left in place with its
	 * contents, and null input is ignored.
	 */
	public static void deleteRecursively(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (int i = 0, len = files.length; i < len; i++) {
						deleteRecursively(files[i]);
					}
					f.delete();
				}
			} else if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * Empties gameResource/app/filedone and then app/filetemp, one level deep. A subdirectory that
	 * still has contents survives, because File.delete fails on it.
	 */
	public static void clearAppCache() {
		String path = getAppDoneDir();
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// If filedone cannot be listed, the method returns here and filetemp is left
			// untouched.
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null && files[i].exists()) {
					files[i].delete();
				}
			}
		}

		String tempPath = rootDir + "AvgNetease" + File.separator + "gameResource" + File.separator + "app"
				+ File.separator + "filetemp" + File.separator;
		File tempDir = new File(tempPath);
		if (tempDir.exists()) {
			File[] tempFiles = tempDir.listFiles();
			if (tempFiles != null) {
				for (int i = 0; i < tempFiles.length; i++) {
					if (tempFiles[i] != null && tempFiles[i].exists()) {
						tempFiles[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Only regular files are removed; a directory or a missing path is left as it is.
	 */
	public static void deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns free bytes on external storage as availableBlocks * blockSize, or -1 when the
	 * storage is not mounted. Both values are held as long before the multiply, so large volumes
	 * do not overflow. For example, 5000 blocks of 4096 bytes gives 20,480,000, just under the
	 * 20,971,520-byte floor that ArchiveHelper.saveArchive requires.
	 */
	public static long getAvailableStorage() {

		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());

		long blockSize, availableBlocks;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			blockSize = statFs.getBlockSize();
			availableBlocks = statFs.getAvailableBlocks();

		} else {

			return -1;
		}

		return (availableBlocks * blockSize);

	}
}
