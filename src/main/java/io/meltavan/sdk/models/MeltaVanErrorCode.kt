/*
 * Defines SDK error codes as compile-time integer constants in two ranges: the 1000s cover URL,
 * network, JSON and HTTP response failures, and the 2000s cover SDK setup and the ad load, show
 * and render states.
 */
package io.meltavan.sdk.models

object MeltaVanErrorCode {
    const val INVALID_URL = 1000
    const val NETWORK_ERROR = 1001
    const val JSON_PARSE_ERROR = 1002
    const val INVALID_RESPONSE = 1003
    const val EMPTY_RESPONSE_BODY = 1004
    const val SERVER_ERROR_FIELD = 1005
    const val HTTP_FAILURE = 1006

    /**
     * Every value in this object is distinct, and this block runs from 2000 to 2016 without gaps.
     */
    const val INVALID_APP_KEY = 2000
    const val SDK_NOT_INITIALIZED = 2001
    const val SDK_INITIALIZATION_IN_PROGRESS = 2002
    const val LOAD_ALREADY_IN_PROGRESS = 2003
    const val LOAD_SERVICE_UNAVAILABLE = 2004
    const val INVALID_AD_RESPONSE = 2005
    const val NO_FILL = 2006
    const val INTERNAL_ERROR = 2007
    const val AD_ALREADY_LOADED = 2008
    const val WATERFALL_LOAD_FAILED = 2009
    const val AD_DESTROYED = 2010
    const val INVALID_AD_UNIT_ID = 2011
    const val AD_SPENT = 2012
    const val MEDIA_UNREACHABLE = 2013
    const val MISSING_IMPRESSION_TRACKER = 2014
    const val NATIVE_RENDER_FAILED = 2015
    const val PROCESS_ENDED_BEFORE_SHOWN = 2016
}
