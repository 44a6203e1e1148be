package com.mirerio.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mirerio.sdk.data.GHDataGrub;
import com.mirerio.sdk.http.GHHttpClient;
import com.mirerio.sdk.utils.Logger;
import com.mirerio.sdk.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends WebView {
	private String mAdUnitId;
    private String mKeywords;
    private Location mLocation;
    private String mUrl;
    private HttpResponse mResponse;
    private String mResponseString;
    private String mClickthroughUrl;
    private String mRedirectUrl;
    private String mFailUrl;
    private String mImpressionUrl;
    private int mTimeoutMilliseconds = -1;
    private String mUserAgent;
    
    private boolean mAutorefreshEnabled;
    
     WebView newAdView;
 
    static final long CACHE_MAX_SIZE = 1000 * 1000;
    
    private int style_width;
    private int style_height;
    private int style_bClose;

    
    private int appear_type;
    private int appear_margin;
    
    private int refresh_type;
    
    
    private String refreshTypeValue;
    
    String adUrl;
    String adId;
    long adUpdateTime;
    
    
    final int ADTYPE_NORMAL = 1;
    final int ADTYPE_CUSTOM = 2;
    final int ADTYPE_BRAND = 3;
    final int ADTYPE_NONE = -1;
    int adType;
    
    private Handler mHandler = new Handler();
    boolean hasInit = false;
    
    String userInfoStatsAUStart_SID;
    
    private GHAdView mGhAdView;
    
    private class AdWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdView adView = (AdView)view;
            if (url.startsWith("guohe://")) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                
                if (host.equals("finishLoad")) {
                    adView.pageFinished();
                } 
                else if (host.equals("close")) {
                    adView.pageClosed();
                } 
                else if (host.equals("failLoad")) {
                    adView.loadFailUrl();
                } 
                else if (host.equals("custom")) {
                    adView.handleCustomIntentFromUri(uri);
                }
            } 
            else if (url.startsWith("tel:") || 
                    url.startsWith("voicemail:") || 
                    url.startsWith("sms:") || 
                    url.startsWith("mailto:") || 
                    url.startsWith("geo:") || 
                    url.startsWith("google.streetview:") || 
                    url.startsWith("appstoreconnect:")
                    ) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.v("Could not handle intent with URI: " + url + 
                        ". Is this intent unsupported on your phone?");
                }
            } else {
            	//发生广告点击，调用父类
            	mGhAdView.adClicked();
                
                // send register click request
                registerClick();
                
                showBrowserAfterFollowingRedirectsForUrl(url);
            }
            
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AdView adView = (AdView)view;
            String redirectUrl = adView.getRedirectUrl();
            if (redirectUrl != null && url.startsWith(redirectUrl)) {
                view.stopLoading();
                showBrowserAfterFollowingRedirectsForUrl(url);
            } 
        }
    } 

    private class LoadClickedUrlTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String startingUrl = urls[0];
            URL url;
            try {
                url = new URL(startingUrl);
            } catch (MalformedURLException e) {
                String urlStr = "";
                if (startingUrl.startsWith("market://")) urlStr = startingUrl;
                return urlStr;
            }

            HttpURLConnection connection = null;
            String urlStr = url.toString();

            Set<String> redirectLocations = new HashSet<String>();
            redirectLocations.add(urlStr);
                    
            try {
                while (true) {
                    int statusCode;
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                    	connection.setRequestProperty("User-Agent", mUserAgent);
                        connection.setInstanceFollowRedirects(false);
                        statusCode = connection.getResponseCode();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            // Success--this URL doesn't redirect
                            connection.disconnect();
                            return urlStr;
                        }
                        if (!isStatusCodeForRedirection(statusCode)) {
                            // non-redirect, non-success response
                            return urlStr;
                        }

                        // get the url to 'redirect' to
                        urlStr = connection.getHeaderField("location");
                        connection.disconnect();

                        // add the location to the set so that we can detect redirect cycles
                        boolean wasAdded = redirectLocations.add(urlStr);

                        // That's already in there--we must be in a redirect cycle
                        if (!wasAdded) {
                            Logger.d("Click redirect cycle detected -- will show blank.");
                            return "";
                        }
                        url = new URL(urlStr);
                    } catch (IOException e) {
                        // after a connection failure only a market link is still shown
                        if (urlStr != null && urlStr.startsWith("market://")) return urlStr;
                        return "";
                    }
                    // Continue through redirection
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private boolean isStatusCodeForRedirection(int statusCode) {
            return statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                   statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                   statusCode == HttpStatus.SC_TEMPORARY_REDIRECT ||
                   statusCode == HttpURLConnection.HTTP_SEE_OTHER;
        }

        protected void onPostExecute(String uri) {
            if (uri == null || uri.equals("")) {
                uri = "about:blank";
            }
            Logger.v("Final URI to show in browser: " + uri);

            Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                getContext().startActivity(actionIntent);
            } catch (ActivityNotFoundException e) {
                String dataString = actionIntent.getDataString();
                if (dataString.startsWith("market://")) {
                    Logger.w("Could not handle market action: " + dataString + ". Perhaps you're running " +
                            "in the emulator, which does not have the Android Market?");
                } else {
                    Logger.w("Could not handle intent action: " + dataString);
                }

                // fall back to a blank page
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
                } catch (ActivityNotFoundException e2) {
                    Logger.w("Could not show a blank page either");
                }
            }
        }
    }
 

    public AdView(Context context, GHAdView adViewGH) {
        super(context);
        mGhAdView = adViewGH;
        mAutorefreshEnabled = true;
       
        initSetting(this);
        
        setWebViewClient(new AdWebViewClient());
    }
    void initSetting(WebView wv)
    {
    	wv.setHorizontalScrollBarEnabled(false);
         wv.setHorizontalScrollbarOverlay(false);
         wv.setVerticalScrollBarEnabled(false);
         wv.setVerticalScrollbarOverlay(false);
         wv.getSettings().setSupportZoom(false);
         
         mUserAgent = wv.getSettings().getUserAgentString();
         wv.getSettings().setJavaScriptEnabled(true);
         wv.getSettings().setPluginsEnabled(true);
         
         wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
         wv.setBackgroundColor(Color.TRANSPARENT);
         
       wv.addJavascriptInterface(new Object() { @JavascriptInterface public void pagefinished() { mHandler.post(new Runnable() { public void run() { pageFinished(); } });  } }, "external");
    }
    
   
    private void pageFinished() {
       mGhAdView.ghView.setIsLoading(false); 
                         trackImpression();
                         scheduleRefreshTimerIfEnabled();
                mGhAdView.adLoaded();
                
                if(adType != ADTYPE_NORMAL && !hasInit)
                {
                	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
                	mGhAdView.addView(this, lp) ;  //add a webView to the container
                	hasInit = true;
                }
              
           
    } 
    
    private void pageFailed() {
    	Logger.i("Ad failed to load.");
        
    	mGhAdView.ghView.setIsLoading(false);
        scheduleRefreshTimerIfEnabled();
        mGhAdView.adFailed();
    } 
    
    private void pageClosed() {
    	mGhAdView.adClosed();
    } 
    
    
    private void handleCustomIntentFromUri(Uri uri) {
        	mGhAdView.adClicked();
            
            String action = uri.getQueryParameter("fnc");
            String adData = uri.getQueryParameter("data");
            Intent customIntent = new Intent(action);
            if (adData != null) {
                customIntent.putExtra(EXTRA_AD_CLICK_DATA, adData);
            }
            try {
                getContext().startActivity(customIntent);
            } catch (ActivityNotFoundException e) {
                Logger.w("Could not handle custom intent: " + action + 
                           ". Is your intent spelled correctly?");
            }
    }
        
    private void showBrowserAfterFollowingRedirectsForUrl(String url) {
            new LoadClickedUrlTask().execute(url);
    }
    static final String EXTRA_AD_CLICK_DATA = "com.gh.intent.extra.AD_CLICK_DATA";



    public void loadAd() {
        if (mAdUnitId == null) {
            Logger.e("AdUnitId is null for this view. " + 
              "You may have forgotten to call setAdUnitId().");
            return;
        }
        if (mLocation == null) {
            mLocation = getLastKnownLocation();
        }
        
        //build the adUrl
        adUrl = generateAdUrl();
        
        Logger.v("广告链接："+adUrl);
         
        mGhAdView.adWillLoad(adUrl);
        loadUrl(adUrl);
    }

    private Location getLastKnownLocation() {
        GHAdView.LocationAwareness locationAwareness = mGhAdView.getLocationAwareness();
        int locationPrecision = mGhAdView.getLocationPrecision();
        Location lastKnownLocation = null;
        
        if (locationAwareness == GHAdView.LocationAwareness.LOCATION_AWARENESS_DISABLED) {
            return lastKnownLocation;
        }
        
        
        /*
         * Take the most recent of the GPS and network locations,
         * or none at all.
         */
        LocationManager lm = (LocationManager)this.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = null;
        try {
            gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.d("GH", "Failed to retrieve location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Log.d("GH", "Failed to retrieve location: device has no GPS provider.");
        }
        
        Location networkLocation = null;
        try {
            networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.d("GH", "Failed to retrieve location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Log.d("GH", "Failed to retrieve location: device has no network provider.");
        }
        
        if (gpsLocation == null && networkLocation == null) {
            return lastKnownLocation;
        }
        
        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                lastKnownLocation = gpsLocation;
            } else {
                lastKnownLocation = networkLocation;
            }
        } else if (gpsLocation != null) {
            lastKnownLocation = gpsLocation;
        } else {
            lastKnownLocation = networkLocation;
        }
        
        
        if (locationAwareness == GHAdView.LocationAwareness.LOCATION_AWARENESS_TRUNCATED) {
            double latitude = lastKnownLocation.getLatitude();
            latitude =
                    BigDecimal.valueOf(latitude).setScale(locationPrecision, BigDecimal.ROUND_HALF_DOWN)
                            .doubleValue();
            
            lastKnownLocation.setLatitude(latitude);
            
            double longitude = lastKnownLocation.getLongitude();
            longitude =
                    BigDecimal.valueOf(longitude).setScale(locationPrecision, BigDecimal.ROUND_HALF_DOWN)
                            .doubleValue();
            
            lastKnownLocation.setLongitude(longitude);
        }
        
        return lastKnownLocation;
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            super.loadUrl(url);
        } else if (mGhAdView.ghView.isLoading()) {
            Log.i("GH", "Already loading an ad for " + mAdUnitId + ", wait to finish.");
        } else {
            mUrl = url;
            mGhAdView.ghView.setIsLoading(true);

            new LoadUrlTask().execute(mUrl);
        }
    }
    
    private class LoadUrlTask extends AsyncTask<String, Void, LoadUrlTaskResult> {
    	private Exception error;
    	
    	protected LoadUrlTaskResult doInBackground(String... urls) {
    		LoadUrlTaskResult result = null;
        	try {
        		result = loadAdFromNetwork(urls[0]);
        		
        		if (null == result) {
        			Logger.i("load url task : result null");
        		}
        	}
        	catch (Exception e) {
        		this.error = e;
        		Logger.e("load url task error");
        		
        		e.printStackTrace();
        	}
	    	
	        return result;
	    }
	
	    protected void onPostExecute(LoadUrlTaskResult result) {
	    	if (this.error != null || result == null) {
	    		mGhAdView.setRefreshTimeMilliseconds(MINIMUM_REFRESH_TIME_MILLISECONDS);//try again in 20 seconds
	        	AdView.this.pageFailed();
	    	}
	    	else {
	    		if (null != result) {result.execute();}	    		
	    	}
	    }
    }
	
    private LoadUrlTaskResult loadAdFromNetwork(String url) throws Exception {
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("User-Agent", mUserAgent);
        HttpClient httpclient = getAdViewHttpClient();
        mResponse = httpclient.execute(httpget);
        
        if (mResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Logger.e("GH server returned invalid response.");
            throw new Exception("GH server returned invalid response.");
        }
                
        Header atHeader = mResponse.getFirstHeader("G-AdType");
        if (atHeader == null || atHeader.getValue().equals("clear")) {
            Logger.i("GH server returned no ad.");
            throw new Exception("GH server returned no ad.");
        }
        
        /*
         * Configure the view for interaction using the response headers.
         */
        configureAdViewUsingHeadersFromHttpResponse(mResponse);
        mGhAdView.ghView.mHandler.sendEmptyMessage(GHView.CHANGE_UI);
        if(atHeader.getValue() != null && !atHeader.getValue().trim().equals(""))
        	adType = Integer.valueOf(atHeader.getValue());
        else
        	adType = ADTYPE_NONE;
        
        Logger.i("Ad type :                  " + adType);
        if(adType == ADTYPE_NORMAL){
        	mGhAdView.isNativeAd = true;
        	Log.i("GH","Loading native ad");
        	
        	Header ntHeader = mResponse.getFirstHeader("G-NetworkType");
        	Header nkHeader = mResponse.getFirstHeader("G-NetworkKeys");
        	
        	HashMap<String,String> paramsHash = new HashMap<String,String>();
        	paramsHash.put("G-NetworkType", ntHeader.getValue());
        	paramsHash.put("G-NetworkKeys", nkHeader.getValue());
        	
        	mGhAdView.ghView.setIsLoading(false);
        	
        	return new LoadNativeAdTaskResult(paramsHash);
        }
        else{
        	if (adType == ADTYPE_CUSTOM)
        		Logger.i("Performing custom event.");
        	else if(adType == ADTYPE_BRAND)
        		Logger.i("Loading html ad");
        	else if(adType == ADTYPE_NONE){
        		Logger.i("server result: ADTYPE_NONE. no ad will load.");
        		return null;
        	} 
        	
        	mGhAdView.isNativeAd = false;

        	String ret = loadDataFromCacheElseNetWork(mResponse);
        	return (ret == null) ? null : new LoadHtmlAdTaskResult(ret);
        }
    }
    
    String loadDataFromCacheElseNetWork(HttpResponse resp) throws IllegalStateException, IOException{
    	String ret = getDataFromSDCard();
    	if(ret == null)
    		ret = getDataFromNetWork();

    	return ret;
    }
    
    
    String getDataFromSDCard() throws IOException
    {
    	String ret = null;
    	String cacheDirPath = Utils.getCacheDir();
		Logger.i("CACHE_DIR_PATH:" + cacheDirPath);//debug
    	// has the SDcard ?
    	if(cacheDirPath != null && isCacheFileName(adId+"_"+adUpdateTime))
    	{
    		ArrayList<String> fileNameList = getFileNameList();
    		String fileName;
    		//iterate the file name list to find one, then update
    		for(Iterator<String> it = fileNameList.iterator(); it.hasNext();)
    		{
    			fileName = it.next();
    			if(fileName.startsWith(adId+"_"))//found
    			{
    				if(fileName.equals(adId+"_"+adUpdateTime))//has a local cache available
    				{
    					Logger.d("Found a cache file for this ad id and available, load from local!");
    					//just update ad by read cache from SDCard
        				File sdfile = new File(cacheDirPath + fileName);
    	            	FileInputStream fis = new FileInputStream(sdfile);// read the cached ad data into memory
    	            	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	            	byte[] b = new byte[4096];
    	            	for (int n; (n = fis.read(b)) != -1;) {
    	                 out.write(b, 0, n);
    	               }
    	            	fis.close();
    	            	ret = out.toString("UTF-8");
    				}
    				else
    				{
    					Logger.d("Found a cache file for this ad id, but has expired, deleting this file");
    					if(isCacheFileName(fileName))
    						deleteFileWithName(cacheDirPath+fileName);
    					//update the file list
    					fileNameList.remove(fileName);
    					updateFileList(fileNameList);
    				}
    				
    				return ret;//has found the file or not, no matter what, return here
    			}
    		}
    		Logger.i("No cache for this ad id");

    	}
    	
    	return ret;
    }
    
    boolean checkCache()//if the cache dir's partition is larger than CACHE_MAX_SIZE, delete all the files in the dir
    {
    	
    	File dir = new File(Utils.getCacheDir());
    	if(dir.getTotalSpace() > CACHE_MAX_SIZE)
    	{
    		File [] list= dir.listFiles();
    		for(File f: list)
    			f.delete();
    		
    		return true;
    	}
    	return true;
    }
    
    boolean updateFileList(ArrayList<String> nameList) throws IOException
    {
    	boolean rst = false;
    	FileOutputStream fos = new FileOutputStream(Utils.getCacheDir()+"0820");
    	
    	for(String str:nameList)
    		fos.write((str+"\n").getBytes());
    	
    	fos.flush();
    	try
    	{
    		fos.close();
    	}
    	catch (Exception e) {
    	}
    	finally
    	{
    		fos.close();
    	}

    	return rst;
    }
    private boolean isCacheFileName(String fileName) throws IOException
    {
    	File dir = new File(Utils.getCacheDir()+"0820").getCanonicalFile().getParentFile();
    	File parent = new File(Utils.getCacheDir()+fileName).getCanonicalFile().getParentFile();
    	return dir != null && dir.equals(parent);
    }
    private boolean deleteFileWithName(String fileName)
    {
    	boolean rst = false;
    	try
    	{
    		File file = new File(fileName);
    		file.delete();
    		rst = true;
    	}
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
    	
    	return rst;
    }
    private ArrayList<String> getFileNameList() throws IOException
	{
    	ArrayList<String> rst = new ArrayList<String>();
    	File cacheNameFile;
		cacheNameFile = new File(Utils.getCacheDir()+"0820");
		if(!cacheNameFile.exists())
		{
			cacheNameFile.createNewFile();
			return rst;
		}
		else
		{
			FileInputStream fis = new FileInputStream(cacheNameFile);// read the cache file
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			for(String fileName = br.readLine(); fileName != null;fileName = br.readLine())
			{
				if(fileName.trim().length() != 0)
					rst.add(fileName);
			}
			br.close();
		}
		
		return rst;
	}
    String getDataFromNetWork() throws IllegalStateException, IOException
    {
    	Logger.i("Loading from netWork!");
    	String ret = null;
    	
    	// read the ad data into memory
    	HttpEntity entity = mResponse.getEntity();
    	InputStream is   = entity.getContent();
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	byte[] b = new byte[4096];
    	for (int n; (n = is.read(b)) != -1;) 
    	{
    		out.write(b, 0, n);
    	}
       	if (out.size() > 0) 
       	{
       		ret = out.toString("UTF-8");
       	}
    
       	if (Utils.getCacheDir() != null && isCacheFileName(adId+"_"+adUpdateTime)) { 
        	//write the data to file
        	writeDataToSDCardFile(ret);
        	
        	ArrayList<String> aryList = getFileNameList();
        	//add a new string to the file name list
        	aryList.add(adId+"_"+adUpdateTime);
        	
        	//update the arrayList
        	updateFileList(aryList);
        	
        }
        Logger.i("Load from net ok!");
		
        return ret; 
  
    }

    void writeDataToSDCardFile(String info) throws IOException
    {    
    	if(!isCacheFileName(adId+"_"+adUpdateTime))
    		return;
    	File cacheFile = new File(Utils.getCacheDir()+adId+"_"+adUpdateTime);
    	
    	//make sure the file has been created.
    	if(!cacheFile.exists())
			cacheFile.createNewFile();

    	//write info to the file
		FileOutputStream fos = new FileOutputStream(cacheFile);
		fos.write(info.getBytes("UTF-8"));
		fos.flush();
		fos.close();
	
    }
    
    private DefaultHttpClient getAdViewHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();
        if (mTimeoutMilliseconds > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParameters, 
                    mTimeoutMilliseconds);
            HttpConnectionParams.setSoTimeout(httpParameters, mTimeoutMilliseconds);
        }
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
        
        return new DefaultHttpClient(httpParameters);
    }
    
    private void configureAdViewUsingHeadersFromHttpResponse(HttpResponse response) {
        String appear;
        String style;
        String refresh;
        Header header;
        
        header = response.getFirstHeader("G-Appear");
        if (header != null) {
        	appear = header.getValue();
        	try {
        		appear_type = Integer.valueOf(getJsonValue(appear, "appear_type").trim());
        	} catch (Exception e) {
        		e.printStackTrace();
        		appear_type = GHView.APPEAR_TYPE_NORMAL;
        	}
        	if (appear_type == GHView.APPEAR__TYPE_YY) {
        		try {
        			appear_margin = Integer.valueOf(getJsonValue(appear, "margin").trim());
        		} catch (Exception e) {
        			appear_margin = 0;
        		}
        	}
        } else {
        	appearDefault();
        }
        
        
        
        header = response.getFirstHeader("G-Style");
        if (header != null) {
        	style = header.getValue();
        	try {
        		
        		style_width = Integer.valueOf(getJsonValue(style, "width").trim());
        		style_height = Integer.valueOf(getJsonValue(style, "height").trim());
        		String cbtn = getJsonValue(style, "cbtn");
        		if (cbtn != null) {
        			style_bClose = Integer.valueOf(cbtn.trim());
        		}
        		else {
        			style_bClose = GHView.STYLE_CBTN_NONE;
        		}
        	}
        	catch (Exception e) {
        		styleDefault();
        	}
        } else {
        	styleDefault();
        }
        
        
        
        header = response.getFirstHeader("G-Refresh");
        if (header != null) {
        	refresh = header.getValue();
        	try {
        		
        		refreshTypeValue = getJsonValue( refresh, "refresh_type");
        		if (refreshTypeValue == null || refreshTypeValue.trim().equals("")) { //if cannot get refresh_type,type will be 0
        			refreshDefault();
        		} else { 
        				refresh_type = Integer.valueOf(refreshTypeValue);
        		}
        		
        		long refresh_time_ms = Long.valueOf(getJsonValue(refresh, "time").trim())*1000;
        		if (refresh_type == GHView.REFRESH_TYPE_TIME && refresh_time_ms < MINIMUM_REFRESH_TIME_MILLISECONDS) {
        			refresh_time_ms = MINIMUM_REFRESH_TIME_MILLISECONDS;
        		}
        		mGhAdView.setRefreshTimeMilliseconds(refresh_time_ms);
        	} catch (Exception e) {
        		refreshDefault();
        	}
        } else {
        	refreshDefault();
        }
         
        Header ctHeader = response.getFirstHeader("G-ClkUrl");
        if (ctHeader != null) {
            mClickthroughUrl = ctHeader.getValue();
         } else {
            	mClickthroughUrl = null;
                Logger.i("click url null");
         }
        
        Header flHeader = response.getFirstHeader("G-FailUrl");
        if (flHeader != null) {
        	mFailUrl = flHeader.getValue();
         } else {
        	 mFailUrl = null;
             Logger.i("failed url null");
         }
        
        Header imHeader = response.getFirstHeader("G-ImpUrl");
        if (imHeader != null) {
        	mImpressionUrl = imHeader.getValue();
         } else {
        	 mImpressionUrl = null;
              Logger.i("impression url null");
         }



        Header  idHeader = response.getFirstHeader("G-AdID");
        if(idHeader != null)
        {
        	adId = idHeader.getValue().trim();
        }
        Header updateTimeHeader = response.getFirstHeader("G-AdUpdateTime");
        if(updateTimeHeader != null)
        {
        	try{
        		adUpdateTime = Long.valueOf(updateTimeHeader.getValue().trim());
        	}catch (Exception e) {
        		adUpdateTime = 0;
			}
        }
        
        Logger.i("get configure ok!");
        
        

    }
    String getJsonValue(String json, String res) {
    	JSONObject jObj = null;
		String value = null;
		try {
			jObj = new JSONObject(json);
			value = jObj.getString(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
    }
    private void refreshDefault() {
    	refresh_type = GHView.REFRESH_TYPE_NONE;
    	
         mGhAdView.setRefreshTimeMilliseconds(0);
         Logger.i("Cannot get  g-refresh. Default:0,0.");
         
    }
    private void styleDefault() {
    	 style_width = 0;
         style_height = 0;
         style_bClose = GHView.STYLE_CBTN_NONE;
         Logger.i("Cannot get  g-style. Default:0,0,0.");
    }
    private void appearDefault() {
    	appear_type = GHView.APPEAR_TYPE_NORMAL;
    	appear_margin = 0;
    	Logger.i("Cannot get g-appear. Default :normal");
    }
    
    protected void cleanup() {
        setAutorefreshEnabled(false);
    }
    
    public void reload() {
    	 Logger.v("Reload ad: " + mUrl);
    	 loadUrl(mUrl);
    }
    
    protected void loadFailUrl() {
    	mGhAdView.ghView.setIsLoading(false);
        if (mFailUrl != null) {
        	Log.v("GH", "Loading failover url: " + mFailUrl);
            loadUrl(mFailUrl);
        } else {
            pageFailed();
        }
    }
    
    protected void loadResponseString(String htmlData) {
        loadDataWithBaseURL("http://ads.mirerio.com/", htmlData, "text/html", "utf-8", null);
    }


    private String generateAdUrl() {
        StringBuilder sz = new StringBuilder("http://ads.mirerio.com/getad.php");
        
        sz.append("?client=2&unit_id=").append(mAdUnitId);
        
        // add uuid
        sz.append("&uuid=").append(
                GHDataGrub.getDeviceIDString());
        
        //add location info lat ll
        if (mLocation != null) {
            sz.append("&ll=" + mLocation.getLatitude()
                      + "," + mLocation.getLongitude());
        }
        
        // add network access mode
        sz.append("&itype=").append(
                URLEncoder.encode(GHDataGrub.getNetworkAccessMode()).replaceAll("\\+", "%20"));
        
        
        //add ghengine current version
        sz.append("&ghver=").append("1.2.1");
        
        //add app version
        sz.append("&appver=").append(GHDataGrub.getAppVersion());
        
        //add pmodel model
        sz.append("&pmodel=").append(URLEncoder.encode(GHDataGrub.getModel()));
        
       
        
        //add cell id
        int cellid = GHDataGrub.getCellId();
        if (cellid != -1)
            sz.append("&cellid=").append(cellid);
        
        // add keyword entries
        if (mKeywords != null) {
            sz.append("&keys=" + URLEncoder.encode(mKeywords).replaceAll("\\+", "%20"));
        }
        
        return sz.toString();
    }
    
    protected void trackImpression() {
        if (mImpressionUrl != null && mGhAdView.getVisibility() == View.VISIBLE) {
        	mGhAdView.impressions_sum += 1;
        	
            new Thread(new Runnable() {
                public void run() {
                	Logger.v("track impression : " + mImpressionUrl );
                	DefaultHttpClient httpclient = new DefaultHttpClient();
                    
                    HttpGet httpget = new HttpGet(mImpressionUrl);
                    httpget.addHeader("User-Agent", mUserAgent);
    
                    try {
                        httpclient.execute(httpget);
                    } catch (ClientProtocolException e) {
                        Logger.v("Impression tracking failed: " + mImpressionUrl);
                    } catch (IOException e) {
                        Logger.v("Impression tracking failed: " + mImpressionUrl);
                    }
                }
            }).start();
        }
    }
    
    protected void registerClick() {
        if (mClickthroughUrl != null) {
            new Thread(new Runnable() {
                public void run() {
                	DefaultHttpClient httpclient = new DefaultHttpClient();
                    
                    HttpGet httpget = new HttpGet(mClickthroughUrl);
                    httpget.addHeader("User-Agent", mUserAgent);
                   	Logger.v("GH", "Click track succeded " + mClickthroughUrl);
                    try {
                        httpclient.execute(httpget);
                    } catch (ClientProtocolException e) {
                        Logger.v("Click tracking failed: " + mClickthroughUrl);
                    } catch (IOException e) {
                        Logger.v("Click tracking failed: " + mClickthroughUrl);
                    }
                }
            }).start();
        }
    }
    
    protected void registerUserInfoStats() {
        final String userInfoUrl = generateUserInfoStatsUrl();
        
        new Thread(new Runnable() {
            public void run() {
            	DefaultHttpClient httpclient = new DefaultHttpClient();
                
                HttpGet httpget = new HttpGet(userInfoUrl);
                httpget.addHeader("User-Agent", mUserAgent);
               	Logger.v("GH", "Click track succeded " + userInfoUrl);
                try {
                    httpclient.execute(httpget);
                } catch (ClientProtocolException e) {
                    Logger.v("GH", "Click tracking failed: " + userInfoUrl);
                } catch (IOException e) {
                    Logger.v("GH", "Click tracking failed: " + userInfoUrl);
                }
            }
        }).start();
    }
    
    private String generateUserInfoStatsUrl() {
        StringBuilder sz = new StringBuilder("http://ads.mirerio.com/userinfo.php?type=stats&client=2");
        
        sz.append("&uuid=" + GHDataGrub.getDeviceIDString()).append(
                "&unit_id=").append(mAdUnitId).append("&platform=2").append(
                "&platform_version=").append(GHDataGrub.getSDKVersion()).append(
                "&device=").append(URLEncoder.encode(GHDataGrub.getModel())).append(
                "&sys_language=").append(
                		URLEncoder.encode(GHDataGrub.getLocale()).replaceAll("\\+", "%20")).append(
        		"&ghver=").append("1.2.1");
        
        return sz.toString();
    }
    
    protected void registerUserInfoStatsAppList() {
    	final String url = generateUserInfoStatsAppListUrl();
    	new Thread() {
    		@Override
    		public void run() {
    			GHHttpClient.httpGet(url, false, 1, 0);
    		}
    	}.start();
    }
    
    private String generateUserInfoStatsAppListUrl() {
        StringBuilder apps = new StringBuilder();
        for (PackageInfo info : getContext().getPackageManager().getInstalledPackages(0)) {
            apps.append(apps.length() == 0 ? "" : ",").append(info.packageName);
        }
        StringBuilder sz = new StringBuilder("http://ads.mirerio.com" + GHAdView.USER_INFO_STATS_APP_LIST_HANDLER);
        
        sz.append("&uuid=" + GHDataGrub.getDeviceIDString()).append(
                "&unit_id=").append(mAdUnitId).append(
                "&apps=").append(URLEncoder.encode(apps.toString())).append(
                "&ghver=").append("1.2.1");
        
        return sz.toString();
    }
    
    protected void registerUserInfoStatsAUStart() {
    	new Thread() 
    	{
			public void run()
			{
				userInfoStatsAUStart_SID = GHHttpClient.httpGet(generateUserInfoAUStart(),
						true, 1, 0);
				
			};
		}.start();
    }
    
    private String generateUserInfoAUStart() {
        StringBuilder sz = new StringBuilder("http://ads.mirerio.com/userinfo.php?type=au_start&client=2");
        
        sz.append("&uuid=" + GHDataGrub.getDeviceIDString()).append(
                "&unit_id=").append(mAdUnitId).append(
                "&ghver=").append("1.2.1");
        
        return sz.toString();
    }
    
    protected void registerUserInfoStatsAUStop() {
    	final String url = mGhAdView.utils.sp.getString("kaeu", null);
    	if (url == null) {
    		Logger.i("cur au stop url is null");
    	}
    	else {
    		new Thread() 
	    	{
	    		@Override
				public void run()
				{
	    			super.run();
	    			GHHttpClient.httpGet(url, false, 1, 0);
				};
			}.start();
	        Logger.v("register user info for last au stop" + url);
    	}
    }
    
    protected void recordUserInfoStatsAUStop() {
    	String url = generateUserInfoAUStop();
    	mGhAdView.utils.sp.edit().putString("kaeu", url).commit();
    	
        Logger.v("record user info at au stop");
    }
    
    private String generateUserInfoAUStop() {
        StringBuilder sz = new StringBuilder("http://ads.mirerio.com/userinfo.php?type=au_end&client=2");
        
        sz.append("&uuid=" + GHDataGrub.getDeviceIDString()).append(
                "&unit_id=").append(mAdUnitId).append(
                "&sid=").append(userInfoStatsAUStart_SID).append(	
                "&imps=").append(mGhAdView.impressions_sum).append(
                "&clicks=").append(mGhAdView.clicks_sum).append(
                "&timezone=").append(
                URLEncoder.encode(GHDataGrub.getTimeZone()).replaceAll("\\+", "%20")).append(
        		"&time=").append(
        				URLEncoder.encode(GHDataGrub.getCurTimeAsFormat("yyyy-MM-dd HH:mm:ss")).replaceAll("\\+", "%20")).append(
        		"&ghver=").append("1.2.1");
        
        return sz.toString();
    }
    
    protected void registerAppInfo() {
    	final String url = generateAppInfoUrl();
    	new Thread() 
    	{
    		@Override
			public void run()
			{
    			super.run();
    			GHHttpClient.httpGet(url, false, 1, 0);
			};
		}.start();
    }
    
    private String generateAppInfoUrl() {
        StringBuilder sz = new StringBuilder("http://ads.mirerio.com/appinfo.php?");
        
        sz.append("&unit_id=").append(mAdUnitId).append(
                "&version=").append(GHDataGrub.getAppVersion()).append(
                "&name=").append(GHDataGrub.getAppName().replaceAll(" ","%20")).append(
        		"&package_name=").append(GHDataGrub.getPackageName()).append(
        		"&platform=2").append(GHDataGrub.getPermissionsString());
        
        return sz.toString();
    }
    
    
    protected void scheduleRefreshTimerIfEnabled() {
    	 try{
         cancelRefreshTimer();
         if (mAutorefreshEnabled && mGhAdView.getRefreshTimeMilliseconds() > 0) {
             mRefreshHandler.postDelayed(mRefreshRunnable, 
                 mGhAdView.getRefreshTimeMilliseconds());
         } else { 
            Logger.i("auto refresh? " + mAutorefreshEnabled + " refresh time" +
                mGhAdView.getRefreshTimeMilliseconds() + " will not refresh.");
         	}
    	 }catch (Exception e) {
    		 e.printStackTrace();
		}
    }

    protected void cancelRefreshTimer() {
    	try
    	{
    		mRefreshHandler.removeCallbacks(mRefreshRunnable);
    	}catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
        
    }

    private Handler mRefreshHandler = new Handler();
    private Runnable mRefreshRunnable = new Runnable() {
        public void run() {
            loadAd(); 
        }
    };

    static final long MINIMUM_REFRESH_TIME_MILLISECONDS = 20000;

    public String getKeywords() {
		return mKeywords;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}
	
	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setTimeout(int milliseconds) {
	        mTimeoutMilliseconds = milliseconds;
	}

	public int getAdWidth() {
	        return style_width;
	}

	
	public int getAdHeight() {
	        return style_height;
	}

	public String getClickthroughUrl() {
		return mClickthroughUrl;
	}

	public String getRedirectUrl() {
		return mRedirectUrl;
	}

	public HttpResponse getResponse() {
		return mResponse;
	}

	public String getResponseString() {
		return mResponseString;
	}
	public void setAutorefreshEnabled(boolean enabled) {
		 mAutorefreshEnabled = enabled;
		 if(mAutorefreshEnabled == false) {
	            cancelRefreshTimer();
	        } else {
	            scheduleRefreshTimerIfEnabled();
	        }
	    }
	public boolean getAutorefreshEnabled() {
		return mAutorefreshEnabled;
	}
	

	    
	public int getAppearType() {
		return appear_type;
	}
	    
	public int getAppearMargin() {
		return appear_margin;
	}
	    
	public int getStyleCloseButton() {
	    return style_bClose;
	}
	    
	public int getRefreshType() {
		return refresh_type;
	}

	private interface LoadUrlTaskResult {
		public void execute();
	}

	private class LoadHtmlAdTaskResult implements LoadUrlTaskResult {
		protected String mData;

		public LoadHtmlAdTaskResult(String data) {
			mData = data;
		}

		public void execute() {
			mResponseString = mData;
			mResponseString = mResponseString.replace("window.location=\"guohe://finishLoad\";", 
			            "window.external.pagefinished();");

			loadDataWithBaseURL("http://ads.mirerio.com/",
			            mResponseString, "text/html", "utf-8", null);
		}
	}

	private class LoadNativeAdTaskResult implements LoadUrlTaskResult {
		 protected HashMap<String, String> mParamsHash;
		 
	     public LoadNativeAdTaskResult (HashMap<String,String> hash) {
	            mParamsHash = hash;
	     }

	     public void execute() {
	    	    mGhAdView.ghView.setIsLoading(false);
	    	    mGhAdView.loadNativeSDK(mParamsHash);
	     }
	}
}
