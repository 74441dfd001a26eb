package com.miroro.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClient 
{
	private final String TAG = "HttpClient";
	
	private class NullHostNameVerifier implements HostnameVerifier 
	{
	    @Override
	    public boolean verify(String hostname, SSLSession session) 
	    {
	    	Log.d(TAG, "inside nullhostnameverifier verify");
	        return true;
	    }

	}
	
	private void disableSSLCertificateChecking() 
	{
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() 
        {

            public java.security.cert.X509Certificate[] getAcceptedIssuers() 
            {
            	Log.d(TAG, "inside getAcceptedIssuers");
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException 
            {
            	Log.d(TAG, "inside checkClientTrusted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException 
            {
            	Log.d(TAG, "inside checkServerTrusted");
            }
        }};

        try 
        {
        	enableTLSv12(trustAllCerts);
            HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());

        } catch (Exception e) 
        {

        }
    }
	
	private void enableTLSv12(TrustManager[] trustAllCerts)
	{
        try 
        {
        	SSLSocketFactory secureSocketFactory = new TLSSocketFactory(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(secureSocketFactory);
    	}
    	catch (Exception caught) 
    	{
    	}
	}
	
	private void enableTLSv12()
	{
		enableTLSv12(null);
	}
	
	/**
	 * Executes a HTTP GET request to the given url and with the given headers
	 * 
	 * This method uses a default timeout of 10 seconds
	 * 
	 * @exception HttpClientException if an error occurred while making the request 
	 * 
	 * @param url - the url to make the request to
	 * @param headers - the headers to include with the request
	 * @return the response body and headers
	 */
	public HttpClientResponse get(String url, Map<String, String> headers) throws HttpClientException
	{
		int timeout = 10000;
		return get(url, headers, timeout);
	}
	
	/**
	 * Executes a HTTP GET request to the given url, with the given headers and the given timeout
	 * 
	 * @exception HttpClientException if an error occurred while making the request
	 *              or a timeout error as defined by HttpURLConnection
	 * 
	 * @param url - the url to make the request to
	 * @param headers - the headers to include with the request
	 * @param timeout - the time out value in milliseconds
	 * @return the response body and headers
	 */
	public HttpClientResponse get(String url, Map<String, String> headers, int timeout) throws HttpClientException
	{
		 return processRequest(url, "GET", headers, null, timeout);
	}
	
	/**
	 * Executes a HTTP POST request to the given url, with the given headers, using the given postData object and a timeout value of 10 seconds
	 * 
	 * @exception HttpClientException if an error occurred while making the request
	 *              or a timeout error as defined by HttpURLConnection
	 * 
	 * @param url - the url to make the request to
	 * @param headers - the headers to include with the request
	 * @param postData - the data to be included in the post data
	 * @return the response body and headers
	 */
	public HttpClientResponse post(String url, Map<String, String> headers, String postData) throws HttpClientException
	{
		int timeout = 10000;
		return post(url, headers, postData, timeout);
	}
	
	/**
	 * Executes a HTTP POST request to the given url, with the given headers, postData and timeout values
	 * 
	 * @exception HttpClientException if an error occurred while making the request
	 *              or a timeout error as defined by HttpURLConnection
	 * 
	 * @param url - the url to make the request to
	 * @param headers - the headers to include with the request
	 * @param postData - the data to be included in the post data
	 * @param timeout - the time out value in milliseconds
	 * @return the response body and headers
	 */
	public HttpClientResponse post(String url, Map<String, String> headers, String postData, int timeout) throws HttpClientException
	{
		return processRequest(url, "POST", headers, postData, timeout);
	}
	
	/**
	 * Executes a HTTP DELETE request to the given url, with the given headers, using the given postData object and a timeout value of 10 seconds
	 * 
	 * @exception HttpClientException if an error occurred while making the request
	 *              or a timeout error as defined by HttpURLConnection
	 * 
	 * @param url - the url to make the request to
	 * @param headers - the headers to include with the request
	 * @param postData - the data to be included in the post data
	 * @return the response body and headers
	 */
	public HttpClientResponse delete(String url, Map<String, String> headers, String postData) throws HttpClientException
	{
		int timeout = 10000;
		return delete(url, headers, postData, timeout);
	}

	/**
	 * Executes a HTTP DELETE request to the given url, with the given headers, postData and timeout values
	 * 
	 * @exception HttpClientException if an error occurred while making the request
	 *              or a timeout error as defined by HttpURLConnection
	 * 
	 * @param url - the url to make the request to
	 * @param headers - the headers to include with the request
	 * @param postData - the data to be included in the post data
	 * @param timeout - the time out value in milliseconds
	 * @return the response body and headers
	 */
	public HttpClientResponse delete(String url, Map<String, String> headers, String postData, int timeout) throws HttpClientException
	{
		return processRequest(url, "DELETE", headers, postData, timeout);
	}

	/**
	 * Used to process the requests, this should be called only from the different methods
	 *  supported by the HttpClient and not called directly by the application using the client
	 * 
	 * @exception HttpClientException if an error occurred while making the request
	 *              or a timeout error as defined by HttpURLConnection
	 * 
	 * @param url - the url to make the request to
	 * @param method - the method of the request (GET, POST, DELETE)
	 * @param headers - the headers to include with the request
	 * @param requestData - the data to be included in the body of the request
	 * @param timeout - the time out value in milliseconds
	 * @return the response body and headers
	 */
	private HttpClientResponse processRequest(String url, String method, Map<String, String> headers, String requestData, int timeout) throws HttpClientException
	{
		byte[] buffer = new byte[8192];
		InputStream httpIn = null;
		HttpsURLConnection connection;
		int responseCode = 0;
		String responseValue = "";
		String responseMessage = "";
		HttpClientResponse response = new HttpClientResponse();
		URL objUrl;
		
		enableTLSv12();
		
		//Set up the connection
		try 
		{
			Log.d(TAG, "Opening connection to " + url);
			objUrl = new URL(url);
			
			//if the request tries to redirect to another website
			//this prevents that from going through
			HttpURLConnection.setFollowRedirects(false);
				
			connection = (HttpsURLConnection) objUrl.openConnection();

			try 
			{
				SSLContext sslContext = SSLContext.getInstance("SSL");
				//null trust managers: the platform's default certificate validation is used
				sslContext.init(null, null, new java.security.SecureRandom()); 
				SSLSocketFactory sf = sslContext.getSocketFactory();  
				connection.setSSLSocketFactory(sf); 

			} 
			catch (Exception exception) 
			{
				Log.d(TAG, "caught an exception :" + exception);
			}

			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		}
		catch (Exception caught) 
		{
			Log.e(TAG, "Error while setting up connection", caught);
			throw new HttpClientException("Error while setting up connection", caught);			
		}

		//set the headers
		if (headers != null) 
		{
		    for (String nextkey : headers.keySet()) 
		    {
		    	
				connection.setRequestProperty(nextkey, headers.get(nextkey));
			}
		}

		if(requestData != null)
		{
			//Set up the request data for POST requests if necessary
			byte[] info;
			try
			{
				info = requestData.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(info.length);
			}
			catch (Exception caught) 
			{
				Log.e(TAG, "Error while parsing requestData", caught);			
				throw new HttpClientException("Error while parsing requestData", caught);
			}

			try 
			{
				OutputStream out = new BufferedOutputStream(connection.getOutputStream());
				out.write(info);
				out.close();
			}
			catch (Exception caught) 
			{
				Log.e(TAG, "Error while writing out to connection", caught);
				connection.disconnect();
				throw new HttpClientException("Error while writing out to connection", caught);			
			}
		}

		try
		{
			responseMessage = connection.getResponseMessage();
			Log.d(TAG, "Response object: " + responseMessage);
			responseCode = connection.getResponseCode();
		} 
		catch(SSLHandshakeException e)
		{
			Log.e(TAG, "SSL Handshake exception", e);
			if(e.getCause() != null)
			{
				Log.e(TAG, "further info", e.getCause());
				
				if(e.getCause().getCause() != null)
				{
					Log.e(TAG, "even further info", e.getCause().getCause());
					
					if (e.getCause().getCause().getCause() != null)
						Log.e(TAG, "yet more info", e.getCause().getCause().getCause());
				}
			}
			throw new HttpClientException(e);
		}
		catch(UnknownHostException e)
		{
			Log.e(TAG, "Unknown host " + objUrl.toString(), e);
			throw new HttpClientException("Unknown host " + objUrl.toString(), e);
		}
		catch (Exception caught) 
		{
			Log.e(TAG, "Error while reading response code", caught);
			connection.disconnect();
			throw new HttpClientException("Error while reading response code", caught);
		}
		
		if (responseCode != HttpsURLConnection.HTTP_OK) 
		{
			Log.e(TAG, "Bad response code from connection " + responseCode + ":" + responseMessage);
		}
		
		try
		{	    	
			if (responseCode >= HttpsURLConnection.HTTP_OK && responseCode < HttpsURLConnection.HTTP_MULT_CHOICE) 
			{
				Log.d(TAG, "using input stream");
				httpIn = new BufferedInputStream(connection.getInputStream());
			}
			else
			{
				Log.d(TAG, "using error stream");
				httpIn = new  BufferedInputStream(connection.getErrorStream());
			}

			int numBytes = 0;
			ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
			//read in the response body in chunks of 8 KB(our buffer size)
			while((numBytes = httpIn.read(buffer)) != -1)
			{
				Log.d(TAG, "read in " + numBytes + " bytes");
				//collect the bytes; the whole body is decoded as a string once read
				bodyBytes.write(buffer, 0, numBytes);
			}
			responseValue = bodyBytes.toString("UTF-8");
			httpIn.close();
			connection.disconnect();
			response.setResponse(responseValue);
			response.setHeaders(connection.getHeaderFields());
		}
		catch(Exception gsex)
		{
			Log.e(TAG, "Error while reading in from connection", gsex);

			if(httpIn != null)
			{
				try
				{
					httpIn.close();
				}
				catch(Exception e2)
				{
					//ignore
				}
			}
			connection.disconnect();
			throw new HttpClientException("Error while reading in from connection", gsex);
		}

		return response;
	};
}
