package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Wiyun adapter library, which wraps that network's SDK: see StandInAdapter. */
public class WiyunAdapter extends StandInAdapter {
	public WiyunAdapter(GHView ghView, String params) {
		super(ghView, params, "Wiyun", Utils.TYPE_WIYUN);
	}
}
