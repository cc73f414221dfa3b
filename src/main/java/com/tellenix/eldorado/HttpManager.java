/*
 * Passes HTTP requests from native code to background HttpTask instances and hands their results
 * back to native code on the GL thread. Each request method packs its arguments into an
 * HttpTaskArgs, then posts mainRequestURL onto the UI thread of the Activity given to setActivity,
 * so setActivity must run before any request. mainRequestURL starts the task either serially or on
 * the shared thread pool. When a callback is wanted, the shared instance acts as the task's
 * delegate. onTaskComplete then reshapes the headers and body, and postHttpComplete queues the
 * native onHttpComplete on the activity's GLSurfaceView.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

import org.slf4j.LoggerFactory;

import com.tellenix.eldorado.HttpTask.HttpTaskArgs;
import com.tellenix.eldorado.HttpTask.HttpTaskDelegate;

public class HttpManager implements HttpTaskDelegate
{
	private final static org.slf4j.Logger logger = LoggerFactory.getLogger(HttpManager.class);

	private static HttpManager singletonObject = null;

	/**
	 * Read by every request and by postHttpComplete, which casts it to eldorado.
	 */
	Activity activity = null;
	
	public static synchronized HttpManager sharedManager()
	{
		if (HttpManager.singletonObject == null)
		{
			HttpManager.singletonObject = new HttpManager();
		}

		return HttpManager.singletonObject;
	}
	

	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException();
	}

	public HttpManager() 
	{
		super();
	}
	
	/**
	 * Always returns 0 at once; the real outcome arrives later through onHttpComplete with the
	 * same requestId.
	 */
	public static int requestURL(int requestId, String url, String params, String fileName, boolean useGet, boolean runSerially, boolean rawResponse)
	{
	    HttpTaskArgs args = new HttpTaskArgs(requestId, url, params, useGet);
	    args.runSerially = runSerially;
	    args.fileName = fileName;
	    args.rawResponse = rawResponse;
	    
	    Activity activity = sharedManager().getActivity();
	    
	    // The task is created and started on the UI thread; the args reach run through
	    // IGRunnable's data field.
	    activity.runOnUiThread(new IGRunnable("", "", args) {
			public void run()
			{
				mainRequestURL((HttpTaskArgs) data, true);
			}
	    });
	    
	    return 0;
	}

	public static int requestURLAndSave(int requestId, String url, String toFilename)
	{
		// runSerially also acts as HttpTask's save-to-file switch, and it puts the task on
		// AsyncTask's serial executor.
		HttpTaskArgs args = new HttpTaskArgs(requestId, url, toFilename);
		args.runSerially = true;
		Activity activity = sharedManager().getActivity();
		activity.runOnUiThread(new IGRunnable("", "", args) {
			public void run() {
				mainRequestURL((HttpTaskArgs)data, true);
			}
		});

		return 0;
	}

	/**
	 * requestId stays 0 and no delegate is attached, so only a failure to start the task is
	 * reported, under requestId 0.
	 */
	public static int requestURLNoCallback(String url, String params, boolean useGet, boolean runSerially)
	{
	    HttpTaskArgs args = new HttpTaskArgs(url, params, useGet);
	    args.runSerially = runSerially;
	    
	    Activity activity = sharedManager().getActivity();
	    activity.runOnUiThread(new IGRunnable("", "", args) {
			public void run()
			{
				mainRequestURL((HttpTaskArgs) data, false);
			}
	    });

	    return 0;
	}

	/**
	 * Implemented in native code; postHttpComplete calls it from the GLSurfaceView event queue.
	 */
	public static native void onHttpComplete(int requestId, int errorCode, int statusCode, int contentLength, String body, String[] headers);

	public static void mainRequestURL(HttpTaskArgs args, boolean finishedCallback)
	{
	    int result = 0;

	    try
	    {
	    	Activity activity = sharedManager().getActivity();

	    	HttpTask httpTask = null;
	    	
	    	if (finishedCallback)
	    	{
				httpTask = new HttpTask(activity, sharedManager());
	    	}
	    	else
	    	{
				httpTask = new HttpTask(activity, null);
	    	}

            // execute uses AsyncTask's serial executor, so those tasks run one at a time; the
            // others run in parallel on THREAD_POOL_EXECUTOR.
            if (args.runSerially)
			{
                httpTask.execute(args);
            }
			else
			{
                httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			}
	    }
	    catch(Exception e)
	    {
	    	// Any exception here means no task ran, so the caller still gets a callback, with
	    	// kErr_TaskCreationException.
	    	logger.warn("HttpManager execute execption. Task already running? e={}", e.toString());
	        result = HttpTask.kErr_TaskCreationException;
	    }

	    if (result != 0)
	    {
	    	logger.warn("Error in mainRequestURL: {}", result);

	        //call the callback on error
		    HttpManager.sharedManager().postHttpComplete(args.requestId, result, 0, 0, "", null);
	    }
	}
	
	public Activity getActivity()
	{
		return activity;
	}
	
	@Override
	public void onTaskComplete(int requestId, int errorCode, int statusCode, int contentLength, String body, List<String> headers, HttpTask task)
	{
		if (body != null)
		{
			body = body.trim();
		}
		
		String[] headersArray = null;
		
		// headers is HttpTask's flat name, value list; an empty list becomes a null array.
		if (headers.size() > 0)
		{
			headersArray = headers.toArray(new String[headers.size()]);
		}
				
		if (headersArray != null)
		{
			if (headersArray.length > 0)
			{
				// Include config version in json
				// (only if we have headers && the body is a json object)
				if (!TextUtils.isEmpty(body) && body.charAt(body.length() - 1) == '}')
				{
					// Names sit at even indexes, each followed by its value. Example: body {"a":1}
					// with header ED-config-version 7 becomes {"a":1, "config_version":7}, with
					// the value inserted unquoted.
					for (int i = 0; i < headersArray.length; i++)
					{
						String key = headersArray[i];
						if (key.equals("ED-config-version"))
						{
							String value = headersArray[i + 1];
							body = body.substring(0, body.length() - 1) + ", \"config_version\":" + value + "}";
							break;
						}
					}
				}
			}
		}
		this.postHttpComplete(requestId, errorCode, statusCode, contentLength, body, headersArray);
	}

	public void postHttpComplete(int requestId, int errorCode, int statusCode, int contentLength, String body, String[] headers) {
		HttpCompletionInfo httpCompletion = new HttpCompletionInfo(requestId, errorCode, statusCode, contentLength, body, headers);
		// Requires activity to be an eldorado instance; any other type throws ClassCastException.
		eldorado edActivity = (eldorado) activity;
		// Queueing on the GL view runs the native callback on the renderer thread, not on the UI
		// thread or the worker thread.
		edActivity.getGLSurfaceView().queueEvent(new IGRunnable(httpCompletion) {
            @Override
            public void run() {
				HttpCompletionInfo httpInfo = (HttpCompletionInfo)data;
				onHttpComplete(httpInfo.requestId, httpInfo.errorCode, httpInfo.statusCode, httpInfo.contentLength, httpInfo.body, httpInfo.headers);
            }
        });
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
}
