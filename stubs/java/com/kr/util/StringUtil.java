// Stand-in for the maker's library class com.kr.util.StringUtil: null-safe string checks.
package com.kr.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** An 11-digit mainland mobile number: 1, then 3-9, then nine digits. */
    public static boolean isPhoneNo(String s) {
        return s != null && s.matches("^1[3-9]\\d{9}$");
    }

    /** Length counting each character past U+00FF as two. */
    public static int getLengthByByte(String s) {
        if (s == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            len += s.charAt(i) > 0xFF ? 2 : 1;
        }
        return len;
    }
}
