/*
 * Holds the log tag that DeepLink's error logging uses, plus two boolean flags.
 */
package com.midara.deeplink;

public class Consts {
	public static final String TAG = "BranchIo";
	public static final boolean DEBUG = false;
	public static final boolean ENABLE_VALIDATOR = false;
}
