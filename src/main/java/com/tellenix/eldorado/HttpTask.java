/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread and reports the outcome on the UI thread
 * to an optional delegate. doInBackground copies the HttpTaskArgs into fields, then calls
 * performRequest, which calls executeRequest. While the server answers 500, it retries up to three
 * times with a two-second pause between tries. executeRequest fills the result fields (status
 * code, flat header list, body, content length) and returns an error code. It either keeps the
 * body as text or writes it to a file and describes the saved path as JSON. onPostExecute passes
 * those fields to HttpTaskDelegate.onTaskComplete. Error codes are negative constants, and
 * kErr_NoErr is zero.
 */
package com.tellenix.eldorado;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

import com.tellenix.eldorado.util.ProxyHttpClientFactory;

public class HttpTask extends AsyncTask<Object, Integer, Object> 
{
	private final static org.slf4j.Logger logger = LoggerFactory.getLogger(HttpTask.class);
	private static final int kIGHttpClient_maxRetries = 3;
	private static final long kIGHttpClient_retryTimeout = 2000L;

	/**
	 * Built once by getUserAgent and shared by all tasks.
	 */
	private static String m_UserAgentString = "";

	/**
	 * Milliseconds: 5 s for socket reads, 10 s to connect.
	 */
	private static final int kHTTPSocketTimeout = 5 * 1000;
	private static final int kHTTPConnectionTimeout = 10 * 1000;

	private static final int kErr_InternalErr            =  -1;
																  
	public  static final int kErr_HTTPResponseErr        =  -2;
	private static final int kErr_ConnectionErr          =  -3;   // connection error (IOException)
	private static final int kErr_FileStorageError       = -101;  // file could not be stored

	public  static final int kErr_InvalidResponse        =  -4;   // invalid response result
	public  static final int kErr_CantCreateRequestParams=  -5;

	public static final int kErr_TaskCreationException = -100;

	public final static int kErr_NoErr = 0;
	
	private Context context = null;
	private String url = "";
	private String params = "";
	private int requestId = 0;
	private boolean useGet = false;
	private boolean saveToFile = false; //true if runSerially
	private String fileName = "";
	private boolean proxyHttps = false;
	private boolean rawResponse = false;
	
	private HttpTaskDelegate delegate = null;
	private Object tag = null; 
	/**
	 * Flat list: name, value, name, value.
	 */
	private List<String> headers = new ArrayList<String>();
	private int statusCode = 0;
	private int contentLength = 0;
	private int errorCode = 0;
	private String body = "";

	/**
	 * httpManager may be null; onPostExecute then reports nothing.
	 */
	public HttpTask(Context context, HttpTaskDelegate httpManager) 
	{
		super();

		this.context = context;
		this.delegate = httpManager;
	}

	/**
	 * The outcome is left in the statusCode, headers, body and contentLength fields; only the
	 * error code is returned.
	 */
	private int executeRequest(StringBuffer result)
	{
		int errorCode = kErr_NoErr;

		try
		{
			HttpClient client = new DefaultHttpClient();

			// In debug builds, the proxyhttps key switches to the client from
			// ProxyHttpClientFactory.
			if (EldoradoApplication.IS_DEBUG() && proxyHttps)
			{
				client = ProxyHttpClientFactory.createClient();
			}

			HttpUriRequest httpRequest;

			if (useGet)
			{
				String getUrl = this.url;

				if (!TextUtils.isEmpty(params))
				{
					// GET params are appended as they are, so they must already be encoded query
					// text.
					getUrl +=  "?" + params;
				}

				httpRequest = new HttpGet(getUrl);
			}
			else  //use post
			{
				httpRequest = new HttpPost(url);

				if (!TextUtils.isEmpty(params))
				{
					// POST sends params as a UTF-8 body.
					StringEntity stringEntity = new StringEntity(params, "UTF-8");
					((HttpPost)httpRequest).setEntity(stringEntity);
				}
			}

			httpRequest.addHeader("language", Locale.getDefault().toString());
			
            HttpConnectionParams.setConnectionTimeout(client.getParams(), kHTTPConnectionTimeout);
			HttpConnectionParams.setSoTimeout(client.getParams(), kHTTPSocketTimeout);
			      
			httpRequest.setHeader("User-Agent", getUserAgent());
			HttpResponse response = client.execute(httpRequest);
	        
	        StatusLine statusLine = response.getStatusLine();
	        int httpStatus = statusLine.getStatusCode();
	        statusCode = httpStatus;
			Header[] headers = response.getAllHeaders();
			collectHeaders(headers);

			logger.trace("didReceiveResponse: status={} url=\"{}\" urlArgs=\"{}\"", httpStatus, url, params);

			if (IGLog.VERBOSE_HTTP_LOGGING())
			{
				logger.debug("Headers: {}", headersToString(headers));
			}

			// A non-200 status is not an error code here: errorCode stays 0 and body stays empty,
			// so callers must check statusCode.
			if (httpStatus == HttpStatus.SC_OK)
			{
				// Success
	        	if (saveToFile)
	        	{
	        		String filename = fileName;
	        		String path = "";
	
	        		// With no name given, the file goes to the cache directory under a name built
	        		// from the URL plus an extension from Content-Type; a given name is written
	        		// through IGDocsFolder instead.
	        		if (filename.isEmpty())
	        		{
	        			// The url can have '/' in it, so not all url chars are good file name chars
	        			filename = getSafeFileName();
		
		    	        // Add extension to file name
		    	        String contentType = "";
		    	        Header contentHeader = response.getFirstHeader("Content-Type");
		    	        if (contentHeader != null)
		    	        {
		    	        	contentType = contentHeader.getValue();
		    	        }
		
		    	        filename = addFileExtension(filename, contentType);
		
		    	        HttpEntity entity = response.getEntity();
		    	        byte[] bytes = EntityUtils.toByteArray(entity);
		    	        path = CacheDirectoryProvider.INSTANCE.writeFile(filename, bytes);
		    	        // contentLength counts bytes here but characters in the plain-text branch.
		    	        contentLength = bytes.length;

		    	        if (rawResponse)
		    	        {
		    	        	// new String(bytes) decodes with the platform default charset.
		    	        	body = new String(bytes);
		    	        }
		    	        else
		    	        {
		    	        	body = buildFileResultJson(path, httpStatus);
		    	        }
	        		}
	        		else
	        		{
	        			HttpEntity entity = response.getEntity();
		    	        byte[] bytes = EntityUtils.toByteArray(entity);
		    	        path = IGDocsFolder.sharedManager().writeFile(filename, bytes);
		    	        contentLength = bytes.length;

		    	        if (rawResponse)
		    	        {
		    	        	body = new String(bytes);
		    	        }
		    	        else
		    	        {
		    	        	body = buildFileResultJson(path, httpStatus);
		    	        	// body already holds the fail JSON; the IGException becomes
		    	        	// kErr_FileStorageError in the catch below.
		    	        	if (path == null)
		    	        	{
		    	        		logger.debug("Error storing file. name={} url={}", filename, url);
		    	        		throw new IGException(kErr_FileStorageError);
		    	        	}
		    	        }
	        		}
	        	}
	        	else  // Normal response
	        	{
	        		HttpEntity entity = response.getEntity();
	        		body = EntityUtils.toString(entity);
	        		contentLength = body.length();
	        	}
			}
		}
		catch(IGException e)
		{
			// Exceptions map to codes: IGException keeps its own code, IOException (including
			// timeouts) becomes kErr_ConnectionErr, and anything else becomes kErr_InternalErr.
			errorCode = e.getErrorCode();
			logger.info("Exception in HttpTask. e={} url={}", e, url);
		}
		catch (IOException e)
		{
			errorCode = kErr_ConnectionErr;
			logger.info("Exception in HttpTask. e={} url={}", e, url);
		}
		catch (Exception e)
		{
			errorCode = kErr_InternalErr;
			logger.info("Exception in HttpTask. e={} url={}", e, url);
		}

		if (IGLog.VERBOSE_HTTP_LOGGING())
		{
			logger.debug("Body: {}", body);
		}

		return errorCode;
	}

	/**
	 * Example: path /d/x.png with status 200 gives {"result":"success", "filename":"/d/x.png",
	 * "http_status_code":"200"}; the status is written as a quoted string.
	 */
	private String buildFileResultJson(String path, int httpStatus)
	{
		String jsonResult = "";

		if (path == null)
		{
			jsonResult += "{" + "\"result\":\"fail\", " + "\"message\":" + "\"kErr_FileStorageError\"" + ", ";
		}
		else
		{
			jsonResult += "{" + "\"result\":\"success\", ";
			jsonResult += "\"filename\":" + "\"" + path + "\"" + ", ";
		}

		jsonResult += "\"http_status_code\":" + "\"" + Integer.toString(httpStatus) + "\"";
		jsonResult += "}";
		return jsonResult;
	}

	/**
	 * Only exact image/jpeg, image/png and image/gif values get an extension; a Content-Type with
	 * parameters, such as image/png; charset=x, falls to the last branch.
	 */
	private String addFileExtension(String filename, String contentType)
	{
		String extension = "";

		if (contentType.equals("image/jpeg"))
		{
			extension = ".jpg";
		}
		else if (contentType.equals("image/png"))
		{
			extension = ".png";
		}
		else if (contentType.equals("image/gif"))
		{
			extension = ".gif";
		}
		else if (contentType.startsWith("text/"))
		{
			extension = "";
		}
		else
		{
			logger.info("unhandled content type.  Not adding extension. url={}, contentType={}", url, contentType);
		}

		return filename + extension;
	}

	// Stores the headers as a flat list of name, value pairs.
	private void collectHeaders(Header[] headers)
	{
		for (Header header : headers)
		{
			String key = header.getName();
			String value = header.getValue();
			this.headers.add(key);
			this.headers.add(value);
		}
	}
	
    /**
     * Turns a nonzero code from executeRequest, or any unexpected exception, into the int it
     * returns.
     */
    private int performRequest()
    {
    	int result = kErr_NoErr;
    	
    	try
		{
			StringBuffer responseBody = new StringBuffer("");
			int requestErrCode = executeRequest(responseBody);

			if (requestErrCode != kErr_NoErr)
			{
				logger.info("HTTP error getting response. err={} url={}", requestErrCode, url);
				throw new IGException(requestErrCode);
			}
        }
    	catch(IGException e)
		{
			result = e.getErrorCode();
		}
		catch(Exception e)
		{
			result = kErr_InternalErr;
		}
		
		return result;
    }
    
    private String headersToString(Header[] headers)
    {
    	String results = "";
    	
    	for (Header header : headers)
    	{
    		results+=header.getName() + ":" + header.getValue() + "\n";
    	}
    	
    	return results;
    }
    
    private String getUserAgent()
    {
		if (TextUtils.isEmpty(m_UserAgentString))
		{
			final String appVersionInfo = JNIUtils.getAppVersionNameString();

			// Try to dissect the version -- it's usually x.y.z.w where w is the build number
			String appVersionBuild = "";

			String[] components = appVersionInfo.split("\\.");
			if (components.length == 4)
			{
				appVersionBuild = components[3];
			}
			else
			{
				// No build portion; use the version code instead.
				appVersionBuild = JNIUtils.getAppVersionCodeString();
				logger.info("irregular version number({}). using versioncode({}) as buildnumber", appVersionInfo, appVersionBuild);
			}
			m_UserAgentString = String.format("%s/%s (%s; %s) Android/%s", "eldorado", appVersionBuild, appVersionInfo, JNIUtils.androidGetDeviceModel(), JNIUtils.getOSVersion());
		}

	    return m_UserAgentString;
    }

	private String getSafeFileName()
	{
		// The url can have '/' in it, so not all url chars are good file name chars
		String filename = url.replace("\"", "_");
		filename = filename.replace("*", "_");
		filename = filename.replace("/", "_");
		filename = filename.replace(":", "_");
		filename = filename.replace("<", "_");
		filename = filename.replace(">", "_");
		filename = filename.replace("?", "_");
		filename = filename.replace("\\", "_");
		filename = filename.replace("|", "_");
		filename = filename.replace("&", "_");
		filename = filename.replace("!", "_");
		filename = filename.replace("@", "_");
		filename = filename.replace("=", "_");
		filename = filename.replace(".", "_");
		filename = filename.replace("'", "_");
		return filename;
	}

	public Object getTag()
	{
		return this.tag;
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	protected void logProgress(Integer... values) 
	{
	    logger.debug("HTTP task progress = {}", values[0]);
	}	

	@Override
	protected Object doInBackground(Object... args) 
	{
		// Only the first argument is used, and it must be an HttpTaskArgs.
		HttpTaskArgs taskArgs = (HttpTaskArgs)args[0];
		
		logger.info("HTTP task started. url={}", taskArgs.url);
		
		this.url = taskArgs.url;
		this.params = taskArgs.params;
		this.requestId = taskArgs.requestId;
		this.useGet = taskArgs.isGet;
		// So every serially run request, including a requestURL call with runSerially set, saves
		// its body to a file.
		this.saveToFile = taskArgs.runSerially;
        this.fileName = taskArgs.fileName;
        this.rawResponse = taskArgs.rawResponse;

		if (EldoradoApplication.IS_DEBUG())
		{
			// Only the exact value yes turns the proxy on.
			String proxyhttps = JNIUtils.debugGetDebugKey("proxyhttps");
			if (proxyhttps.equals("yes"))
			{
				proxyHttps = true;
			}
		}
		
		int numRetries = 0;
		int errorCode = 0;
		boolean retry = false;
		
		do
		{
			// Results are reset before each attempt, so a retry never keeps headers or body from
			// the attempt before it.
			this.statusCode = 0;
			this.errorCode = 0;
			this.body = "";
            this.headers = new ArrayList<String>();

			errorCode = this.errorCode = performRequest();
			
			// Only status 500 retries; with a maximum of 3 retries the request runs at most four
			// times, with up to six seconds of waiting.
			if (numRetries < kIGHttpClient_maxRetries  && statusCode == 500)
			{
				numRetries++;
				retry = true;

                try
                {
                    Thread.sleep(kIGHttpClient_retryTimeout);
                }
                catch (Exception e)
                {
                    // A cancel interrupts the wait: keep the interrupt and retry no more.
                    Thread.currentThread().interrupt();
                    retry = false;
                }

				logger.info("Retrying HTTP request due to 500 response. url={}", url);
			}
			else
			{
				retry = false;
			}
		}
		while (retry);

		// onPostExecute reports the errorCode field, which holds the same value.
		return errorCode;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		logger.info("HTTP task complete. url={}", this.url);
		
		if (delegate != null)
		{
		    delegate.onTaskComplete(requestId, errorCode, statusCode, contentLength, body, headers, this);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
        this.logProgress((Integer[])values);
	}
	
	//AsyncTask support
	public static class HttpTaskArgs
	{
		public int requestId = 0;
		public String url = "";
		public String params = "";
		public boolean isGet = false;
		public boolean runSerially = false;
	    public boolean rawResponse = false;
	    public String fileName = "";
		
		public HttpTaskArgs(int requestId, String url, String params, boolean isGet)
		{
			super();
			
			this.requestId = requestId;
			this.url = url;
			this.params = params;
			this.isGet = isGet;
		}
		
		public HttpTaskArgs(String url, String params, boolean isGet)
		{
			super();

			this.url = url;
			this.params = params;
			this.isGet = isGet;
		}

	    /**
	     * File-saving form: always GET, with empty params.
	     */
	    public HttpTaskArgs(int requestId, String url, String filename)
	    {
	        super();

	        this.requestId = requestId;
	        this.url = url;
	        this.isGet = true;
	        this.fileName = filename;
	    }

		/**
		 * Builds a command string for logging; POST params go inside double quotes after -d.
		 */
		public String toCurlCommand()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("curl ");
			sb.append(url);
			
			if (!params.isEmpty())
			{
				if (this.isGet)
				{
					sb.append("?");
					sb.append(params);
				}
				else
				{
					sb.append(" -d \"");
					sb.append(params);
					sb.append("\"");
				}
			}
			
			return sb.toString();
		}
	}
	
	public interface HttpTaskDelegate
	{
	    /**
	     * Called on the UI thread from onPostExecute; result is the task's error code.
	     */
	    void onTaskComplete(int requestId, int result, int statusCode, int contentLength, String body, List<String> headers, HttpTask task);
	}

	public static class HttpResult
	{
	}

}
