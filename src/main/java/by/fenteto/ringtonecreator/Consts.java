/*
 * Shared constants: a changeable free-version flag, the app's folder name, two links and debug
 * switches.
 */
package by.fenteto.ringtonecreator;

public class Consts {

	public static boolean VERSION_FREE = true;
	/**
	 * Starts with a slash so it can be appended straight to the storage root path.
	 */
	public static final String RINGTONE_CREATOR_DIR = "/ringtonecreator";
	public static final String URL_GET_THE_APP = "http://market.android.com/details?id=com.example.app";
	public static final String URL_WATCH_VIDEO = "http://nana";

	public static class Debug{
		
		public static final boolean SPLASH_ON = true;
		public static final boolean SKIP_NAG_DEBUG = false;
	}

}
