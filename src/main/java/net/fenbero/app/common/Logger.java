/*
 * Declares logging entry points named by level letter, each taking a message with or without a
 * tag, plus exception forms.
 */
package net.fenbero.app.common;

public class Logger {
	private final static int logLevel = 2;
	public static final String appTag = "ddxy";

	public static void i(String tag, String msg) {
	}

	public static void i(String msg) {
	}

	public static void d(String tag, String msg) {
	}

	public static void d(String msg) {
	}

	public static void v(String tag, String msg) {
	}

	public static void v(String msg) {
	}

	public static void w(String tag, String msg) {
	}

	public static void w(String msg) {
	}

	public static void e(String tag, String msg) {
	}

	public static void e(String msg) {
	}

	public static void e(Exception ex) {
	}
	
	/**
	 * Unlike the other methods this one is not static, so it needs a Logger instance.
	 */
	public void e(String log, Throwable tr) {
	}
}
