/*
 * A FrameLayout that holds one GHAdView along its bottom-left edge and sets it up again whenever
 * mHandler gets a CHANGE_UI message. refresh() clears the children, then applies the appear type,
 * close-button style and refresh type it reads from ghAdView.mAdView. With the YY appear type the
 * layout may stay hidden while an accelerometer listener watches for shakes. A shake calls
 * showAndRefreshAd, which first reveals the layout and on later shakes starts a load. isLoading
 * blocks further shake checks until setIsLoading(false) is called. Most public setters forward to
 * ghAdView, which exists from construction until destroy() sets it to null.
 */
package com.mirerio.sdk;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mirerio.sdk.utils.Logger;

import net.renmelix.secret.R;

/**
 * @brief GHad custom layout, call startLoadAd method to start load ad.
 */
public class GHView extends FrameLayout {

	/**
	 * Message code handled by mHandler; any sender posting it makes the view run refresh().
	 */
	static final int CHANGE_UI = 26;
	public static final int APPEAR_TYPE_NORMAL = 1; // 平常状态
	public static final int APPEAR__TYPE_YY = 2; //YY摇动广告条
	public static final int REFRESH_TYPE_NONE = 0; // 不刷新
	public static final int REFRESH_TYPE_TIME = 1; // 定时刷新
	public static final int REFRESH_TYPE_YY = 2;
	public static final int STYLE_CBTN_NONE = 0; // 无关闭按钮
	public static final int STYLE_CBTN_FLOAT = 1; // 柔和的关闭按钮
	public static final int STYLE_CBTN_RIGHTTOP = 2; // 刺眼的关闭按钮
	public static final int APPEAR_MARGIN_MIN = 1; 
	public static final int APPEAR_MARGIN_NORMAL = 2; 
	public static final int APPEAR_MARGIN_MAX = 3; 
	private SensorManager sensorMgr;
	private Sensor sensor;
	private SensorEventListener sensorEventListener;
	Animation animation;
	Context context;
	/**
	 * Close button side in pixels for the LayoutParams; a value of 0 or below makes the button
	 * wrap its content.
	 */
	int bCloseSize;
	FrameLayout.LayoutParams lp_Float;
	FrameLayout.LayoutParams lp_RightTop;
	public interface OnAdWillLoadListener {
		abstract public void OnAdWillLoad(GHView ghView);
	}

	public interface OnAdLoadedListener {
		abstract public void OnAdLoaded(GHView ghView);
	}

	public interface OnAdFailedListener {
		abstract public void OnAdFailed(GHView ghView);
	}

	public interface OnAdClosedListener {
		abstract public void OnAdClosed(GHView ghView);
	}

	public interface OnAdClickedListener {
		abstract public void OnAdClicked(GHView ghView);
	}

	public GHView(Context context) {
		this(context, null);
	}
	
	public GHView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		// A new view starts hidden. The ad view is created here so that the listener setters and
		// other setters have a ghAdView from construction on.
		initGhAdView(View.GONE);
	}
	  
	/**
	 * Lets only the first initGhAdView call apply GONE; later GONE calls leave visibility
	 * untouched.
	 */
	boolean hasInit = false;
	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * creates the view, and refresh() runs there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_UI:
				refresh();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * removeAllViews must come first, because the init methods add ghAdView and ibClose again, and
	 * Android refuses to add a child that still has a parent. The appear setup runs before the
	 * close button so the button is added later and draws above the ad. counter counts only
	 * completed refreshes.
	 */
	void refresh() {
		removeAllViews();
		if (ghAdView != null && ghAdView.mAdView != null) {
			this.setAppear(ghAdView.mAdView.getAppearType(),
					ghAdView.mAdView.getAppearMargin());
			this.setCloseButtonType(ghAdView.mAdView.getStyleCloseButton());
			this.setRefreshType(ghAdView.mAdView.getRefreshType());
			counter++;
			Logger.i("init complete!");
		}
		else {
			Logger.e("ghAdView null!");
		}
	}
	ImageButton ibClose = null;
//  设置动画效果
	protected void setAppear(int animation_layout, int animation_num) {
		// onWindowVisibilityChanged reads this flag to keep autorefresh on for YY views.
		ghAdView.setIsYYView(animation_layout == APPEAR__TYPE_YY);
		switch (animation_layout) {
		case APPEAR_TYPE_NORMAL:
			initAppearNormal();
			break;
		case APPEAR__TYPE_YY:
			initAppearYY(animation_num);
			break;
		default:
			initAppearNormal();
			break;
		}
	}
	private void initAppearNormal() {
		initGhAdView(View.VISIBLE);
	}

	private void initAppearYY(int animation_num) {
		// A YY layout is not made visible here; a shake in showAndRefreshAd reveals it.
		initGhAdView(View.GONE);
		initAccSensor(animation_num);
	}
    // 初始化广告条
	GHAdView ghAdView = null;
	private void initGhAdView(int visibility) {
		if (ghAdView == null) {
			ghAdView = new GHAdView(context);
			ghAdView.setGhView(this);
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			addView(ghAdView, lp);
		// Example: the constructor passes GONE while hasInit is false, so the view hides and
		// hasInit becomes true. A later YY refresh passes GONE again and the visibility is left as
		// it is, so a layout already revealed by a shake stays visible. VISIBLE is always applied.
		if (!hasInit || visibility != View.GONE) {
			this.setVisibility(visibility);
			hasInit = true;
		}
	}
     // 初始化传感器
	int shake_margin;
	final int SENSOR_MIN_VALUE = 4;
	private void initAccSensor(int num) {
		

		Logger.i("初始化传感器");
		// The manager and sensor are fetched once and reused on every later refresh.
		if (this.sensorMgr == null)
			this.sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (this.sensor == null)
			this.sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer no listener is registered, so a hidden YY layout is never
		// revealed by a shake.
		if (sensor == null) {
			Logger.w("Accelermeter sensor not found");
			Toast.makeText(context, "Cann't find accelermeter sensor!", Toast.LENGTH_SHORT).show();
		} else {
			Logger.i("传感器工作中");
			shake_margin = getMarginValue(num);
			if (sensorEventListener == null) {
				sensorEventListener = new SensorEventListener() {
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}
					@Override
					public void onSensorChanged(SensorEvent event) {
						// While a load is in progress, samples are dropped and lastUpdate does not
						// advance.
						if (!isLoading) {
							float x = event.values[0];
							float y = event.values[1];
							float z = event.values[2];
							long curTime = System.currentTimeMillis();
							// Samples are handled at most once per 200 ms. The first one finds
							// lastUpdate at 0, so diffTime is huge and speed is near 0; that
							// sample only sets the baseline.
							if (curTime - lastUpdate > 200) {
								long diffTime = (curTime - lastUpdate);
								lastUpdate = curTime;
								// Example: the axis sum changes by 30 over 250 ms, giving
								// 30/250*10000 = 1200, above the normal threshold of 900. A change
								// of 3 gives 120, below even the minimum of 600.
								float speed = Math.abs(x + y + z - last_x
										- last_y - last_z)
										/ diffTime * 10000;
								if (speed > shake_margin) {
									showAndRefreshAd();
								}
								last_x = x;
								last_y = y;
								last_z = z;
							}
						}
					}
				};
			}
			try {
				// Unregistering first keeps repeated refreshes from registering the same listener
				// twice.
				sensorMgr.unregisterListener(sensorEventListener);
			} catch (Exception e) {
				Logger.e("sensor manager unregister error");
				e.printStackTrace();
			}
			sensorMgr.registerListener(sensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

	}
	// 根据用户输入值获得传感阀值
	private int getMarginValue(int num) {
		// Maps the margin setting to the speed threshold; a larger value needs a harder shake.
		// Unknown inputs get 800.
		int ret = -1;
		switch (num) {
		case APPEAR_MARGIN_NORMAL:
			ret = 900;
			break;
		case APPEAR_MARGIN_MIN:
			ret = 600;
			break;
		case APPEAR_MARGIN_MAX:
			ret = 1400;
			break;
		default:
			ret = 800;
		}
		return ret;
	}

	public void setCloseButtonSize(int size) {
		// Only 1 to 299 is kept; anything else stores -1 (wrap content). It is read when a close
		// button is set up, so it takes effect at the next refresh.
		if (size > 0 && size < 300) {
			bCloseSize = size;
		}
		else {
			bCloseSize = -1;
		}
	}
	
	void setCloseButtonType(int type) {
		switch (type) {
		case STYLE_CBTN_NONE:
			initNoneCloseButton();
			break;
		case STYLE_CBTN_FLOAT:
			initFloatCloseButton();
			break;
		case STYLE_CBTN_RIGHTTOP:
			initRightTopCloseButton();
			break;
		default:
			initNoneCloseButton();
		}
	}
	
	private void initNoneCloseButton() {
	}

	/**
	 * Adds the button at the top-right above the ad. The layout is sized 20 pixels wider and
	 * taller than the ad, which needs this view to already have layout params from its parent.
	 */
	private void initRightTopCloseButton() {
		if (ibClose == null) {
			ibClose = new ImageButton(context);
			ibClose.setBackgroundColor(Color.TRANSPARENT);
			ibClose.setImageResource(R.drawable.bg2);
			ibClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing hides the whole layout and stops autorefresh on the ad view.
					GHView.this.setVisibility(View.GONE);
					ghAdView.mAdView.setAutorefreshEnabled(false);
				}
			});
		}
		if (bCloseSize > 0) {
			lp_RightTop = new FrameLayout.LayoutParams(bCloseSize, bCloseSize);
		}
		else {
			lp_RightTop = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		if (ghAdView != null) {
			lp_RightTop.gravity = Gravity.TOP | Gravity.RIGHT;
			addView(ibClose, lp_RightTop);
		}
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = ghAdView.getAdWidth()+20;
		lp.height = ghAdView.getAdHeight()+20;
		setLayoutParams(lp);
	}

	/**
	 * Works like the right-top style, but the layout is sized exactly to the ad, so the button
	 * sits over the ad's corner.
	 */
	private void initFloatCloseButton() {
		if (ibClose == null) {
			ibClose = new ImageButton(context);
			ibClose.setBackgroundColor(Color.TRANSPARENT);
			ibClose.setImageResource(R.drawable.bg2);
			ibClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GHView.this.setVisibility(View.GONE);
					ghAdView.mAdView.setAutorefreshEnabled(false);
				}
			});
		}
		if (bCloseSize > 0) {
			lp_Float = new FrameLayout.LayoutParams(bCloseSize,bCloseSize);
		}
		else {
			lp_Float = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		if (ghAdView != null) {
			lp_Float.gravity = Gravity.TOP | Gravity.RIGHT;
			addView(ibClose, lp_Float);
		}
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = ghAdView.getAdWidth();
		lp.height = ghAdView.getAdHeight();
		setLayoutParams(lp);
	}

	public void setRefreshType(int type) {
		switch (type) {
		case REFRESH_TYPE_NONE:
			setRefreshTypeNone();
			break;
		case REFRESH_TYPE_TIME:
			setRefreshTypeTime();
			break;
		case REFRESH_TYPE_YY:
			setRefreshTypeYY();
			break;
		default:
			setRefreshTypeNone();
		}
	}

	/**
	 * Leaves the ad view's refresh interval as it is.
	 */
	private void setRefreshTypeTime() {
	}

	/**
	 * A refresh time of 0 is set here; for YY, new loads come from shakes through
	 * showAndRefreshAd.
	 */
	private void setRefreshTypeYY() {
		ghAdView.setRefreshTimeMilliseconds(0);
	}

	private void setRefreshTypeNone() {
		ghAdView.setRefreshTimeMilliseconds(0);
	}

	long lastUpdate;
	float last_x;
	float last_y;
	float last_z;

	/**
	 * The first shake on a hidden layout only jitters and reveals it. A shake on a visible layout
	 * jitters it, starts a load and sets isLoading, which mutes the sensor listener.
	 */
	void showAndRefreshAd() {
		initTranslateAnimation();
		if (getVisibility() != View.VISIBLE) {
			startAnimation(animation);
			setVisibility(View.VISIBLE);
		} else {
			startAnimation(animation);
			startLoadAd();
			isLoading = true;
		}
	}

	void initTranslateAnimation() {
		// Moves sideways from -4% to +4% of the view's own width, 10 ms per pass. With 12
		// reversing repeats that is 13 passes, about 130 ms. A new animation is built on each
		// call.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.04f,
				Animation.RELATIVE_TO_SELF, 0.04f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setRepeatCount(12);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setDuration(10);// 加速运动
	}

	private boolean isLoading = false;
	int counter = 0;

	/**
	 * The listener setters below only forward to ghAdView and store nothing in this class.
	 */
	public void setOnAdWillLoadListener(
			OnAdWillLoadListener onAdWillLoadListener) {
		ghAdView.setOnAdWillLoadListener(onAdWillLoadListener );
	}

	public void setOnAdLoadedListener(OnAdLoadedListener onAdLoadedListener) {
		ghAdView.setOnAdLoadedListener(onAdLoadedListener);
	}

	public void setOnAdFailedListener(OnAdFailedListener onAdFailedListener) {
		ghAdView.setOnAdFailedListener(onAdFailedListener);
	}

	public void setOnAdClosedListener(OnAdClosedListener onAdClosedListener) {
		ghAdView.setOnAdClosedListener(onAdClosedListener);
	}

	public void setOnAdClickedListener(
			OnAdClickedListener onAdClickedListener) {
		ghAdView.setOnAdClickedListener(onAdClickedListener);
	}

	public void startLoadAd() {
		if (ghAdView != null)
			ghAdView.loadAd();
	}
	
	public void pauseLoadAd() {
		// restartLoadAd has no such null check, so it needs ghAdView and its mAdView to exist.
		if (ghAdView != null && ghAdView.mAdView != null) {
			ghAdView.mIsInForeground = false;
			ghAdView.mAdView.setAutorefreshEnabled(false);
		}
	}

	public void restartLoadAd() {
		ghAdView.mIsInForeground = true;
		ghAdView.mAdView.setAutorefreshEnabled(true);
	}

	public void destroy() {
		// The listener exists only after sensorMgr was set, so sensorMgr is non-null whenever this
		// unregister runs.
		if (sensorEventListener != null) sensorMgr.unregisterListener(sensorEventListener);
		ghAdView.destroy();
		ghAdView = null;
	}

	public void setAdUnitId(String adUnitId) {
		ghAdView.setAdUnitId(adUnitId);
	}

	public void setTimeout(int milliseconds) {
		ghAdView.setTimeout(milliseconds);
	}

	public int getAdWidth() {
		return ghAdView.getAdWidth();
	}

	public int getAdHeight() {
		return ghAdView.getAdHeight();
	}

	public int getRefreshTimeSeconds() {
		// The cast applies before the integer division, so 1500 ms gives 1.
		return (int) ghAdView.getRefreshTimeMilliseconds() / 1000;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setIsLoading(boolean isLoading) {
		this.isLoading=isLoading;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (this.ghAdView != null && this.ghAdView.mAdView != null) {
			// YY views take the else branch even when their window is hidden, so their autorefresh
			// is switched on then too.
			if (visibility != View.VISIBLE && !this.ghAdView.isYYView) { // 不显示且非yy广告条时，关闭刷新
				Logger.d("GH", "Ad Unit (" + this.ghAdView.mAdView.getAdUnitId() + ") going invisible: disabling refresh");
				this.ghAdView.mIsInForeground = false;
				this.ghAdView.mAdView.setAutorefreshEnabled(false);
			} else {
				Logger.d("Ad Unit (" + this.ghAdView.mAdView.getAdUnitId() + ") going visible: enabling refresh");
				ghAdView.mIsInForeground = true;
				ghAdView.mAdView.setAutorefreshEnabled(true);
			}
		}
	}
	public void setKeywords(String keywords) {
		ghAdView.mAdView.setKeywords(keywords);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both branches defer to FrameLayout, so touch interception keeps the default behaviour.
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			return super.onInterceptTouchEvent(ev);
		}
		else {
			return super.onInterceptTouchEvent(ev);
		}
	}

}
