/*
 * Runs on the main thread with the outcome of a ResourceLoader request. It reports exactly one
 * result code, chosen in the same order as for page loads, but without redirect counts or visited
 * URLs.
 */
package com.sdk.utils.internal;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.webview.WebViewLoader;
import com.sdk.utils.IntentUtils;
import com.sdk.utils.Logger;

final class ResourceLoadTask implements Runnable {
	final ResourceLoader owner;
	final String body;
	final int statusCode;

	ResourceLoadTask(ResourceLoader pageLoader, int statusCode, String body)
	{
		this.owner = pageLoader;
		this.statusCode = statusCode;
		this.body = body;
	}

	@Override
	public final void run()
	{
		// With no redirect trail there is nothing to inspect, so the loader's own URL is reported
		// with code 7.
		if(owner.response == null){
			owner.notifyListener(new AdReporter(7, owner.url));
			return;
		}
		
		String redirectTo = owner.response.getRedirectUrl();
		if (IntentUtils.isTargetUrl(redirectTo)) {
			"Networking redirect url = ".concat(String.valueOf(redirectTo));
			Logger.d();
			owner.notifyListener(new AdReporter(0,  redirectTo));
			return;
		}
		
		if (statusCode == 200) {

			// Only a 200 body that contains the literal "<html>" is loaded in a WebView, and the
			// WebView's result is passed on unchanged.
			if ( body == null || !body.contains("<html>") )
			{
				owner.notifyListener(new AdReporter(6, redirectTo));
				return;
			} 
			
			//webview loader
			try {
				@SuppressWarnings("resource")
				WebViewLoader viewer = new WebViewLoader(SdkManager.getContext());
				viewer.setListener(new WebViewLoader.WebViewLoadListener() {
					@Override
					public void onLoadFinished(AdReporter result) {
						owner.notifyListener(result);
					}
				});
				viewer.load(body, "", "", "");
			} catch (Exception e) {
				owner.notifyListener(new AdReporter(1, redirectTo));
			}

		} 
		else
		{
			// Non-200 statuses become 9000 plus the status, so 500 becomes 9500.
			owner.notifyListener(new AdReporter(9000 + statusCode, redirectTo));
		}
	}
}
