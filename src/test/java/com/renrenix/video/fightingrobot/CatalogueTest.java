/*
 * Checks the start screen's wallpaper list against the data that the configured Parse server
 * returns. Each test starts MainActivity and waits for its load task with finishAsyncTasks before
 * it reads the row texts.
 */
package com.renrenix.video.fightingrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.parse.Parse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends AppTest {

    /**
     * Row texts of an unfiltered load, newest first by id.
     */
    private static final List<String> VISIBLE = Arrays.asList("mechs #5", "robots #4", "mechs #2", "robots #1");

    private ListView startScreen() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        finishAsyncTasks();
        return activity.findViewById(R.id.wallpapers);
    }

    @Test
    public void listsVisibleWallpapersNewestFirst() throws Exception {
        assertEquals(VISIBLE, rows(startScreen()));
    }

    @Test
    public void longPressListsOnlyThatCategory() throws Exception {
        ListView list = startScreen();
        // Position 1 is "robots #4", so only the robots rows should remain.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        finishAsyncTasks();
        assertEquals(Arrays.asList("robots #4", "robots #1"), rows(list));
    }

    @Test
    public void failedQueryKeepsTheList() throws Exception {
        ListView list = startScreen();
        // Re-initialises Parse with an unknown application id, so the query fails and the service
        // returns null.
        destroyParse();
        Parse.initialize(new Parse.Configuration.Builder(list.getContext().getApplicationContext())
                .applicationId("unknown").server(list.getContext().getString(R.string.parse_server_url)).build());
        assertNull(WallpaperDataService.getFromParse());

        // The failed reload must leave the four rows as they were.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        finishAsyncTasks();
        assertEquals(VISIBLE, rows(list));
    }
}
