package com.tellenix.eldorado;

/**
 * The result of one HTTP request, carried by HttpManager.postHttpComplete to the GL thread.
 */
public class HttpCompletionInfo
{
	public int requestId;
	public int errorCode;
	public int statusCode;
	public int contentLength;
	public String body;
	public String[] headers;

	public HttpCompletionInfo(int requestId, int errorCode, int statusCode, int contentLength, String body, String[] headers)
	{
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.statusCode = statusCode;
		this.contentLength = contentLength;
		this.body = body;
		this.headers = headers;
	}
}
