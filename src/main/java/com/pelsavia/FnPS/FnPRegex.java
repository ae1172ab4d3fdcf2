/*
 * Wraps a compiled Java regular expression and keeps a ByteBuffer alongside it for the caller. A
 * pattern that fails to compile leaves thePattern null and the exception text in error, after
 * which matches always returns null.
 */
package com.pelsavia.FnPS;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FnPRegex {
	
    public ByteBuffer c_data;
    public String error = null;
    public Pattern thePattern = null;

	public FnPRegex(ByteBuffer data, String pattern) {
		try {
			c_data = data;
			thePattern = Pattern.compile(pattern);
		} catch (Exception e) {
			// pattern exception
			thePattern = null;
			error = e.toString();
		}
	}
	public static FnPRegex create(ByteBuffer data, String pattern) {
		return new FnPRegex(data, pattern);
	}
	public String[] matches(String string) {
		
		if(thePattern == null) return null;
		
		Matcher m = thePattern.matcher(string);
		
		if(m.matches()) {
			// Only a whole-string match counts; slot 0 holds the full match and each capturing
			// group follows, so "(a)(b)" on "ab" gives ["ab", "a", "b"], with null for a group
			// that took no part.
			String[] result = new String[m.groupCount()+1];
			for(int i = 0; i <= m.groupCount(); i++) {
				result[i] = m.group(i);
			}
			return result;
		}
		
		return null;
	}
}
