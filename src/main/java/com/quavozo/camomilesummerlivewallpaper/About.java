/*
 * Shows a promotion page in a WebView. It loads a default address unless the launching intent
 * carries an http or https address in the "message" extra. Only that one address stays inside the
 * view; any other link goes to an external browser. A progress dialog covers each page load until
 * the page finishes or fails.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class About extends Activity {
	
	private String promotion_url;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
		promotion_url = "http://promotion.example/resources/promotion/";
		
		Bundle extras = getIntent().getExtras();
		final WebView web_view = (WebView) findViewById(R.id.promotion_web_view);
		web_view.getSettings().setJavaScriptEnabled(true);
			
		if (extras != null) {
			String url = extras.getString("message");
			if (url != null && !url.isEmpty()) {
				// Undoes form-style encoding: '+' becomes a space and backslashes are dropped. The
				// trimmed text must then parse with an http or https scheme, otherwise the default
				// address is kept.
				String candidate = url.replace('+', ' ').replace("\\", "");
				String scheme = Uri.parse(candidate.trim()).getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					promotion_url = candidate;
				}
			}
		}
		
	    web_view.setWebViewClient( new WebViewClient() {
	    	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            super.shouldOverrideUrlLoading(view, url);
	            // This is an exact string match, so a redirect or an added query sends the
	            // navigation out to the browser.
	            if (url.equals(promotion_url)) {
	            	return false;
	            } else {
		            Intent i = new Intent();
		            i.setAction(Intent.ACTION_VIEW);
		            i.addCategory(Intent.CATEGORY_BROWSABLE);
		            i.setData(Uri.parse(url));
		            About.this.startActivity(i);
		            return true;
	            }
	        }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
		        web_view.requestLayout();
		        dialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        // Each page start opens a new cancelable dialog, and the field keeps the latest
		        // one for the finish and error callbacks to dismiss.
		        dialog =
						ProgressDialog.show(About.this, "Loading...", "Please wait while content is loading", true, true);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
	    });
  			
		web_view.loadUrl(promotion_url);
    		
	}
}
