/*
 * Extracts each entry of a zip archive into a destination directory, in archive order, and rejects
 * any entry whose canonical path falls outside it. Directory entries are created; file entries are
 * streamed through a 1 KB buffer, and missing parent directories are created first.
 */
package quanoto.erp.nw.update.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class ZipUtil {
	public static boolean unzip(String destDirPath, String zipFilePath) throws Exception {
		File destDir = new File(destDirPath);
		File zff = new File(zipFilePath);
		ZipFile zf = new ZipFile(zff);
		Logger logger = Logger.getLogger(ZipUtil.class);
		Enumeration<? extends ZipEntry> emu = zf.entries();
		ZipEntry zip = null;
		byte[] data = new byte[1024];
		int len = 0;
		while (emu.hasMoreElements()) {
			zip = emu.nextElement();
			String zipFileName = zip.getName();
			// 解决win的转义文件不一样
			zipFileName = zipFileName.replace("\\", File.separator);
			File destFile = new File(destDir, zipFileName);
			// This runs before anything is written for the entry. An entry such as ../x resolves
			// above destDir and aborts the whole extraction with IOException, while earlier
			// entries stay extracted.
			if (!isInside(destDir, destFile)) {
				zf.close();
				throw new IOException("zip entry outside target directory: " + zip.getName());
			}
			if (zip.isDirectory()) {
				destFile.mkdirs();
				continue;
			} else {
				BufferedOutputStream bos = null;
				BufferedInputStream bis = null;
				if (!destFile.getParentFile().exists()) {
					destFile.getParentFile().mkdirs(); // 多次调用是没有问题的
				}
				try {
					bis = new BufferedInputStream(zf.getInputStream(zip));
					bos = new BufferedOutputStream(new FileOutputStream(destFile));
					while ((len = bis.read(data)) > 0) {
						bos.write(data, 0, len);
					}
					bos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("系统异常", e);
					// entry whose input stream could not be opened is skipped
					if (bis == null) {
						continue;
					}
					zf.close();
					return false;
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("系统异常", e);
						}
					}
					if (bis != null) {
						try {
							bis.close();
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("系统异常", e);
						}
					}
				}
			}
		}
		zf.close();
		return true;

	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator is appended to
	 * the base, so a sibling such as /tmp/out2 does not match the base /tmp/out.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	public static void main(String[] args) {

		try {
			new ZipUtil();
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

}
