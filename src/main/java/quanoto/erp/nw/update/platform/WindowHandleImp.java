/*
 * Windows counterpart of the platform handler. It extracts an archive with a bundled unzip
 * executable run from the application directory, and it launches the application executable found
 * there. Failures are caught, printed and logged, and unzipFile reports them as false.
 */
package quanoto.erp.nw.update.platform;

import java.io.File;

import quanoto.erp.nw.update.common.Constants;
import quanoto.erp.nw.update.common.Util;

import org.apache.log4j.Logger;

public class WindowHandleImp  implements PlatformHandleIfc
{
	protected final Logger logger = Logger.getLogger(getClass());
	public boolean unzipFile(String fileName)
	{
		try
		{
			// The tool path is relative and resolves against the app path, which is set as the
			// working directory; stderr is merged into the logged stream.
			ProcessBuilder builder=new ProcessBuilder("tools/unzip.exe", "-ox", fileName).directory(new File(Util.getAppPath())).redirectErrorStream(true);
			builder.environment().clear();
			Process process=builder.start();
			Util.logExecToFile(process.getInputStream());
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
		try
		{
			logger.info("--------process------startApp-----nw.exe----" + Util.getAppPath()+File.separator+Constants.WIN_NW_APP_NAME);
			// The executable is given by absolute path with no working directory, so the child
			// inherits this JVM's current directory.
			Runtime.getRuntime().exec(new String[] { Util.getAppPath()+File.separator+Constants.WIN_NW_APP_NAME });
			logger.info("--------process------endApp-----nw.exe----" + Util.getAppPath()+File.separator+Constants.WIN_NW_APP_NAME);
		}
		catch (Exception e)
		{
			System.out.println("startApp had error!");
			System.out.println(e);
			logger.error("error occured", e);
		}
	}
	
	/**
	 * Standalone entry point that only launches the application executable, without logging.
	 */
	public static void main(String[] args){
		try
		{
			Runtime.getRuntime().exec(new String[] { Util.getAppPath()+File.separator+Constants.WIN_NW_APP_NAME });
		}
		catch (Exception e)
		{
			System.out.println("startApp had error!");
			System.out.println(e);
		}
	}
}
