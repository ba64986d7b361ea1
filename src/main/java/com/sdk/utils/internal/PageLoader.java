/*
 * Starts one HTTP request for a URL. Each reply or error from HttpClient is wrapped in a
 * PageLoadTask and posted to the main thread, and that task reports to the listener.
 */
package com.sdk.utils.internal;

import com.sdk.ad.ErrorCode;
import com.sdk.imp.internal.AdReporter;
import com.sdk.utils.HttpClient;
import com.sdk.utils.HttpClient.HttpCallback;
import com.sdk.utils.HttpClient.RedirectTrail;
import com.sdk.utils.MainThreadHelper;

import java.io.InputStream;
import java.util.List;

public final class PageLoader implements HttpCallback {

	String		url;
	/**
	 * Set from the return value of HttpClient.request in start(). PageLoadTask reads it, together
	 * with url.
	 */
	RedirectTrail	response;
	private PageLoadListener listener;

	public interface PageLoadListener {

		public void onLoaded(AdReporter result, int redirectCount, List<String> visitedUrls);
	}

	public PageLoader(String url, PageLoadListener pageLoadListener)
	{
		this.url = url;
		this.listener = pageLoadListener;
	}

	private void postResult(int statusCode, String body)
	{
		MainThreadHelper.postToMainThread(new PageLoadTask(this, statusCode, body));	
	}
	
	void notifyListener(AdReporter result, int redirectFollowed, List<String> urls)
	{
		if (listener != null)
			listener.onLoaded(result, redirectFollowed, urls);			
	}

	/**
	 * With a null URL nothing is requested. The listener is called at once on the calling thread
	 * with code 8, a count of 0 and no URL list.
	 */
	public void start() {
		
		if(url != null)
			response = HttpClient.request(url, this);
		else
			notifyListener(new AdReporter(8, null), 0, null);
			
	}

	@Override
	public void onError(int statusCode, ErrorCode errorCode) {
		postResult(statusCode, null);
		
	}

	@Override
	public void onResponse(int statusCode, InputStream body, String contentEncoding, int statusLine) {
		
		// The body is read into a string only for status 200; every other status posts null.
		postResult(statusCode,statusCode==200 ? HttpClient.readString(body, contentEncoding):null );
		
	}

}
