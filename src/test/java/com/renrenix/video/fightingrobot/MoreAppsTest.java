/*
 * Tests the more-apps list that TabMoreApps shows inside MainActivity, fed by a JSON file on the
 * test web host. The tests cover the progress dialog of the first load, opening a row's link, the
 * empty view, swipe refresh and the URL fallback of AppUtils.loadJSONFromUrl. A failed fetch is
 * made by moving the served file away with withoutFile.
 */
package com.renrenix.video.fightingrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest extends AppTest {

    private static final String FEED = "https://wallpapers.example/static/sfondi.json";
    private static final String MISSING = "https://wallpapers.example/static/missing.json";
    private static final List<String> APPS = Arrays.asList("Robot Clock", "Robot Gallery", "Robot Keyboard");
    /**
     * The file on disk behind FEED; moving it makes fetching FEED fail.
     */
    private final Path served = Paths.get("stubs/wallpapers.example/static/sfondi.json");

    @Test
    public void listsTheFeedAndOpensItsLinks() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first load shows a progress dialog, which is dismissed once the task has finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finishAsyncTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(APPS, rows(list));

        // Row 0 holds a package name and opens its store page; row 1 holds an http link, which is
        // opened as it is.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.renrenix.robotclock"), intent.getData());
        list.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("https://wallpapers.example/static/previews/robot1.png"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void emptyViewUntilARefreshLoadsAndAFailedRefreshKeepsTheList() throws Exception {
        // The activity starts while the feed is missing, so the list stays empty and its empty
        // view shows.
        MainActivity activity = withoutFile(served, () -> {
            MainActivity started = Robolectric.setupActivity(MainActivity.class);
            finishAsyncTasks();
            return started;
        });
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // A refresh must not add a progress dialog, so the count taken here is compared
        // afterwards.
        int dialogs = ShadowDialog.getShownDialogs().size();
        refresh(swipe);
        assertEquals(APPS, rows(list));
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        assertFalse(swipe.isRefreshing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A failed refresh keeps the rows and still stops the spinner.
        withoutFile(served, () -> {
            refresh(swipe);
            return null;
        });
        assertEquals(APPS, rows(list));
        assertFalse(swipe.isRefreshing());
    }

    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing does not call the listener, so the test reads the private field and calls
        // onRefresh as a swipe would. The spinner is turned on first, so that isRefreshing being
        // false afterwards shows the code turned it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        finishAsyncTasks();
    }

    @Test
    public void loadFallsBackToTheSecondUrlAndGivesNullWhenBothFail() throws Exception {
        // MISSING fails, so the text comes from FEED and equals the served file read as UTF-8.
        assertEquals(new String(Files.readAllBytes(served), "UTF-8"), AppUtils.loadJSONFromUrl(MISSING, FEED));
        assertNull(AppUtils.loadJSONFromUrl(MISSING, MISSING));
    }
}
