package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Youmi adapter library, which wraps that network's SDK: see StandInAdapter. */
public class YoumiAdapter extends StandInAdapter {
	public YoumiAdapter(GHView ghView, String params) {
		super(ghView, params, "Youmi", Utils.TYPE_YOUMI);
	}
}
