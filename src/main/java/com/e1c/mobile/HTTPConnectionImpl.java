/*
 * Runs a single HTTP or HTTPS request for native code identified by a handle, and streams every
 * result back through native callbacks. The constructor opens the connection. Callers then add
 * headers, a body and a timeout, and call sendRequest once. sendRequest configures TLS, uploads
 * the body, reports status, headers and response bytes, then ends with stopConnection in a finally
 * block. A failed constructor or a stopConnection call leaves mUrlConnection null, so each public
 * method becomes a no-op and an instance serves one request. Errors are not thrown to the caller;
 * they reach native code through NativeError.
 */
package com.e1c.mobile;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class HTTPConnectionImpl {
	
	public static final int TIMEOUT = 5 * 60 * 1000;  // 5 min.
	
	HttpURLConnection mUrlConnection;
	/**
	 * Handle passed unchanged to every native callback so native code can match results to its own
	 * request.
	 */
	long mControl;
	/**
	 * Request body source set by setBody or setBodyFromFile; copied into the connection by
	 * sendRequest and closed in stopConnection.
	 */
	InputStream mInputStream;
	
	/**
	 * Shared by all instances, so every read/write loop over it holds its lock; a 25000-byte body
	 * goes out as chunks of 10000, 10000 and 5000.
	 */
	static byte[] sBuffer = new byte[10000];

	public static HTTPConnectionImpl create(long aControl, String aURL, String aMethod)
	{
		return new HTTPConnectionImpl(aControl, aURL, aMethod);
	}
	
	/**
	 * If URL parsing, opening or the method fails, mUrlConnection is null and every later method
	 * skips its work. The error is already reported through onError.
	 */
	public HTTPConnectionImpl(long aControl, String aURL, String aMethod)
	{
		mControl = aControl;
		
		try {
			URL url = new URL(aURL);
			mUrlConnection = (HttpURLConnection)url.openConnection();
			mUrlConnection.setRequestMethod(aMethod);
			
			mUrlConnection.setDefaultUseCaches(false);
			mUrlConnection.setUseCaches(false);
			mUrlConnection.setInstanceFollowRedirects(true);
			mUrlConnection.setDoInput(true);
			
		} catch (Exception e) {
			mUrlConnection = null;
			onError(e);
		}
	}
	
	/**
	 * Takes the first non-null of the localized message, the plain message and toString, so native
	 * code always receives some text.
	 */
	void onError(Exception e)
	{
		Utils.error(this + ".onError( " + e + " )");
		String err = e.getLocalizedMessage();
		if (err == null) err = e.getMessage(); 
		if (err == null) err = e.toString();
		onError(err);
	}
	
	public void addRequestHeader(String aName, String aValue)
	{
		if (mUrlConnection != null)
			mUrlConnection.addRequestProperty(aName, aValue);
	}
	
	/**
	 * Callers check mUrlConnection first, because the pre-KitKat path dereferences it directly.
	 * Declaring the length up front lets HttpURLConnection stream the body instead of buffering it
	 * whole.
	 */
	void setFixedLength(long len)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		try {
			// The long overload is looked up by reflection; if the lookup or the call fails, no
			// fixed length is set and the request still proceeds.
			Method setFixedLengthStreamingModeMethod =
					HttpURLConnection.class.getMethod("setFixedLengthStreamingMode", long.class);
			setFixedLengthStreamingModeMethod.invoke(mUrlConnection, len);
		} catch (Throwable e) {
			// do nothing
		}
		} else {
			// Only the int overload is used on these releases, so the length is cast.
			mUrlConnection.setFixedLengthStreamingMode((int)len );
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (mUrlConnection instanceof HttpsURLConnection) {
					try {
						// On pre-Honeycomb HTTPS connections the private field "httpsEngine" is
						// made accessible and passed to native code with the length; any failure
						// is only printed.
						Field f = mUrlConnection.getClass().getDeclaredField("httpsEngine");
						f.setAccessible(true);
						NativeEngineSetFixedMode( f, mUrlConnection, f.getType(), (int)len );
					} catch (Throwable t) {
						t.printStackTrace();
					} 
				}
			}
		}
	}
	public native static void NativeEngineSetFixedMode( Field aField, HttpURLConnection aObj, Class<?> aFieldType, int aValue);
	
	public void setBody(byte[] aData)
	{
		// A null array leaves the request without a body, while an empty array still enables
		// output with a declared length of 0.
		if (mUrlConnection != null && aData != null) {
			mInputStream = new ByteArrayInputStream(aData);
			mUrlConnection.setDoOutput(true);
			setFixedLength(aData.length);
		}
	}
	
	public void setBodyFromFile(String aFileName)
	{
		if (mUrlConnection != null) {
			File f = new File(aFileName);
			// A missing or unreadable file is skipped without any error, and the request goes out
			// without a body.
			if (f.exists() && f.canRead()) {
				try {
					mInputStream = new FileInputStream(f);
					mUrlConnection.setDoOutput(true);
					setFixedLength(f.length());
				} catch (FileNotFoundException e) {
					onError(e);
				}
			}
		}
	}
	
	public void setTimeout(int aTimeout)
	{
		if (mUrlConnection != null) {
			// Zero or negative selects the default, so setTimeout(0) gives 300000 ms for both
			// connect and read.
			mUrlConnection.setConnectTimeout(aTimeout > 0 ? aTimeout : TIMEOUT);
			mUrlConnection.setReadTimeout(aTimeout > 0 ? aTimeout : TIMEOUT);
		}
	}
	
	public void sendRequest(byte[] certStore, String certPass, boolean checkServer)
	{
		
		if (mUrlConnection != null) {
			
			try {
				
				if (mUrlConnection instanceof HttpsURLConnection) {
					// Stays null when no store is given; the key manager factory is still
					// initialized, so the TLS context offers no client certificate.
					KeyStore clientKeyStore = null;  
					
					// Load the client certificate store, if given
					if ( certStore != null ){
						clientKeyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
						InputStream is = new ByteArrayInputStream(certStore); 
						clientKeyStore.load( is,
								certPass != null ? certPass.toCharArray() : null );
					}
					
					// Use it
					KeyManagerFactory kmf = 
							KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
					// A loaded store with no password is unlocked with an empty char array;
					// without a store the password is null.
					kmf.init( clientKeyStore, 
							clientKeyStore != null 
									? (certPass != null ? certPass : "").toCharArray() 
									: null );
	
					// Server certificates are checked against the system trust store
					TrustManagerFactory tmf = 
							TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
					tmf.init( (KeyStore)null );
					final TrustManager[] trustManagers = tmf.getTrustManagers();
					
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(
							kmf.getKeyManagers(), 
							trustManagers, 
							null);
					((HttpsURLConnection)mUrlConnection).setSSLSocketFactory(
							sslContext.getSocketFactory());
				}
				
				// Output only happens when a body was set, because setting one also enabled
				// doOutput.
				if(mInputStream != null && mUrlConnection.getDoOutput()) {
					OutputStream os = null;
					try {
						os = mUrlConnection.getOutputStream();
						int bytesRead;
						synchronized (sBuffer) {
							while ((bytesRead = mInputStream.read(sBuffer)) != -1) {
								os.write(sBuffer, 0, bytesRead);
							}
						}
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
				
				// getResponseCode sends the request if it has not been sent yet and blocks until
				// the status line arrives.
				int status = mUrlConnection.getResponseCode();
				
				onStatus(status);
				
				Map<String, List<String>> headers = mUrlConnection.getHeaderFields();
				
				if (headers.size() > 0) {
					Set<String> names = headers.keySet();
			        for (String name : names) {
			            if (name == null) continue; // the status line, whose code onStatus reported
			            List<String> values = headers.get(name);
			            for (String value : values) {
				            addResponseHeader(name + ": " + value);
			            }
			        }
				}
				
				InputStream is = null;
				try {
					try {
						is = mUrlConnection.getInputStream();
					} catch (IOException e) {
						// getInputStream throws for error statuses. For non-2xx responses the
						// error body, if there is one, is delivered instead, while for 2xx the
						// exception propagates to onError.
						if(status < 200 || status >= 300)
							is = mUrlConnection.getErrorStream();
						else
							throw e;
					}
					
					boolean hasData = true;
					// Chunks go to native code one at a time. A false return from
					// NativeWriteResult stops reading early, and the rest of the body is dropped
					// when the stream closes.
					if (is != null) synchronized (sBuffer) {
						do {
							int bytesRead = is.read(sBuffer);
							if (bytesRead == -1) break;
							hasData = NativeWriteResult(mControl, sBuffer, bytesRead);
						} while (hasData);
					}
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}

			} catch (Exception e) {
				onError(e);
			} finally {
				// Runs on success and on failure alike, which is why an instance cannot send a
				// second request.
				stopConnection();
			}
		}
		
	}
	
	void onStatus(int aStatusCode)
	{
		NativeResultStatus(mControl, aStatusCode);
	}
	
	void onError(String aError)
	{
		 NativeError(mControl, aError); 
	}
 
	void addResponseHeader(String aHeader)
	{
		NativeAddResponseHeader(mControl, aHeader); 
	}
	
	/**
	 * Each field is nulled after release, so repeated calls do nothing.
	 */
	void stopConnection()
	{
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				// ignore
			}
			mInputStream = null;
		}
		if (mUrlConnection != null) {
			mUrlConnection.disconnect();
			mUrlConnection = null;
		}
	}
	
	static {
		// Process-wide default for HttpURLConnection; each connection also sets its own flag in
		// the constructor.
		HttpURLConnection.setFollowRedirects(true);
	}

	// Native methods

	public static native void NativeResultStatus(long control, int statusCode);
	public static native void NativeError(long control, String error);
	public static native void NativeAddResponseHeader(long control, String header);
	public static native boolean NativeWriteResult(long control, byte[] buffer, int length);

}
