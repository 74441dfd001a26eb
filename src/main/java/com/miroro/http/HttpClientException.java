/*
 * Checked exception used by this package's HTTP client; its constructors are package-private, so
 * only same-package code creates it.
 */
package com.miroro.http;

public class HttpClientException extends Exception 
{
	HttpClientException()
    {
		 super();
    }
	
	HttpClientException(String text)
    {
		super(text);
    }
	
	HttpClientException(String text, Throwable cause)
    {
		super(text, cause);
    }

	HttpClientException(Throwable cause)
    {
		super(cause);
    }
	
}
