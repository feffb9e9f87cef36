/*
 * Shows a full-screen white loading page: three logo images placed by translation at positions
 * scaled from the screen size, and below them one text row that is either a loading line (status
 * text plus percent, with an optional pause/continue button) or an error line (message plus a
 * retry or close button). mBaseStatus switches between the two rows: setLoadingText moves to
 * GAME_LOADING and setErrorText moves to GAME_ERROR. A GamePlayerProgressCalculator feeds a total
 * percent back through onProgressUpdate, and each update rebuilds the loading line. Layout is
 * always recomputed in the order resetLayoutValues, computeLayoutSizes, then applyTranslations and
 * the two row-position updates, because computeLayoutSizes scales its fields in place.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameApnUtils;
import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.BaseStatus;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.ErrorType;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.LoadingStatus;
import com.tencent.mtt.game.internal.gameplayer.view.menu.ViewCompat;

/**
 * 游戏开始、加载界面，加载游戏引擎插件和基础游戏时显示
 */
public class GamePlayerLoadingView extends GamePlayerLoadingViewBase implements View.OnClickListener, GamePlayerProgressCalculator.IGamePlayerProgressCalculatorListener
{
	public static String TAG = GamePlayerLoadingView.class.getSimpleName();

	/**
	 * Static, so every instance shares it and each constructor overwrites it; it becomes the text
	 * size factor in computeLayoutSizes.
	 */
	protected static float mDensity = 0;
	
	private ImageView logoImage;
	private ImageView loadingLogoImage; //加载logo图片
	private ImageView sloganImage; //标语图片
	private TextView loadingText; //游戏加载文字
	private TextView errorText;
	private TextView retryText; //“重新加载”按钮
	
	/**
	 * 读取资源文件
	 */
	protected final String PLUGIN_IMFORMATION_PARSE_TEXT = GameResUtils.getString("game_player_imformation_parse");
	// 游戏引擎加载
	protected final String PLUGIN_INSTALLING_TEXT = GameResUtils.getString("game_player_plugin_installing");
	protected final String PLUGIN_DOWNLOADING_TEXT = GameResUtils.getString("game_player_plugin_downloading");
	protected final String PLUGIN_LOADING_RETRY_TEXT = GameResUtils.getString("game_player_plugin_loading_retry");
	protected final String PLUGIN_LOADING_PAUSE_TEXT = GameResUtils.getString("game_player_plugin_loading_pause");
	protected final String PLUGIN_LOADING_CONTINUE_TEXT = GameResUtils.getString("game_player_plugin_loading_continue");
	protected final String PLUGIN_LOADING_CLICK_TEXT = GameResUtils.getString("game_player_plugin_loading_click");
	// 运行时游戏加载
	protected final String RUNTIME_GAME_LOADING_TEXT = GameResUtils.getString("game_player_runtime_game_loading");
	protected final String RUNTIME_GAME_INIT_TEXT = GameResUtils.getString("game_player_runtime_game_init");
	protected final String RUNTIME_GAME_LOADING_RETRY_TEXT = GameResUtils.getString("game_player_runtime_game_loading_retry");
	// 空间不足
	protected final String SPACE_NOT_ENOUGHT_TEXT = GameResUtils.getString("game_player_space_not_enough");
	protected final String PLUGIN_LOADING_ERROR_TEXT = GameResUtils.getString("game_player_plugin_loading_error");

	/**
	 * True when a network is available but it is not Wi-Fi; it is read once in the constructor and
	 * not refreshed. It turns off simulated progress at IMFORATION_START and shows the pause
	 * button while downloading.
	 */
	protected boolean mIs3GModel;///< 是否是3G网络
	
	protected GamePlayerProgressCalculator mCalculator;
	/**
	 * Starts at the int default 0, so buildLoadingText shows this total rather than
	 * mCurrentStatusProgress unless onProgressUpdate has delivered -1.
	 */
	protected int mTotalProgress; ///< 总进度百分比
	/**
	 * -1 means no percent for the current stage; PLUGIN_INSTALLING sets it to -1.
	 */
	protected int mCurrentStatusProgress; ///< 当前状态的进度百分比
	protected String mStatusText; ///< 当前状态的文本
	
	/**
	 * Updated from onSizeChanged, which may run before the posted layout runnables read these
	 * values, hence volatile.
	 */
	private volatile int screenWidth;
	private volatile int screenHeight;
	private long startTime;
	private float logoY = 0;
	private float logoX = 0;
	/**
	 * Holds a fraction of the screen until computeLayoutSizes turns it into pixels; the other size
	 * fields below follow the same pattern (heights here are in units of a 1080 reference and are
	 * scaled there).
	 */
	private float logoWidth = 140 / 900f;
	private float logoHeight = 0;
	private float loadingLogoX = 0;
	private float loadingLogoY = 0;
	private float loadingLogoWidth = 355 / 900f;
	private float loadingLogoHeight = 67;
	private float sloganX = 0;
	private float sloganY = 0;
	private float sloganWidth = 0.51296294f;
	private float sloganHeight = 54;
	private float textTopMargin = 0;
	private float textSize = 0;
	private float downloadSizeMb = 0;
	protected LoadingStatus mLoadingStatusPre = LoadingStatus.NONE; ///< 上一个加载状态
	protected LoadingStatus mLoadingStatus = LoadingStatus.NONE;
	protected BaseStatus mBaseStatus = BaseStatus.NONE;
	/**
	 * Set only by the pause button in onClick; setBaseStatus reads it so that returning to
	 * GAME_LOADING does not resume the calculator while the user has paused.
	 */
	private boolean paused; //下载过程中是否被点击暂停
	protected ErrorType mErrorType = ErrorType.NONE;   
	protected StringBuilder mLoadingTextBuilder = new StringBuilder();
	protected String mTipsText;

	
	/**
	 * Receives every click on the retry, loading and pause views, before this view's own handling.
	 */
	private View.OnClickListener clickListener;
	
	protected LinearLayout mLinearLayoutForLoadingText;
	protected LinearLayout mLinearLayoutForErrorRetryText;
	protected TextView mLoadingPauseText; ///< 显示暂停或者继续
	
	private Context context;
	
	/**
	 * Sizes are computed before the views are created, because createLogoViews uses the pixel
	 * sizes for its layout params and addLoadingTextView uses textSize, which is 0 until
	 * computeLayoutSizes runs. The fade-in is posted to the UI thread after all views exist.
	 */
	public GamePlayerLoadingView(Context context)
	{
		super(context);
		this.context = context;
		mDensity = GameDeviceUtils.getDensity();
		screenWidth = GameDeviceUtils.getWidth();
		screenHeight = GameDeviceUtils.getHeight();
		
		startTime = System.currentTimeMillis();
		mIs3GModel = !GameApnUtils.isWifiMode() && GameApnUtils.isNetworkAvailable();
		
		mCalculator = new GamePlayerProgressCalculator(); 
		mCalculator.setListener(this);
		
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.WHITE);
		resetLayoutValues();
		computeLayoutSizes();
		createLogoViews();
		addLoadingTextView(true, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					startFadeInAnimation();
				}
			});
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// Recomputes with the stored screenWidth/screenHeight; the new dimensions arrive later
		// through onSizeChanged.
		super.onConfigurationChanged(newConfig);
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				resetLayoutValues();
				computeLayoutSizes();
				applyTranslations();
				updateLoadingTextPosition();
				updateErrorRetryTextPosition();
			}
		});
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the relayout when the size equals what the view already laid out for, such as the
		// first call after the constructor read the device size.
		if (screenWidth != w || h != screenHeight)
		{
			screenWidth = w;
			screenHeight = h;
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					resetLayoutValues();
					computeLayoutSizes();
					applyTranslations();
					updateLoadingTextPosition();
					updateErrorRetryTextPosition();
				}
			});
		}
	}

	/**
	 * 获取logo和文字的大小以及位置等信息
	 */
	void computeLayoutSizes()
	{
		// Portrait example at 1080x1920: logoX = 174, logoY = 648, logo 168x168; loading logo at x
		// = 174+168+60 = 402, y = 652, size 426x67; slogan at x = 402, y = 652+67+40 = 759, size
		// 554x54; text row top margin 1504. Calling this twice without resetLayoutValues would
		// multiply already-scaled pixel values again.
		if (screenWidth < screenHeight)
		{
			Log.d("LoadingViewSize", "portrait");
			logoX = screenWidth * .16111112f;
			logoY = screenHeight * 0.3375f;
			logoWidth = screenWidth * logoWidth;
			logoHeight = logoWidth;
			
			loadingLogoX = logoX + logoWidth + screenWidth * (50 / 900f);
			loadingLogoY = logoY + screenWidth * (4 / 1080f);
			loadingLogoWidth = screenWidth * loadingLogoWidth;
			loadingLogoHeight = loadingLogoHeight / 1080f * screenWidth;
			
			sloganX = logoX + logoWidth + screenWidth * (50 / 900f);
			sloganY = loadingLogoY + loadingLogoHeight +  screenWidth * (40 / 1080f);
			sloganWidth = screenWidth * sloganWidth;
			sloganHeight = sloganHeight / 1080f * screenWidth;
						
			textTopMargin = screenHeight * 0.78333336f;
			
		}
		else
		{
			// Landscape sizes scale with the height, while horizontal gaps scale with the width.
			// At 1920x1080: logoX = 639, logoY = 384, logo 168x168, loading logo at x = 639+168+60
			// = 867, y = 388, and text top margin 832.
			Log.d("LoadingViewSize", "portrait");
			logoX = screenWidth * 0.3328125f;
			logoY = screenHeight * (384 / 1080f);
			logoWidth = screenHeight * logoWidth;
			logoHeight = logoWidth;
			
			loadingLogoX = logoX + logoWidth + screenWidth * (40 / 1280f);
			loadingLogoY = logoY + screenWidth * (2 / 960f);
			loadingLogoWidth = screenHeight * loadingLogoWidth;
			loadingLogoHeight = loadingLogoHeight / 1080f * screenHeight;
							
			sloganX = logoX + logoWidth + screenWidth * (40 / 1280f);
			sloganY = loadingLogoY + loadingLogoHeight +  screenWidth * (20 / 960f);
			sloganWidth = screenHeight * sloganWidth;
			sloganHeight = sloganHeight / 1080f * screenHeight;
			
			textTopMargin = screenHeight * 0.77037036f;
		}
		
		// textSize is in pixels, so the text views use COMPLEX_UNIT_PX: 12 density-independent
		// units times the device density.
		textSize = 12 * mDensity;
	}
	
	/**
	 * 把布局的大小、位置等信息重置为初始值
	 */
	void resetLayoutValues()
	{
		// Restores the fractions and reference heights that computeLayoutSizes scales in place;
		// textTopMargin and textSize are not reset because computeLayoutSizes assigns them
		// outright.
		logoY = 0;
		logoX = 0;
		logoWidth = 140 / 900f;
		logoHeight = 0;
		
		loadingLogoX = 0;
		loadingLogoY = 0;
		loadingLogoWidth = 355 / 900f;
		loadingLogoHeight = 67;
		
		sloganX = 0;
		sloganY = 0;
		sloganWidth = 0.51296294f;
		sloganHeight = 54;
	}
	
	/**
	 * 创建logo图片的view
	 */
	private void createLogoViews()
	{
		if (context != null)
		{
			logoImage = new ImageView(context);
			loadingLogoImage = new ImageView(context);
			sloganImage = new ImageView(context);
			
			logoImage.setImageDrawable(GameResUtils.getDrawable("game_player_logo"));
			loadingLogoImage.setImageDrawable(GameResUtils.getDrawable("game_player_loading_logo"));
			sloganImage.setImageDrawable(GameResUtils.getDrawable("game_player_loading_slogan"));
			
			// Images start transparent only on API levels where startFadeInAnimation can animate
			// them back to opaque.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				ViewCompat.setAlpha(logoImage, 0.0f);
				ViewCompat.setAlpha(loadingLogoImage, 0.0f);
				ViewCompat.setAlpha(sloganImage, 0.0f);
			}
			applyTranslations();
			// Width and height are fixed here; later relayouts move the images through
			// applyTranslations but do not resize them.
			addView(logoImage, new RelativeLayout.LayoutParams((int) logoWidth, (int) logoHeight));
			addView(loadingLogoImage, new RelativeLayout.LayoutParams((int) loadingLogoWidth, (int) loadingLogoHeight));
			addView(sloganImage, new RelativeLayout.LayoutParams((int) sloganWidth, (int) sloganHeight));
		}
	}
	
	/**
	 * 给logo和标语的view设置位置
	 */
	void applyTranslations()
	{
		// Does nothing until createLogoViews has built the images, so an early configuration
		// change does not fail.
		if(logoImage != null && sloganImage != null && loadingLogoImage != null)
		{
			ViewCompat.setTranslationX(logoImage, logoX);
			ViewCompat.setTranslationY(logoImage, logoY);
			
			ViewCompat.setTranslationX(loadingLogoImage, loadingLogoX);
			ViewCompat.setTranslationY(loadingLogoImage, loadingLogoY);
			
			ViewCompat.setTranslationX(sloganImage, sloganX);
			ViewCompat.setTranslationY(sloganImage, sloganY);
		}
	}
	
	/**
	 * 启动淡入动画（出现）
	 */
	void startFadeInAnimation()
	{
		// Each view animates alpha to 1 over 1000 ms with a linear rate after a 200 ms delay; this
		// expects the logo views and the loading row to exist already.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			logoImage.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alpha(1.0f).setStartDelay(200).start();
			loadingLogoImage.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alpha(1.0f).setStartDelay(200).start();
			sloganImage.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alpha(1.0f).setStartDelay(200).start();
			mLinearLayoutForLoadingText.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alpha(1.0f).setStartDelay(200).start();
		}
		
	}
	
	/**
	 * 更新加载文字的位置
	 */
	void updateLoadingTextPosition()
	{
		// Both text rows are centred horizontally at the same top margin, so only one of them can
		// be attached at a time without overlapping.
		if (loadingText != null)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) textTopMargin;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mLinearLayoutForLoadingText.setLayoutParams(params);
			GameLogUtils.d(TAG, "Text Top Margin: " + params.topMargin + "  mHeight: " + screenHeight);
		}
	}
	
	@Override
	public void removeLoadingTextView()
	{
		GameLogUtils.d(TAG,"removeLoadingTextView");
		if (mLinearLayoutForLoadingText != null)
		{
			if (mLinearLayoutForLoadingText.getParent() != null)
			{
				this.removeView(mLinearLayoutForLoadingText);
			}
		}
	}
	
	/**
	 * Stores the listener instead of registering it on this view, so clicks on the background are
	 * not forwarded; only the child text views that use this as their listener pass clicks on
	 * through onClick.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		clickListener = listener;
	}
	
	void updateErrorRetryTextPosition()
	{
		GameLogUtils.d(TAG,"setErrorRetryTextViewPosition");
		if (mLinearLayoutForErrorRetryText != null)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int) textTopMargin;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mLinearLayoutForErrorRetryText.setLayoutParams(params);
		}
	}
	protected void removeErrorRetryTextView()
	{
		GameLogUtils.d(TAG,"removeErrorRetryTextView");
		// mErrorType is cleared only when the row was actually attached, so getErrorType keeps
		// reporting the error until the row leaves the screen.
		if (mLinearLayoutForErrorRetryText != null)
		{
			if (mLinearLayoutForErrorRetryText.getParent() != null)
			{
				this.removeView(mLinearLayoutForErrorRetryText);
				mErrorType = ErrorType.NONE;
			}
		}
	}
	
	/**
	 * Swaps the loading row for the error row. The message, button and container are created once
	 * and reused; only their texts change. For CPU_UNSUPPORT and SPACE_NOT_ENOUGHT_ERROR the
	 * button reads close, and onClick then does not return to loading by itself.
	 */
	@Override
	public void addErrorRetryTextView(ErrorType errorType)
	{
		removeLoadingTextView();
		mErrorType = errorType;

		if (errorText == null)
		{
			errorText = new TextView(context);
			errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			errorText.setTextColor(Color.rgb(30, 30, 30));
		}
		String buttonText = " 重新加载 ";
		if (errorType == ErrorType.LOAD_ERROR)
		{
			errorText.setText("网络状况不佳，请检查网络");			
		}
		else if(errorType == ErrorType.ENGINEFRAMEWORK_LOAD_ERROR)
		{
			errorText.setText("游戏引擎加载失败");				
		}
		else if(errorType == ErrorType.ERROR_GAME_IMFORATION)
		{
			errorText.setText("游戏信息获取失败");				
		}
		else if(errorType == ErrorType.RUNTIME_GAME_LOADING_ERROR)
		{
			errorText.setText(PLUGIN_LOADING_ERROR_TEXT);				
		}
		else if(errorType == ErrorType.PLUGIN_LOAD_ERROR)
		{
			errorText.setText("游戏引擎加载失败");				
		}
		else if (errorType == ErrorType.CPU_UNSUPPORT)
		{
			errorText.setText("该设备暂不能支持运行本游戏，欢迎体验其它游戏");
			buttonText = " 关闭 ";
		}
		else if (errorType == ErrorType.SPACE_NOT_ENOUGHT_ERROR)
		{
			errorText.setText(SPACE_NOT_ENOUGHT_TEXT);
			buttonText = " 关闭 ";
		}
		else if (errorType == ErrorType.ENGINE_INIT_ERROR)
		{
			errorText.setText("游戏引擎初始化失败 ");
		}
		else
		{
			errorText.setText("加载失败");
		}

		if (retryText == null)
		{
			retryText = new TextView(context);
			retryText.setTextColor(Color.rgb(36, 139, 242));
			retryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Id 0 marks the retry button; onClick uses the ids 0, 1 and 2 to tell the retry,
			// loading text and pause views apart.
			retryText.setId(0);
			retryText.setOnClickListener(this);
		}
		// 每次都按当前错误类型刷新按钮文字
		retryText.setText(buttonText);

		if (mLinearLayoutForErrorRetryText == null)
		{
			mLinearLayoutForErrorRetryText = new LinearLayout(context);
			mLinearLayoutForErrorRetryText.setOrientation(LinearLayout.HORIZONTAL);
			mLinearLayoutForErrorRetryText.addView(errorText);
			mLinearLayoutForErrorRetryText.addView(retryText);
			updateErrorRetryTextPosition();
		}
		// The container is detached by removeErrorRetryTextView, so it is re-added on each later
		// error.
		if (mLinearLayoutForErrorRetryText.getParent() == null)
			this.addView(mLinearLayoutForErrorRetryText);
	}
	
	@Override
	public BaseStatus getBaseType()
	{
		return mBaseStatus;
	}
	@Override
	public ErrorType getErrorType()
	{
		return mErrorType;
	}
	
	@Override
	public LoadingStatus getLoadingType()
	{
		return mLoadingStatus;
	}
	/**
	 * Replaces any error row with the loading row. The row holds the status text (id 1) and the
	 * pause/continue button (id 2), and both are built once and reused.
	 */
	@Override
	public void addLoadingTextView(boolean isCreate, boolean isShowPauseText)
	{
		removeErrorRetryTextView();
		if (mLinearLayoutForLoadingText == null)
		{
			// 第一个， 加载的文字
			mLinearLayoutForLoadingText = new LinearLayout(context);
			mLinearLayoutForLoadingText.setOrientation(LinearLayout.HORIZONTAL);
			loadingText = new TextView(context);
			loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			loadingText.setTextColor(Color.rgb(30, 30, 30));
			loadingText.setOnClickListener(this);
			loadingText.setId(1);
			mLinearLayoutForLoadingText.addView(loadingText);

			// 第二个， 暂停键
			mLoadingPauseText = new TextView(context);
			mLoadingPauseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			mLoadingPauseText.setTextColor(Color.rgb(36, 139, 242));
			mLoadingPauseText.setOnClickListener(this);
			mLoadingPauseText.setId(2);
			mLinearLayoutForLoadingText.addView(mLoadingPauseText);
			updateLoadingTextPosition();
		}
		
		if (mLinearLayoutForLoadingText.getParent() == null)
			this.addView(mLinearLayoutForLoadingText);
	}
	
	

	/**
	 * 设置基本状态
	 * 基本状态有：游戏加载，游戏加载错误
	 */
	@Override
	public void setBaseStatus(BaseStatus status)
	{			
		// On GAME_LOADING, the calculator resumes only if the user has not paused the download. On
		// GAME_ERROR, the calculator is paused and restoreProgress is called before the loading
		// row is removed. mBaseStatus is assigned last, so the checks above still see the previous
		// status.
		if (status == BaseStatus.GAME_LOADING)
		{
			if (!paused)
			{
				mCalculator.resume();
			}
			removeErrorRetryTextView();
			addLoadingTextView(false, true);
			
		}
		else if (status == BaseStatus.GAME_ERROR)
		{
			mCalculator.pause();
			mCalculator.restoreProgress();
			removeLoadingTextView();			
			if (errorText == null)
			{
				errorText = new TextView(context);
				errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				errorText.setTextColor(Color.rgb(30, 30, 30));
			}			
		}
		mBaseStatus = status;
	}

	/**
	 * 根据tips设置游戏引擎加载文字
	 */
	@Override
	public void setTips(String tips)
	{
		// Tips are ignored outside GAME_LOADING; once stored they take precedence over the status
		// text in buildLoadingText until replaced by an empty value.
		if (mBaseStatus == BaseStatus.GAME_LOADING)
		{
			mTipsText = tips;
			buildLoadingText();
		}
	}
	
	/**
	 * 组装游戏引擎下载/加载过程中显示的文字
	 */
	private void buildLoadingText()
	{
		// Example: tips empty, status text "Loading", mTotalProgress 42 gives "Loading(42%)". If
		// mTotalProgress is -1 and mCurrentStatusProgress is 30, it gives "Loading(30%)", and if
		// both are -1 no percent is appended.
		mLoadingTextBuilder.setLength(0);
		
		if (!TextUtils.isEmpty(mTipsText))
		{
			mLoadingTextBuilder.append(mTipsText);
		}
		else
		{
			mLoadingTextBuilder.append(mStatusText);
		}
		
		if (mTotalProgress != -1)
		{
			mLoadingTextBuilder.append("(" + mTotalProgress + "%)");
		}
		else if (mCurrentStatusProgress != -1)
		{
			mLoadingTextBuilder.append("(" + mCurrentStatusProgress + "%)");
		}
		
		if (loadingText != null)
		{
			loadingText.setText(mLoadingTextBuilder.toString());
		}
	}
	
	/**
	 * 展示当前加载过程进度文案，和进度（百分比）
	 */
	@Override
	public void setLoadingText(LoadingStatus status, String params, int progress)
	{	
		// Any loading update first puts the view back into GAME_LOADING, which also swaps the
		// error row for the loading row. Each status branch sets mStatusText, the stage percent,
		// the pause button and the calculator stage, then the text is rebuilt.
		if (startTime == 0)
		{
			startTime = System.currentTimeMillis();
		}
		if (mBaseStatus != BaseStatus.GAME_LOADING)
		{
			GameLogUtils.d(TAG,"changeBasestatus");
			setBaseStatus(BaseStatus.GAME_LOADING);
		}
		GameLogUtils.d(TAG,"setLoadingText " + status + " params " + params + " progress " + progress);
		
		if (status == LoadingStatus.IMFORATION_START)
		{
			removeErrorRetryTextView();
			addLoadingTextView(false, false);			
			mStatusText = PLUGIN_IMFORMATION_PARSE_TEXT;
			mCurrentStatusProgress = 0;
			// 3g状态时，不需要进行模拟进度加载
			if(!mIs3GModel)
			{
				mCalculator.setStatus(1);
			}
		}
		else if (status == LoadingStatus.PLUGIN_LOADING)
		{
			mCalculator.setStatus(3);
			// This is the resume path from onClick, which passes empty params: the button shows
			// the pause label again and the status text stays as it was.
			if (mLoadingStatus == LoadingStatus.PLUGIN_LOADING_PAUSE)
			{
				mLoadingPauseText.setText(PLUGIN_LOADING_PAUSE_TEXT);
			}
			else if (!TextUtils.isEmpty(params))
			{				
				// "$" in the template is replaced with params and "@" with the size from
				// setDownloadSize; while that size is 0, "@" is left in the text.
				String download_text = PLUGIN_DOWNLOADING_TEXT.replace("$", params);
				if(this.downloadSizeMb != 0)
				{
					download_text = download_text.replace("@", String.valueOf(downloadSizeMb));
				}
				mCurrentStatusProgress = progress;
				if (mIs3GModel)
				{
					if (mLoadingPauseText != null)
					{
						mLoadingPauseText.setText(PLUGIN_LOADING_PAUSE_TEXT);
						mLoadingPauseText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (mLoadingPauseText != null)
					{
						mLoadingPauseText.setText("");
						mLoadingPauseText.setVisibility(View.GONE);
					}
				}
				mStatusText = download_text;
			}			
		}
		else if (status == LoadingStatus.PLUGIN_INSTALLING)
		{
			String install_text = PLUGIN_INSTALLING_TEXT;
			if (mLoadingPauseText != null)
			{
				mLoadingPauseText.setText("");
				mLoadingPauseText.setVisibility(View.GONE);
			}
			mCurrentStatusProgress = -1;
			mStatusText = install_text;
		}
		else if (status == LoadingStatus.RUNTIME_GAME_LOADING)
		{
			// Reads the previous stage percent before it is overwritten with this call's progress,
			// so the calculator stage depends on whether the earlier stage reached 100.
			if (mCurrentStatusProgress == 100)
			{
				mCalculator.setStatus(7);
			}
			else
			{
				mCalculator.setStatus(5);
			}
			hidePauseText();
			
			mStatusText = RUNTIME_GAME_LOADING_TEXT;
			mCurrentStatusProgress = progress;
		}
		else if (status == LoadingStatus.PLUGIN_LOADING_PAUSE)
		{
			// No null check is needed because the constructor's addLoadingTextView always creates
			// the button.
			mLoadingPauseText.setText(PLUGIN_LOADING_CONTINUE_TEXT);
		}
		
		// The previous status is kept only on a real change, so repeated updates with the same
		// status do not overwrite it.
		if (mLoadingStatus != status) 
		{
			mLoadingStatusPre = mLoadingStatus;
		}
		mLoadingStatus = status;
		
		buildLoadingText();
	}
	
	/**
	 * 某个过程发生错误时，更新errorText
	 */
	@Override
	public void setErrorText(ErrorType errorType, String package_name)
	{		
		// Enters GAME_ERROR first, which pauses the calculator and removes the loading row, then
		// shows the error row. Types other than the eight listed only change the base status.
		if (mBaseStatus != BaseStatus.GAME_ERROR)
		{
			setBaseStatus(BaseStatus.GAME_ERROR);
		}
		
		GameLogUtils.d(TAG,"setErrorText " + errorType);
		if ( errorType == ErrorType.PLUGIN_LOAD_ERROR)
		{
			addErrorRetryTextView(ErrorType.PLUGIN_LOAD_ERROR);		
		}
		else if (errorType == ErrorType.RUNTIME_GAME_LOADING_ERROR)
		{
			addErrorRetryTextView(ErrorType.RUNTIME_GAME_LOADING_ERROR);
		}
		else if (errorType == ErrorType.SPACE_NOT_ENOUGHT_ERROR)
		{
			addErrorRetryTextView(ErrorType.SPACE_NOT_ENOUGHT_ERROR);
		}
		else if (errorType == ErrorType.ERROR_GAME_IMFORATION)
		{
			addErrorRetryTextView(ErrorType.ERROR_GAME_IMFORATION);
		}
		else if (errorType == ErrorType.ENGINEFRAMEWORK_LOAD_ERROR)
		{
			addErrorRetryTextView(ErrorType.ENGINEFRAMEWORK_LOAD_ERROR);
		}
		else if (errorType == ErrorType.ENGINE_INIT_ERROR)
		{
			addErrorRetryTextView(ErrorType.ENGINE_INIT_ERROR);
		}
		else if (errorType == ErrorType.LOAD_ERROR)
		{
			addErrorRetryTextView(ErrorType.LOAD_ERROR);	
		}
		else if (errorType == ErrorType.CPU_UNSUPPORT)
		{
			addErrorRetryTextView(ErrorType.CPU_UNSUPPORT);
		}
	}
	

	/**
	 * 隐藏开始/暂停文字（因为这个文字只有下载的时候才会出现，非下载情况不应显示）
	 */
	private void hidePauseText()
	{
		if (mLoadingPauseText != null)
			mLoadingPauseText.setVisibility(View.GONE);
	}
	
	/**
	 * 点击事件（包含了点击重新加载，点击暂停继续）
	 */
	@Override
	public void onClick(View view)
	{
		// The external listener runs first, so it still sees the error type and loading status
		// from before this click.
		if (clickListener != null)
		{
			clickListener.onClick(view);
		}
		
		if (view.getId() == 0)
		{
			GameLogUtils.d(TAG,"onRetryLoad");
			// Only these four error types return to loading here; for the other types the external
			// listener decides what happens.
			if(mErrorType == ErrorType.ERROR_GAME_IMFORATION 
					|| mErrorType == ErrorType.LOAD_ERROR 
					|| mErrorType == ErrorType.PLUGIN_LOAD_ERROR 
					|| mErrorType ==  ErrorType.RUNTIME_GAME_LOADING_ERROR )
			{
				setBaseStatus(BaseStatus.GAME_LOADING);
			}
		}
		else if (view.getId() == 2)
		{		
			// 控制暂停或者继续
			GameLogUtils.d("GameEngineLoadingView", "onClick: " + mLoadingStatus);
			if (mLoadingStatus == LoadingStatus.PLUGIN_LOADING)
			{
				// paused is set before setLoadingText, so the setBaseStatus call inside it cannot
				// resume the calculator.
				paused = true;
				setLoadingText(LoadingStatus.PLUGIN_LOADING_PAUSE, "", 0);
				mCalculator.pause();
			}
			else if (mLoadingStatus == LoadingStatus.PLUGIN_LOADING_PAUSE)
			{
				// Cleared before setLoadingText for the same reason; the calculator is then
				// resumed explicitly.
				paused = false;
				setLoadingText(LoadingStatus.PLUGIN_LOADING, "", 0);
				mCalculator.resume();
			}
			
		}
	}
	

	/**
	 * Converts bytes to megabytes rounded to one decimal place, e.g. 5,500,000 bytes gives 5.245
	 * MB, then 52.45 rounds to 52, giving 5.2.
	 */
	@Override
	public void setDownloadSize(float downloadSize)
	{//保留一位小数
		downloadSizeMb = downloadSize / 1024 / 1024;
		downloadSizeMb = Math.round(downloadSizeMb*10)/10.0f;
	}

	/**
	 * Called by the calculator with the overall percent; a value of -1 makes buildLoadingText fall
	 * back to the stage percent.
	 */
	@Override
	public void onProgressUpdate(int newProgress)
	{
		mTotalProgress = newProgress;
		buildLoadingText();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passes a final stage to the calculator when the view leaves the window.
		mCalculator.setStatus(9);
	}

	/**
	 * Children still receive the event, but the result is always true, so every touch counts as
	 * consumed by this view whether or not a child handled it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		super.dispatchTouchEvent(ev);
		return true;
	}
	
}
