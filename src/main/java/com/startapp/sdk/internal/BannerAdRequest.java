package com.startapp.sdk.internal;

import android.content.Context;

import com.startapp.sdk.adsbase.model.AdPreferences;
import com.startapp.sdk.adsbase.model.BaseAdRequest;
import com.startapp.sdk.components.ComponentLocator;
import com.startapp.sdk.core.SDKException;

/**
 * This class represents a request for Banner ads.
 */
public final class BannerAdRequest extends BaseAdRequest {
	
	/**
	 * Whether the banner uses a fixed size.
	 */
	public boolean fixedSize;
	
	/**
	 * The requested banner type, sent as the "bnrt" parameter.
	 */
	public int bannerType;

	@Override
	public final void fillParams(RequestParams params) throws SDKException {
		// Base parameters are added first, then fixedSize and bnrt.
		super.fillParams(params);
		params.add("fixedSize", this.fixedSize, false, true);
		params.add("bnrt", this.bannerType, false, true);
	}

	@Override
	public final void updateAdTag(Context context) {
		AdTagStore adTagStore = (AdTagStore) ComponentLocator.getInstance(context).adTagStoreProvider.get();
		AdPreferences.Placement placement = this.placement;
		// The tag is looked up by placement and banner type together. With no placement the tag is
		// set to null rather than kept.
		this.adTag = placement == null ? null : (String) adTagStore.tags.get(new AdTagKey(placement, this.bannerType));
	}
}
