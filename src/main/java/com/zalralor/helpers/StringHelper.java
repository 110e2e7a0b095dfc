/*
 * Small string helpers that strip all whitespace, split by a regex and join parts.
 */
package com.zalralor.helpers;

public class StringHelper {

	/**
	 * \\s also matches tabs and line breaks.
	 */
	public static String removeSpaces(String s) {
		return s.replaceAll("\\s", "");
	}

	/**
	 * Splits s around matches of the regular expression.
	 */
	public static String[] explode(String s, String regex) {
		return s.split(regex);
	}

	public static String build(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
