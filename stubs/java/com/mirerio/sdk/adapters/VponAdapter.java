package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Vpon adapter library, which wraps that network's SDK: see StandInAdapter. */
public class VponAdapter extends StandInAdapter {
	public VponAdapter(GHView ghView, String params) {
		super(ghView, params, "Vpon", Utils.TYPE_VPON);
	}
}
