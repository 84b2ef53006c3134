package com.renrenix.video.fightingrobot;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.parse.Parse;

import org.junit.After;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the tests. Robolectric builds a new Application, which initialises Parse, for each
 * test, so Parse is reset after each.
 */
public abstract class AppTest {

    @After
    public void destroyParse() throws Exception {
        // Without ACCESS_NETWORK_STATE the command cache has no notifier, and its onDestroy fails.
        Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
        eventuallyQueue.setAccessible(true);
        eventuallyQueue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /**
     * Waits for the AsyncTasks queued so far, then runs their results on the main looper.
     */
    static void finishAsyncTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs load with a served file moved away from the web host, so that fetching it fails.
     */
    static <T> T withoutFile(Path served, Callable<T> load) throws Exception {
        Path away = Paths.get("target", served.getFileName().toString());
        Files.move(served, away);
        try {
            return load.call();
        } finally {
            Files.move(away, served);
        }
    }

    static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add(listView.getAdapter().getItem(i).toString());
        }
        return rows;
    }
}
