/*
 * Stand-in for the native engine's HTTP observers behind HttpRequestObserver's natives: records
 * each result for its observer handle, oldest first, with the thread it arrived on.
 */
package com.dorberia.stubs;

import com.dorberia.library.HttpRequestObserver;
import com.dorberia.library.Pointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(HttpRequestObserver.class)
public class ShadowHttpRequestObserver {
    @RealObject private HttpRequestObserver realObserver;

    public static final Map<Pointer, List<String>> results = new HashMap<Pointer, List<String>>();


    private synchronized void record(String result) {
        Pointer observer = ReflectionHelpers.getField(realObserver, "mObserver");
        if (!results.containsKey(observer)) results.put(observer, new ArrayList<String>());
        results.get(observer).add(result + " [" + Thread.currentThread().getName() + "]");
    }

    @Implementation
    protected void bytesReceived(String method, String url, String[] headers, byte[] body, long byteCount) {
        record("bytesReceived " + byteCount);
    }

    @Implementation
    protected void httpRequestToBufferSucceeded(String method, String url, String[] headers, byte[] body, byte[] responseBody, Pointer vars) {
        record("succeeded " + new String(responseBody, StandardCharsets.UTF_8));
    }

    @Implementation
    protected void httpRequestToFileSucceeded(String method, String url, String[] headers, byte[] body, String responseFilename, Pointer vars) {
        record("succeeded " + responseFilename);
    }

    @Implementation
    protected void httpRequestToBufferFailed(String method, String url, String[] headers, byte[] body, String reason, int status, byte[] responseBody) {
        record("failed " + reason + " " + status + " " + new String(responseBody, StandardCharsets.UTF_8));
    }

    @Implementation
    protected void httpRequestToFileFailed(String method, String url, String[] headers, byte[] body, String reason, int status, String responseFilename) {
        record("failed " + reason + " " + status + " " + responseFilename);
    }
}
