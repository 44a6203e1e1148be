/*
 * Container view that owns an AdView, forwards ad lifecycle events to listeners set through
 * GHView, and loads ads through BaseAdapter subclasses via loadNativeSDK. Construction creates the
 * AdView, registers a screen-state receiver and initializes Utils and GHDataGrub, but only when
 * the WebView database is available. Otherwise mAdView stays null, and the methods that check it
 * do nothing. loadNativeSDK invalidates the previous adapter and fetches one from BaseAdapter,
 * falling back to loadFailUrl when none can be built. Touch interception counts clicks and routes
 * native-ad clicks to the adapter, and each window attach resets counters and uploads stats at
 * most once per TIME_SPAN.
 */
package com.mirerio.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import com.mirerio.sdk.data.GHDataGrub;
import com.mirerio.sdk.utils.Logger;
import com.mirerio.sdk.utils.Utils;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class GHAdView extends LinearLayout {
	public enum LocationAwareness {
        LOCATION_AWARENESS_NORMAL,
        LOCATION_AWARENESS_TRUNCATED,
        LOCATION_AWARENESS_DISABLED
    }

    static final String HOST = "ads.adnetwork.example";
    static final String AD_HANDLER = "/getad.php";
    static final String APPINFO_HANDLER = "/appinfo.php?";
    static final String USER_INFO_STATS_HANDLER = "/userinfo.php?type=stats&client=2";
    static final String USER_INFO_STATS_APP_LIST_HANDLER = "/userinfo.php?type=stats_app_list&client=2";
    static final String USER_INFO_AU_START_HANDLER = "/userinfo.php?type=au_start&client=2";
    static final String USER_INFO_AU_STOP_HANDLER = "/userinfo.php?type=au_end&client=2";
    static final int DEFAULT_LOCATION_PRECISION = 6;
    
    private Context mContext;
    private Activity mActivity;
    
    /* GHAdView Parameters */
    
    private LocationAwareness mLocationAwareness;
    private int mLocationPrecision;
    
    protected AdView mAdView;
    /**
     * The adapter currently in use. loadNativeSDK invalidates it before replacing it, and onClick
     * calls it for native ads.
     */
    protected BaseAdapter mAdapter;
    BaseAdapter baseAdapter;
    /**
     * Set once in the constructor from the initial visibility; while it is false, the screen-state
     * receiver returns without acting.
     */
    boolean mIsInForeground;
    boolean isYYView;
    
    /**
     * The delegating accessors below return 0 or null, or do nothing, when mAdView was never
     * created or has been cleared by destroy.
     */
    protected void setAdUnitId(String str) { if (null != mAdView) mAdView.setAdUnitId(str);}
    protected void setTimeout(int timeout) { if (null != mAdView) mAdView.setTimeout(timeout); }
    protected int getAdWidth() { return (null == mAdView) ? 0 : mAdView.getAdWidth(); }
    protected int getAdHeight() { return (null == mAdView) ? 0 : mAdView.getAdHeight(); }
    protected HttpResponse getResponse() {  return (null == mAdView) ? null : mAdView.getResponse(); }
    protected String getResponseString() { return (null == mAdView) ? null : mAdView.getResponseString(); }

    public Activity getActivity(){
    	return mActivity;
    }
    protected void setIsYYView(boolean isYYView){
    	this.isYYView = isYYView;
    }
    /**
     * urlString is not passed on. Listeners receive the GHView container, which is null until
     * setGhView runs.
     */
    protected void adWillLoad(String urlString) {
		if(mOnAdWillLoadListener != null){
			mOnAdWillLoadListener.OnAdWillLoad(ghView);
		}
	}
    protected void adLoaded() {
    	Log.d("GH", "adLoaded");
		if(mOnAdLoadedListener != null){
			mOnAdLoadedListener.OnAdLoaded(ghView);
		}
	}
    public void adFailed() {
		if(mOnAdFailedListener != null){
			mOnAdFailedListener.OnAdFailed(ghView);
		}
	}
    protected void adClosed() {
		if(mOnAdClosedListener != null){
			mOnAdClosedListener.OnAdClosed(ghView);
		}
	}
    protected void adClicked() {
		if(mOnAdClickedListener != null){
			mOnAdClickedListener.OnAdClicked(ghView);
		}
	}
    

    int impressions_sum = 0;
    int clicks_sum = 0;
    /**
     * Cache of adapters keyed by network type, read and filled by BaseAdapter.getAdapterForType,
     * so at most one adapter per type is kept for this view.
     */
    HashMap<Integer,BaseAdapter> adaptersHashMap = new HashMap<Integer, BaseAdapter>();

    private long refresh_time_ms;
    GHView ghView;
    public long getRefreshTimeMilliseconds() {
		return refresh_time_ms;
	}
	protected void setRefreshTimeMilliseconds(long tm) {
		refresh_time_ms = tm;
	}
    protected void setLocationAwareness(LocationAwareness awareness) {
        mLocationAwareness = awareness;
    }

    protected LocationAwareness getLocationAwareness() {
        return mLocationAwareness;
    }

    protected void setLocationPrecision(int precision) {
        // Negative values are clamped to 0, e.g. -3 becomes 0 while 4 stays 4.
        mLocationPrecision = Math.max(precision, 0);
    }

    protected int getLocationPrecision() {
        return mLocationPrecision;
    }

    public GHAdView(Context context) {
        this(context, null);
    }

    /**
     * mActivity is cast from context, so when the WebView database is available the context must
     * be an Activity; BaseAdapter also casts getContext() to Activity for UI-thread work.
     */
    public GHAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mIsInForeground = getVisibility() == View.VISIBLE;
        mLocationAwareness = LocationAwareness.LOCATION_AWARENESS_NORMAL;
        mLocationPrecision = DEFAULT_LOCATION_PRECISION;

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Without an accessible WebView database (e.g. a full cache dir) creating a WebView fails,
        // so the ad view is not set up at all.
        // http://code.google.com/p/android/issues/detail?id=10789
        if (WebViewDatabase.getInstance(context) == null) {
            Logger.e("Disabling GH. Local cache file is inaccessible so GH will fail if we try to create a WebView. Details of this Android bug found at:" +
                    "http://code.google.com/p/android/issues/detail?id=10789");
        } else {
            setScrollbarFadingEnabled(false);

            // Everything in this branch is skipped when the database is missing: mActivity, utils
            // and the receiver stay unset, and destroy then only logs that the receiver was not
            // registered.
            mAdView = new AdView(context, this);

            registerScreenStateBroadcastReceiver();
            mActivity = (Activity)context;
            
            utils = new Utils(context);
            GHDataGrub.init(context);
        }
    }
    /**
     * An instance field, separate from BaseAdapter's static curAdView, and used only through these
     * two accessors.
     */
    View curAdView;
    void setCurAdView(View curAdView) {
    	this.curAdView = curAdView;
    }
    View getCurAdView(){
    	return curAdView;
    }
    /**
     * Must run before adapters are loaded or listeners fire, because both use ghView.
     */
    void setGhView(GHView ghView){
    	this.ghView = ghView;
    }
    // Screen off stops auto refresh of a banner in the foreground (a shake banner keeps it), screen on restarts it.
    private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsInForeground) return;
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (!isYYView) mAdView.setAutorefreshEnabled(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mAdView.setAutorefreshEnabled(true);
            }
        }
    };

    private void registerScreenStateBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mScreenStateReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, e.g.
     * on a second destroy or for a view built without a WebView database.
     */
    private void unregisterScreenStateBroadcastReceiver() {
        try {
            mContext.unregisterReceiver(mScreenStateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.w("screen state receiver was not registered");
        }
    }

    protected void loadAd() {
        if (null != mAdView) {
            mAdView.loadAd();
        }
    }

    /**
     * Records the stop stats and cleans up the AdView before clearing the reference, so later
     * delegating calls do nothing; a second destroy only logs the receiver warning.
     */
    protected void destroy() {
        unregisterScreenStateBroadcastReceiver();
        if (null != mAdView) {
        	mAdView.recordUserInfoStatsAUStop();
        	mAdView.cleanup();
            mAdView = null;
        }
    }

    Utils utils;
    protected void loadFailUrl() {
        if (null != mAdView) {
            mAdView.loadFailUrl();
        }
    }

    /**
     * Needs ghView to be set. When the type is already cached in adaptersHashMap, the same adapter
     * is invalidated and then loaded again.
     */
    protected void loadNativeSDK(HashMap<String, String> paramsHash){
    	if (mAdapter != null) {
            mAdapter.invalidate();
        }        
        mAdapter = BaseAdapter.getAdapterForType(ghView, paramsHash);
        if (mAdapter != null) {
            mAdapter.loadAd();
        } else {
            Log.i("GH", "Couldn't load native adapter. Trying next ad...");
            loadFailUrl();
        }
    }
    
    /**
     * Both the click record and the click listener are skipped once mAdView is null.
     */
    public void registerClick(){
    	if(mAdView!=null){
    		mAdView.registerClick();
    		adClicked();
    	}
    }

    protected void loadHtmlString(String url) {
        if (null != mAdView) {
            mAdView.loadResponseString(url);
        }
    }

    public void trackNativeImpression() {
        Log.d("GH", "Tracking impression for native adapter.");
        if (null != mAdView) {
            mAdView.trackImpression();
        }
    }
    
    // A native SDK has successfully loaded an ad. Schedule a refresh, and notify the developer.
    public void nativeAdLoaded() {
        if (null != mAdView) mAdView.scheduleRefreshTimerIfEnabled();
        adLoaded();
    }
    
    @Override //ViewGroup
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	Log.d("GH", "Detached-----------------");
    }
    
    @Override //ViewGroup
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	Log.d("GH", "Attached++++++++++++++++");
    	// Each attach resets the impression and click counters. Without an AdView it stops here;
    	// otherwise it registers the start and stop stats, then lets uploadUserInfo decide what to
    	// send.
    	impressions_sum = 0;
    	clicks_sum = 0;
    	if (null == mAdView) return;
    	mAdView.registerUserInfoStatsAUStart();
    	mAdView.registerUserInfoStatsAUStop();
    	uploadUserInfo();
    }
    
    // ----- GHAdView state and parameters --- //
    

    protected void setOnAdWillLoadListener(GHView.OnAdWillLoadListener listener) {
		mOnAdWillLoadListener = listener;
	}
	protected void setOnAdLoadedListener(GHView.OnAdLoadedListener listener) {
		mOnAdLoadedListener = listener;
	}
	protected void setOnAdFailedListener(GHView.OnAdFailedListener listener) {
		mOnAdFailedListener = listener;
	}
	protected void setOnAdClosedListener(GHView.OnAdClosedListener listener) {
		mOnAdClosedListener = listener;
	}
	protected void setOnAdClickedListener(GHView.OnAdClickedListener listener) {
		mOnAdClickedListener = listener;
	}
	/**
	 * Each listener stays null until its setter runs, and the matching ad* method does nothing
	 * until then.
	 */
	private GHView.OnAdWillLoadListener mOnAdWillLoadListener;
	private GHView.OnAdLoadedListener mOnAdLoadedListener;
	private GHView.OnAdFailedListener mOnAdFailedListener;
	private GHView.OnAdClosedListener mOnAdClosedListener;
	private GHView.OnAdClickedListener mOnAdClickedListener;

	/**
     * Returns the refresh period in seconds.
     * 
     * @return Refresh period in seconds.
     */
    public int getRefreshTimeSeconds() {
    	// The int cast applies to refresh_time_ms before the division, e.g. 30000 ms gives 30
    	// seconds.
    	return (int)refresh_time_ms / 1000;
    }



    /**
     * Watches touches without consuming them: a down sets pressed, and a later up strictly inside
     * the view counts as a click. The return value is still whatever LinearLayout's interception
     * gives, and a null event returns true.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event == null) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	pressed = true;
            	Log.d("GH", "touch:action_down");
                break;
            case MotionEvent.ACTION_UP:
            	if(pressed){
            		final float x = event.getX();
                	final float y = event.getY();
                	
                	// the event's coordinates are relative to this view
                	final float left = 0;
                	final float top = 0;
                	final float right = getWidth();
                	final float bottom = getHeight();
                	// Bounds are exclusive; on a 320 by 50 view, an up at x 160, y 25 is a click,
                	// while one at x 0 or y 50 is not.
                	if(x>left && x<right && y>top && y<bottom){
            			onClick(event);
                	}
            	}
            	// Cleared on every up, so an up with no new down before it is not counted.
            	pressed = false;
            	break;
            default:
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
    boolean pressed = false;
	boolean isNativeAd = false;
    /**
     * clicks_sum grows for both web and native ads. mAdapter is called without a check, so
     * isNativeAd must be true only while an adapter is set.
     */
    void onClick(MotionEvent event) {
    	clicks_sum++;
		if (isNativeAd){
			Log.i("GH", "native ad clicked");
			mAdapter.onClick();
		}else
			Logger.i("web ad clicked.");
	}
    /**
     * Uses two separate throttles in the preferences. The key luu plus the ad unit id gates the
     * stats and app-list uploads for that unit, and the bare key luu gates the app info upload. A
     * missing key reads as 0, so the first call sends both; after that, each is sent again only
     * once more than TIME_SPAN ms have passed, e.g. a six-day-old timestamp is skipped.
     */
    void uploadUserInfo(){
    	long luu = utils.sp.getLong("luu"+mAdView.getAdUnitId(), 0);
    	long curTime = System.currentTimeMillis();
    	if(curTime - luu > TIME_SPAN){
    		mAdView.registerUserInfoStats();
    		mAdView.registerUserInfoStatsAppList();
   			utils.sp.edit().putLong("luu"+mAdView.getAdUnitId(), curTime).commit();
    	}
    	
    	long luuAppInfo = utils.sp.getLong("luu", 0);
    	if(curTime - luuAppInfo > TIME_SPAN){
    		mAdView.registerAppInfo();
   			utils.sp.edit().putLong("luu", curTime).commit();
    	}
    }
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which fits in an int.
     */
    final static int TIME_SPAN = 7 * 24 * 60 * 60 * 1000;
}
