/*
 * Holds fixed build strings: a display label, a product number and a build identifier.
 */
package com.altero.pugpig.util;

public class Version {

	public static final String displayVersion = "Pugpig 2.5.2 (30b8cba)";
	public static final String productVersion = "2.5.2";
	public static final String build = "30b8cba";
	
}
