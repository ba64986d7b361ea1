/*
 * Requests a URL through HttpClient. Every reply or error is posted to the main thread as a
 * ResourceLoadTask, and there the listener receives a single result.
 */
package com.sdk.utils.internal;

import com.sdk.ad.ErrorCode;
import com.sdk.imp.internal.AdReporter;
import com.sdk.utils.HttpClient;
import com.sdk.utils.HttpClient.HttpCallback;
import com.sdk.utils.HttpClient.RedirectTrail;
import com.sdk.utils.MainThreadHelper;

import java.io.InputStream;

public final class ResourceLoader implements HttpCallback {

	String		url;
	/**
	 * Assigned from HttpClient.request in start() and read by ResourceLoadTask.
	 */
	RedirectTrail	response;
	private ResourceLoadListener listener=null;
	

	public interface ResourceLoadListener {

		public void onLoaded(AdReporter result);
	}

	public ResourceLoader(String url, ResourceLoadListener pageLoadListener)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		this.url = url;
		this.listener = pageLoadListener;
	}

	private void postResult(int statusCode, String body)
	{
		MainThreadHelper.postToMainThread(new ResourceLoadTask(this, statusCode, body));	
	}
	
	void notifyListener(AdReporter result)
	{
		if (listener!=null)
			listener.onLoaded(result);			
	}

	/**
	 * With a null URL nothing is requested, and the listener is called directly on the caller's
	 * thread with code 8.
	 */
	public void start() {
		
		if(url != null)
			response = HttpClient.request(url, this);
		else
			notifyListener(new AdReporter(8, url));
			
	}

	@Override
	public void onError(int statusCode, ErrorCode errorCode) {
		postResult(statusCode, null);
		
	}

	@Override
	public void onResponse(int statusCode, InputStream body, String contentEncoding, int statusLine) {
		
		// Only a 200 reply has its stream read, using the given content encoding. Errors and other
		// statuses post a null body.
		postResult(statusCode, statusCode==200 ? HttpClient.readString(body, contentEncoding):null );
		
	}

}
