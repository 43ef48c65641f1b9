// Stand-in for the maker's library class com.kr.http.HttpCallBack: the answer of one request,
// always called on the main thread.
package com.kr.http;

import org.json.JSONObject;

public abstract class HttpCallBack {

    public abstract void onSuccess(JSONObject json);

    public abstract void onFailure();
}
