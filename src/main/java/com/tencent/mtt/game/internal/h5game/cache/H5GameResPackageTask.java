/*
 * Keeps one resource package of an H5 game current on local storage. It reads the saved JSON
 * record, learns the newest version from a server request or from zip info passed to start, and
 * gets the zip from a cached file or a download. It checks the zip's MD5 and signature, unpacks
 * it, moves the files into the cache and rewrites the record, then checks each file's SHA1. Each
 * stage hands over to the next through sendStatus, which posts a status message to a private
 * handler thread whose handleMessage picks the next step. Listeners attached through start hear
 * progress, readiness, completion or an error code, and then the thread is shut down.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.data.H5GameResRequest;
import com.tencent.mtt.game.base.data.H5GameResResponse;
import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5小游戏的资源包下载、更新任务
 */
public class H5GameResPackageTask
		implements IGameDownloadListener, IGameRequestCallback<H5GameResRequest, H5GameResResponse>
{
	/**
	 * One task per appId and resName pair, so later start calls for the same package attach to the
	 * running task instead of starting a second one.
	 */
	private static Map<GameResPackageInfo, H5GameResPackageTask> taskInstances = new HashMap();
	
	/**
	 * Looks up the task by a key built from both names; a missing entry creates the task, whose
	 * constructor loads the local JSON record at once. The method is synchronized on the class, so
	 * two callers with the same pair get the same instance.
	 */
	public static synchronized H5GameResPackageTask getTaskInstance(Context aContext, String aAppId, String aResName)
	{
		GameResPackageInfo packageInfo = new GameResPackageInfo(aAppId, aResName);
		
		H5GameResPackageTask task = null;
		if(taskInstances.containsKey(packageInfo))
			task = taskInstances.get(packageInfo);
		
		if(task == null)
		{
			// 不存在，创建
			synchronized(H5GameResPackageTask.class)
			{
				task = new H5GameResPackageTask(aContext, aAppId, aResName);
				taskInstances.put(packageInfo, task);
			}
		}
		
		return task;
	}
	
	
	/**
	 * Event type passed with every statistics event this task sends.
	 */
	protected static final int STAT_EVENT_TYPE = 13;
	
	/**
	 * Progress states: sendStatus stores one in status and posts it as the message what, and
	 * handleMessage appends it to statusLog.
	 */
	protected static final int CREATED = -1;
	protected static final int STARTED = 0;
	protected static final int INFO_GOT = 1;
	protected static final int DOWNLOADED = 2;
	protected static final int UNZIPPED = 3;
	protected static final int UPDATE_FAILED_NOT_READY = 4;
	protected static final int UPDATED = 4;
	protected static final int FINISHED = 5;
	
	/**
	 * Error codes travel as arg1 of a FAILED message to the listeners' onError and are reported to
	 * statistics as 1500 plus the code, e.g. RES_INFO_EMPTY_RESPONSE becomes 1511.
	 */
	protected static final int RES_INFO_FETCH_FAILED = 10;
	protected static final int RES_INFO_EMPTY_RESPONSE = 11;
	protected static final int RES_INFO_RESPONSE_ERR = 12;
	protected static final int RES_INFO_INVALID_ZIP_URL = 13;
	
	protected static final int DOWNLOAD_FAILED = 20;
	protected static final int DOWNLOAD_FAILED_PATH_EMPTY = DOWNLOAD_FAILED + 1;
	protected static final int DOWNLOAD_FAILED_FILE_NOT_EXIST = DOWNLOAD_FAILED + 2;
	protected static final int DOWNLOAD_FAILED_NOT_STARTED = DOWNLOAD_FAILED + 3;
	
	protected static final int UNZIP_FAILED = 30;
	protected static final int UNZIP_FAILED_EMPTY_PATH = UNZIP_FAILED + 1;
	protected static final int UNZIP_FAILED_ZIP_NOT_EXIST = UNZIP_FAILED + 2;
	protected static final int UNZIP_FAILED_MD5_MISMATCH = UNZIP_FAILED + 3;
	protected static final int UNZIP_FAILED_SIGNATURE_MISMATCH = UNZIP_FAILED + 4;
	protected static final int UNZIP_FAILED_READ_MANIFEST = UNZIP_FAILED + 8;
	
	protected static final int UPDATE_RESOURCES_FAILED_INVALID_JSON = 40;
	protected static final int UPDATE_RESOURCES_FAILED_SAVE_NEW_JSON = 41;
	protected static final int UPDATE_RESOURCES_FAILED_SAVE_TMP_JSON = 42;
	protected static final int VERIFY_FAILED_TOO_MUCH_SHA1_MISMATCH = 50;
	protected static final int VERIFY_FAILED_INVALID_JSON = 51;
	
	protected static final int INVALID_INPUT_PARAMS = 2;
	protected static final int CREATE_ZIP_DOWNLOAD_FOLDER_FAILED = 3;
	
	/**
	 * Message what for the failure state; reportError sets status to this before posting.
	 */
	protected static final int FAILED = 1000;
	
	private Context context;
	private HandlerThread handlerThread;
	private Handler handler;
	
	/** 资源包的应用id（不是代码包的） */
	String appId;
	/** 资源包的名字 */
	String resName;
	
	/** 从小游戏运营系统获取到的最新版本号（大于等于0，表示小游戏支持更新） */
	int remoteVersion = -1;
	/** 目标加载版本（大于0时有效），由外部调用时指定 */
	int targetVersion;
	/** 本地保存的资源包信息 */
	GameResPackageData packageData;
	/**
	 * Version of the package on disk, -1 when none is valid; copied from packageData on load,
	 * raised in commitUpdate after the record is saved, and reset to -1 by deleteLocalResources.
	 */
	int localVersion;
	
	/** 最新的资源包download地址 */
	String zipUrl = "";
	/** zip包的md5值 */
	String zipMd5 = "";
	
	/** sdcard上文件保存的根目录 */
	String sdcardCacheFolder = "";
	/** H5小游戏下载资源的格式化数据保存路径 */
	String dataCacheFolder = "";
	/** 保存临时zip解压资源 */
	String tempResFolder = "";
	/** 保存临时Json */
	String tempJsonFolder = "";
	
	/** 保存本地zip路径 */
	String zipPath = "";
	
	/** 任务的下载器 */
	IGameDownloadProxy downloadProxy;
	
	/**
	 * Read by start to decide between attaching to a run, answering at once or restarting; after a
	 * run it stays at FINISHED or FAILED.
	 */
	private int status = CREATED;
	/** Copied on write: start() may add a listener while the handler thread is calling them. */
	List<GameCacheFetchListener> listeners = new CopyOnWriteArrayList<GameCacheFetchListener>();

	/**
	 * Start time of a network download, 0 when the zip came from a cached file; onZipReady records
	 * a cost statistic only when it is positive.
	 */
	long downloadStartTime;
	long unzipStartTime;
	
	/**
	 * Digits of every status handled, e.g. "0123" for started, info, downloaded and unzipped; sent
	 * with the success or error statistic and then emptied.
	 */
	String statusLog = "";
	/**
	 * Url of the download this task started; the IGameDownloadListener callbacks drop events for
	 * any other url.
	 */
	String downloadingUrl = "";
	
	/**
	 * Prefers the application context and falls back to the given one when that is null. Folder
	 * paths come from H5GameCacheManager per appId, and the local record is read here so
	 * getLocalVersion has a value before start is called.
	 */
	private H5GameResPackageTask(Context aContext, String aAppId, String aResName)
	{
		context = aContext.getApplicationContext();
		if(context == null)
			context = aContext;
		
		this.appId = aAppId;
		this.resName = aResName;
		this.dataCacheFolder = H5GameCacheManager.getInstance().getDataCacheFolder(aAppId);
		this.sdcardCacheFolder = H5GameCacheManager.getInstance().getSdcardCacheFolder(aAppId);
		this.tempJsonFolder = H5GameCacheManager.getInstance().getTempJsonFolder(appId);
		this.tempResFolder = H5GameCacheManager.getInstance().getTempResFolder(appId);
		this.status = CREATED;
		
		loadLocalPackage();
	}
	
	/**
	 * Ignores null and listeners already in the list, so repeated start calls with the same
	 * listener still notify it once per event.
	 */
	private void addListener(GameCacheFetchListener aListener)
	{
		if(aListener == null)
			return;
		
		if(!listeners.contains(aListener))
		{
			listeners.add(aListener);
		}
	}
	
	/**
	 * Creates the worker thread and its handler only when none exists, so a call during an active
	 * run keeps the current thread; quitHandler nulls both so the next run builds fresh ones.
	 */
	private void initHandler()
	{
		if(handlerThread == null)
		{
			handlerThread = new HandlerThread("H5GameResPackageHandler");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper())
			{

				// Runs on the worker thread and maps each status to its step; each step posts the
				// following status itself. The usual order is STARTED, INFO_GOT, DOWNLOADED,
				// UNZIPPED, UPDATED, FINISHED, with STARTED or INFO_GOT going straight to UPDATED
				// when no new zip is needed, and any step may post FAILED.
				@Override
				public void handleMessage(Message aMsg)
				{
					Log.d("H5GameResPackage", "status change: "+aMsg.what);
					
					statusLog += String.valueOf(aMsg.what);
					switch(aMsg.what)
					{
						case STARTED:
							// 任务开始，检测本地资源
							
							// 若本地资源还没有被加载，先同步的进行加载
							if(packageData == null || localVersion < 0 || localVersion != packageData.version)
								loadLocalPackage();
							
							// A target of 0 means no specific version, so it never matches here
							// and the server is asked; target 7 with local 7 goes straight to
							// UPDATED and the SHA1 check.
							if(targetVersion > 0 && targetVersion == localVersion)
							{
								// 本地已经有了目标版本的资源包，直接就绪
								sendStatus(UPDATED);
							}
							else
							{
								// 请求最新的zip资源
								requestResInfo();
							}
							
							break;
						// Downloads only when the server reported a positive version newer than
						// the local one: remote 5 over local 3 downloads, while remote 0, or
						// remote 3 over local 3, keeps the local package.
						case INFO_GOT:
							// 获得了资源包信息，下载最新的zip包
							if(remoteVersion > 0 && remoteVersion > localVersion)
								downloadZip();
							else
								sendStatus(UPDATED);
							
							break;
						case DOWNLOADED:
							// zip已经下载到本地，进行zip包的校验和解压操作
							verifyAndUnzip();
							break;
						// The result of removeStaleResources is not checked, so a zip without
						// resources.list still moves on to commitUpdate with the old entries kept.
						case UNZIPPED:
							// zip包更新成功，更新本地资源包信息
							removeStaleResources();
							commitUpdate();
							break;
						// Listeners hear onGameCacheReady with packageData.version before the
						// files are checked; verifyResources then posts FINISHED or FAILED.
						case UPDATED:
							// 资源包已经就绪，进行资源校验
							for(GameCacheFetchListener listener : listeners)
							{
								listener.onGameCacheReady(packageData.version);
							}
							verifyResources();
							break;
						// Sends the success statistic with the status trail, notifies listeners
						// and stops the thread; status stays FINISHED so later start calls can
						// answer at once.
						case FINISHED:
							// 资源包校验通过
							GameStatEventInfo statInfo = GameStatEventInfo.createSuccessStatEvent(STAT_EVENT_TYPE);
							statInfo.expand = statusLog;
							statusLog = "";
							GamePlayerStatistics.getInstance().statGameQuality(statInfo);
							
							for(GameCacheFetchListener listener : listeners)
							{
								listener.onTaskFinished(packageData.version);
							}
							quitHandler();
							break;
						// arg1 carries the error code given to reportError.
						case FAILED:
							// 失败
							int errorCode = aMsg.arg1;
							for(GameCacheFetchListener listener : listeners)
							{
								listener.onError(errorCode);
							}
							quitHandler();
							break;
					}
				}
				
			};
		}
	}
	
	/**
	 * Sends the trigger statistic and clears the trail, starts the worker thread, then either asks
	 * the server through STARTED or, when zip info was supplied, skips the request and goes
	 * straight to INFO_GOT.
	 */
	private void startTask(GameResZipInfo zipInfo)
	{
		GameStatEventInfo statInfo = GameStatEventInfo.createTriggerStatEvent(STAT_EVENT_TYPE);
		statInfo.expand = resName;
		statusLog = "";
		GamePlayerStatistics.getInstance().statGameQuality(statInfo);
		
		// 启动资源包更新线程
		initHandler();
		
		if(zipInfo == null)
		{
			sendStatus(STARTED);
		}
		else
		{
			applyZipInfo(zipInfo);
		}
	}
	
	public int getLocalVersion()
	{
		return localVersion;
	}
	
	/**
	 * Same as the three-argument start with no zip info, so the server is asked for the latest
	 * package.
	 */
	public void start(int aTargetVersion, GameCacheFetchListener aListener)
	{
		start(aTargetVersion, null, aListener);
	}
	
	/**
	 * 开始任务，尝试获取资源包
	 * 
	 * @param aTargetVersion 需要新资源包的版本号
	 * @param aListener 资源包获取的结果回调
	 */
	public void start(int aTargetVersion, GameResZipInfo aZipInfo, GameCacheFetchListener aListener)
	{
		// Non-positive targets are stored as 0, meaning any version will do.
		if(aTargetVersion > 0)
		{
			this.targetVersion = aTargetVersion;
		}
		else
		{
			targetVersion = 0;
		}
		// 判断任务状态
		switch(status)
		{
			// A run is active, so the listener joins it; when the package is already at UPDATED
			// the listener is told at once, because that event has already passed.
			case STARTED:
			case INFO_GOT:
			case DOWNLOADED:
			case UNZIPPED:
			case UPDATED:
				// 任务正在进行中，挂载监听器
				if(status == UPDATED && aListener!=null)
				{
					// 资源包已经就绪，直接回调
					Log.d("H5GameResPackage", "notify additional ready");
					aListener.onGameCacheReady(packageData.version);
				}
				Log.d("H5GameResPackage", "attach to exist task");
				addListener(aListener);
				break;
			// Reuses a finished run only when the saved version covers the request, e.g. target 5
			// with saved version 6; target 7 falls through to default and starts a new run.
			case FINISHED:
				// 任务已经完成，若匹配本地版本，则直接回调
				if(packageData!=null  && aTargetVersion <= packageData.version)
				{
					Log.d("H5GameResPackage", "task already finished");
					if(aListener!=null)
					{
						aListener.onTaskFinished(packageData.version);
					}
					break;
				}
			// Covers CREATED and FAILED as well as the fall-through from FINISHED. With bad
			// parameters the handler is still created so the FAILED message reaches the new
			// listener.
			default:
				// case FAILED
				// case CREATED
				// 任务已经失败过，或者尚未开始，重新启动
				addListener(aListener);
				if(!hasValidParams())
				{
					initHandler();
					reportError(INVALID_INPUT_PARAMS);
				}
				else
				{
					startTask(aZipInfo);
				}
				break;
		}
	}
	
	/**
	 * The field changes before the message is posted, so a later status set by the handler thread
	 * is not overwritten. Before initHandler has run, only the status field is updated.
	 */
	void sendStatus(int aStatus)
	{
		status = aStatus;
		
		if(handler!=null)
			handler.obtainMessage(aStatus).sendToTarget();
	}
	
	/**
	 * Sets FAILED, reports 1500 plus the code with the current trail, and posts FAILED carrying
	 * the code in arg1; with no handler only the status and the statistic change.
	 */
	private void reportError(int aErrCode)
	{
		status = FAILED;
		
		GameStatEventInfo statInfo = GameStatEventInfo.createErrorStatEvent(STAT_EVENT_TYPE, 1500+aErrCode);
		statInfo.expand = statusLog;
		statusLog = "";
		GamePlayerStatistics.getInstance().statGameQuality(statInfo);
		
		if(handler!=null)
			handler.obtainMessage(status, aErrCode, 0, null).sendToTarget();
	}
	
	/**
	 * Requires a non-empty appId, a non-empty resName and a context.
	 */
	private boolean hasValidParams()
	{
		if(TextUtils.isEmpty(appId))
			return false;
		
		if(TextUtils.isEmpty(resName))
			return false;
		
		if(context==null)
			return false;
		
		return true;
	}
	
	/**
	 * 检查是否需要更新资源包(保证调用此函数前已经读取了本地资源包的版本信息)
	 * 
	 * @return 若返回true，则表示需要更新，反之表示不需要更新
	 */
	private boolean needsUpdate()
	{
		// Called before download, before unzip and before saving the record, so each stage
		// rechecks that an update is still wanted and that every folder, the url and the MD5 are
		// set. remoteVersion 0 passes the version test here; only -1, meaning no server answer
		// yet, stops it.
		if(!hasValidParams())
			return false;
		
		// 资源包信息数据还未加载成功，认为不需要更新
		if(packageData == null)
			return false;
		
		// 线上资源未就绪
		if(remoteVersion < 0)
			return false;
		
		// 没有更新，返回false
		if(remoteVersion > 0 && remoteVersion <= localVersion)
			return false;
		
		if(TextUtils.isEmpty(sdcardCacheFolder))
			return false;
		
		if(TextUtils.isEmpty(dataCacheFolder))
			return false;
		
		if(TextUtils.isEmpty(tempResFolder))
			return false;
		
		if(TextUtils.isEmpty(tempJsonFolder))
			return false;
		
		if(TextUtils.isEmpty(zipUrl))
			return false;
		
		if(TextUtils.isEmpty(zipMd5))
			return false;
		
		return true;
	}
	
	/**
	 * 初始化本地游戏资源包，读取已有游戏资源包配置
	 */
	void loadLocalPackage()
	{
		// The record path is built by concatenation, so dataCacheFolder has to end with a
		// separator; a missing or unreadable file gives a record with version -1, which also sets
		// localVersion to -1.
		File localJsonFile = new File(dataCacheFolder+resName+".json");
		packageData = loadPackageData(localJsonFile);
		localVersion = packageData.version;
		
		// A file that exists but yields no valid version is deleted, so the next load starts
		// clean.
		if(localVersion < 0 && localJsonFile.exists())
		{
			// 本地版本是无效，但依然存在了文件，那么删除
			GameFileUtils.deleteQuietly(localJsonFile);
		}
	}
	
	/**
	 * 请求最新的小游戏资源包版本信息
	 */
	void requestResInfo()
	{
		// Sends appId, resName and the local version; the answer comes back through the
		// IGameRequestCallback methods near the end of this class, which end in applyZipInfo or
		// reportError.
		H5GameResRequest req = new H5GameResRequest();
		req.appId = appId;
		req.localResVer = localVersion;
		req.resName = resName;
		
		GameWupRequestProxy.requestH5GameRes(req, this);
	}
	
	private void applyZipInfo(GameResZipInfo aZipInfo)
	{
		// dropLocal wipes the on-disk files and record first, so localVersion becomes -1 and any
		// positive remote version is then downloaded.
		if(aZipInfo.dropLocal)
		{
			deleteLocalResources();
		}
		
		remoteVersion = aZipInfo.version;
		zipUrl = aZipInfo.url;
		zipMd5 = aZipInfo.md5;
		
		sendStatus(INFO_GOT);
	}
	
	/**
	 * 保存新的本地json信息文件
	 * @throws JSONException
	 */
	private File saveTempJson() 
			throws JSONException
	{
		// Returns null when no update is wanted or the write fails, and the caller treats null as
		// a failed save. Writing to the temp folder and renaming later leaves the live record
		// untouched when the write fails.
		File newJsonFile = null;
		if(!needsUpdate())
			return newJsonFile;
		
		File tmpFolder = new File(this.tempJsonFolder);
		if(!tmpFolder.exists())
			tmpFolder.mkdirs();
		
		newJsonFile = new File(tmpFolder, resName+".json");
		
		JSONObject newJsonObj = packageData.toJson();
		String jsonStr = newJsonObj.toString();
		byte[] jsonBytes = jsonStr.getBytes();
		
		OutputStream out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(newJsonFile), 4096);
			out.write(jsonBytes);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			newJsonFile = null;
		}
		finally
		{
			if(out!=null)
			{
				// 关闭流
				try {
					out.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		
		return newJsonFile;
	}
	
	/**
	 * 下载zip包到本地缓存目录，失败时报告错误
	 */
	void downloadZip()
	{
		// Same readiness check as the later stages; failing here posts error code
		// UPDATE_FAILED_NOT_READY.
		if(!needsUpdate())
		{
			// 标记更新失败
			reportError(UPDATE_FAILED_NOT_READY);
			return;
		}
		
		File zipDownloadFolder = new File(H5GameCacheManager.getInstance().getZipDownloadFolder());
		if(!zipDownloadFolder.exists())
		{
			// zip包下载目录不存在时，创建目录
			boolean isSucceed = zipDownloadFolder.mkdirs();
			if(!isSucceed)
			{
				reportError(CREATE_ZIP_DOWNLOAD_FOLDER_FAILED);
				return;
			}
		}
		final String downloadUrl = zipUrl;
		if(TextUtils.isEmpty(downloadUrl))
		{
			// 标记更新失败
			reportError(RES_INFO_INVALID_ZIP_URL);
			return;
		}
		// 先判断下载目录中是否存在已经下载好的zip包，检查md5值是否合法，如果合法就直接使用
		final String downloadFolder = H5GameCacheManager.getInstance().getZipDownloadFolder();
		// The name carries the version, e.g. appId g1, resName main and version 7 give
		// g1_main_7.zip, so zips of different versions get different names.
		final String downloadFileName = this.appId+"_"+resName+"_"+remoteVersion+".zip";
		final File zipFile = new File(downloadFolder, downloadFileName);
		// A leftover file is reused only if its MD5 matches; otherwise it is deleted before the
		// next attempt.
		if(zipFile.exists() && zipFile.isFile())
		{
			// 之前的下载的版本还存在
			if(H5GameCacheUtils.checkResFileMd5(zipFile, this.zipMd5))
			{
				// 直接使用已经存在的zip包
				// 设置下载完成标志
				for(GameCacheFetchListener listener : listeners)
				{
					listener.onDownloadFinished();
				}
				
				onZipReady(zipFile.getAbsolutePath());
				return;
			}
			// 本地的文件不能用，删除
			GameFileUtils.deleteQuietly(zipFile);
		}
		
		// 检查其他的缓存
		if(downloadProxy==null)
			downloadProxy = GameBaseFacilityFactory.getInstance().getDownloadProxy();
		// Asks the download proxy whether this url already has a file elsewhere; the callback
		// reuses it only if it is a different file from zipFile, which was already rejected, and
		// its MD5 matches.
		downloadProxy.checkFileDownloaded(
				downloadUrl, 
				new ValueCallback()
				{

					@Override
					public void onReceiveValue(Object aValue)
					{
						onPreviousFileChecked((File) aValue);
					}
					
					public void onPreviousFileChecked(File aFile)
					{
						if(aFile!=null && !zipFile.equals(aFile) && aFile.exists() && aFile.isFile()
								&& H5GameCacheUtils.checkResFileMd5(aFile, zipMd5))
						{
							// 其他版本的文件可用，直接返回
							Log.d("H5GameResPackage", "use previous downloaded file");
							
							for(GameCacheFetchListener listener : listeners)
							{
								listener.onDownloadFinished();
							}
							
							onZipReady(aFile.getAbsolutePath());
						}
						else
						{
							// 都不可用，从网络下载
							// 开始下载
							downloadStartTime = System.currentTimeMillis();
							
							// The download callbacks ignore events whose url differs from
							// this value.
							downloadingUrl = downloadUrl;
							// downloadingUrl is set before starting so the download callbacks
							// accept this download's events; if the proxy refuses to start, the
							// timer is cleared so no download cost is recorded.
							if(!downloadProxy.startDownload(downloadUrl, downloadFileName, downloadFolder, H5GameResPackageTask.this))
							{
								downloadStartTime = 0;
								reportError(DOWNLOAD_FAILED_NOT_STARTED);
							}
						}
					}
					
				});
		
	}
	
	/**
	 * Shared end point of the three ways of getting the zip: it records download time only for a
	 * network download, keeps the path for verifyAndUnzip and posts DOWNLOADED.
	 */
	void onZipReady(String aZipPath)
	{
		if(downloadStartTime > 0)
		{
			GameStatEventInfo statInfo = GameStatEventInfo.createCostStatEvent(STAT_EVENT_TYPE, 0, System.currentTimeMillis()-downloadStartTime);
			GamePlayerStatistics.getInstance().statGameQuality(statInfo);
			
			downloadStartTime = 0;
		}
		
		zipPath = aZipPath;
		
		sendStatus(DOWNLOADED);
	}
	
	/**
	 * 验证zip包，并执行解压缩
	 */
	void verifyAndUnzip()
	{
		// Checks run in the order readiness, path, existence, MD5 and signature, each with its own
		// error code, before anything is unpacked.
		if(!needsUpdate())
		{
			// 标记更新失败
			reportError(UPDATE_FAILED_NOT_READY);
			return;
		}
		if(TextUtils.isEmpty(zipPath))
		{
			reportError(UNZIP_FAILED_EMPTY_PATH);
			return;
		}
		File localZip = new File(zipPath);
		if(!localZip.exists())
		{
			reportError(UNZIP_FAILED_ZIP_NOT_EXIST);
			return;
		}
		// 校验zip包的md5值
		if(!H5GameCacheUtils.checkResFileMd5(localZip, zipMd5))
		{
			reportError(UNZIP_FAILED_MD5_MISMATCH);
			return;
		}
		// 校验zip包的签名数据
		if(!H5GameCacheUtils.checkZipSign(localZip))
		{
			reportError(UNZIP_FAILED_SIGNATURE_MISMATCH);
			return;
		}
		
		int fileCount = 0;
		
		JarFile jarFile = null;
		try
		{
			// Reads the signed manifest to count entries for unzip progress and to collect each
			// file's SHA1. A jar without a manifest yields null here, and the resulting exception
			// is reported as UNZIP_FAILED_READ_MANIFEST.
			jarFile = new JarFile(zipPath);
			Manifest jarManifest = jarFile.getManifest();
			if(jarManifest.getEntries()!=null)
				fileCount = jarManifest.getEntries().size();
			// 解析jar中每个文件的sha1值，保存到packageData中
			collectSha1Digests(jarManifest);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			reportError(UNZIP_FAILED_READ_MANIFEST);
			return;
		}
		finally
		{
			if(jarFile!=null)
			{
				try
				{
					jarFile.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// 执行解压缩操作
		unzipFile(localZip, new File(tempResFolder), fileCount);
	}
	
	/**
	 * Extracts into the temp resource folder, not the live cache. Only after every entry is
	 * written does it set packageData.version to remoteVersion and post UNZIPPED; any exception
	 * posts UNZIP_FAILED instead. aEntryCount is the manifest entry count, used only for progress.
	 */
	private void unzipFile(File aZipFile, File aDestFolder, int aEntryCount)
	{
		// 记录解压开始时间
		unzipStartTime = System.currentTimeMillis();
		
		for(GameCacheFetchListener listener : listeners)
		{
			listener.onStartUnzip();
		}
		
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(aZipFile)));
			ZipEntry ze;
			int count;
			int unzippedCount = 0;
			while((ze = zis.getNextEntry()) != null)
			{
				// Skips entries named ../, META-INF files, and any entry whose resolved path
				// leaves the destination folder.
				if("../".equals(ze.getName()))
				{
					// 跳过名为../的条目
					continue;
				}
				if(ze.isDirectory())
				{
					// 创建目录
					File dirFile = new File(aDestFolder, ze.getName());
					if(!isInsideFolder(aDestFolder, dirFile))
					{
						// 跳过解压目录之外的条目
						continue;
					}
					dirFile.mkdirs();
					continue;
				}
				String name = ze.getName();
				if(TextUtils.isEmpty(name) || name.startsWith("META-INF"))
				{
					continue;
				}
				File extractFile = new File(aDestFolder, name);
				if(!isInsideFolder(aDestFolder, extractFile))
				{
					// 跳过解压目录之外的条目
					continue;
				}
				// 解压文件
				extractFile.getParentFile().mkdirs();
				// A new 32 KB buffer per file. The output is closed in finally, and a read or
				// write error is rethrown so the whole unzip fails.
				byte[] buffer = new byte[32 * 1024];
				OutputStream output = new BufferedOutputStream(new FileOutputStream(extractFile, false), buffer.length);
				try
				{
					while((count = zis.read(buffer)) != -1)
					{
						output.write(buffer, 0, count);
					}
					
					unzippedCount++;
					// 更新解压缩进度
					if(aEntryCount >= 10 && (aEntryCount - unzippedCount) % (aEntryCount / 10) != 0)
						continue;
					
					for(GameCacheFetchListener listener : listeners)
					{
						listener.onUnzipProgress(unzippedCount * 100 / aEntryCount);
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
					throw e;
				}
				finally
				{
					try
					{
						output.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						throw e;
					}
				}
			}
			// 解压缩成功，更新本地信息
			packageData.version = remoteVersion;
			
			// Cost statistic index 1 is unzip time; index 0, sent in onZipReady, is download time.
			GameStatEventInfo statInfo = GameStatEventInfo.createCostStatEvent(STAT_EVENT_TYPE, 1, System.currentTimeMillis()-unzipStartTime);
			GamePlayerStatistics.getInstance().statGameQuality(statInfo);
			
			for(GameCacheFetchListener listener : listeners)
			{
				listener.onUnzipFinished();
			}
			
			// packageData.version was set to remoteVersion above, and commitUpdate requires that
			// match before writing the record.
			sendStatus(UNZIPPED);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			try
			{
				if(zis != null)
					zis.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			// 解压缩失败，标记更新失败
			reportError(UNZIP_FAILED);
		}
		finally
		{
			try
			{
				if(zis != null)
				{
					zis.close();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and adds a trailing separator
	 * so a sibling such as /data/res2 does not count as inside /data/res. Entry a/../../x under
	 * /data/res resolves to /data/x and is rejected. An IOException propagates and fails the
	 * unzip.
	 */
	private static boolean isInsideFolder(File aFolder, File aFile) throws IOException
	{
		String basePath = aFolder.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath += File.separator;
		return aFile.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * 获取jar包中每个资源的sha1值，保存到packageData中
	 * 
	 * @param manifest
	 *            jar包的mainfest文件对象
	 */
	private void collectSha1Digests(Manifest manifest)
	{
		// Manifest entry names become resource paths, and the new hashes merge into the entries
		// left from the older version, so removed files stay listed until removeStaleResources
		// runs.
		Map<String, Attributes> entries = manifest.getEntries();
		Attributes.Name digestName = new Attributes.Name("SHA1-Digest");
		for(String entryName : entries.keySet())
		{
			// resources.list holds the new file list for removeStaleResources and is not itself a
			// resource to verify.
			if("resources.list".equals(entryName))
			{
				continue;
			}
			Attributes entryAttrs = entries.get(entryName);
			if(entryAttrs == null)
			{
				continue;
			}
			String digest;
			// Prefers the standard SHA1-Digest attribute; otherwise it takes the first attribute
			// whose name contains sha1 in any case, and an entry with neither is left out.
			if(entryAttrs.containsKey(digestName))
			{
				digest = entryAttrs.getValue(digestName);
			}
			else
			{
				digest = "";
				Set<Object> attrs = entryAttrs.keySet();
				for(Object attr : attrs)
				{
					if(attr != null && attr instanceof Attributes.Name
							&& attr.toString().toLowerCase().contains("sha1"))
					{
						digest = entryAttrs.getValue((Attributes.Name)attr);
						break;
					}
				}
			}

			if(!TextUtils.isEmpty(digest) && !TextUtils.isEmpty(entryName))
			{
				packageData.resourceHashes.put(entryName, digest);
			}
		}
		// 更新文件path记录集合
		H5GameCacheManager.getInstance().updatePathSet(appId,
				packageData.resourceHashes.keySet());
	}

	/**
	 * 去除过期的文件
	 */
	boolean removeStaleResources()
	{
		// Runs after unzip and before commitUpdate: resources.list in the temp folder is the new
		// package's full file list, and every recorded path not in it is deleted from the sdcard
		// cache. Returns false when there is no record, no list, or reading fails.
		if(packageData == null)
		{
			return false;
		}
		File localResListFile = new File(tempResFolder
				+ "resources.list");
		if(!localResListFile.exists())
		{
			return false;
		}
		try
		{
			// 得到本地的文件列表
			String localResListContent = GameFileUtils
					.readFileContent(localResListFile);
			// Lines are split on LF or CRLF and trimmed, so a list written with either line ending
			// matches.
			String[] localFileList = localResListContent.split("\\r?\\n");
			// 压缩包中最新的文件列表
			Set<String> newResList = new HashSet();
			for(String item : localFileList)
			{
				newResList.add(item.trim());
			}
			// 不在最新列表中的过期资源
			Set<String> staleResSet = new HashSet();
			for(String resItem : packageData.resourceHashes.keySet())
			{
				if(!newResList.contains(resItem))
				{
					staleResSet.add(resItem);
				}
			}
			// 删除过期的文件
			for(String removeResItem : staleResSet)
			{
				File removeResFile = new File(sdcardCacheFolder + removeResItem);
				// A path whose delete reports failure stays in resourceHashes, though it is still
				// dropped from the manager's path set below.
				if(!GameFileUtils.deleteQuietly(removeResFile))
				{
					continue;
				}
				Log.d("H5GameResPackage", "file not in list anymore: " + sdcardCacheFolder + removeResItem);
				/* 删除成功则从资源记录中移除 */
				packageData.resourceHashes.remove(removeResItem);
			}
			// 从路径记录中移除过期的文件
			H5GameCacheManager.getInstance().dropPath(appId, staleResSet);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 更新本地资源文件内容
	 */
	void commitUpdate()
	{
		// unzipFile sets packageData.version to remoteVersion on success, so a mismatch means no
		// finished unzip for this version.
		if(packageData==null || packageData.version!=remoteVersion)
		{
			reportError(UPDATE_RESOURCES_FAILED_INVALID_JSON);
			return;
		}
		
		// 更新sd卡缓存文件
		for(String resItem : packageData.resourceHashes.keySet())
		{
			// Moves only files present in the temp folder; recorded paths with no new copy keep
			// their current files. Paths are joined by concatenation, so both folders need
			// trailing separators.
			File tmpResFile = new File(tempResFolder + resItem);
			if(!tmpResFile.exists())
				continue;
			
			File resFile = new File(sdcardCacheFolder + resItem);
			File resParentFolder = resFile.getParentFile();
			if(!resParentFolder.exists())
				resParentFolder.mkdirs();
			GameFileUtils.renameTo(tmpResFile, resFile);
		}
		
		try
		{
			// The record is written only after the files are moved, and localVersion is raised
			// only when the rename succeeds, so a failed save leaves localVersion at the old
			// value.
			File newJsonFile = saveTempJson();
			if(newJsonFile==null || !newJsonFile.exists())
			{
				// 标记更新失败，终止更新
				reportError(UPDATE_RESOURCES_FAILED_SAVE_TMP_JSON);
				return;
			}
			
			File destFile = new File(dataCacheFolder, resName+".json");
			File destFileParent = destFile.getParentFile();
			if(!destFileParent.exists())
				destFileParent.mkdirs();
			
			boolean renamed = GameFileUtils.renameTo(newJsonFile, destFile);
			if(renamed)
			{
				localVersion = packageData.version;
				sendStatus(UPDATED);
			}
			else
			{
				// 更新最新资源包配置文件失败，终止更新操作
				reportError(UPDATE_RESOURCES_FAILED_SAVE_NEW_JSON);
			}
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
			// 更新最新资源包配置文件失败，终止更新操作
			reportError(UPDATE_RESOURCES_FAILED_SAVE_NEW_JSON);
		}
	}
	
	/**
	 * 检查资源的sha1值是否合法
	 */
	void verifyResources()
	{
		// Files whose SHA1 fails are deleted, but their paths stay in resourceHashes.
		if(packageData==null)
		{
			reportError(VERIFY_FAILED_INVALID_JSON);
			return;
		}
		
		int validCount = 0;
		for(String resItem : packageData.resourceHashes.keySet())
		{
			String resSha1 = packageData.resourceHashes.get(resItem);
			File resFile = new File(sdcardCacheFolder + resItem);
			
			if(resFile.exists() && H5GameCacheUtils.checkResFileSha1(resFile, resSha1))
			{
				validCount++;
				continue;
			}
			Log.d("H5GameResPackage", "sha1 doesn't match: " + resFile.getAbsolutePath());
			GameFileUtils.deleteQuietly(resFile);
		}
		// Integer division: with 7 entries the bar is 3, so 2 good files fail and 3 pass, and an
		// empty record passes. On failure, every resource and the record are removed after FAILED
		// is posted.
		if(validCount < packageData.resourceHashes.size() / 2)
		{
			// sha1校验通过的文件不足总文件数量的一半，清除所有资源
			reportError(VERIFY_FAILED_TOO_MUCH_SHA1_MISMATCH);
			deleteLocalResources();
		}
		else
		{
			// 任务完成
			sendStatus(FINISHED);
		}
	}
	
	/**
	 * Deletes every recorded file and the record, then empties packageData in place and sets
	 * localVersion to -1, so the next run downloads any positive remote version.
	 */
	private void deleteLocalResources()
	{
		if(packageData != null)
		{
			for(String resItem : packageData.resourceHashes.keySet())
			{
				File resFile = new File(sdcardCacheFolder + resItem);
				GameFileUtils.deleteQuietly(resFile);
			}
			File jsonFile = new File(dataCacheFolder, resName +".json");
			GameFileUtils.deleteQuietly(jsonFile);
			
			packageData.clear();
			localVersion = -1;
		}
	}
	
	/**
	 * 读取本地存储json文本信息
	 * 
	 * @param localJsonFile
	 *            本地存储的json文件
	 * @return 返回读取到的小游戏资源信息对象，读取失败时返回空的资源信息对象
	 */
	private GameResPackageData loadPackageData(File localJsonFile)
	{
		// Returns an object in every case, so callers do not null-check it; a missing file leaves
		// version at -1, and a parse error is printed and swallowed.
		GameResPackageData localJsonData = new GameResPackageData();
		if(!localJsonFile.exists() || !localJsonFile.isFile())
		{
			// 文件不存在，或者不是文件
			return localJsonData;
		}
		
		try
		{
			String jsonContent = GameFileUtils.readFileContent(localJsonFile);
			JSONObject jsonObj = new JSONObject(jsonContent);
			localJsonData.fromJson(jsonObj);

			// 更新资源path记录集合
			H5GameCacheManager.getInstance().updatePathSet(appId,
					localJsonData.resourceHashes.keySet());
		}
		catch(Throwable throwable)
		{
			throwable.printStackTrace();
		}
		return localJsonData;
	}
	
	/**
	 * Called from handleMessage on the worker thread after FINISHED or FAILED. Drops all
	 * listeners, deletes the temp JSON and resource folders, clears queued status messages and
	 * quits the looper. It then nulls handler and handlerThread so a later start builds new ones,
	 * and leaves status as it is.
	 */
	void quitHandler()
	{
		listeners.clear();
		
		GameFileUtils.deleteQuietly(new File(tempJsonFolder));
		GameFileUtils.deleteQuietly(new File(tempResFolder));
		
		if(handlerThread!=null)
		{
			try
			{
				handler.removeMessages(CREATED);
				handler.removeMessages(STARTED);
				handler.removeMessages(INFO_GOT);
				handler.removeMessages(DOWNLOADED);
				handler.removeMessages(UNZIPPED);
				handler.removeMessages(UPDATED);
				handler.removeMessages(FAILED);
				handlerThread.getLooper().quit();
				Log.d("H5GameResPackage", "quit handler thread");	
			}
			catch(Throwable ex)
			{
				// 忽略退出线程时的异常，不单独汇报错误
			}
			handler = null;
			handlerThread = null;
		}
	}

	/**
	 * Download callbacks drop events whose url is empty or differs from downloadingUrl.
	 */
	public void onDownloadStart(String url)
	{
		if(TextUtils.isEmpty(url) || !url.equals(downloadingUrl))
			return;

		for(GameCacheFetchListener listener : listeners)
		{
			listener.onStartDownload();
		}
	}

	public void onDownloadProgress(String url, int progress)
	{
		if(TextUtils.isEmpty(url) || !url.equals(downloadingUrl))
			return;

		for(GameCacheFetchListener listener : listeners)
		{
			listener.onDownloadProgress(progress);
		}
	}

	/**
	 * An empty folder or file name, or a missing file, fails the task; otherwise the file goes
	 * through onZipReady, and its MD5 is checked later in verifyAndUnzip.
	 */
	public void onDownloadCompleted(String url, String folder, String fileName)
	{
		if(TextUtils.isEmpty(url) || !url.equals(downloadingUrl))
			return;
		
		if(TextUtils.isEmpty(folder) || TextUtils.isEmpty(fileName))
		{
			reportError(DOWNLOAD_FAILED_PATH_EMPTY);
			return;
		}

		File zipFile = new File(folder, fileName);
		if(!zipFile.exists())
		{
			reportError(DOWNLOAD_FAILED_FILE_NOT_EXIST);
		}
		else
		{
			// 本地文件已经下载好了，抛出下载完成事件
			for(GameCacheFetchListener listener : listeners)
			{
				listener.onDownloadFinished();
			}
			
			onZipReady(zipFile.getAbsolutePath());
		}
	}

	public void onDownloadFailed(String url)
	{
		if(TextUtils.isEmpty(url) || !url.equals(downloadingUrl))
			return;
		
		reportError(DOWNLOAD_FAILED);
	}

	/**
	 * An unavailable service and a failed request both map to RES_INFO_FETCH_FAILED, while a
	 * failed response maps to RES_INFO_RESPONSE_ERR.
	 */
	@Override
	public void onServiceNotAvailable(H5GameResRequest aRequest)
	{
		reportError(RES_INFO_FETCH_FAILED);
	}

	@Override
	public void onRequestFailed(H5GameResRequest aRequest, int aRespCode, String aMsg)
	{
		reportError(RES_INFO_FETCH_FAILED);
	}

	@Override
	public void onResponseFailed(H5GameResRequest aRequest, int aReturnCode, String aMsg)
	{
		reportError(RES_INFO_RESPONSE_ERR);
	}

	/**
	 * Converts the response into GameResZipInfo, the same form start accepts, so both paths
	 * continue in applyZipInfo; a non-zero validFlag asks to drop the local package first.
	 */
	@Override
	public void onReceivedResult(H5GameResRequest aRequest, H5GameResResponse aResponse)
	{
		if(aResponse==null)
		{
			reportError(RES_INFO_EMPTY_RESPONSE);
		}
		else
		{
			GameResZipInfo zipInfo = new GameResZipInfo();
			zipInfo.version = aResponse.newResVer;
			zipInfo.url = aResponse.newResZipUrl;
			zipInfo.md5 = aResponse.newResZipMd5;
			zipInfo.dropLocal = aResponse.validFlag != 0; 
			
			applyZipInfo(zipInfo);
		}
	}
	
	/**
	 * Key for taskInstances: hashCode joins the two names with an underscore, and equals compares
	 * both fields.
	 */
	public static class GameResPackageInfo {
		String appId;
		String resName;
		
		GameResPackageInfo(String aAppId, String aResName)
		{
			this.appId = aAppId;
			this.resName = aResName;
		}
		
		@Override
		public int hashCode()
		{
			String keyStr = appId + "_" + resName;
			return keyStr.hashCode();
		}
		
		@Override
		public boolean equals(Object aObj)
		{
			if(aObj==null || !(aObj instanceof GameResPackageInfo))
				return false;
			
			if(appId==null || resName==null)
				return false;
			
			GameResPackageInfo packageInfo = (GameResPackageInfo) aObj;
			return (appId.equals(packageInfo.appId) && resName.equals(packageInfo.resName));
		}
	}
	
	/**
	 * Zip description from the server or from the caller of start: version, download url, expected
	 * MD5, and whether to wipe local files before updating.
	 */
	public static class GameResZipInfo {
		public int version;
		public String url;
		public String md5;
		public boolean dropLocal;
	}
	
	/**
	 * In-memory form of the saved record: version, -1 when none, and a map from resource path to
	 * SHA1.
	 */
	public static class GameResPackageData {
		int version = -1;
		Map<String, String> resourceHashes = new HashMap();
		
		/**
		 * Writes {"version":n,"resources":[{"path":...,"sha1":...}]} and leaves out entries with
		 * an empty path or hash.
		 */
		JSONObject toJson()
				throws JSONException
		{
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("version", version);
			
			JSONArray resourceArray = new JSONArray();
			for(String resPath : resourceHashes.keySet())
			{
				String resSha1 = resourceHashes.get(resPath);
				if(TextUtils.isEmpty(resPath) || TextUtils.isEmpty(resSha1))
					continue;
				
				JSONObject resItemObj = new JSONObject();
				resItemObj.put("path", resPath);
				resItemObj.put("sha1", resSha1);
				
				resourceArray.put(resItemObj);
			}
			jsonObj.put("resources", resourceArray);
			
			return jsonObj;
		}
		
		void fromJson(JSONObject jsonObj)
				throws JSONException
		{
			// getInt and getJSONArray throw when a key is missing, and loadPackageData catches
			// that. The map is cleared before being refilled, and entries with an empty path or
			// hash are skipped.
			this.version = jsonObj.getInt("version");
			
			JSONArray resourceArray = jsonObj.getJSONArray("resources");
			this.resourceHashes.clear();
			
			for(int i=0; i<resourceArray.length(); i++)
			{
				JSONObject resItemObj = resourceArray.getJSONObject(i);
				String resPath = resItemObj.getString("path");
				String resSha1 = resItemObj.getString("sha1");
				
				if(TextUtils.isEmpty(resPath) || TextUtils.isEmpty(resSha1))
					continue;
				
				resourceHashes.put(resPath, resSha1);
			}
		}

		/**
		 * Used by deleteLocalResources to empty the record in place, keeping the same object that
		 * the task holds.
		 */
		public void clear()
		{
			version = -1;
			resourceHashes.clear();
			
		}
	}

}
