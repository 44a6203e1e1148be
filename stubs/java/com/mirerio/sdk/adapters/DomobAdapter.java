package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Domob adapter library, which wraps that network's SDK: see StandInAdapter. */
public class DomobAdapter extends StandInAdapter {
	public DomobAdapter(GHView ghView, String params) {
		super(ghView, params, "Domob", Utils.TYPE_DOMOB);
	}
}
