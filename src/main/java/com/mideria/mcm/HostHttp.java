/*
 * Sends SOAP requests as UTF-8 POSTs over HttpURLConnection and reports each outgoing and incoming
 * message to native code through notifySentMessage and notifyReceivedMessage. The constructor
 * installs a process-wide CookieManager that accepts all cookies, so connections share one cookie
 * store, which clearSessionCookie can edit. Each sendSoapRequest updates commsState and maps an
 * SSL handshake failure to -1202. After any other I/O failure it checks connectivity and returns
 * -1009 when no network is connected. After a request the calling thread may block in awaitResume
 * until another thread calls resume following suspend; the retry methods only forward to the host
 * application.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.LoggerAndroid;
import com.mideria.se.ILogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLHandshakeException;

public class HostHttp 
{
	private Context context;
	/**
	 * Installed as the default CookieHandler, so its store holds the cookies HttpURLConnection
	 * receives and sends back.
	 */
	private CookieManager cookieManager;
	private ILogger logger;
	
	private HostThread hostThread;
	
	/**
	 * Guards suspended; resume signals the resumed condition to release a thread blocked in
	 * awaitResume.
	 */
	private Lock lock = new ReentrantLock();
	private Condition resumed = lock.newCondition();
	private boolean suspended = false;
	
	public HostHttp(HostThread hostThreadParam, ILogger loggerParam, Context contextParam)
	{
		hostThread = hostThreadParam;
		logger = loggerParam;
		context = contextParam;
		// A null store makes CookieManager use its in-memory default store, and ACCEPT_ALL keeps
		// cookies from any host.
		cookieManager = new CookieManager(null,CookiePolicy.ACCEPT_ALL);
        // Setting the JVM-wide default affects every HttpURLConnection in the process, not only
        // the ones opened here.
        CookieHandler.setDefault(cookieManager);
	}
	
	public final native boolean init();
	
	public native void notifySentMessage (String url, String cookies, String message, String xmlMessage);
	public native void notifyReceivedMessage(String statusCode, String message, String xmlMessage);
	/**
	 * Its value is sent as the X-MyID-SequenceNumber header on each request.
	 */
	public native int getMessageNumber();
	
	/**
	 * Writes a timestamped line to the diagnostic log of the logger reached through the
	 * HostThreadWrapper singleton, not through this instance's logger field.
	 */
	private void logException(Exception exception)
	{
		LoggerAndroid androidLogger = HostThreadWrapper.getInstance().getHostThread().getAndroidLogger();
		String messageOutput = androidLogger.getTimeStamp() + "\t" + "Exception caught in networking code: " + exception.getMessage() + "\n";
		androidLogger.logToDiagnosticLog(messageOutput);
	}
	
	private boolean isSuccessCode(int responseCode)
	{
		// Inclusive 2xx range: 200 and 204 count as success, while 199 and 302 do not; only a
		// success response has its body read.
		return (responseCode >= 200) && (responseCode <= 299);
	}
	
	private void broadcastSslError(Exception exception)
	{
		// Only an SSLHandshakeException yields an intent; any other exception leaves intent null,
		// so nothing is broadcast.
		Intent intent = null;
		if (exception instanceof SSLHandshakeException)
		{				
			intent = new Intent("NetworkExceptionNotification");
			intent.putExtra("ErrorCode", "IA10046");
			// Caption and detail text are looked up by translation key through the host thread;
			// HTTPStatus is "0" because no response status exists after a failed handshake.
			intent.putExtra("CaptionText", TranslateHelper.getTranslation(HostThreadWrapper.getInstance().getHostThread(), "2000031"));
			intent.putExtra("DetailMessage", TranslateHelper.getTranslation(HostThreadWrapper.getInstance().getHostThread(), "2000030"));
			intent.putExtra("HTTPStatus", "0");
		}
		if (intent != null)
		{
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns 0 when any network reports itself connected, or on API levels before Lollipop, where
	 * no check is made. Returns -1009 when none is connected.
	 */
	private int checkNetwork()
	{
		int networkStatus = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			boolean anyConnected = false;
			
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// A NullPointerException during the scan, such as one from a null ConnectivityManager,
			// is swallowed and leaves anyConnected false, so the method then reports no
			// connection.
			try
			{
				// Loop over each network and see if it is connected
				Network[] networks = cm.getAllNetworks();
				for (Network network : networks)
				{
					NetworkInfo info = cm.getNetworkInfo(network);
					if (info != null && info.isConnected())
					{
						anyConnected = true;
					}
				}
			}
			catch (NullPointerException e) {}
			
			if (!anyConnected)
			{
				Log.i("com.mideria.mcm", "No active network connection (maybe check WiFi?)");
				HostThreadWrapper.getInstance().getHostThread().getAndroidLogger().logToDiagnosticLog("No active network connection (maybe check WiFi?)");
				networkStatus = -1009; // NSURL no internet connection error code
			}
		}
		return networkStatus;
	}

	/**
	 * response stays null unless a 2xx body was read, and responseStatusCode stays 0 when no HTTP
	 * status was obtained. responseErrorCode is 0, -1202 after an SSL handshake failure, or the
	 * checkNetwork value after another I/O failure.
	 */
	private static class SendSoapResult
	{
		String response;
		int responseStatusCode = 0;
		int responseErrorCode = 0;
	}
	
	/**
	 * Clears the HTTP session cookie so the next request will start with a new session.
	 * The current cookie is retained, just the value is removed.  
	 */
	public void clearSessionCookie()
	{
	    if (cookieManager != null)
	    {
	        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
	        for (HttpCookie cookie : cookies)
	        {
	            String cookieName = cookie.getName();
	            // Only cookies named ASP.NET_SessionId are blanked; other cookies keep their
	            // values.
	            if (cookieName.equals("ASP.NET_SessionId"))
	            {
	                cookie.setValue("");
	            }
	        }
	    }
	}
	
	/**
	 * Outcome of the latest request: CommsOk only after a 2xx response, and CommsFail after a
	 * non-2xx status or any caught I/O exception.
	 */
	private HostThread.CommsState commsState = HostThread.CommsState.CommsFail;
	/**
	 * Matches commsState after every request except a GetSettingsAndPolicies one, which leaves it
	 * unchanged.
	 */
	private HostThread.CommsState previousCommsState = HostThread.CommsState.CommsFail;
	
	/**
	 * Control ends by possibly blocking in awaitResume, so the caller can be held here while this
	 * client is suspended.
	 */
	public SendSoapResult sendSoapRequest(String message, String address)
	{
		boolean isGetSettingsRequest = false;
		boolean isGetJobsRequest = false;
		String responseHeaders = null;
		
		SendSoapResult result = new SendSoapResult();
		// The network state is only checked after an I/O failure
		boolean checkNetwork = true;
		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(address);
			urlConnection = (HttpURLConnection)url.openConnection();
			// Both timeouts are in milliseconds; a connect or read that takes longer throws a
			// SocketTimeoutException, which the IOException branch handles.
			urlConnection.setConnectTimeout(20000); //20 secs
			urlConnection.setReadTimeout(20000); //20 secs
	        urlConnection.setDoOutput(true);
        
			// These are plain substring checks on the SOAP body. A GetSettingsAndPolicies request
			// leaves previousCommsState alone, and a GetJobs request skips awaitResume unless the
			// host is terminating.
			isGetSettingsRequest = message.indexOf("GetSettingsAndPolicies")!=-1;
			isGetJobsRequest = message.indexOf("GetJobs")!=-1;

	        // Now we can write the headers.
	        // Can't do setRequestProperty after getOutputStream() - an exception will be thrown
	        //
	        urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
	        // The length counts UTF-8 bytes, not characters: a body of "é" is 1 char but 2 bytes,
	        // so the header says 2 and matches what the UTF-8 writer sends.
	        urlConnection.setRequestProperty("Content-Length", Integer.toString(message.getBytes(Charset.forName("UTF-8")).length));
	        urlConnection.setRequestProperty("User-Agent", "MyID Identity Agent Android/" + hostThread.getAppVersion());
	        urlConnection.setRequestProperty("X-MyID-SequenceNumber", String.valueOf(getMessageNumber()));
	        urlConnection.setRequestMethod("POST");

	        // Captured before getOutputStream, because getRequestProperties throws
	        // IllegalStateException once the connection is open.
	        String requestHeaders = urlConnection.getRequestProperties().entrySet().toString();
	        notifySentMessage (address, cookieManager.getCookieStore().getCookies().toString(), requestHeaders, message);
	        
			OutputStream out = urlConnection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out, Charset.forName("UTF-8"));
	        writer.write(message);
	        writer.flush();
	        writer.close();
	        
	        // getResponseCode completes the exchange and reads the status. A non-2xx code is not
	        // thrown; it only sets CommsFail and leaves response null.
	        result.responseStatusCode = urlConnection.getResponseCode();
	        responseHeaders = urlConnection.getHeaderFields().toString();
	        if (isSuccessCode(result.responseStatusCode))
	        {
		        InputStream in = urlConnection.getInputStream();
		        InputStreamReader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
	            BufferedReader bufferedReader = new BufferedReader(reader);
	            StringBuilder stringBuilder = new StringBuilder();
	            String inputLine = null;
	            while ((inputLine = bufferedReader.readLine()) != null)
	            {
	                // readLine drops line terminators, so each line is rejoined with a newline:
	                // lines a and b separated by CRLF come back as "a\nb\n".
	                stringBuilder.append(inputLine).append("\n");
	            }
	            result.response = stringBuilder.toString();
				reader.close();
				bufferedReader.close();
				commsState = HostThread.CommsState.CommsOk;
	        }
	        else
	        {
	        	commsState = HostThread.CommsState.CommsFail;
	        }
	        // Reached only once a status code was read, success or not, so a server error is never
	        // mistaken for a missing network.
	        checkNetwork = false;
        }
		catch (SSLHandshakeException sslException)
		{
			String tracemsg = sslException.getMessage();
			// This catch must precede the IOException catch, because SSLHandshakeException is an
			// IOException subclass; this path broadcasts the error and skips the network check.
			commsState = HostThread.CommsState.CommsFail;
			logException(sslException);
			broadcastSslError(sslException);
			// -1202 marks a failed TLS handshake to callers, distinct from the -1009 no-network
			// code set by checkNetwork.
			result.responseErrorCode = -1202;
			checkNetwork = false;
		}
        catch (IOException ioException)
        {
			String tracemsg = ioException.getMessage();
			// Any other I/O failure, including a malformed address or a timeout, leaves
			// checkNetwork true, so the connectivity scan decides responseErrorCode.
			commsState = HostThread.CommsState.CommsFail;
			logException(ioException);
        }
		finally
		{
			if (urlConnection != null)
			{
				// Runs on every path, so the connection is released even after an exception.
				urlConnection.disconnect();
			}
		}
		
		// Called on every path, even after failures, with status "0" and null headers and body
		// when no response was read.
		notifyReceivedMessage(Integer.toString(result.responseStatusCode), responseHeaders, result.response);
		
		if (checkNetwork)
		{
			// Overwrites responseErrorCode with 0 or -1009, so a failure while some network is
			// connected still reports 0.
			result.responseErrorCode = checkNetwork();
		}
		
		if (!isGetSettingsRequest)
		{
			// The net effect is that previousCommsState equals commsState afterwards.
			if ((previousCommsState != commsState)||(commsState == HostThread.CommsState.CommsFail))
			{
				previousCommsState = commsState;
			}
		}
		
		boolean terminate = HostThreadWrapper.getInstance().isTerminating();
		// Equivalent to terminate || !isGetJobsRequest: only a GetJobs request made while not
		// terminating returns without checking suspension.
		if(terminate || !terminate && !isGetJobsRequest) {
			awaitResume();
		}
		return result;
	}
	
	/**
	 * This and the two methods below forward to the host application; this class keeps no retry
	 * state.
	 */
	public void startingRetries()
	{
		hostThread.getApplication().startingRetries();		
	}
	
	public void updateRetryCount(int id, int maxRetries)
	{
		hostThread.getApplication().updateRetryCount(id, maxRetries);		
	}
	
	public void endingRetries()
	{
		hostThread.getApplication().endingRetries();		
	}

	/**
	 * Only sets the flag; a thread blocks later, when it next calls awaitResume.
	 */
	public void suspend()
	{
		lock.lock();
		try {
			suspended = true;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * signal wakes only one waiting thread; any other thread stays blocked in await until it is
	 * signalled, even though suspended is now false.
	 */
	public void resume()
	{
		lock.lock();
		try {
			suspended = false;
			resumed.signal();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Returns at once when not suspended, and the while loop re-checks the flag after each wakeup.
	 * An interrupt ends the wait early and re-sets the thread's interrupt flag for the caller.
	 */
	public void awaitResume()
	{
		lock.lock();
		try {
			while (suspended) resumed.await();
		} 
		catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		finally {
			lock.unlock();
		}
	}
}
