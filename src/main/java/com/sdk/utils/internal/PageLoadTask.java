/*
 * Runs on the main thread with the outcome of a PageLoader request. It turns that outcome into
 * exactly one listener call, carrying a result code, a redirect count and the visited URLs from
 * the redirect trail.
 */
package com.sdk.utils.internal;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.webview.WebViewLoader;
import com.sdk.utils.IntentUtils;
import com.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

final class PageLoadTask implements Runnable {
	final PageLoader owner;
	final String body;
	final int statusCode;

	PageLoadTask(PageLoader pageLoader, int statusCode, String body)
	{
		this.owner = pageLoader;
		this.statusCode = statusCode;
		this.body = body;
	}

	@Override
	public final void run()
	{
		if(owner.response == null){
			// without a response there is no redirect count to report
			owner.notifyListener(new AdReporter(7, owner.url), 0, null);
			return;
		}
		
		// A new list is filled here, so the listener gets a list even when the trail has no URLs.
		final List<String> results = new ArrayList<String>();
		
		if(owner.response.getUrlList() !=null && !owner.response.getUrlList().isEmpty())
			results.addAll(owner.response.getUrlList());
		
		
		String redirectTo = owner.response.getRedirectUrl();
		// A redirect accepted by the IntentUtils check ends the task with code 0, before any
		// status or body check.
		if (IntentUtils.isTargetUrl(redirectTo)) {
			"Networking redirect url = ".concat(String.valueOf(redirectTo));
			Logger.d();
			owner.notifyListener(new AdReporter(0,  redirectTo), owner.response.getRedirectCount(), results);
			return;
		}
		
		if (statusCode == 200) {

			// A 200 reply whose body lacks the literal "<html>" is reported as code 6, and nothing
			// is loaded.
			if ( body == null || !body.contains("<html>") )
			{
				owner.notifyListener(new AdReporter(6, redirectTo), owner.response.getRedirectCount(), results);
				return;
			} 
			
			//webview loader
			try {
				@SuppressWarnings("resource")
				WebViewLoader viewer = new WebViewLoader(SdkManager.getContext());
				// The WebView result counts one redirect more than the trail recorded, so 2
				// becomes 3.
				viewer.setListener(new WebViewLoader.WebViewLoadListener() {
					@Override
					public void onLoadFinished(AdReporter result) {
						owner.notifyListener(result, owner.response.getRedirectCount() + 1, results);
					}
				});
				viewer.load(body, "", "", "");
			} catch (Exception e) {
				owner.notifyListener(new AdReporter(1, redirectTo), owner.response.getRedirectCount(), results);
			}

		} 
		else
		{
			// Any other status is reported as 9000 plus the status, so 404 gives 9404.
			owner.notifyListener(new AdReporter(9000 + statusCode, redirectTo), owner.response.getRedirectCount(), results);
		}
	}
}
