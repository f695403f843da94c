/*
 * Handles the macOS-style platform. It extracts an archive with the system tar command inside the
 * application directory. It launches the app with open after sending a chmod command to an su
 * shell. Each method catches its own exceptions, then prints and logs them, and only unzipFile
 * reports failure, as a false result.
 */
package quanoto.erp.nw.update.platform;

import java.io.DataOutputStream;
import java.io.File;

import quanoto.erp.nw.update.common.Constants;
import quanoto.erp.nw.update.common.Util;

import org.apache.log4j.Logger;

public class  OsHandleImp  implements PlatformHandleIfc
{
	protected final Logger logger = Logger.getLogger(getClass());
	public boolean unzipFile(String fileName)
	{
		try
		{
			// tar runs with the app path as its working directory, and stderr is merged into
			// stdout so a single stream carries all of its output.
			ProcessBuilder builder=new ProcessBuilder("tar", "-xvf", fileName).directory(new File(Util.getAppPath())).redirectErrorStream(true);
			builder.environment().clear();
			Process process=builder.start();
			Util.logExecToFile(process.getInputStream());
			// Any non-zero tar exit code counts as a failed extraction.
			if (0!=process.waitFor())
				return false;
			System.out.println("win unzipFile success");
			return true;
		}
		catch (Exception e)
		{
			System.out.println("unzipFile had error!");
			System.out.println(e);
			logger.error("系统异常", e);
		}
		return false;
	}
	public void startApp()
	{
		changePermission();
		try
		{
			// The app name is passed relative to the working directory set here, and the child
			// gets an empty environment array.
			Runtime.getRuntime().exec(new String[]{"open",Constants.OS_NW_APP_NAME},new String[]{},new File(Util.getAppPath()));
		}
		catch (Exception e)
		{
			System.out.println("startApp had error!");
			System.out.println(e);
			logger.error("系统异常", e);
		}
	}

	private static void changePermission() {
		Logger logger=Logger.getLogger(OsHandleImp.class);
		String dirPath=Util.getAppPath();
		System.out.println("changePermission:"+dirPath);
		// The command is written to the stdin of an su process and flushed; the method neither
		// waits for that process nor reads its result.
		String command="chmod 777 "+dirPath;
		try {
			// 申请su权限
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command+"\n");
			os.flush();
		} catch (Exception e) {
			System.out.println("changePermission had error!");
			System.out.println(e);
			logger.error("系统异常", e);
		}
	}
}
