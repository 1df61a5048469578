package com.telravio.eduportlms.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;

/**
 * The Application: holds the one Volley RequestQueue that every screen adds its requests to, and
 * starts the Facebook SDK that ChapterActivity's AppEventsLogger needs.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this has run.
        mInstance = this;
        // Runs before any activity, so ChapterActivity's AppEventsLogger finds the SDK started.
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * The field is written once in onCreate; the lock only serialises this read.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Created on first use, on the application context, so it outlives every activity.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Every request gets a tag, so all of them can be cancelled by tag.
        req.setTag(tag == null || tag.isEmpty() ? TAG : tag);
        getRequestQueue().add(req);
    }
}
