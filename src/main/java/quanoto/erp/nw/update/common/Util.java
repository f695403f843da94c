/*
 * Resolves the install directory and the per-user app directory, and reads or writes
 * app.properties there. On WIN, getAppPath() depends on readPropertiesErpJiGou(), which reads
 * erpJiGou from the app.properties in the working directory returned by getAppFilePath().
 * readProperties and editProperties then use the file under the user home directory, seeding it
 * from the working directory the first time. On OS both paths are the parent of the working
 * directory. It also copies an input stream into the app log on a background thread, and copies
 * the install directory into the app directory.
 */
package quanoto.erp.nw.update.common;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Util {

	public static String getAppPath() {
		String path = null;
		switch (Constants.getPlatformType()) {
		case OS:
			String tempPath = new File("").getAbsolutePath();
			path = new File(tempPath).getParentFile().getAbsolutePath();
			break;
		case WIN:
			path = FileUtils.getUserDirectoryPath() + File.separator
					+ readPropertiesErpJiGou() + File.separator
					+ "app";
			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * 把原程序路径设置为app文件所在的绝对路径
	 * 
	 * @return
	 */
	public static String getAppFilePath() {
		String path = null;
		switch (Constants.getPlatformType()) {
		case OS:
			String tempPath = new File("").getAbsolutePath();
			path = new File(tempPath).getParentFile().getAbsolutePath();
			break;
		case WIN:
			// On WIN the install directory is the working directory itself, whereas OS goes one
			// level up.
			path = new File("").getAbsolutePath();

			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * Edit properties
	 * 
	 * @param key
	 * @param value
	 */
	public static void editProperties(String key, String value) {
		String filePath = getAppPath() + File.separator + Constants.APP_CONF_FILE_NAME;
		Logger logger = Logger.getLogger(Util.class);
		FileInputStream fileInputStream;
		Properties properties = new Properties();
		switch (Constants.getPlatformType()) {
		case OS:
			try {
				fileInputStream = new FileInputStream(filePath);
				properties.load(new InputStreamReader(fileInputStream, "UTF-8"));
				properties.setProperty(key, value);
				FileOutputStream file = new FileOutputStream(filePath);
				properties.store(file, "edit properties");
				file.close();
				fileInputStream.close();
			} catch (IOException e) {
				System.out.println("editProperties had error!");
				System.out.println(e);
				logger.error("系统异常", e);
			}
			break;
		case WIN:
			// 判断目录是否存在如果不存在就创建目录
			File f = new File(getAppPath());
			// mkdir creates only the last level, so the erpJiGou directory under the user home
			// must already exist.
			if (!f.exists()) {
				f.mkdir();
			}
			try {
				File recordFile = new File(filePath);
				// The first write on WIN seeds the per-user copy from the install directory:
				// app.properties and package.json are copied before the key is set.
				// FileUtils.copyFile throws if a source file is missing; that exception is caught
				// here and the key stays unset.
				if (!recordFile.exists()) {
					File oldFile = new File(getAppFilePath() + File.separator
							+ Constants.APP_CONF_FILE_NAME);
					File newFile = new File(filePath);
					FileUtils.copyFile(oldFile, newFile);
					oldFile = new File(getAppFilePath() + File.separator
							+ Constants.APP_CONF_FILE_PACKAGE);
					newFile = new File(getAppPath() + File.separator
							+ Constants.APP_CONF_FILE_PACKAGE);
					FileUtils.copyFile(oldFile, newFile);
				}
				fileInputStream = new FileInputStream(filePath);
				properties.load(new InputStreamReader(fileInputStream, "UTF-8"));
				properties.setProperty(key, value);
				FileOutputStream file = new FileOutputStream(filePath);
				properties.store(file, "edit properties");
				file.close();
				fileInputStream.close();
			} catch (IOException e) {
				System.out.println("editProperties had error!");
				System.out.println(e);
				logger.info(e);
				logger.error("系统异常", e);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Read properties
	 * 
	 * @param key
	 * @return
	 */
	public static String readProperties(String key) {
		String filePath = getAppPath() + File.separator + Constants.APP_CONF_FILE_NAME;
		Logger logger = Logger.getLogger(Util.class);
		logger.info("----filePath-----" + filePath);
		FileInputStream fileInputStream;
		Properties properties = new Properties();
		switch (Constants.getPlatformType()) {
		case OS:
			try {
				// A missing key returns null, and an IOException such as a missing file is logged
				// and also yields null, so callers cannot tell the two apart.
				fileInputStream = new FileInputStream(filePath);
				Reader reader=new InputStreamReader(fileInputStream, "UTF-8");
				properties.load(reader);
				reader.close();
				fileInputStream.close();
				return properties.getProperty(key);
			} catch (IOException e) {
				System.out.println("readProperties had error!");
				System.out.println(e);
				logger.error("系统异常", e);
			}
			return null;
		case WIN:
			String value;
			try {
				// 判断目录是否存在如果不存在就创建目录
				File f = new File(getAppPath());
				if (!f.exists()) {
					f.mkdir();
				}
				File recordFile = new File(filePath);
				// Same seeding as editProperties, plus logo.png. The copy only runs when
				// app.properties is absent, so if editProperties created the file first, the logo
				// is not copied here.
				if (!recordFile.exists()) {
					File oldFile = new File(getAppFilePath() + File.separator
							+ Constants.APP_CONF_FILE_NAME);
					File newFile = new File(filePath);
					FileUtils.copyFile(oldFile, newFile);
					oldFile = new File(getAppFilePath() + File.separator
							+ Constants.APP_CONF_FILE_PACKAGE);
					newFile = new File(getAppPath() + File.separator
							+ Constants.APP_CONF_FILE_PACKAGE);
					FileUtils.copyFile(oldFile, newFile);
					oldFile = new File(getAppFilePath() + File.separator
							+ Constants.APP_CONF_FILE_LOGO);
					newFile = new File(getAppPath() + File.separator
							+ Constants.APP_CONF_FILE_LOGO);
					FileUtils.copyFile(oldFile, newFile);
				}
				fileInputStream = new FileInputStream(filePath);
				Reader reader=new InputStreamReader(fileInputStream, "UTF-8");
				properties.load(reader);
				value = properties.getProperty(key);
				reader.close();
				fileInputStream.close();
				return value;
			} catch (IOException e) {
				System.out.println("readProperties had error!");
				System.out.println(e);
				logger.error("系统异常", e);
			}
			return null;
		default:
			return null;
		}
	}

	/**
	 * Reads from the install directory instead of getAppPath(), because getAppPath() on WIN calls
	 * this method; going through readProperties would recurse.
	 */
	public static String readPropertiesErpJiGou() {
		String filePath = getAppFilePath() + File.separator
				+ Constants.APP_CONF_FILE_NAME;
		Logger logger = Logger.getLogger(Util.class);
		FileInputStream fileInputStream;
		Properties properties = new Properties();
		String value;
		try {
			fileInputStream = new FileInputStream(filePath);
			Reader reader=new InputStreamReader(fileInputStream, "UTF-8");
			properties.load(reader);
			value = properties.getProperty(Constants.PROP_ERPJIGOU);
			reader.close();
			fileInputStream.close();
			return value;
		} catch (IOException e) {
			System.out.println("readProperties had error!");
			System.out.println(e);
			logger.error("系统异常", e);
		}

		return null;
	}

	/**
	 * 复制文件夹下的所有文件
	 */
	public static boolean copyDirectory() {
		Logger logger = Logger.getLogger(Util.class);
		File targetLocation = new File(getAppPath());
		File fromLocation = new File(getAppFilePath());
		try {
			// Copies the install directory's contents into the app directory, overwriting files of
			// the same name and keeping files already there; on IOException it logs and returns
			// false.
			FileUtils.copyDirectory(fromLocation, targetLocation);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("系统异常", e);
		}

		return false;

	}

	/**
	 * Returns immediately; copying runs on a new thread, which closes the stream when done.
	 */
	public static void logExecToFile(InputStream in) {
		ExecLogThread execLogThread = new ExecLogThread(in);
		execLogThread.start();
	}

	public static class ExecLogThread extends Thread {
		InputStream in;

		public ExecLogThread(InputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			FileOutputStream out = null;
			try {
				File file = Util.getLogFile();
				// FileOutputStream without append truncates app.log, so each call keeps only the
				// latest output; bytes are copied one at a time until end of stream.
				out = new FileOutputStream(file);
				int r = -1;
				while ((r = in.read()) != -1) {
					out.write(r);
				}
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (null != in)
						in.close();
					if (null != out)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates app.log under getAppPath() if absent; createNewFile throws IOException when that
	 * directory does not exist.
	 */
	private static File getLogFile() throws IOException {
		String path = Util.getAppPath() + File.separator + Constants.LOG_FILE_NAME;
		File file = new File(path);
		if (!file.exists())
			file.createNewFile();
		return file;
	}

	/**
	 * Fetches and parses the manifest like Process.checkVersion but compares no versions; returns
	 * null on a null response or on a body that Gson maps to null.
	 */
	private static CheckVersionBO getVersion( String manifestUrl) {
		String result = HttpUtil.sendGet(manifestUrl, null);

		if (null == result) {
			return null;
		}
		Gson gson = new Gson();
		CheckVersionBO checkVersionInfo = gson.fromJson(result,
				CheckVersionBO.class);
		return checkVersionInfo;


	}
}
