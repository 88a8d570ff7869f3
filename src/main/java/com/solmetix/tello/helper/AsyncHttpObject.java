package com.solmetix.tello.helper;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The singleton used to get 
 * Async Http Object 
 */
public class AsyncHttpObject {

	private static AsyncHttpClient asyncHttp = null;
	
	/**
	 * Creates the shared client on the first call and returns that same client on every later
	 * call.
	 */
	public static AsyncHttpClient getObject(){
		
		if(asyncHttp!=null){
			return asyncHttp;
		} else {
			asyncHttp = new AsyncHttpClient();
			return asyncHttp;
		}
	}
	
}
