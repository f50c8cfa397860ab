/*
 * Runs a batch of HTTP requests one after another on a background thread, using one client that
 * onPreExecute builds for UTF-8. Each response body is read as a string, and the request's
 * listener gets onSuccess with it or onError when no body was read. Listeners are called from the
 * background thread. The result counts requests that passed the execute-and-read step without an
 * exception escaping it.
 */
package com.syrozo.mycalendarplus;

import android.os.AsyncTask;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class AsyncHTTP extends AsyncTask<AsyncHTTP.HttpRequestAndListener,Integer,Integer> {

	public abstract static class HttpListener {
		public abstract void onSuccess(String response);
		public void onError() {}
	}
	public static class HttpRequestAndListener {
		protected HttpUriRequest request;
		protected HttpListener listener;
		public HttpRequestAndListener(HttpUriRequest request, HttpListener listener) {
			this.request = request;
			this.listener = listener;
			// A null listener is replaced by a no-op, so doInBackground calls it without checking
			// for null.
			if(this.listener == null) {
				this.listener = new HttpListener() {
					@Override
					public void onSuccess(String response) {

					}
					@Override
					public void onError() {

					}
				};
			}
		}
		public HttpUriRequest getRequest() {
			return request;
		}
		public HttpListener getListener() {
			return listener;
		}
	}
	/**
	 * AsyncTask runs onPreExecute before doInBackground, so this is set by the time requests run.
	 */
	HttpClient client;
	@Override
	protected Integer doInBackground(HttpRequestAndListener... requests) {
		int completed = 0;
		for(int i = 0; i < requests.length; i++) {
			String data = null;
			HttpRequestAndListener requestAndListener = requests[i];
			HttpUriRequest request = requestAndListener.getRequest();
			HttpListener listener = requestAndListener.getListener();
			try {
				HttpResponse response = null;
				try {
					// Network and protocol failures are logged and leave response null, which
					// later routes to onError.
					response = client.execute(request);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(response != null)
						data = EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
				} catch (IOException e) {
				}
				publishProgress(i);
				// Reached even when execute failed: a refused connection leaves data null, counts
				// as completed, and still calls onError.
				completed++;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// Listener exceptions are caught here, so one failing callback does not stop the
			// remaining requests.
			try {
				if(data != null)
					listener.onSuccess(data);
				else
					listener.onError();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

		}
		return completed;
	}

	protected void onProgressUpdate(Integer[] values) {
		//intermediate progress update, could be used to update a loading graphic or text
	}
	protected void onPreExecute() {
		// Installs the browser-compatible verifier as the process-wide default for
		// HttpsURLConnection and on the shared SSL socket factory.
		HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
		SSLSocketFactory sslsf = SSLSocketFactory.getSocketFactory();
		sslsf.setHostnameVerifier((X509HostnameVerifier)verifier);
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(params, "UTF-8");

		client = new DefaultHttpClient(params);
		client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		// With expect-continue off, request bodies are sent without waiting for a 100 Continue
		// reply.
		client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

	}

	protected void onPostExecute(Integer resultSize) {

	}
	
}
