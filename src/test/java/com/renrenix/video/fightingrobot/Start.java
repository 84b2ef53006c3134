package com.renrenix.video.fightingrobot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: Robolectric, as the host, launches the start screen, and this
 * prints what it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        finishAsyncTasks();
        System.out.println("Wallpapers: " + rows(activity.findViewById(R.id.wallpapers)));
        System.out.println("More apps: " + rows(activity.findViewById(android.R.id.list)));
    }
}
