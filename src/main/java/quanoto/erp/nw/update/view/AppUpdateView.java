/*
 * Swing window that downloads the first-run application package for the current platform on a
 * SwingWorker and shows its progress in a bar. Task.doInBackground calls startDownload, which
 * hands the worker to the downloader as a ProgressListener. changeValue turns each report into
 * SwingWorker progress, and propertyChange moves the bar. When the worker ends, done() on the
 * event thread calls unzipNWApp. That method extracts the archive, disposes the frame and fetches
 * the manifest, then either starts the app or opens DistUpdateView. The static frame and
 * platformType are shared by every instance.
 */
package quanoto.erp.nw.update.view;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import quanoto.erp.nw.update.common.CheckVersionBO;
import quanoto.erp.nw.update.common.Constants;
import quanoto.erp.nw.update.common.HttpUtil;
import quanoto.erp.nw.update.common.Util;
import quanoto.erp.nw.update.common.ZipUtil;
import quanoto.erp.nw.update.platform.OsHandleImp;
import quanoto.erp.nw.update.platform.PlatformHandleIfc;
import quanoto.erp.nw.update.platform.WindowHandleImp;

import org.apache.log4j.Logger;

public class AppUpdateView extends JPanel implements PropertyChangeListener 
{
	/**
	 * Assigned by createAndShowGUI and disposed by closeView; being static, it tracks only the
	 * most recently created window.
	 */
	private static JFrame frame;
	/**
	 * Static although assigned in the constructor, so the latest view built decides the platform
	 * for every method that reads it.
	 */
	private static Constants.PlatformType platformType;
	private JProgressBar progressBar;
	private JTextArea promptTextArea;
	private Task task;
	protected final Logger logger = Logger.getLogger(getClass());
	private final int width=600;
	
	public AppUpdateView(Constants.PlatformType platformType) 
	{
		super(new BorderLayout());
		this.platformType=platformType;
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(width, 30));
		
		promptTextArea = new JTextArea(1, 10);
		promptTextArea.setMargin(new Insets(5, 5, 5, 5));
		promptTextArea.setEditable(false);
		
		Box panel = Box.createVerticalBox();
		panel.add(promptTextArea);
		panel.add(progressBar);
		
		add(panel, BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		// The listener is attached before execute so no progress event is missed; the download
		// begins as soon as the panel is built, before the frame is shown.
		task = new Task();
		task.addPropertyChangeListener(this);
		task.execute();
		promptTextArea.setText("正在准备加载第一次运行环境,请勿关闭......");
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Only progress events move the bar; SwingWorker also reports its state changes through
		// this listener.
		if ("progress" == evt.getPropertyName()) 
		{
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
        } 
	}

	class Task extends SwingWorker<Void, Void> implements ProgressListener
	{
		int progress=0;
		String zipPath;

		@Override
		public Void doInBackground() 
		{
			System.out.println("doInBackground");
			zipPath=startDownload(this);
			// Progress is reset to 0 once the download returns, whether it succeeded or failed.
			setProgress(0);
			return null;
		}

		/**
		 * Runs on the event thread after doInBackground; a null zipPath means startDownload caught
		 * an exception, so nothing is extracted.
		 */
		@Override  
        public void done() 
		{  
            Toolkit.getDefaultToolkit().beep();  
            setCursor(null); // restore the default cursor  
            if (null==zipPath)
            {
            	promptTextArea.setText("下载失败,请手动重启......");
            	return;
            }
            try 
            {  
            	unzipNWApp();  
            } 
            catch (Exception e) 
            {  
                e.printStackTrace();  
                logger.error("系统异常", e);
            }  
            // This text is set after unzipNWApp returns or throws, so it replaces whichever
            // message unzipNWApp set.
            promptTextArea.setText("下载完成正在解压,请稍候......");
        }

		@Override
		public void changeValue(int allInt,int curInt) 
		{
			// Six-decimal HALF_UP quotient, times 100, truncated by intValue: allInt 3 and curInt
			// 1 give 0.333333, then 33.333300, then 33. An allInt of 0 makes divide throw, and
			// setProgress rejects results above 100.
			progress=new BigDecimal(curInt).divide(new BigDecimal(allInt),6,RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
			setProgress(progress);
		}
	}
	
	/**
	 * Picks the handler and archive name by platform, extracts the archive, closes this window,
	 * then uses the manifest to choose the next step.
	 */
	private void unzipNWApp() throws Exception
	{
		PlatformHandleIfc platformHandle=null;
		String zipFileName=null;
		boolean result=false;
		String manifestUrl="";
		String manifestJson="";
		Gson gson=new Gson();
		CheckVersionBO versionInfo=null;
		switch (platformType) 
		{
			case OS:
				platformHandle=new OsHandleImp();
				zipFileName=Constants.OS_NW_APP_ZIP_NAME;
				break;
			case WIN:
				platformHandle=new WindowHandleImp();
				zipFileName=Constants.WIN_NW_APP_ZIP_NAME;
				break;
			default:
				// Any other platform returns here without extracting or closing the window.
				return;
		}
		if(null!=platformHandle&& null!=zipFileName)
		{
			// WIN extracts in-process with ZipUtil into the app directory; OS runs the handler's
			// external tar on the archive name.
			result=platformType==Constants.PlatformType.WIN?ZipUtil.unzip(Util.getAppPath()+File.separator, Util.getAppPath()+File.separator+Constants.WIN_NW_APP_ZIP_NAME):platformHandle.unzipFile(zipFileName);
			if (result)
			{
				promptTextArea.setText("解压完成,正在重启......");
			}
			else
			{
				promptTextArea.setText("解压失败,请手动重启......");
			}
			// The archive is only scheduled for deletion at JVM exit, and the frame is gone before
			// the manifest request, which runs on the event thread here.
			deleteZipFile();
			closeView();
			logger.info("--------process--------下载前端包-------");
			manifestUrl=Util.readProperties(Constants.PROP_KEY_MANIFEST_URL);
			manifestJson= HttpUtil.sendGet(manifestUrl,null);
			versionInfo=gson.fromJson(manifestJson,CheckVersionBO.class);
			// Gson returns null for null or empty JSON, so an empty manifest leads straight to
			// starting the app; otherwise DistUpdateView takes over.
			if (null==versionInfo)
			{
				platformHandle.startApp();
				return;
			}
			versionInfo.setHasNewVersion(true);
			DistUpdateView.startShow(platformType,versionInfo);
		}
		else
			throw new RuntimeException("未指定对应系统平台");
	}
	
	private void closeView() 
	{
		frame.dispose();
	}

	private void deleteZipFile() 
	{
		File file=getZipFile();
		if(null==file)
			return;
		file.deleteOnExit();
	}
	
	/**
	 * Builds the archive path from the app path and the platform's archive name; returns null for
	 * a platform outside OS and WIN.
	 */
	private File getZipFile()
	{
		String path=Util.getAppPath()+File.separator;
		switch (platformType) 
		{
			case OS:
				path+=Constants.OS_NW_APP_ZIP_NAME;
				break;
			case WIN:
				path+=Constants.WIN_NW_APP_ZIP_NAME;
				break;
			default:
				return null;
		}
		return new File(path);
	}
	
	/**
	 * Chooses the download URL by platform. OS gets a tar archive. WIN gets one archive for
	 * Windows XP, and otherwise one for amd64 and another for every other architecture. Returns
	 * the expected local path, or null if downloading throws.
	 */
	private String startDownload(ProgressListener progressListener)
	{
		// These initial values remain for any platform type the switch does not list.
		String url="http://cdn.example/77f3e89cd4b84902b19c166aea399257.tar";
		String fileName=Constants.OS_NW_APP_ZIP_NAME;
		String dirPath=Util.getAppPath();
		switch (platformType) 
		{
			case OS:
				url="http://cdn.example/77f3e89cd4b84902b19c166aea399257.tar";
				fileName=Constants.OS_NW_APP_ZIP_NAME;
				break;
			case WIN:
				logger.info("--------操作系统版本-------"+System.getProperty("os.name"));
				// An exact os.name match is required; other Windows names go to the architecture
				// check.
				if(System.getProperty("os.name").equals("Windows XP")){
					url="http://cdn.example/aba0530f1b554c2b9eea6279fbc9b0ac.zip";
				}else {
					logger.info("--------操作系统位数-------"+System.getProperty("os.arch"));
					// A 64-bit JVM on Windows reports amd64; a 32-bit JVM reports x86 and takes
					// the else branch even on 64-bit Windows.
					if("amd64".equals(System.getProperty("os.arch"))){
						url="http://cdn.example/ac76dd52742c40b9836f9a2b9dc469d6.zip";
					}else{
						url="http://cdn.example/6f636a9573124f32a08ad5a4213e3a69.zip";
					}					
				}
				
				fileName=Constants.WIN_NW_APP_ZIP_NAME;
				break;
		}
		String appPath=dirPath+File.separator+fileName;
		try
		{
			HttpUtil util=new HttpUtil();
			util.downLoadFromUrl(url, fileName, dirPath,progressListener);
			return appPath;
		}
		catch (Exception e)
		{
			System.out.println("startDownload has error!");
			System.out.println(e);
			logger.error("系统异常", e);
		}
		return null;
	}
	
	/**
	 * True only when the platform archive already exists on disk; false for an unlisted platform.
	 */
	private boolean checkHasZip()
	{
		File file=getZipFile();
		if(null==file)
			return false;
		return file.exists();
	}
	/**
	 * Must run on the event thread. frame is assigned before the view is built, and because done()
	 * also runs on the event thread, closeView cannot run until this method returns. pack comes
	 * after centering, so the window is centered at 600x300 and then resized to the panel's
	 * preferred size.
	 */
	private static void createAndShowGUI(Constants.PlatformType platformType) 
	{
		frame = new JFrame("星河学院");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		AppUpdateView newContentPane = new AppUpdateView(platformType);
		newContentPane.setOpaque(true); // content panes must be opaque
		frame.setContentPane(newContentPane);
		frame.setBounds(0, 100, 600, 300);
		// This icon path resolves against the JVM's current directory, not the app path.
		frame.setIconImage(new ImageIcon("logo.png").getImage());
		// Display the window.
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Callable from any thread; window creation is queued on the Swing event thread.
	 */
	public static void startShow(Constants.PlatformType platformType) 
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				createAndShowGUI(platformType);
			}
		});
	}
	
	/**
	 * Prints os.arch and os.name, the two properties startDownload branches on.
	 */
	public static void main(String[] args) 
	{
		String arch = System.getProperty("os.arch");
	    String os = System.getProperty("os.name");
	    System.out.println(arch);
	    System.out.println(os);
	}
}
