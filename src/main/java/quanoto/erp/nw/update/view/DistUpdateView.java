/*
 * Swing window that downloads the front-end package named in a version manifest and extracts it
 * into the application directory. It then records the new version and relaunches the app. The
 * constructor picks a platform handler and starts a SwingWorker, whose doInBackground downloads
 * through downloadZipFile and reports to the progress bar through ProgressListener. When the
 * worker ends, done() on the event thread either closes the window or calls unzipDist. A failed
 * download means the app was already launched by startDownload. The static frame and platformType
 * are shared by every instance.
 */
package quanoto.erp.nw.update.view;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.BorderFactory;
import javax.swing.Box;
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

public class DistUpdateView extends JPanel implements PropertyChangeListener
{
	private static JFrame frame;
	private JProgressBar progressBar;
	private JTextArea promptTextArea;
	private Task task;
	private final int width=600;
	private CheckVersionBO versionInfo;
	/**
	 * Stays null for a platform type other than OS or WIN, because the constructor's switch has no
	 * default branch.
	 */
	private PlatformHandleIfc platformHandle;
	/**
	 * Static but overwritten by each constructor call, so the newest view's platform applies
	 * everywhere.
	 */
	private static Constants.PlatformType platformType;
	protected final Logger logger = Logger.getLogger(getClass());
	
	public DistUpdateView(Constants.PlatformType platformType,CheckVersionBO versionInfo) 
	{
		super(new BorderLayout());
		this.platformType=platformType;
		this.versionInfo=versionInfo;
		switch (platformType) 
		{
			case OS:
				platformHandle=new OsHandleImp();
				break;
			case WIN:
				platformHandle=new WindowHandleImp();
				break;
		}
		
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
		
		task = new Task();
		task.addPropertyChangeListener(this);
		task.execute();
		// The worker is already running when this text is set, and doInBackground replaces it with
		// its own message.
		promptTextArea.setText("正在检测更新......");
	}
	
	private static void createAndShowGUI(Constants.PlatformType platformType,CheckVersionBO versionInfo) 
	{
		frame = new JFrame("星河学院");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		DistUpdateView newContentPane = new DistUpdateView(platformType,versionInfo);
		newContentPane.setOpaque(true); 
		frame.setContentPane(newContentPane);
		frame.setBounds(0, 100, 600, 300);
		frame.setResizable(false);
		// This size does not last, because pack below resizes the frame to the panel's preferred
		// size: a 600-pixel bar plus the 20-pixel border.
		frame.setSize(300, 80);
		// The icon is loaded from the application file path, not from the current directory.
		String iconPath=Util.getAppFilePath()+File.separator+"logo.png";
		Image iconImage=Toolkit.getDefaultToolkit().createImage(iconPath);
		frame.setIconImage(iconImage);
		
		frame.setLocationRelativeTo(null);
		frame.pack();
		frame.setVisible(true);
	}
	
	public static void startShow(Constants.PlatformType platformType,CheckVersionBO versionInfo) 
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				createAndShowGUI(platformType,versionInfo);
			}
		});
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Only progress events update the bar; the worker's state changes arrive here too and are
		// ignored.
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
			// Registers the archive path for deletion at JVM exit before downloading; the
			// registration is per path, so the new file saved there is removed at exit as well.
			deleteZipFile();
			promptTextArea.setText("星河学院正在升级，请稍后...");			
			zipPath=startDownload(versionInfo,this);	
			return null;
		}

		@Override  
        public void done() 
		{  
            Toolkit.getDefaultToolkit().beep();  
            setCursor(null); // restore the default cursor    
            // A null path means the download failed and startDownload already launched the
            // installed app, so the window only closes.
            if (null==zipPath)
            {
            	closeView();
            	return;
            }
            logger.info("logger_下载完成，开始解压......");
            promptTextArea.setText("下载完成，开始解压......");
            try 
            {  
            	unzipDist(versionInfo);  
            } 
            catch (Exception e) 
            {  
                e.printStackTrace();  
                logger.error("系统异常", e);
            }  
            
        }

		@Override
		public void changeValue(int allInt,int curInt) 
		{
			// Same arithmetic as in AppUpdateView: allInt 200 and curInt 199 give 0.995000, then
			// 99.5, which intValue truncates to 99.
			progress=new BigDecimal(curInt).divide(new BigDecimal(allInt),6,RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
			setProgress(progress);
		}
	}
	
	/**
	 * If the download fails, the currently installed app is launched instead, so the user still
	 * gets a running app.
	 */
	private String startDownload(CheckVersionBO versionInfo,ProgressListener progressListener)
	{
		String path=downloadZipFile(versionInfo,progressListener);
		logger.info("startDownload path:"+path);
		if(null==path)
		{
			platformHandle.startApp();
			return null;
		}
		return path;
	}
	
	/**
	 * Branches on Constants.getPlatformType(), not on the stored field. OS runs the handler's tar
	 * and, on success, saves the version, starts the app, schedules the archive for deletion and
	 * closes. WIN falls through to in-process ZipUtil extraction. On failure the window stays open
	 * with an error message.
	 */
	private void unzipDist(CheckVersionBO versionInfo) throws Exception
	{
		String saveDirPath=Util.getAppPath();
		logger.info("logger_开始解压......");
		boolean unzipResult=false;
		switch (Constants.getPlatformType()) 
		{
			case OS:
				unzipResult = platformHandle.unzipFile(Constants.ZIP_NAME);
				if (!unzipResult)
				{
					promptTextArea.setText("解压失败，请手动重启......");
				}
				else
				{
					promptTextArea.setText("解压完成，正在重新启动......");
					// The new version is written before the app is started.
					editLocalVersion(versionInfo);
					platformHandle.startApp();
					deleteZipFile();
					closeView();
				}
				return;
			case WIN:
				
				break;
			default:
				// Platforms other than OS and WIN return without extracting anything.
				return;
		}
		// Target directory (with a trailing separator) and archive path both lie in the app
		// directory.
		unzipResult=ZipUtil.unzip(Util.getAppPath()+File.separator, saveDirPath+File.separator+Constants.ZIP_NAME);
		logger.info("r_解压完成......"+unzipResult);
		if (!unzipResult)
		{
			promptTextArea.setText("解压失败，请手动重启......");
		}
		else
		{
			promptTextArea.setText("解压完成，正在重新启动......");
			editLocalVersion(versionInfo);
			platformHandle.startApp();
			closeView();
		}
	}
	
	/**
	 * Uses Constants.ZIP_NAME for every platform; the file is removed only when the JVM exits.
	 */
	private void deleteZipFile() 
	{
		String path=Util.getAppPath()+File.separator+Constants.ZIP_NAME;
		File file=new File(path);
		file.deleteOnExit();
	}
	
	private void closeView() 
	{
		frame.dispose();
	}
	
	private void editLocalVersion(CheckVersionBO versionInfo)
	{
		Util.editProperties(Constants.PROP_KEY_APP_VERSION, versionInfo.getVersion());
	}
	
	/**
	 * Returns the saved file's path on success and null if the download throws.
	 */
	private String downloadZipFile(CheckVersionBO versionInfo,ProgressListener progressListener)
	{
		String zipUrl=extractZipUrl(versionInfo);
		String outFileName=Constants.ZIP_NAME;
		String saveDirPath=Util.getAppPath();
		try
		{
			HttpUtil util=new HttpUtil();
			util.downLoadFromUrl(zipUrl, outFileName, saveDirPath,progressListener);
			return saveDirPath+File.separator+outFileName;
		}
		catch (Exception e)
		{
			logger.info("downloadZipFile had error!");
			System.out.println(e);
			logger.error("error occured", e);
		}
		return null;
	}
	
	/**
	 * OS takes the mac package URL and WIN the win package URL; any other platform type yields
	 * null.
	 */
	private String extractZipUrl(CheckVersionBO versionInfo)
	{
		String url=null;
		switch (platformType) 
		{
			case OS:
				url=versionInfo.getPackages().getMac().getUrl();
				break;
			case WIN:
				url=versionInfo.getPackages().getWin().getUrl();
				break;
		}
		return url;
	}
	
	/**
	 * Manual entry point: fetches the manifest from a fixed URL and, if it parses, shows the
	 * window for the OS platform.
	 */
	public static void main(String[] args)
	{
		String manifestUrl="http://api.example/rest/v1/getManifestJson.do";
		String result=HttpUtil.sendGet(manifestUrl,null);
		if (null==result)
			return;
		Gson gson=new Gson();
		CheckVersionBO checkVersionInfo=gson.fromJson(result, CheckVersionBO.class);
		if (null==checkVersionInfo)
			return;
		startShow(Constants.PlatformType.OS,checkVersionInfo);
	}
}
