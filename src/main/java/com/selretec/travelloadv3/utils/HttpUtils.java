package com.selretec.travelloadv3.utils;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selretec.travelloadv3.parser.TLErrorException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.SAXException;

/**
 * Utilities for performing HTTP operations.
 */
public class HttpUtils {
    private static final String TAG = "TL3.HttpUtils";
    
    /** SO_TIMEOUT in milliseconds */
    public final static int TIMEOUT = 120000;

    /**
     * Performs an HTTP GET on a URL.
     * 
     * @param url The URL to fetch.
     * @return The content of the URL as a <code>String</code>.
     * @throws RuntimeException if running on the main thread
     * @throws IOException Any error that occurred while fetching the URL.
     */
    public static String doHttpGet(String url) throws IOException {

        // This guard runs before any network work, so a call from the main thread throws without
        // opening a connection.
        if (Looper.myLooper() == Looper.getMainLooper()) {

        	// use HttpAccessTask!  
        	throw new RuntimeException("NetworkOnMainThreadException: Consider using HttpAccessTask!");
        }
        
        String responseString = getResponseBody(executeGet(url));

        return responseString;
    }

    /**
     * Performs an HTTP POST a String body to a URL. The String should be represented as UTF-8
     * encoded.
     *
     * @param url The URL to send the POST to.
     * @param postBody A string containing the POST body.
     * @return The content of the URL as a <code>String</code>.
     * @throws IOException Any errors that occur during the POST or reading the response.
     */
    public static String doHttpPost(String url, String postBody) throws IOException {
        return doHttpPost(url, new StringEntity(postBody, "UTF-8"));
    }

    /**
     * Performs an HTTP POST for an entity to a URL.
     *
     * @param url The URL to send the POST to.
     * @param postBody An HTTPEntity containing the POST body.
     * @return The content of the URL as a <code>String</code>.
     * @throws IOException Any errors that occur during the POST or reading the response.
     */
    public static String doHttpPost(String url, HttpEntity postBody) throws IOException {

        // Same main-thread guard as the GET path; it runs before executePost.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            // use HttpAccessTask!
            throw new RuntimeException("NetworkOnMainThreadException: Consider using HttpAccessTask!");
        }

        String responseString = getResponseBody(executePost(url, postBody));

        return responseString;
    }
    
    /**
     * Downloads the resource at URL 
     * @param url
     * @param os
     * @return mimeType of downloaded resource
     * @throws IOException
     */
	public static String download(String url, FileOutputStream os) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // use DownLoadAsyncTask!
        	throw new RuntimeException("NetworkOnMainThreadException: Consider using DownloadAsyncTask!");
        }
        
        InputStream is = null;
        InputStreamReader reader = null;
        BufferedWriter writer = null;
    	String mimeType = null;
    	// Used for both the char buffer and the BufferedWriter size.
    	int BUFF_SIZE = 1024;
    	try {
    		HttpResponse response = executeGet(url);
    		is = openInputStream(response);
    		// openInputStream returns null when getContent throws IllegalStateException; that case
    		// becomes an IOException here.
    		if(is ==null) throw new IOException("inputStream is null");
    		reader = getResponseBodyReader(response.getEntity(), is);

    		Header header = response.getEntity().getContentType();
    		// Only the media type is kept; parameters after ';' are dropped. Example: "text/html;
    		// charset=UTF-8" gives "text/html".
    		if(header != null)mimeType = header.getValue().split(";")[0].trim();

    		// Output is written in the same charset that was used to decode the input, so the text
    		// is copied in that encoding.
    		writer = new BufferedWriter(new OutputStreamWriter(os, reader.getEncoding()),BUFF_SIZE);
    		char[] buffer = new char[BUFF_SIZE];
    		for (int l; (l = reader.read(buffer)) != -1;) {
    			writer.write(buffer, 0, l);
    		}
    	}
    	finally {
    		//Clean up. Flush and close all streams.
    		if (writer != null)
    			try { writer.close(); } catch (IOException xx) {}
    		if (reader != null)
    			try { reader.close(); } catch (IOException xx) {}
    		// The stream passed in by the caller is closed here, so it cannot be reused after
    		// download returns, even on failure.
    		if (os != null)
    			try { os.close(); } catch (IOException xx) {}
    		if (is != null)
    			try { is.close(); } catch (IOException xx) {}
    	}
    	return mimeType;
    }
    
	private static HttpClient getNewHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		// Only the socket read timeout is set, to 120000 ms; the connect timeout is left at the
		// client default.
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		return new DefaultHttpClient(params);
	}
    
    private static HttpResponse executeGet(String url) throws IOException {
    	// Each request builds a new client, so no connections are shared between calls.
    	HttpClient httpClient = getNewHttpClient();
        return httpClient.execute(new HttpGet(url));
    }

    private static HttpResponse executePost(String url, HttpEntity postBody) throws IOException {
        HttpClient httpClient = getNewHttpClient();
        HttpPost request = new HttpPost(url);
        request.setEntity(postBody);
        return httpClient.execute(request);
    }

    private static InputStream openInputStream(HttpResponse response) throws IOException {
    	 InputStream is = null;
    	 if (response == null) throw new IOException("No response received.");
         HttpEntity entity = response.getEntity();
         if (entity == null) throw new IOException("Response Entity is null.");
         try {
        	 is = entity.getContent();
         }
         catch (IllegalStateException e) {
        	 Log.e(TAG, "error", e);
         }
         return is;
    }
    
    private static InputStreamReader getResponseBodyReader(HttpEntity entity, InputStream is) {
        InputStreamReader reader = null;
        try {
            if ( entity == null || is == null ) return null;
            // getContentLength returns -1 when the length is unknown, which passes this check.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
            }
            String charset = getContentCharSet(entity);
            // This is the charset HTTP/1.1 assumes for text with no charset given.
            if (charset == null)  charset = "ISO-8859-1"; // default when the response does not specify a charset
            reader = new InputStreamReader(is, charset);
            
        } catch (Exception e) {
            // Any failure, including an unknown charset name, is logged and turns into a null
            // reader.
            Log.e(TAG, "", e);
        }
        return reader;
    }    
    
    private static String getContentCharSet(final HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity must not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            // Only the first element of the Content-Type header is checked for a charset
            // parameter.
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }    
    
    private static String getResponseBody(HttpResponse response) throws IOException {
        if (response == null) throw new IOException("No response object received.");
    	InputStream is = null;
        InputStreamReader reader = null;
        StringBuilder out = new StringBuilder();
        try {
        	is = openInputStream(response);
        	reader = getResponseBodyReader(response.getEntity(), is);
	        char[] buffer = new char[1024];
	        // A null reader from getResponseBodyReader makes this line throw NullPointerException,
	        // which the finally block does not catch.
	        for (int l; (l = reader.read(buffer)) != -1;) {
	            out.append(buffer, 0, l);
	        }
        } finally {
            // The reader is closed before the raw stream; both close errors are ignored so that
            // cleanup cannot hide the first exception.
            if (reader != null)
                try { reader.close(); } catch (IOException xx) {}
            if (is != null)
            	try { is.close(); } catch (IOException xx) {}
        }
        return out.toString();
    }
    
    public static abstract class HttpAccessTask extends ExceptionAsyncTask<Void, Integer, String> {
        private String url;
        private String postContent= null;

        /**
         * Construct task for performing an HTTP GET.
         * 
         * @param httpGetUrl The HTTP GET URL (which should already be encoded).
         */
        public HttpAccessTask(String httpGetUrl) {
            super();
            url = httpGetUrl;
        }

        /**
         * Construct task for performing an HTTP POST.
         * 
         * @param httpPostUrl The HTTP POST URL (which should already be encoded).
         * @param postContent The HTTP POST body.
         */
        public HttpAccessTask(String httpPostUrl, String postContent) {
            super();
            this.url = httpPostUrl;
            this.postContent = postContent;
        }
        
        @Override
        protected String doInBackground() throws Exception {
            Log.v(TAG, "HttpAccessTask performing http request.");
            String response;
            // A null postContent selects GET; any non-null body, even an empty one, selects POST.
            if (postContent==null)
            	response = doHttpGet(url);
            else
                response = doHttpPost(url, postContent);
            return response;
        }

        @Override
        protected abstract void onPostExecute(Exception e,
                String result);
        
    }

    public static class DownloadAsyncTask extends ExceptionAsyncTask<Void, Integer, String> {
    	private String url;
    	private FileOutputStream os;

    	/**
    	 * Construct task for performing an HTTP GET.
    	 * 
    	 * @param url The HTTP GET URL (which should already be encoded).
    	 */
    	public DownloadAsyncTask(String url, FileOutputStream os) {
    		super();
    		this.url = url;
    		this.os = os;
    	}

    	@Override
    	protected String doInBackground() throws IOException {
            String mimeType = download(url, os);
			return mimeType;
    	}

		@Override
		protected void onPostExecute(Exception e, String result) {
			// A failed download is thrown again in the callback, so the error ends up on the
			// thread that runs onPostExecute.
			if (e != null)
				throw new RuntimeException(e);	
		}        
    }


    public static abstract class XmlHttpAccessTask extends SimpleAsyncTask<Void, Integer, String> {
        private String url;
        private String postContent;

        /**
         * Construct task for performing an HTTP GET.
         * 
         * @param httpGetUrl The HTTP GET URL (which should already be encoded).
         */
        public XmlHttpAccessTask(Fragment caller, boolean showProgress, String httpGetUrl) {
            super(caller, showProgress);
            this.url = httpGetUrl;
        }

        /**
         * Construct task for performing an HTTP POST.
         * 
         * @param httpPostUrl The HTTP POST URL (which should already be encoded).
         * @param postContent The HTTP POST body.
         */
        public XmlHttpAccessTask(Fragment caller, boolean showProgress, String httpPostUrl, String postContent) {
            super(caller, showProgress);
            this.url = httpPostUrl;
            this.postContent = postContent;
        }
        
        @Override
        public String doInBackground() throws IOException, TLErrorException, SAXException {
        	Log.v(TAG, "XmlHttpAccessTask performing http request.");
            String xml;
            // Chooses GET or POST the same way HttpAccessTask does: by whether postContent is
            // null.
            if (postContent==null)
            	xml = doHttpGet(url);
            else
        	    xml = doHttpPost(url, postContent);
            // The XML is checked for an error before being returned, so callers only receive a
            // reply that passed ErrorUtils.checkXMLError.
            ErrorUtils.checkXMLError(xml, url);
            return xml;
        }	
    }	

}
