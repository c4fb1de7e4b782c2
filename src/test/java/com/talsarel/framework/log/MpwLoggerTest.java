package com.talsarel.framework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpwLoggerTest {

    /** Appended lines come back in order with their time stamp; after clearing the log reads empty. */
    @Test
    public void appendsReadsAndClearsItsLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MpwLogger.appendLog(context, "sync.log", "database checked");
        MpwLogger.appendLog(context, "sync.log", "photos downloaded");

        List<String> lines = read(context);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d: database checked"));
        assertTrue(lines.get(1).endsWith(": photos downloaded"));

        MpwLogger.removeLogFile(context, "sync.log");
        long deadline = System.currentTimeMillis() + 10000;
        while (!lines.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            lines = read(context);
        }
        assertEquals(0, lines.size());
    }

    private static List<String> read(Context context) throws InterruptedException {
        final BlockingQueue<List<String>> result = new ArrayBlockingQueue<List<String>>(1);
        MpwLogger.getLogEntriesInList(context, "sync.log", entries -> result.add(entries));
        return result.poll(10, TimeUnit.SECONDS);
    }
}
