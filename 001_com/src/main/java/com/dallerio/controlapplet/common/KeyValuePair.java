package com.dallerio.controlapplet.common;

/**
 * A key and its value, as read from an ini file section.
 */
public class KeyValuePair
{
	public String key;
	public String value;

	public KeyValuePair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
