package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Inmobi adapter library, which wraps that network's SDK: see StandInAdapter. */
public class InmobiAdapter extends StandInAdapter {
	public InmobiAdapter(GHView ghView, String params) {
		super(ghView, params, "Inmobi", Utils.TYPE_INMOBI);
	}
}
