package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Firebase Analytics service, which no registry here serves. It sends nothing:
 * each call the app makes is written to the log with its name and values.
 */
public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";

  private FirebaseAnalytics() {
  }

  public static FirebaseAnalytics getInstance(Context context) {
    return new FirebaseAnalytics();
  }

  public void logEvent(String name, Bundle params) {
    Log.i(TAG, "logEvent " + name + " " + params);
  }

  public void setUserProperty(String name, String value) {
    Log.i(TAG, "setUserProperty " + name + "=" + value);
  }
}
