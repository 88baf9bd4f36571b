/*
 * Holds one process-wide Volley RequestQueue, created lazily from the application context of the
 * first Context given to getInstance.
 */
package com.lanralor.mobile.service;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton instance = null;
    private RequestQueue requestQueue;
    /**
     * Static and set by the single constructor call; contexts passed to later getInstance calls
     * are ignored.
     */
    private static Context context;

    private VolleySingleton(Context context){
        VolleySingleton.context = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized VolleySingleton getInstance(Context context){
        if( instance == null)
            instance = new VolleySingleton(context);
        return instance;

    }

    public RequestQueue getRequestQueue(){
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }
}
