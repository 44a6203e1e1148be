package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Smartmad adapter library, which wraps that network's SDK: see StandInAdapter. */
public class SmartmadAdapter extends StandInAdapter {
	public SmartmadAdapter(GHView ghView, String params) {
		super(ghView, params, "Smartmad", Utils.TYPE_SMARTMAD);
	}
}
