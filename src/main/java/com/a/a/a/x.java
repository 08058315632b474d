package com.a.a.a;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

/**
 * Used to intercept HTTP request, and handle its response as a string.
 *
 * Converts the byte array response body to a {@link java.lang.String}. If the response is
 * known to be something other than UTF-8, it can be specified appending as charset on
 * instantiation
 */
public abstract class x extends AsyncHttpResponseHandler {

	/**
	 * Creates a new instance with the default charset
	 */
	public x() {
		this("UTF-8");
	}
	
	/**
	 * Creates a new instance with the specified charset
	 * 
	 * @param charset The response string's charset
	 */
	public x(final String charset) {
		super();
		setCharset(charset);
	}
	
	@Override
	public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
	    onSuccess(statusCode, headers, getResponseString(responseBody, getCharset()));
	}
	
	@Override
	public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
	    onFailure(statusCode, headers, getResponseString(responseBody, getCharset()), error);
	}
    
    public abstract void onSuccess(final int statusCode, final Header[] headers, final String responseString);
    
	public abstract void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable);
	
	/**
	 * Attempts to encode response bytes as string of set encoding
	 * 
	 * @param charset Charset to encode bytes to
	 * @param stringBytes response bytes
	 * @return String of set encoding or null
	 */
	public static String getResponseString(final byte[] stringBytes, final String charset) {
		try {
			String toReturn = (stringBytes == null) ? null : new String(stringBytes, charset);
			if (toReturn != null && toReturn.startsWith("\uFEFF")) {
				return toReturn.substring(1);
			} else {
				return toReturn;
			}
		} catch (UnsupportedEncodingException e) {
			AsyncHttpClient.log.e("TextHttpRH", "Encoding response into string failed", e);
			return null;
		}
	}
}
