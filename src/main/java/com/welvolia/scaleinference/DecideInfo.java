/*
 * Holds a decision key and candidate string values for each property name.
 */
package com.welvolia.scaleinference;

import java.util.HashMap;
import java.util.List;

public class DecideInfo
{
	public String key;
	public HashMap<String, List<String>> properties = new HashMap<String, List<String>>();
}
