/*
 * Holds a remotely configured OpenRTB setting made of an EnabledConfig and a URL. It can be
 * serialized, and two instances are equal when both fields match.
 */
package com.startapp.sdk.adsbase.remoteconfig;

import com.startapp.json.TypeInfo;
import com.startapp.sdk.internal.MraidBridge;

import java.io.Serializable;
import java.util.Arrays;

public class OpenRtbConfig implements Serializable {

	private static final long serialVersionUID = -3573306422668709494L;

	/**
	 * This field is marked as a complex type, and EnabledConfig.Parser is the parser named to
	 * build it.
	 */
	@TypeInfo(complex = true, parser = EnabledConfig.Parser.class)
	private EnabledConfig enabled;

	private String url;

	public OpenRtbConfig() {
	}

	public final EnabledConfig getEnabled() {
		return enabled;
	}

	public final String getUrl() {
		return url;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class matching means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final OpenRtbConfig other = (OpenRtbConfig) obj;
		if (!MraidBridge.areEqual(enabled, other.enabled)) {
			return false;
		}
		if (!MraidBridge.areEqual(url, other.url)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		final Object[] fields = {
			this.enabled,
			this.url
		};

		// Uses the same two fields that equals compares, so equal configs always give equal hash
		// codes.
		return Arrays.deepHashCode(fields);
	}

}
