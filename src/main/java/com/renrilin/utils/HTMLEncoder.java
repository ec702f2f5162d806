/*
 * One pass copies each character and swaps the five HTML-special ones for entities; a null str
 * throws before the loop starts.
 */
package com.renrilin.utils;

/**
 * Encodes the characters that have a meaning in HTML as entities.
 */
public class HTMLEncoder {

	public static String encode(String str) {
		return encode(str, false);
	}

	/**
	 * @param replaceNewLines also turn each line break into "&lt;br&gt;"
	 */
	public static String encode(String str, boolean replaceNewLines) {
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				// In line-break mode a carriage return is dropped, so CRLF becomes a single <br>,
				// e.g. "a\r\nb" gives "a<br>b".
				case '\r':
					if (!replaceNewLines) {
						sb.append(c);
					}
					break;
				case '\n':
					sb.append(replaceNewLines ? "<br>" : "\n");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
