// Stand-in for the monitoring agent's API: string helpers.
package com.wily.util;

public class StringUtils {

	/**
	 * Replaces every occurrence of target in source.
	 */
	public static String replace(String source, String target, String replacement) {
		return source.replace(target, replacement);
	}

	/**
	 * Replaces each of the illegal characters in source with the replacement character.
	 */
	public static String replaceIllegalChars(String source, char[] illegalChars, char replacement) {
		String result = source;
		for (char illegal : illegalChars) {
			result = result.replace(illegal, replacement);
		}
		return result;
	}
}
