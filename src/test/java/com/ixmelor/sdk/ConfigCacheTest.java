/*
 * Exercises IxmelorManager's on-disk config cache. updateCachedConfig writes a served SdkConfig to
 * a private file, readCachedConfig gives it back only while it is younger than its caching time,
 * and initialize can start the SDK from a fresh cached copy before the service replies. The config
 * is built from the key's JSON file with EpochTime rewritten, so each test chooses the config's
 * age.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.api25;
import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.awaitService;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    private static final String KEY = "CachingKey000001";

    /**
     * EpochTime is in seconds, which is why callers divide currentTimeMillis by 1000; ClientIP is
     * set as well, because SdkConfig parsing depends on it.
     */
    private static SdkConfig served(long epochTime) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/configs/" + KEY + ".json")), "UTF-8"));
        json.getJSONObject("SessionInit").put("EpochTime", epochTime).put("ClientIP", "127.0.0.1");
        return new SdkConfig(json);
    }

    private static File cacheFile() {
        return app().getFileStreamPath("com.ixmelor.CachedConfigFile");
    }

    @Test
    public void aFreshCachedConfigStartsTheSdkAtOnce() throws Exception {
        api25();
        awaitService();
        IxmelorManager sdk = IxmelorManager.getInstance();
        // The context must be set before updateCachedConfig runs, because the cache file is
        // resolved through it.
        sdk.context = app();
        sdk.updateCachedConfig(served(System.currentTimeMillis() / 1000));
        assertTrue(cacheFile().exists());

        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(app(), KEY, done::countDown);
        // Checked straight after initialize returns, so the SDK can only have started from the
        // cached config at this point.
        assertTrue("started before the service answered", Ixmelor.isInitialized());
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(Ixmelor.isAccelerated());
    }

    @Test
    public void staleAndUncachableConfigsLeaveNoCache() throws Exception {
        IxmelorManager sdk = IxmelorManager.getInstance();
        sdk.context = app();
        // A config 7200 seconds old is past its caching time, so it is neither returned nor left
        // on disk.
        sdk.updateCachedConfig(served(System.currentTimeMillis() / 1000 - 7200));
        assertNull("older than its caching time", sdk.readCachedConfig());
        assertFalse(cacheFile().exists());

        // A fresh config is written first so that a file exists for the next call to remove.
        sdk.updateCachedConfig(served(System.currentTimeMillis() / 1000));
        SdkConfig uncachable = served(System.currentTimeMillis() / 1000);
        // A cachingResponseMillis of -1 marks a config that is not to be cached, and storing it
        // deletes the copy written just before.
        uncachable.cachingResponseMillis = -1;
        sdk.updateCachedConfig(uncachable);
        assertFalse(cacheFile().exists());
    }
}
