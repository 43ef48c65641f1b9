// Stand-in for the maker's library class com.kr.http.HttpEncryptRequestParams: the parameters of
// one request, in the order they were put, written out URL-encoded (UTF-8).
package com.kr.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpEncryptRequestParams {

    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        mParams.put(key, value == null ? "" : value);
    }

    public void put(String key, int value) {
        mParams.put(key, String.valueOf(value));
    }

    String toQuery() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
