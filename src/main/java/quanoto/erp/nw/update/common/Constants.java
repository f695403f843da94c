/*
 * Compile-time settings shared by the updater: the target platform returned by getPlatformType(),
 * file names and download addresses for the runtime and front-end packages, the keys read from
 * app.properties, and the window titles and log file name.
 */
package quanoto.erp.nw.update.common;

public class Constants {

	public enum PlatformType {
		WIN, OS
	}

	/**
	 * Every platform switch in Process and Util reads this value, so changing it switches the path
	 * layout, the runtime file names and the platform handle together.
	 */
	private static final PlatformType PLATFORM_TYPE = PlatformType.WIN;

	public static PlatformType getPlatformType() {
		return PLATFORM_TYPE;
	}

	public static final boolean isTest = false;

	/**
	 * 前端文件
	 */
	public static final String ZIP_NAME = "dist.zip";

	public static final String APP_CONF_FILE_NAME = "app.properties";
	public static final String APP_CONF_FILE_PACKAGE = "package.json";
	public static final String APP_CONF_FILE_LOGO = "logo.png";

	public static final String APP_ICON_FILE_NAME = "logo.png";
	public static final String UPD_ICON_FILE_NAME = "logo.png";

	public static final String WIN_NW_APP_NAME = "nw.exe";

	public static final String WIN_NW_APP_URL = "http://files.example/ac76dd52742c40b9836f9a2b9dc469d6.zip";
	public static final String WIN_NW_APP32_URL = "http://files.example/6f636a9573124f32a08ad5a4213e3a69.zip";

	public static final String WIN_NW_XP_APP_URL = "http://files.example/aba0530f1b554c2b9eea6279fbc9b0ac.zip";
	public static final String WIN_NW_APP_ZIP_NAME = "nw_win.zip";

	public static final String OS_NW_APP_ZIP_NAME = "nw_os.tar";
	public static final String OS_NW_APP_NAME = "nwjs.app";
	public static final String OS_NW_APP_URL = "http://files.example/77f3e89cd4b84902b19c166aea399257.tar";

	/**
	 * Keys looked up in app.properties through Util.readProperties; erpJiGou is instead read by
	 * Util.readPropertiesErpJiGou from the copy in the install directory.
	 */
	public static final String PROP_KEY_APP_VERSION = "appVersion";
	public static final String PROP_KEY_MANIFEST_URL = "manifestUrl";
	public static final String PROP_KEY_APP_NAME = "appName";
	public static final String PROP_ERPJIGOU = "erpJiGou";

	public static final String TITLE_DIST_UPDATE_VIEW = "示例学苑总部";
	public static final String TITLE_APP_UPDATE_VIEW = "运行环境更新";

	public static final String LOG_FILE_NAME = "app.log";

}
