package com.mirerio.sdk.adapters;

import com.mirerio.sdk.GHView;
import com.mirerio.sdk.utils.Utils;

/** Stand-in for the Wooboo adapter library, which wraps that network's SDK: see StandInAdapter. */
public class WoobooAdapter extends StandInAdapter {
	public WoobooAdapter(GHView ghView, String params) {
		super(ghView, params, "Wooboo", Utils.TYPE_WOOBOO);
	}
}
