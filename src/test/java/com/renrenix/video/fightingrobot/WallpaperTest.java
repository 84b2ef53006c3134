/*
 * Tests the engine of VideoWallpaperService: which video it plays, the settings screen and the
 * double tap that opens it, and how it reacts to visibility, preference changes and loss of the
 * surface. startEngine creates the engine and its surface before each test. The create listener
 * collects every MediaPlayer, so player() can check the newest.
 */
package com.renrenix.video.fightingrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest extends AppTest {

    /**
     * Players in creation order; the tests read the latest through player().
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private Application application;
    private SharedPreferences preferences;
    private WallpaperService.Engine engine;

    /**
     * The host's part: the wallpaper service runs one engine on a created surface. A file
     * descriptor source is told apart by its offset.
     */
    @Before
    public void startEngine() {
        application = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // Every data source reports 1000 ms of media and no preparation delay, so prepare
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Names a file descriptor source by its offset, so the bundled asset's source can be
        // matched by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // The engine gets onCreate and then surfaceCreated, in the order the host calls them.
        engine = Robolectric.setupService(VideoWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        ((SurfaceHolder.Callback) engine).surfaceCreated(engine.getSurfaceHolder());
    }

    private ShadowMediaPlayer player() {
        return shadowOf(players.get(players.size() - 1));
    }

    /**
     * Two taps at the point (10, 10), each lifted 50 ms after its down. The second down comes 100
     * ms after the first up.
     */
    private void doubleTap() {
        engine.onTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_UP, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(250, 250, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(250, 300, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void playsTheBundledVideoOrTheSelectedOne() throws Exception {
        // With no selected path, the engine plays the bundled asset: started, looping and muted.
        AssetFileDescriptor asset = application.getAssets().openFd("video.mp4");
        assertEquals(DataSource.toDataSource("offset " + asset.getStartOffset()), player().getDataSource());
        assertEquals(State.STARTED, player().getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(0f, player().getLeftVolume(), 0f);

        File selected = new File(application.getExternalFilesDir(null), "fightingrobot/robot1.mp4");
        // Committing a path makes the engine play that file by its Uri, still started.
        preferences.edit().putString("selectedVideoPath", selected.getPath()).commit();
        assertEquals(DataSource.toDataSource(application, Uri.fromFile(selected)), player().getDataSource());
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void settingsHoldTheirDefaultsAndADoubleTapOpensThem() {
        // The preference defaults are double-tap opens settings, scaling mode "2" and sound off.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_settingsOnDblClick")).isChecked());
        assertEquals("2", ((ListPreference) settings.findPreference("pref_scaling_mode")).getValue());
        assertEquals(false, ((CheckBoxPreference) settings.findPreference("pref_sound")).isChecked());

        // The host delivers touches only to a touchable wallpaper window.
        int windowFlags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        doubleTap();
        // The double tap starts SettingsActivity, recorded on the application.
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(new ComponentName(application, SettingsActivity.class), intent.getComponent());

        // With the preference off, a double tap starts nothing.
        preferences.edit().putBoolean("pref_settingsOnDblClick", false).commit();
        doubleTap();
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void pausesWhenHiddenAppliesPreferencesAndReleasesWithTheSurface() {
        // Hiding the wallpaper pauses the player, and showing it starts the player again.
        engine.onVisibilityChanged(false);
        assertEquals(State.PAUSED, player().getState());
        engine.onVisibilityChanged(true);
        assertEquals(State.STARTED, player().getState());

        // Turning sound on sets the current player's volume to 1.
        preferences.edit().putBoolean("pref_sound", true).commit();
        assertEquals(1f, player().getLeftVolume(), 0f);

        ((SurfaceHolder.Callback) engine).surfaceDestroyed(engine.getSurfaceHolder());
        // Destroying the surface releases the player, leaving it in state END.
        assertEquals(State.END, player().getState());
    }
}
