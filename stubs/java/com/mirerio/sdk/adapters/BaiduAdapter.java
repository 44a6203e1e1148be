package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Baidu adapter library, which wraps that network's SDK: see StandInAdapter. */
public class BaiduAdapter extends StandInAdapter {
	public BaiduAdapter(GHView ghView, String params) {
		super(ghView, params, "Baidu", Utils.TYPE_BAIDU);
	}
}
