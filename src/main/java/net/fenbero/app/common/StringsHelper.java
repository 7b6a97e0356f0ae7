/*
 * Builds local image file paths under configured roots, creating the target directory before
 * returning, and checks strings for digits, email form and account characters.
 */
package net.fenbero.app.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenbero.app.AppConfig;

public class StringsHelper {

	/**
	 * The subdirectory is the first two characters of the id's MD5 and the file name is the full
	 * hash, so one id always maps to one path; a null id throws at toString.
	 */
	public static String generatePhotoPath(Integer targetUserId) {
		String userId = targetUserId.toString();
		String subDir = CyptoUtils.getMd5(userId).substring(0, 2);
		String imagePathDir = AppConfig.APP_IMAGE_AVATAR_ROOT + subDir;
		File dir = new File(imagePathDir);
		// Creating missing directories here lets the caller write straight to the returned path.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String phothName = CyptoUtils.getMd5(userId) + ".jpg";
		return dir.getAbsolutePath() + "/" + phothName;
	}

	/**
	 * No separator is inserted between the root and the date, so the root must end in one for the
	 * date to be a subfolder. The file name hashes the remote URL, so the same URL and day yield
	 * the same path.
	 */
	public static String generateCirclePath(Long time, String remoteImageUrl) {
		String imageSaveRoot = AppConfig.APP_IMAGE_CIRCLE_ROOT;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String subDir = formatter.format(time);
		String phothName = CyptoUtils.getMd5(remoteImageUrl) + ".jpg";
		String newPhotoDir = imageSaveRoot + subDir;
		File dir = new File(newPhotoDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return newPhotoDir + "/" + phothName;
	}

	/**
	 * Names the file by current milliseconds, so two calls within one millisecond return the same
	 * path.
	 */
	public static String generateCirclePath() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(new Date());
		String phothName = Calendar.getInstance().getTimeInMillis() + ".jpg";
		String imageSaveRoot = AppConfig.APP_IMAGE_CIRCLE_ROOT;
		String newPhotoDir = imageSaveRoot + dateString;
		File dir = new File(newPhotoDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return newPhotoDir + "/" + phothName;
	}

	/**
	 * Same scheme as the circle variant, under the activity root.
	 */
	public static String generateActivityPath(Long time, String remoteImageUrl) {
		String imageSaveRoot = AppConfig.APP_IMAGE_ACTIVITY_ROOT;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String subDir = formatter.format(time);
		String phothName = CyptoUtils.getMd5(remoteImageUrl) + ".jpg";
		String newPhotoDir = imageSaveRoot + subDir;
		File dir = new File(newPhotoDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return newPhotoDir + "/" + phothName;
	}

	public static String generateActivityPath() {
		String imageSaveRoot = AppConfig.APP_IMAGE_ACTIVITY_ROOT;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String subDir = formatter.format(new Date());
		String phothName = Calendar.getInstance().getTimeInMillis() + ".jpg";
		String newPhotoDir = imageSaveRoot + subDir;
		File dir = new File(newPhotoDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return newPhotoDir + "/" + phothName;
	}

	/**
	 * An empty string returns true because no character fails, and Character.isDigit also accepts
	 * non-ASCII digits; null throws.
	 */
	public static Boolean isNumberic(String str) {
		for (char cr : str.toCharArray()) {
			if (!Character.isDigit(cr)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public static boolean accountValid(String account) {

		boolean isValid = false;

		// The star allows zero characters, so an empty account passes; only letters, digits and
		// underscore are accepted.
		String expression = "[a-zA-Z0-9_]*";
		CharSequence inputStr = account;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
}
