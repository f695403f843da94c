/*
 * Fetches text over HTTP and streams a file download to disk while reporting progress. sendGet is
 * static and turns every failure into a null result. downLoadFromUrl is an instance method that
 * lets IOException reach the caller, and its finally block closes both streams once they are open.
 */
package quanoto.erp.nw.update.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quanoto.erp.nw.update.view.ProgressListener;

import org.apache.log4j.Logger;

public class HttpUtil {

	/**
	 * 发送GET请求
	 * 
	 * @param url
	 * @param param 查询参数，可为null
	 * @return 响应内容，请求失败时为null
	 */
	public static String sendGet(String url, String param) {
		Logger logger = Logger.getLogger(HttpUtil.class);
		String urlNameString = null == param ? url : url + "?" + param;
		BufferedReader in = null;
		try {
			URLConnection connection = new URL(urlNameString).openConnection();
			in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			// readLine drops line terminators, so a multi-line body comes back joined with no
			// separators.
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
			return result.toString();
		} catch (Exception e) {
			System.out.println("sendGet had error!");
			System.out.println(e);
			logger.error("系统异常", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.error("系统异常", e);
			}
		}
		return null;
	}

	/**
	 * 从网络Url中下载文件
	 * 
	 * @param urlStr
	 * @param fileName
	 * @param savePath
	 * @param listener 下载进度
	 * @throws IOException
	 */
	public void downLoadFromUrl(String urlStr, String fileName, String savePath, ProgressListener listener)
			throws IOException {
		URLConnection conn = new URL(urlStr).openConnection();
		// This is -1 when the server announces no length; the listener is then never called and
		// the early-end check below is skipped.
		int total = conn.getContentLength();
		File saveDir = new File(savePath);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(new File(saveDir, fileName));
		try {
			byte[] buffer = new byte[8192];
			int len = 0;
			int cur = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				cur += len;
				if (total > 0) {
					listener.changeValue(total, cur);
				}
			}
			// Example: the server announces 1000 bytes but the stream ends after 500, so the loop
			// stops on -1 with cur 500 and this throws; the partial file stays on disk.
			if (total > 0 && cur < total) {
				throw new IOException("download ended early: " + cur + " of " + total);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
