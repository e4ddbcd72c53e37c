package com.dd.engine.utils;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the file that the camera writes a photo into, and removes it when the capture is
 * cancelled.
 */
public class PhotoUtil {

	private static File lastImageFile;

	/**
	 * A new empty .jpg in the shared Pictures folder, named by the current time.
	 */
	public static File createImageFile() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, name + ".jpg");
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		lastImageFile = file;
		return file;
	}

	/**
	 * Deletes the file of the last capture if the camera left it empty.
	 */
	public static void onResultCanceled(Activity activity) {
		if (lastImageFile != null && lastImageFile.length() == 0) {
			lastImageFile.delete();
		}
		lastImageFile = null;
	}
}
