package com.mirerio.sdk.adapters;

import android.view.View;
import android.widget.TextView;

import com.mirerio.sdk.BaseAdapter;
import com.mirerio.sdk.GHView;

/**
 * Shared base of the stand-ins for the ad network adapter libraries ("from the extras folder"),
 * each of which wraps a third-party ad network's SDK, an ad service that isn't rebuilt here.
 * loadAd shows a plain view naming the network and the first key, whose id is the network's
 * type; with no key it fails. A tap on that view, like onClick, is the ad's click.
 */
public abstract class StandInAdapter extends BaseAdapter {
	private final int type;

	protected StandInAdapter(GHView ghView, String params, String name, int type) {
		super(ghView, params, name);
		this.type = type;
	}

	@Override
	public void loadAd() {
		super.loadAd();
		TextView view = new TextView(ghView.getContext());
		view.setId(type);
		if (keys.length == 0 || keys[0].isEmpty()) {
			failedReceiveAd(view);
			return;
		}
		view.setText(adName + " ad, key " + keys[0]);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});
		addView(view);
		receiveAd(view);
	}

	@Override
	public void onClick() {
		click();
	}
}
