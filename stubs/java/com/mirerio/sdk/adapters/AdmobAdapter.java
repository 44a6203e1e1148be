package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Admob adapter library, which wraps that network's SDK: see StandInAdapter. */
public class AdmobAdapter extends StandInAdapter {
	public AdmobAdapter(GHView ghView, String params) {
		super(ghView, params, "Admob", Utils.TYPE_ADMOB);
	}
}
