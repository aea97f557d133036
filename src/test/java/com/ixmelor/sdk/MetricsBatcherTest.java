/*
 * Tests the two metric uploaders. InitializationStatsTask sends the start-up timings, and
 * MetricsBatcher collects request metrics and uploads them in batches. Every test uses a fresh app
 * version string, so the batches it counts among those recorded for the key are only its own.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.statsFor;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MetricsBatcherTest {
    private static final String KEY = "AcceleratedKey01";

    /** The batches recorded for this run's app version. */
    private static long batches(String app, String text) {
        // An empty text matches every batch, so batches(app, "") counts all uploads for that app
        // version.
        return statsFor(KEY).stream().filter(batch -> batch.contains("\"app_ver\":\"" + app + "\"") && batch.contains(text)).count();
    }

    @Test
    public void initTimingsAreSentOnlyOnceAllAreMeasured() throws Exception {
        assertTrue(initialize(KEY));
        IxmelorManager sdk = IxmelorManager.getInstance();
        String app = "init-timing-" + System.nanoTime();
        InitializationStatsTask task = new InitializationStatsTask(KEY, app, sdk.configFetcher);
        task.porTime = 7;
        task.tTime = 9;
        task.run();
        // With cpTime still unset the task sends nothing, so a partial set of timings never goes
        // out.
        assertTrue("cpTime missing", batches(app, "") == 0);
        task.cpTime = 8;
        task.run();
        // Once all three timings are set, a single batch carries them in the order por, cp, t.
        assertTrue(batches(app, "\"por_time\":7,\"cp_time\":8,\"t_time\":9") == 1);
    }

    @Test
    public void batchesFlushBySizeOnlyOnceStartedAndCarryThePopChange() throws Exception {
        assertTrue(initialize(KEY));
        IxmelorManager sdk = IxmelorManager.getInstance();
        String app = "batch-" + System.nanoTime();
        // The batch size of 2 is what triggers the uploads here; the first argument is large
        // enough that no timed flush comes during the test.
        MetricsBatcher batcher = new MetricsBatcher(600000, 2, KEY, app, sdk.configFetcher, sdk.cProxy);
        for (String path : new String[]{"/before-start", "/size-1", "/size-2"}) {
            RequestMetric metric = new RequestMetric(sdk, 9);
            metric.setUrl(new URL("http://localhost" + path));
            batcher.recordRequest(metric);
            // The first metric is recorded before start: nothing is uploaded for 1.5 seconds, then
            // start sends it with the pop change written as pop-a:pop-b.
            if (path.equals("/before-start")) {
                batcher.setPopChange("pop-a", "pop-b");
                Thread.sleep(1500);
                assertTrue("no upload before start", batches(app, "") == 0);
                batcher.start();
                waitFor(() -> batches(app, "\"pop_change\":\"pop-a:pop-b\"") == 1, 30);
            }
        }
        // The two later metrics fill one batch of two, and a total of two batches shows the
        // pre-start metric went out in its own batch.
        waitFor(() -> batches(app, "size-2") == 1, 30);
        assertEquals(2, batches(app, ""));
    }
}
