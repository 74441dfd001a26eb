package com.miroro.http;

import java.util.List;
import java.util.Map;

/**
 * The body and headers of a response read by HttpClient
 */
public class HttpClientResponse
{
	private String response;
	private Map<String, List<String>> headers;

	public String getResponse()
	{
		return response;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}

	public Map<String, List<String>> getHeaders()
	{
		return headers;
	}

	public void setHeaders(Map<String, List<String>> headers)
	{
		this.headers = headers;
	}
}
