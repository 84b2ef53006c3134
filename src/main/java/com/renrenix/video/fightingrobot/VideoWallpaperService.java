/*
 * Runs a live wallpaper that plays a video on the wallpaper surface through MediaPlayer, looping.
 * Each VideoEngine registers for preference changes when constructed and unregisters in onDestroy.
 * When its surface is created, start reads every preference and loads the video; later changes to
 * scaling, sound or the video path are applied to the running player. Visibility changes pause and
 * resume playback, and a double tap opens SettingsActivity while pref_settingsOnDblClick is on.
 * The preference fields belong to the service, so its engines share them.
 */
package com.renrenix.video.fightingrobot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public class VideoWallpaperService extends WallpaperService {

    /**
     * Defaults hold until initPreferences or a preference change overwrites them.
     */
    boolean pref_settingsOnDblClick = true;
    boolean pref_sound = false;
    int pref_scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
    /**
     * An empty path makes initVideoDataSource play the bundled asset "video.mp4".
     */
    String selectedVideoPath = "";

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        Context context;

        public GestureListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // don't return false here or else none of the other
            // gestures will work
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(pref_settingsOnDblClick) {
                Intent intent = new Intent(context, SettingsActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because context is the application context,
                // not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
            return true;
        }
    }

    class VideoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, SurfaceHolder.Callback {
        // Main Media Object for video playback
        private MediaPlayer mp = null;

        // Gesture variable
        GestureDetector gestureDetector;

        // Surface Holder to know if surface is ready
        private SurfaceHolder holder = null;
        /**
         * Registered here and unregistered in onDestroy, so every preference change reaches the
         * engine while it lives.
         */
        VideoEngine() {
            // Listen for preference changes
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            setTouchEventsEnabled(true);

            // Surface callbacks arrive through the SurfaceHolder.Callback methods below;
            // surfaceCreated is what starts playback.
            surfaceHolder.addCallback(this);

            // Double taps are detected only because setTouchEventsEnabled(true) lets onTouchEvent
            // forward events here.
            gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener(getApplicationContext()));
        }

        @Override
        public void onDestroy() {
            // Unregistering before the player is released keeps later preference changes away from
            // this engine.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
            if(mp != null){
                mp.reset();
                mp.release();
                mp = null;
            }

            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // A hidden wallpaper is paused; becoming visible resumes it, and with no player
            // nothing happens.
            if(!visible) {
                if(mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                }
            } else {
                if(mp != null){
                    mp.start();
                }
            }
        }

        /**
         * Called from surfaceCreated, which sets holder first; re-reads every preference so
         * settings changed while no surface existed take effect.
         */
        private void start() {
            initPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

            if(mp != null){
                mp.reset();
                mp.release();
                mp = null;

            } else {
                mp = new MediaPlayer();
            }

            // Video output goes to the wallpaper's surface.
            mp.setSurface(holder.getSurface());

            try {
                initVideoDataSource();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // holder must be set before start, which reads its surface.
            this.holder = holder;
            super.onSurfaceCreated(holder);

            start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);

            // The player is released with the surface; the next surfaceCreated sets up playback
            // again.
            if (mp != null){
                mp.reset();
                mp.release();
                mp = null;
            }
        }

        @Override
        public void onTouchEvent(final MotionEvent event) {
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each watched key is applied to the running player at once; a selectedVideoPath
            // change reloads the video, which is how VideoDialogFragment's commit reaches an
            // active wallpaper.
            if(key.equals("pref_settingsOnDblClick")){
                pref_settingsOnDblClick = sharedPreferences.getBoolean("pref_settingsOnDblClick", true);

            } else if(key.equals("pref_scaling_mode")){
                // The mode is stored as a string, so "2" is parsed to 2 before reaching
                // setVideoScalingMode.
                pref_scalingMode = Integer.parseInt(sharedPreferences.getString("pref_scaling_mode", String.valueOf(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)));
                initScaling();

            } else if(key.equals("pref_sound")){
                pref_sound = sharedPreferences.getBoolean("pref_sound", false);
                initSound();

            } else if(key.equals("selectedVideoPath")){
                selectedVideoPath = sharedPreferences.getString("selectedVideoPath", "");
                initVideoDataSource();
            }
        }

        private void initPreferences(SharedPreferences sharedPreferences) {
            if(sharedPreferences != null){
                pref_settingsOnDblClick = sharedPreferences.getBoolean("pref_settingsOnDblClick", true);
                pref_scalingMode = Integer.parseInt(sharedPreferences.getString("pref_scaling_mode", String.valueOf(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)));
                pref_sound = sharedPreferences.getBoolean("pref_sound", false);
                selectedVideoPath = sharedPreferences.getString("selectedVideoPath", "");
            }
        }

        /**
         * Reloads the player from the current path: stop and reset clear the old source, scaling
         * and volume are set after setDataSource and before prepare, then playback starts looping.
         */
        private void initVideoDataSource() {
            if(mp != null) {
                try {
                    mp.stop();
                    mp.reset();

                    mp.setLooping(true);

                    if (selectedVideoPath.isEmpty()) {
                        // The caller owns the asset descriptor and may close it once setDataSource
                        // has returned.
                        AssetFileDescriptor afd = getAssets().openFd("video.mp4");
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else {
                        mp.setDataSource(getApplicationContext(), Uri.fromFile(new File(selectedVideoPath)));
                    }

                    initScaling();
                    initSound();

                    // prepare is synchronous, so start follows only a ready source; an IOException
                    // skips both.
                    mp.prepare();
                    mp.start();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void initSound(){
            if(mp != null) {
                // Volume 1 on both channels plays sound at full level; 0 mutes it.
                if(pref_sound){
                    mp.setVolume(1,1);
                } else {
                    mp.setVolume(0,0);
                }
            }
        }

        private void initScaling(){
            if(mp != null) {
                // A rejected scaling mode is ignored so that playback carries on.
                try {
                    mp.setVideoScalingMode(pref_scalingMode);
                } catch (Exception e){
                }
            }
        }
    }
}
