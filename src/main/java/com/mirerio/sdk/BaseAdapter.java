/*
 * Base for ad network adapters that load an ad through another SDK and place its view inside a
 * GHView container. getAdapterForType reads the numeric network type from a parameter map and
 * returns the adapter cached for that type in the GHAdView's adaptersHashMap. If none is cached,
 * it resolves the type to a class name, loads that class by reflection, invokes its (GHView,
 * String) constructor and caches the result. Subclasses report results through receiveAd,
 * failedReceiveAd and click, which change the container's children on the UI thread and forward to
 * GHAdView. curAdView is static, so every adapter instance shares it.
 */
package com.mirerio.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.mirerio.sdk.utils.Logger;
import com.mirerio.sdk.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class BaseAdapter {

	/**
	 * Holds the last view passed to addView by any adapter; because it is static, each call
	 * overwrites the view stored by any earlier adapter.
	 */
	static View curAdView = null;
	protected String adName;
	protected GHAdView mGHView;
	protected GHView ghView;
	public abstract void onClick();
	protected String mParams;
	/**
	 * Filled by loadAd from mParams split on the literal separator |;|, e.g. "a|;|b" gives {"a",
	 * "b"}; it stays null until loadAd runs with mGHView set.
	 */
	protected String[] keys;
	int curHashCode;
	/**
	 * Does nothing at all when mGHView is null, so keys is then left unset.
	 */
	public void loadAd() {
		if(mGHView != null) {
			Logger.i(adName + " loading...");
			keys = mParams.split("\\|;\\|");
			return;
		}
	}
	
	public void invalidate() {
		Logger.i(adName + " invalidate.");
	}
	
	/**
	 * Maps ten Utils type constants to fully qualified adapter class names; a type without an
	 * entry here can never be turned into an adapter.
	 */
	private static final HashMap<Integer, String> sAdapterMap;
	static
	{
		sAdapterMap = new HashMap<Integer, String>();
		sAdapterMap.put(Utils.TYPE_ADMOB, "com.mirerio.sdk.adapters.AdmobAdapter");
		sAdapterMap.put(Utils.TYPE_ADWO, "com.mirerio.sdk.adapters.AdwoAdapter");
		sAdapterMap.put(Utils.TYPE_DOMOB, "com.mirerio.sdk.adapters.DomobAdapter");
		sAdapterMap.put(Utils.TYPE_SMARTMAD, "com.mirerio.sdk.adapters.SmartmadAdapter");
		sAdapterMap.put(Utils.TYPE_VPON, "com.mirerio.sdk.adapters.VponAdapter");
		sAdapterMap.put(Utils.TYPE_WOOBOO, "com.mirerio.sdk.adapters.WoobooAdapter");
		sAdapterMap.put(Utils.TYPE_WIYUN, "com.mirerio.sdk.adapters.WiyunAdapter");
		sAdapterMap.put(Utils.TYPE_YOUMI, "com.mirerio.sdk.adapters.YoumiAdapter");
		sAdapterMap.put(Utils.TYPE_INMOBI, "com.mirerio.sdk.adapters.InmobiAdapter");
		sAdapterMap.put(Utils.TYPE_BAIDU, "com.mirerio.sdk.adapters.BaiduAdapter");
	}
	
	/**
	 * Reaches the GHAdView through ghView.ghAdView and then the container back through that
	 * GHAdView's ghView field, so both links must already be set. Reflection calls subclass
	 * constructors with only (GHView, String), so each subclass passes its own name here.
	 */
	public BaseAdapter(GHView ghView, String params, String name) {
		this.mGHView = ghView.ghAdView;
		this.ghView = mGHView.ghView;
		this.mParams = params;
		this.adName = name;
	}
	
	/**
	 * Places the view centered at full width and wrapped height, but only if it has no parent,
	 * since adding a view that already has a parent would throw.
	 */
	protected void addView(View view){
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        curAdView = view;
        if(view.getParent() == null) ghView.addView(view,layoutParams);
	}
	
	protected static View getCurAdView() {
		return curAdView;
	}
	
	/**
	 * For a view whose id equals the SMARTMAD type constant, children with other ids are removed
	 * one by one, and the container is cleared only when another child with that id exists and
	 * there are more than three children. Any other view always clears the container and is added
	 * afterwards. A null view only logs an error.
	 */
	protected void receiveAd(View adView){
		Logger.i(adName+" load succeeded.");
		boolean removeAll = false;
		if(adView != null){
			if(adView.getId() == Utils.TYPE_SMARTMAD){
				// Walks from the last child down. Each removal is posted to the UI thread, so the
				// index captured here refers to the child list as it was during the loop.
				for(int i = ghView.getChildCount() - 1; i >= 0; i--){
					if(ghView.getChildAt(i).getId()==
							Utils.TYPE_SMARTMAD && ghView.getChildCount()>3){
						removeAll = true;
						
					}else if(ghView.getChildAt(i).getId()!=
							Utils.TYPE_SMARTMAD){
						// The index is copied into a final local because the anonymous Runnable
						// can capture only final variables.
						final int tempIndex = i;
						((Activity)mGHView.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								ghView.removeViewAt(tempIndex);
							}
						});
					}
				}
			}else{
				removeAll = true;
			}
			
			// Clearing and adding are posted together, so the new view is added only after
			// removeAllViews, and the change happens on the UI thread where views may be modified.
			if(removeAll){
				((Activity)mGHView.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						if(ghView.getChildCount()>0){
							Logger.i("ghView.removeAllViews()=======>"+ghView.getChildCount());
							ghView.removeAllViews();
							Logger.i("ghView.removeAllViews()=======>"+ghView.getChildCount()+"..........");
						}
						ghView.setVisibility(View.VISIBLE);
						adView.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT
						);
						layoutParams.gravity = Gravity.CENTER;
						ghView.addView(adView,layoutParams);
					}
				});
			}
			
			// These run on the calling thread, so the refresh schedule, loaded listener and
			// impression are recorded even before the posted UI work has run.
			mGHView.nativeAdLoaded();
			mGHView.trackNativeImpression();
			Logger.i(adName+" OK .");
		}else{
			Logger.e(adName+" succeeded .but cann't add "+adName+" . GHView null");
		}
	}
	
	
	
	/**
	 * Removes every child whose id matches adView's id, then asks GHAdView to load the fail URL so
	 * another ad can be tried. adView's id is read for each child, so adView must be non-null
	 * whenever the container has children.
	 */
	protected void failedReceiveAd(View adView) {
		Logger.i(adName+" failed. Trying another");
		if(mGHView != null){
			for(int i = ghView.getChildCount() - 1; i >= 0; i--){
				if(ghView.getChildAt(i).getId()==
						adView.getId()){
					final int tempIndex = i;
					((Activity)mGHView.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							ghView.removeViewAt(tempIndex);
						}
					});
				}
			}
			mGHView.loadFailUrl();
		}else{
			Logger.e("Cann't reload "+adName+" . GHView null");
		}
	}
	

	/**
	 * GHAdView.registerClick records the click and notifies the click listener only while its
	 * AdView exists.
	 */
	protected void click() {
		Logger.i(adName+" clicked.");
		if(mGHView != null){
			mGHView.registerClick();
		}
	}
	
	/**
	 * Returns null when the G-NetworkType entry or ghView is missing, or when the type has no
	 * mapped or loadable class. A cached adapter for the same type is returned as is, without
	 * reading G-NetworkKeys again. An unparsable type leaves type null, and the lookups continue
	 * with a null key.
	 */
	public static BaseAdapter getAdapterForType(GHView ghView,HashMap<String, String> paramsHash){
		String typeStr = paramsHash.get("G-NetworkType");

	    if(typeStr == null || ghView == null){
	        return null;
	    }

	    Log.i("GH", "Loading native adapter for type: " + typeStr);
	    
	    Integer type = null;
	    try {
	    	type = new Integer(typeStr);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		BaseAdapter nativeAdapter = null;
	    try{
	    	nativeAdapter = ghView.ghAdView.adaptersHashMap.get(type);
	    	if(nativeAdapter!=null) return nativeAdapter;
	    }catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	    Class<?> nativeAdapterClass = BaseAdapter.classForAdapterType(paramsHash);
	    if(nativeAdapterClass == null){
	        return null;
	    }

	    
	    @SuppressWarnings( "unchecked" )
		Class<?>[] classes = new Class[2];
	    classes[0] = GHView.class;
	    classes[1] = String.class;

	    Object[] nativeAdapterConstructorParams = new Object[2];
	    nativeAdapterConstructorParams[0] = ghView;
	    nativeAdapterConstructorParams[1] = paramsHash.get("G-NetworkKeys");

	    try {
	        // The subclass needs a public constructor taking exactly (GHView, String). Any
	        // reflection failure is logged, null is returned and nothing is cached, so a later
	        // call tries again.
	        Constructor<?> nativeAdapterConstructor = nativeAdapterClass.getConstructor(classes);
	        nativeAdapter = (BaseAdapter) nativeAdapterConstructor.newInstance(nativeAdapterConstructorParams);
	        ghView.ghAdView.adaptersHashMap.put(type,nativeAdapter);
	    } catch (Exception e) {
	        e.printStackTrace();
	    	Logger.d("Couldn't create native adapter for type: " + typeStr);
	    }

	    return nativeAdapter;
	}
	
	/**
	 * The result depends only on type; paramsHash does not affect the lookup.
	 */
	private static String classStringForAdapterType(Integer type, HashMap<String, String> paramsHash){
	    return sAdapterMap.get(type);
	}

	/**
	 * Parses the type again from the map, then returns null with a log message either when
	 * sAdapterMap has no name for it or when the named class cannot be loaded.
	 */
	private static Class<?> classForAdapterType(HashMap<String, String> paramsHash){
		String typeStr = paramsHash.get("G-NetworkType");
	    Class<?> nativeAdapterClass = null;
	    Integer type = null;
	    try {
	    	type = new Integer(typeStr);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
	    
	    String nativeAdapterClassString = BaseAdapter.classStringForAdapterType(type,paramsHash);

	    if(nativeAdapterClassString == null){
	        Logger.d("Couldn't find a handler for this ad type: "+ typeStr +". GH for Android does not support it at this time.");
	        return null;
	    }

	    try {
	        nativeAdapterClass = Class.forName(nativeAdapterClassString);
	    } catch (ClassNotFoundException e) {
	    	Logger.d("Couldn't find " + nativeAdapterClassString + "class. Make sure the project includes the adapter library for "+nativeAdapterClassString+" from the extras folder");
	        return null;
	    }

	    return nativeAdapterClass;
	}
}
