/*
 * Tests the VideoDialogFragment that a tap on the start screen opens. The tests cover downloading
 * the video into the app's external files folder, the preview image, the looping muted player, the
 * set-wallpaper button and the rewarded ad that gates it. tapFirstRow sets activity and video,
 * which wallpaperSet and the assertions read, so it runs first in each test.
 */
package com.renrenix.video.fightingrobot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends AppTest {

    /**
     * The file behind the first row's video URL; withoutFile moves it to make the download fail.
     */
    private static final Path SERVED_VIDEO = Paths.get("stubs/wallpapers.example/static/videos/robot1.mp4");
    private MainActivity activity;
    private File video;

    /**
     * Taps the first row of the start screen, "mechs #5" whose video URL is http, and waits for the
     * dialog's download.
     */
    private View tapFirstRow(byte[] existingVideo) throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Where the dialog is expected to store the download.
        video = new File(activity.getExternalFilesDir(null), "fightingrobot/robot1.mp4");
        // A file placed before the tap checks that an existing download is reused rather than
        // fetched again.
        if (existingVideo != null) {
            video.getParentFile().mkdirs();
            Files.write(video.toPath(), existingVideo);
        }
        // Waits for the wallpaper list so that row 0 exists. After the tap, idle runs the fragment
        // transaction so the dialog starts, and the second wait lets its download finish.
        finishAsyncTasks();
        ListView list = activity.findViewById(R.id.wallpapers);
        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        finishAsyncTasks();
        return activity.getSupportFragmentManager().findFragmentByTag("video").getView();
    }

    /**
     * Consumes the next started activity and returns false if there is none. Otherwise it asserts
     * the stored video path, scaling mode "2" and a live-wallpaper change intent naming
     * VideoWallpaperService.
     */
    private boolean wallpaperSet() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        assertEquals(video.getPath(), preferences.getString("selectedVideoPath", null));
        assertEquals("2", preferences.getString("pref_scaling_mode", null));
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(activity, VideoWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        return true;
    }

    @Test
    public void tapDownloadsAndPlaysTheVideo() throws Exception {
        View dialog = tapFirstRow(null);
        // WRITE_EXTERNAL_STORAGE is not granted; the app's own folder needs none.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The saved file is a byte-for-byte copy of the served video.
        assertArrayEquals(Files.readAllBytes(SERVED_VIDEO), Files.readAllBytes(video.toPath()));
        VideoView videoView = dialog.findViewById(R.id.videoview);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        assertEquals(View.GONE, dialog.findViewById(R.id.pBar).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnSetWallpaper).getVisibility());
        ImageView preview = dialog.findViewById(R.id.placeholder);
        // The preview image loads off the AsyncTask executor, so this polls up to 100 times at 100
        // ms, ten seconds in all.
        for (int i = 0; i < 100 && preview.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(preview.getDrawable());

        // The host prepares the player and hands it to the view's listener.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With the provider above, this player prepares with 1000 ms of media and no delay.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // The dialog's listener must start the player, loop it and mute it.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void buttonSetsTheWallpaper() throws Exception {
        tapFirstRow(null).findViewById(R.id.btnSetWallpaper).performClick();
        assertTrue(wallpaperSet());
    }

    @Test
    public void aFailedDownloadLeavesNoPathAndNoButton() throws Exception {
        // The tap happens with the served video moved away.
        View dialog = withoutFile(SERVED_VIDEO, () -> tapFirstRow(null));
        assertFalse(video.exists());
        assertEquals(View.GONE, dialog.findViewById(R.id.pBar).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnSetWallpaper).getVisibility());
        assertEquals("Video download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExistingFileIsReused() throws Exception {
        // The three preset bytes stay unchanged and still count as a ready video.
        View dialog = tapFirstRow(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(video.toPath()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnSetWallpaper).getVisibility());
    }

    @Test
    public void withAnAdReadyOnlyACompletedAdSetsTheWallpaper() throws Exception {
        View button = tapFirstRow(null).findViewById(R.id.btnSetWallpaper);
        // show() reports SKIPPED to the listeners, which must then neither set the wallpaper nor
        // store a path.
        UnityAds.makeReady("rewardedVideo", UnityAds.FinishState.SKIPPED);
        button.performClick();
        assertFalse(wallpaperSet());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("selectedVideoPath", null));

        // show() used up the first ad, so a new one is made ready; COMPLETED sets the wallpaper.
        UnityAds.makeReady("rewardedVideo", UnityAds.FinishState.COMPLETED);
        button.performClick();
        assertTrue(wallpaperSet());
    }
}
