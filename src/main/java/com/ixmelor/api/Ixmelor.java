package com.ixmelor.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.Log;
import com.ixmelor.sdk.IxmelorWebViewClient;
import com.ixmelor.sdk.OkHttp2Factory;
import com.ixmelor.sdk.OkHttp3Factory;
import com.ixmelor.sdk.RetrofitFactory;
import com.ixmelor.sdk.IxmelorManager;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Class which provides the public API for initializing your Ixmelor Client from any Android Activity.
 */
public class Ixmelor {
    public static final String VERSION = "3.3.0";
    public static final String PUBLIC_TAG = "Initialization";
    public static final String TAG = Ixmelor.class.getSimpleName();

    /**
     * Create an OkHttpClient (OkHttp2) set up by Ixmelor.
     *
     * @return an OkHttpClient
     */
    public static com.squareup.okhttp.OkHttpClient createOkHttpClient() {
        return OkHttp2Factory.create();
    }

    /**
     * Create an OkHttpClient (OkHttp3) set up by Ixmelor.
     *
     * @return an OkHttpClient
     */
    public static okhttp3.OkHttpClient createOkHttp3Client() {
        return OkHttp3Factory.create();
    }

    /**
     * Create an OkHttpClient (OkHttp3) set up by Ixmelor from the given builder.
     *
     * @return an OkHttpClient
     */
    public static okhttp3.OkHttpClient createOkHttp3Client(final okhttp3.OkHttpClient.Builder builder) {
        return OkHttp3Factory.create(builder);
    }

    /**
     * Create a Retrofit object set up by Ixmelor for the given base URL.
     *
     * @return a Retrofit object
     */
    public static Retrofit createRetrofit(final String baseURL) {
        final Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseURL);
        return RetrofitFactory.create(builder);
    }

    /**
     * Create a Retrofit object set up by Ixmelor from the given builder.
     *
     * @return a Retrofit object
     */
    public static Retrofit createRetrofit(final Retrofit.Builder builder) {
        return RetrofitFactory.create(builder);
    }

    /**
     * Get the current log level statically from the Ixmelor system
     *
     * @return - the log level. Will be one of {LOG_DETAIL, LOG_WARNING, LOG_ERROR, LOG_NONE}.
     */
    public static int getLogLevel() {

        int retval;
        int logLevel = Log.getLevel();

        // Levels between the public constants round up to the next one. For example, 4 maps to
        // LOG_ERROR (5), 0 maps to LOG_DETAIL, and anything above 5 maps to LOG_NONE.
        if (logLevel <= LOG_DETAIL) {
            retval = LOG_DETAIL;
        } else if (logLevel <= LOG_WARNING) {
            retval = LOG_WARNING;
        } else if (logLevel <= LOG_ERROR) {
            retval = LOG_ERROR;
        } else {
            retval = LOG_NONE;
        }

        return retval;
    }

    /**
     * Initialize Ixmelor.
     *
     * @param context   Your application
     * @param clientKey Client API key
     */
    public static void initialize(final Context context, final String clientKey) {
        initialize(context, clientKey, null, null);
    }

    /**
     * Initialize Ixmelor.
     *
     * @param context   Your application
     * @param clientKey Client API key
     * @param callBack  Callback to be run once initialization completes
     */
    public static void initialize(final Context context, final String clientKey, final Runnable callBack) {
        initialize(context, clientKey, null, callBack);
    }

    /**
     * Initialize Ixmelor.
     *
     * @param context   Your application
     * @param clientKey Client API key
     * @param options   Optional additional parameters
     */
    public static void initialize(final Context context, final String clientKey, final JSONObject options) {
        initialize(context, clientKey, options, null);
    }

    /**
     * Initialize Ixmelor.
     *
     * <p>The client key must be 16 characters long unless options are given.</p>
     *
     * @param context   Your application
     * @param clientKey Client API key
     * @param options   Optional additional parameters
     * @param callBack  Callback to be run once initialization completes
     */
    public static void initialize(final Context context, final String clientKey, final JSONObject options, final Runnable callBack) {
        // Logging is switched on before validation so that the rejection messages below are always
        // logged.
        Log.init();
        Log.enable();
        Log.info(PUBLIC_TAG, "Initializing Ixmelor");
        // A null key is always rejected. A key of any length is accepted once options are
        // non-null. The key is checked before the context, so when both are invalid the key error
        // is the one thrown.
        if (clientKey == null || (clientKey.length() != 16 && options == null)) {
            String errorMessage = "Please call initialize with a valid client key";
            Log.error(PUBLIC_TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        if (context == null) {
            String errorMessage = "Invalid context object for Ixmelor";
            Log.error(PUBLIC_TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        // Reached only with a non-null key and context. The options and callback may still be
        // null.
        IxmelorManager.getInstance().initialize(context, clientKey, options, callBack);
    }

    /***
     * Establish connection management for Ixmelor within a WebView by setting a
     * Ixmelor-managed WebViewClient.
     *
     * @param webView the WebView to be tracked
     * @param activity the host activity
     */
    public static void initializeWebView(final WebView webView, final Activity activity) {
        // This replaces any WebViewClient already set on the view. Use the overload that takes a
        // client to keep one.
        webView.setWebViewClient(new IxmelorWebViewClient(IxmelorManager.getInstance(), activity));
    }

    /***
     * Establish connection management for Ixmelor within a WebView by setting a
     * Ixmelor-managed WebViewClient that wraps the given client.
     *
     * @param webView the WebView to be tracked
     * @param activity the host activity
     * @param callback Called with events during the load
     */
    public static void initializeWebView(final WebView webView, final Activity activity, final WebViewClient callback) {
        // The caller's client is handed to the managed client, which becomes the view's only
        // WebViewClient.
        webView.setWebViewClient(new IxmelorWebViewClient(IxmelorManager.getInstance(), activity, callback));
    }

    /**
     * Get the current acceleration state of the Ixmelor system
     *
     * @return whether acceleration is active
     */
    public static boolean isAccelerated() {
        return IxmelorManager.getInstance().isAccelerated();
    }

    /**
     * Checks whether the client is authenticated.
     *
     * @return true if the client is authenticated.
     */
    public static boolean isAuthenticated() {
        return IxmelorManager.getInstance().authenticated;
    }

    /**
     * Checks whether the client is initialized.
     *
     * @return true if the client is initialized.
     */
    public static boolean isInitialized() {
        return IxmelorManager.getInstance().initialized;
    }

    /**
     * Log level - verbose logging
     */
    public static final int LOG_DETAIL = 2;
    /**
     * Log level - warnings and errors
     */
    public static final int LOG_WARNING = 3;
    /**
     * Log level - errors
     */
    public static final int LOG_ERROR = 5;
    /**
     * Log level - no logging
     */
    public static final int LOG_NONE = 15;

    /**
     * Set the transparent acceleration for the Ixmelor system
     *
     * @param disableAcceleration - true to disable acceleration
     */
    public static void setAcceleration(final boolean disableAcceleration) {
        // Any exception, such as a null proxy, is swallowed, so this never throws. In that case
        // accelerationOverridden is left unchanged.
        IxmelorManager ixmelor = IxmelorManager.getInstance();
        try {
            CProxyJNI proxy = ixmelor.cProxy;
            proxy.accelerationDisabled = disableAcceleration;
            // The native value is the inverse of the flag: disabling sends 0 and enabling sends 1.
            // When the library is not loaded this returns -2 without throwing, so
            // accelerationOverridden is still set.
            CProxyJNI.setNativeValue(1, proxy.accelerationDisabled ? 0 : 1);
            proxy.accelerationOverridden = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Set the log level statically in the Ixmelor system
     *
     * @param logLevel - the log level. Will be one of {LOG_DETAIL, LOG_WARNING, LOG_ERROR, LOG_NONE}.
     */
    public static void setLogLevel(int logLevel) {
        // The value is passed unchecked. getLogLevel later rounds it to one of the public
        // constants.
        Log.setLevel(logLevel);
    }
}
