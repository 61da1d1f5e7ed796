/*
 * Static helpers used across the app: paths under the external storage folder, file and directory
 * operations, stream copying, zip extraction, choosing a location provider, distance, and
 * launching share intents and the share dialog. The stream helpers all run buffered 8 KB read
 * loops and close the input. Most of them catch IOException themselves, printing it and returning
 * null, "" or false instead of throwing.
 */
package com.tc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;

import com.tc.ys.sanya.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, stream, location and share helpers shared by the whole app.
 */
public class TCUtil {

	public static String getTCPath() {
		// The returned path ends with a slash, so callers can append names directly; it does not
		// check that storage is mounted.
		return Environment.getExternalStorageDirectory().getPath() + "/TouchChina/";
	}

	public static boolean dirExists(String path) {
		File file = new File(path);
		return file.exists() && file.isDirectory();
	}

	public static boolean fileExists(String path) {
		// Gives false both for directories and for missing paths.
		return new File(path).isFile();
	}

	public static void mkDir(String path) {
		// Creates any missing parent directories as well.
		new File(path).mkdirs();
	}

	public static void deleteDir(String path) {
		File dir = new File(path);
		// listFiles is null when the path is missing or is not a directory, so the loop is skipped
		// and only the final delete runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Recurses first so that each subdirectory is empty before its own delete.
					deleteDir(file.getPath());
				} else {
					file.delete();
				}
			}
		}
		// The directory itself goes last, because File.delete only removes empty directories.
		dir.delete();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void cpFile(String from, String to) {
		try {
			// The copy helper closes the input stream; a missing source ends here with a printed
			// stack trace.
			inputStream2File(new FileInputStream(from), to);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "" when the file is missing or can't be read.
	 */
	public static String file2String(String path) {
		byte[] bytes = file2Bytes(path);
		// Decoded with the platform default charset, unlike inputStream2String, which forces
		// UTF-8.
		return bytes == null ? "" : new String(bytes);
	}

	public static byte[] file2Bytes(String path) {
		try {
			return inputStream2Bytes(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] inputStream2Bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until -1 into a growing buffer; the finally closes the input even when a read
		// throws, and the exception still reaches the caller.
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	public static String inputStream2String(InputStream in) {
		try {
			// UTF-8 is fixed here, and any read error yields "" rather than null.
			return new String(inputStream2Bytes(in), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void inputStream2File(InputStream in, String path) {
		try {
			File file = new File(path);
			// Parent folders are created first so the output stream can open a file in a new
			// folder.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extracts every entry of the zip under destDir; true when the whole archive was written.
	 */
	public static boolean unzip(String zipPath, String destDir) {
		try {
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// Each entry's path is taken relative to destDir, keeping the archive's folder
				// layout.
				File file = new File(destDir, zipEntry.getName());
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are made even for files whose directory entry has not appeared yet,
					// since an archive need not list folders first.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int count;
					// read on the ZipInputStream returns -1 at the end of the current entry, not
					// of the archive, so each loop copies one file.
					while ((count = zipInputStream.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
				}
			}
			zipInputStream.close();
			// true only after every entry is copied; an IOException partway through returns false
			// and leaves the files already written in place.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The best enabled provider, or null when none is enabled.
	 */
	public static String getBestProvider(LocationManager locationManager) {
		// An empty Criteria sets no requirements, and true limits the choice to enabled providers.
		return locationManager.getBestProvider(new Criteria(), true);
	}

	/**
	 * Great-circle distance in metres.
	 */
	public static double getDistance(double la1, double lo1, double la2, double lo2) {
		double radLa1 = Math.toRadians(la1);
		double radLa2 = Math.toRadians(la2);
		// Haversine formula: a and b are the sines of half the latitude and longitude differences,
		// and the result is 2R·asin(√(a² + cosφ1·cosφ2·b²)) with R = 6378137. Example: two points
		// on the equator 1 degree apart give about 111319 metres.
		double a = Math.sin((radLa1 - radLa2) / 2);
		double b = Math.sin(Math.toRadians(lo1 - lo2) / 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(a * a + Math.cos(radLa1) * Math.cos(radLa2) * b * b));
	}

	/**
	 * Hands the mail to the system; the file is attached when it exists.
	 */
	public static void sendEmail(Activity activity, String subject, String text, String attachmentPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		// A null or missing attachment path sends plain text only; when the file exists the type
		// switches to image/jpeg, which changes which apps can take the intent.
		File file = attachmentPath == null ? null : new File(attachmentPath);
		if (file != null && file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType("image/jpeg");
		}
		activity.startActivity(intent);
	}

	public static void sendSMS(Activity activity, String subject, String text) {
		// The empty smsto: URI opens messaging with no recipient, and sms_body carries the text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(intent);
	}

	/**
	 * Six share buttons tagged "0".."5": email, sms, sina, tencent, weixin, weixin timeline.
	 */
	public static Dialog getRecommendDialog(Activity activity, OnClickListener onClickListener) {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(R.string.recommend);
		dialog.setContentView(R.layout.recommend_dialog);
		ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.recommend_buttons);
		// Tags follow the child order in the layout, so listeners switch on the strings "0" to
		// "5"; reordering the layout changes which action a button triggers.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			button.setTag(String.valueOf(i));
			button.setOnClickListener(onClickListener);
		}
		return dialog;
	}
}
