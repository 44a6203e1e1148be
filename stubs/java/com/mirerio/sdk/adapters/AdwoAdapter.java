package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Adwo adapter library, which wraps that network's SDK: see StandInAdapter. */
public class AdwoAdapter extends StandInAdapter {
	public AdwoAdapter(GHView ghView, String params) {
		super(ghView, params, "Adwo", Utils.TYPE_ADWO);
	}
}
