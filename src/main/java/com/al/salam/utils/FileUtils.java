package com.al.salam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files addressed by bare name inside one app folder: the app's external files folder when
 * external storage is mounted, otherwise its internal cache folder. The folder is created here,
 * so a path from getFilePath can be written to at once.
 */
public class FileUtils {

	private static final String FOLDER_NAME = "salam";

	private File mDirectory;

	public FileUtils(Context context) {
		File root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = context.getExternalFilesDir(null);
		}
		if (root == null) {
			root = context.getCacheDir();
		}
		mDirectory = new File(root, FOLDER_NAME);
		if (!mDirectory.exists() && !mDirectory.mkdirs()) {
			Log.d("FileUtils", "failed to create directory");
		}
	}

	public String getFilePath(String fileName) {
		return new File(mDirectory, fileName).getPath();
	}

	public boolean isFileExists(String fileName) {
		return new File(mDirectory, fileName).isFile();
	}

	public long getFileSize(String fileName) {
		return new File(mDirectory, fileName).length();
	}

	/**
	 * 保存输入流到文件, returns the path of the saved file. The stream is read to its end but not
	 * closed.
	 */
	public String saveFile(String fileName, InputStream in) throws IOException {
		File file = new File(mDirectory, fileName);
		FileOutputStream out = new FileOutputStream(file);
		boolean saved = false;
		try {
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			saved = true;
		} finally {
			out.close();
			// A partly written file would later pass for a saved one.
			if (!saved) {
				file.delete();
			}
		}
		return file.getPath();
	}

	/**
	 * 保存图片到文件 as a JPEG, returns the path of the saved file.
	 */
	public String saveBitmap(String fileName, Bitmap bitmap) throws IOException {
		File file = new File(mDirectory, fileName);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		return file.getPath();
	}
}
