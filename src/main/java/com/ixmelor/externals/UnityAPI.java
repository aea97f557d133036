package com.ixmelor.externals;

import android.app.Application;
import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.Log;

public class UnityAPI {
  /**
   * Returns null, after logging, when context is null or its application context is not an
   * Application. In that case initialize passes the null on to Ixmelor.
   */
  private static Application getApplication(Context context) {
    Application application;
    try {
      application = (Application) context.getApplicationContext();
    } catch (Throwable t) {
      Log.error("Initialization", "Error getting application context. Ixmelor will not be initialized.");
      return null;
    }
    return application;
  }

  public static boolean accelerated() {
    return Ixmelor.isAccelerated();
  }

  public static void initialize(Context context, String clientKey, Runnable callback) {
    Ixmelor.initialize(getApplication(context), clientKey, callback);
  }

  public static boolean initialized() {
    return Ixmelor.isInitialized();
  }

  public static void setLogLevel(int level) {
    Ixmelor.setLogLevel(level);
  }
}
