/*
 * Gson target for Observation: an event key and its string-valued properties.
 */
package com.welvolia.scaleinference;

import java.util.HashMap;

public class ObservationInfo
{
	public String key;
	public HashMap<String, String> properties = new HashMap<String, String>();
}
