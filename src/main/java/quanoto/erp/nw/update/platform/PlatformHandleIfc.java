/*
 * Platform-specific operations: extract a downloaded archive and launch the application.
 */
package quanoto.erp.nw.update.platform;

/**
 * 平台处理接口类 
 *
 */
public interface PlatformHandleIfc
{
	/**
	 * 解压压缩包
	 */
	public abstract boolean unzipFile(String fileName);
	
	public abstract void startApp();
	
}
