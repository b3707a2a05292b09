/*
 * Relays HTTP request results to native code. The public success and failure overloads are chosen
 * by how the response arrived, either as a byte array or as the name of a file. Each overload
 * passes its arguments unchanged to the matching native method. bytesReceived is a native method
 * taking the request details and a byte count.
 */
package com.dorberia.library;

public class HttpRequestObserver {
	private Pointer mObserver;
	
	public HttpRequestObserver( Pointer observer ) {
		mObserver = observer;
	}
		
	public void httpRequestSucceeded( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, byte[] responseBody, Pointer observerInstanceVariables)
	{
		httpRequestToBufferSucceeded(httpMethod, url, requestHeaders, requestBody, responseBody, observerInstanceVariables);
	}
	
	public void httpRequestSucceeded( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, String responseFilename, Pointer observerInstanceVariables)
	{
		httpRequestToFileSucceeded(httpMethod, url, requestHeaders, requestBody, responseFilename, observerInstanceVariables);
	}		
	
	/**
	 * Failures carry an error description, a fail status and the response body or file received;
	 * unlike the success overloads, no Pointer is passed.
	 */
	public void httpRequestFailed( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, String errorDescription, int failStatus, byte[] responseBody)
	{
		httpRequestToBufferFailed(httpMethod, url, requestHeaders, requestBody, errorDescription, failStatus, responseBody);
	}
	
	public void httpRequestFailed( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, String errorDescription, int failStatus, String responseFilename)
	{
		httpRequestToFileFailed(httpMethod, url, requestHeaders, requestBody, errorDescription, failStatus, responseFilename);
	}
	
	public native void bytesReceived(String httpMethod, String url, String[] requestHeaders, byte[] requestBody, long byteCount);
	public native void httpRequestToBufferSucceeded( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, byte[] responseBody, Pointer observerInstanceVariables);
	public native void httpRequestToFileSucceeded( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, String responseFilename, Pointer observerInstanceVariables);

	public native void httpRequestToBufferFailed( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, String errorDescription, int failStatus, byte[] responseBody);
	public native void httpRequestToFileFailed( String httpMethod, String url, String[] requestHeaders, byte[] requestBody, String errorDescription, int failStatus, String responseFilename);
}
