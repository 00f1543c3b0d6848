/*
 * Holds one process-wide Volley queue in an enum constant, created on first use from the
 * application context. The synchronized getter makes sure that concurrent first calls build only
 * one queue.
 */
package kr.belritia.wisesns;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public enum RequestQueueSingleton {
    Instance;
    private RequestQueue mRequestQueue;

    public synchronized RequestQueue getRequestQueue(Context ctx) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Context ctx, Request<T> req) {
        getRequestQueue(ctx).add(req);
    }
}
