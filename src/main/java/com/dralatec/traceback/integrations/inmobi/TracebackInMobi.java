package com.dralatec.traceback.integrations.inmobi;

/**
 * Traceback integration for the InMobi SDK.
 */
public final class TracebackInMobi extends InMobiTracebackListener {

	/**
	 * Oldest version of the InMobi SDK supported by this integration.
	 */
	public static final String SDK_MIN_SUPPORTED_VERSION = "7.0.0";
	/**
	 * Newest version of the InMobi SDK supported by this integration.
	 */
	public static final String SDK_MAX_SUPPORTED_VERSION = "7.1.1";
	/**
	 * Minimum version of the Traceback SDK that is compatible with this integration.
	 */
	public static final String MIN_AGENT_VERSION = "2.6.0";
	/**
	 * Version of this integration.
	 */
	public static final String INTEGRATION_VERSION = "1.2.4";
}
