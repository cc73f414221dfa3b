package com.tellenix.eldorado;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewDialog extends Dialog implements View.OnTouchListener
{
	public interface WebviewDialogDelegate
	{
		void onCommand(WebviewDialog dialog, String url, int request_id, String cmd);
		void onClose(WebviewDialog dialog, String url, int request_id, String error);
	}
	
	private static final String kCommandProtocol = "eldorado://";
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(WebviewDialog.class);
	
	/**
	 * A null delegate is allowed: each callback checks it first and then does nothing.
	 */
	WebviewDialogDelegate delegate = null;
	int requestId = 0;
	String url = "";
	
	GestureDetector gestureDetector; 

	public WebviewDialog (Context context, int theme, WebviewDialogDelegate delegate, int request_id, String url)
	{
		super(context, theme);
		this.delegate = delegate;
		this.requestId = request_id;
		this.url = url;
		
		// The detector is fed every touch on the WebView through onTouch, which setupWebView
		// installs as the touch listener.
		gestureDetector = new GestureDetector(context, new DoubleTapListener());
	}
	
	// Consumes double taps so they do not zoom the page
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			// Returning true lets onTouch report the event as consumed, so the second tap is not
			// passed on to the WebView.
			return true;
		}
	}
	
	private void sendCommand(String cmd)
	{
		if (delegate != null)
			delegate.onCommand(this, url, requestId, cmd);
	}
	
	private class JavascriptBridge
	{
	}
	
	private class WebClient extends WebViewClient
	{
		private void handleError(String error)
		{
			// Both onReceivedError and onReceivedSslError end here, each handing the delegate a
			// text error.
			logger.warn("webview jscript handleError: {}", error);
			if (delegate != null)
			{
				delegate.onClose(WebviewDialog.this, url, requestId, error);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			logger.info("webview onPageFinished url={}", url);
			// Reapplies the transparent background, and from API 11 the software layer, that
			// setupWebView sets.
			view.setBackgroundColor(0x00000000);
			if (Build.VERSION.SDK_INT >= 11) view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
			logger.info("webview onPageStarted url: {}", url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
			// The delegate gets the error as text, e.g. code 7 and description "timeout" give
			// "errorCode=7, description=timeout".
			handleError("errorCode=" + errorCode + ", description=" + description);
        }
        
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err)
        {
			handleError("onReceivedSslError error=" + err);
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Urls with the command protocol are passed to the delegate instead of being loaded
			if (url.startsWith(kCommandProtocol))
			{
				final String command = url.substring(kCommandProtocol.length());
				// getOwnerActivity is dereferenced directly, so the dialog needs an owner activity
				// set before a command url arrives; inside run the command is read back as
				// firstString.
				WebviewDialog.this.getOwnerActivity().runOnUiThread(new IGRunnable(command, null, null)
		                {
		                    @Override
		                    public void run()
		                    {
				                String cmd = firstString;
				                sendCommand(cmd);
		                    }
		                });
			}
			else
			{
				// Other urls load in this same WebView, and returning true below keeps the WebView
				// from also handling the navigation itself.
				view.loadUrl(url);
			}
			return true;
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView()
	{	
		WebView webView = (WebView) findViewById(R.id.webView);
		
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(0x00000000);
        if (Build.VERSION.SDK_INT >= 11) webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Routes touches through onTouch so double taps are swallowed; together with
        // setSupportZoom(false) this keeps the page from zooming.
        webView.setOnTouchListener(this);
		
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        
		webView.setWebChromeClient(new WebChromeClient(){
			
			@Override
		    public boolean onConsoleMessage(ConsoleMessage cm)
		    {
		    	String message = cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() ;
		    	// Script errors are logged at warn and everything else at debug; returning true
		    	// marks the message as handled by this client.
		    	if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
		    	{
					logger.warn("webview jscript: {}", message);
		    	}
		    	else
		    	{
					logger.debug("webview jscript: {}", message);
		    	}
		        return true;
		    }
		    
			@Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		    {
				logger.debug("webview jscript JS Alert: {}", message);
		    	// Cancelling the result and returning true means no alert box appears, and the
		    	// message only reaches the log.
		    	result.cancel();
		    	return true;
		    }
		    
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				// Shows the shared ProgressDialog and swaps in the loader layout on every progress
				// step. It is dismissed only when a step reports 100, e.g. steps 10 and 70 keep it
				// showing and 100 dismisses it.
				progress.show();
				progress.setContentView(R.layout.loader);
				progress.setProgress(0);
				progress.setProgress(newProgress);
				if (newProgress == 100 && progress.isShowing())
					progress.dismiss();
			}
		});
		
		bridge = new JavascriptBridge();
		// Exposed to page scripts under the name "external", from API 17 on only: below it a page
		// script can reach any Java class through the bridge object.
		if (Build.VERSION.SDK_INT >= 17) webView.addJavascriptInterface(bridge, "external");
		
		webView.setWebViewClient(new WebClient());
	}
	
	private JavascriptBridge bridge = null;

	/**
	 * Reports to the delegate only and does not dismiss the dialog; onBackPressed passes an empty
	 * string, which sets the back key apart from load errors.
	 */
	public void close(String error)
	{
		if (delegate != null)
		{
			delegate.onClose(this, url, requestId, error);
		}
	}
	
	/**
	 * Takes effect at the next onStart load, and at once for the url and id passed to delegate
	 * callbacks.
	 */
	public void setTarget(String url, int request_id)
	{
		this.url = url;
		this.requestId = request_id;
	}
	
	@Override
	public void onBackPressed()
	{
		close("");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webviewdialog);
		setupWebView();
		logger.info("webview view created");
	}

	@Override
	protected void onStart()
	{
		WebView webView = (WebView) findViewById(R.id.webView);
		
		logger.info("webview jscript: webView.loadUrl={}", url);
        // Runs on each onStart, so a dialog that is shown again reloads its url.
        webView.loadUrl(url);
        webView.setBackgroundColor(0x00000000);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only events the detector consumes, such as a double tap, return true and stop here; the
		// others go on to the WebView.
		return gestureDetector.onTouchEvent(event);
	}
	
}
