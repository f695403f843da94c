/*
 * Decides what happens at startup. If the NW runtime file is missing under the app path, it opens
 * the runtime download view. Otherwise it fetches the JSON manifest and compares its version with
 * the appVersion property, then either opens the front-end package update view or asks the
 * platform handle to start the app. The constructor picks the platform handle from the platform
 * type and rejects a null manifest URL or an unsupported platform, so process() can rely on both
 * fields being set. Exceptions inside process() are printed and logged rather than propagated.
 */
package quanoto.erp.nw.update;

import com.google.gson.Gson;

import java.io.File;

import quanoto.erp.nw.update.common.CheckVersionBO;
import quanoto.erp.nw.update.common.Constants;
import quanoto.erp.nw.update.common.HttpUtil;
import quanoto.erp.nw.update.common.Util;
import quanoto.erp.nw.update.platform.OsHandleImp;
import quanoto.erp.nw.update.platform.PlatformHandleIfc;
import quanoto.erp.nw.update.platform.WindowHandleImp;
import quanoto.erp.nw.update.view.AppUpdateView;
import quanoto.erp.nw.update.view.DistUpdateView;

import org.apache.log4j.Logger;

public class Process {

	private PlatformHandleIfc platformHandle;
	private String manifestUrl;
	private Constants.PlatformType platformType;
	/**
     * Logger instance
     */
    protected final Logger logger = Logger.getLogger(getClass());

	Process(Constants.PlatformType platformType, String manifestUrl) {
		this.platformType = platformType;
		this.manifestUrl = manifestUrl;
		switch (platformType) {
		case OS:
			platformHandle = new OsHandleImp();
			break;
		case WIN:
			platformHandle = new WindowHandleImp();
			break;
		default:
			break;
		}
		// These checks run after the switch, so a null URL is reported even when the platform is
		// valid; the message includes the resolved app path.
		if (null == manifestUrl) {
			throw new RuntimeException("未指定验证版本文件地址！path:" + Util.getAppPath());
		}
		if (null == platformHandle) {
			throw new RuntimeException("指定系统平台不存在！");
		}
	}

	public void process() {

		CheckVersionBO versionInfo;
		try {
			if (!checkHasNWApp()) {
				logger.info("--------process--------下载nwapp-------");
				//未找到nw程序，提示更新
				downloadNWApp();
				return;
			}
			versionInfo = checkVersion();
			// getHasNewVersion() returns a Boolean object, so it is null-checked before unboxing.
			// A null versionInfo, as when the GET returns null, falls through to starting the app.
			if(null != versionInfo && null != versionInfo.getHasNewVersion() && versionInfo.getHasNewVersion()){
				logger.info("--------process--------下载前端包-------");
				DistUpdateView.startShow(platformType,versionInfo);
				return;
			}
			logger.info("--------process--------开始启动app-------");
			platformHandle.startApp();

		} catch (Exception e) {
			System.out.println(e);
			logger.error("error occured", e);
		}
	}

	private void downloadNWApp() {
		AppUpdateView.startShow(platformType);
	}

	/**
	 * Builds the app path plus separator plus the platform's runtime name (nw.exe on WIN, nwjs.app
	 * on OS) and reports whether it exists; an unknown platform counts as missing.
	 */
	private boolean checkHasNWApp() {
		StringBuilder path = new StringBuilder(Util.getAppPath());
		path.append(File.separator);
		switch (platformType) {
		case OS:
			path.append(Constants.OS_NW_APP_NAME);
			break;
		case WIN:
			path.append(Constants.WIN_NW_APP_NAME);
			break;
		default:
			return false;
		}
		File file = new File(path.toString());

		return null != file && file.exists();
	}

	/**
	 * Returns null when the GET yields null. A body that Gson maps to null yields a stub holding
	 * the current version with hasNewVersion false. Any difference in the version string marks a
	 * new version, not only a higher one: manifest "1.2" against local "1.10" gives true.
	 */
	private CheckVersionBO checkVersion() {
		String result = HttpUtil.sendGet(manifestUrl, null);

		if (null == result) {
			return null;
		}
		Gson gson = new Gson();
		CheckVersionBO checkVersionInfo = gson.fromJson(result,
				CheckVersionBO.class);
		String curVersion = Util.readProperties(Constants.PROP_KEY_APP_VERSION);
		if (checkVersionInfo == null) {
			checkVersionInfo = new CheckVersionBO();
			checkVersionInfo.setManifestUrl(manifestUrl);
			checkVersionInfo.setVersion(curVersion);
			checkVersionInfo.setHasNewVersion(false);
			return checkVersionInfo;
		}

		if (curVersion.equals(checkVersionInfo.getVersion())) {
			checkVersionInfo.setHasNewVersion(false);
		} else {
			checkVersionInfo.setHasNewVersion(true);
		}

		return checkVersionInfo;
	}
}
