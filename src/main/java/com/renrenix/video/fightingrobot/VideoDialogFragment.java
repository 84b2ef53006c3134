/*
 * Shows a full-screen preview of a remote video wallpaper and lets the user apply it as the live
 * wallpaper. onCreate reads the preview and video URLs from the arguments and registers an ads
 * listener. onCreateView loads the preview image and, once write storage is usable,
 * DownloadFileFromURL copies the video to local storage, plays it muted and looping, and reveals
 * the set-wallpaper button. The button shows a rewarded ad when one is ready and otherwise applies
 * the wallpaper at once; a completed ad applies it from the listener. Applying writes the local
 * path and a scaling mode into default shared preferences, which VideoWallpaperService reads.
 */
package com.renrenix.video.fightingrobot;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoDialogFragment extends DialogFragment {


    /**
     * The same instance is added in onCreate and removed in onDestroy, so it must stay one object
     * for the fragment's life.
     */
    final UnityAdsListener myAdsListener = new UnityAdsListener();
    /**
     * Stays empty until a download succeeds; VideoWallpaperService treats an empty stored path as
     * a request to play its bundled asset.
     */
    String currentVideoPath = "";
    private static final String PARAM_PREVIEW_URL = "preview_url";
    private static final String PARAM_VIDEO_URL = "video_url";
    private View rootView;
    private ImageView imageView;
    private VideoView videoView;
    private ProgressBar progressBar;
    private Button btnSetWallpaper;
    private String previewUrl, videoUrl;
    /**
     * Matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int RC_WRITE_EXTERNAL_STORAGE = 112;
    /**
     * Returns a fragment without arguments; onCreate reads the two URLs only when arguments under
     * the preview_url and video_url keys have been set.
     */
    static VideoDialogFragment newInstance() {
        return new VideoDialogFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme without a title bar, so the preview fills the display.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        if (getArguments() != null) {
            previewUrl = getArguments().getString(PARAM_PREVIEW_URL);
            videoUrl = getArguments().getString(PARAM_VIDEO_URL);
        }

        try {
            UnityAds.addListener(myAdsListener);
            // Initialization runs only when the SDK is not yet initialized, while the listener is
            // added on every creation.
            if (!UnityAds.isInitialized()) {
                UnityAds.initialize(getContext(), "YOUR_UNITY_GAME_ID", false);
            }
        } catch (Exception ex) {
        }
    }

    public void onDestroy() {
        UnityAds.removeListener(myAdsListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_dialog, container, false);

        imageView = rootView.findViewById(R.id.placeholder);
        videoView = rootView.findViewById(R.id.videoview);
        progressBar = rootView.findViewById(R.id.pBar);
        btnSetWallpaper = rootView.findViewById(R.id.btnSetWallpaper);

        btnSetWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the ad is shown, the wallpaper is applied later by onUnityAdsFinish; with
                // no ad ready it is applied straight away, so the user is never blocked.
                if (UnityAds.isReady("rewardedVideo")) {
                    UnityAds.show(getActivity(), "rewardedVideo");
                } else {
                    setCurrentVideoAsWallpaper();
                }
            }
        });

        // DiskCacheStrategy.ALL keeps the preview in Glide's disk cache, so reopening the same
        // wallpaper does not fetch the image again.
        Glide.with(getContext())
                .load(previewUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);

        // When checkPermission has to request the permission it returns false, and the download
        // starts from onRequestPermissionsResult instead.
        if (checkPermission()) {
            // Any "http:" in the URL becomes "https:", and onRequestPermissionsResult applies the
            // same rewrite, so both routes fetch the same address.
            videoUrl = videoUrl.replace("http:", "https:");
            new DownloadFileFromURL().execute(videoUrl);
        }


        // Runs once onPostExecute hands the downloaded file to setVideoPath.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.setLooping(true);
                    // Volume 0 on both channels keeps the preview silent.
                    mediaPlayer.setVolume(0, 0);
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // The placeholder image is hidden only when the first frame renders,
                            // so no blank surface shows between the image and the video.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                imageView.setVisibility(View.GONE);
                                return true;
                            }
                            return false;
                        }
                    });
                    mediaPlayer.start();
                } catch (Exception ex) {
                }
            }
        });
        return rootView;
    }

    private void setCurrentVideoAsWallpaper() {
        // Both keys are ones VideoWallpaperService watches; it parses "pref_scaling_mode" with
        // Integer.parseInt and passes the result to setVideoScalingMode.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("selectedVideoPath", currentVideoPath);
        editor.putString("pref_scaling_mode", "2");
        // commit writes synchronously, so the values are stored before the wallpaper screen opens,
        // and a running wallpaper engine reloads when selectedVideoPath changes.
        editor.commit();

        try {
            // First attempt: open the system preview for this app's VideoWallpaperService
            // directly, with an extra asking for the lock screen as well.
            final Intent aIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            aIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(getActivity(), getActivity().getPackageName() + ".VideoWallpaperService"));
            final String EXTRA_LIVE_WALLPAPER_SET_LOCKSCREEN = "SET_LOCKSCREEN_WALLPAPER";
            aIntent.putExtra(EXTRA_LIVE_WALLPAPER_SET_LOCKSCREEN, true);
            getActivity().startActivity(aIntent);
        } catch (Exception ex) {
            // Fall back to the live wallpaper chooser
            try {
                // Any failure of the first attempt falls back to the general live wallpaper
                // chooser; the later steps catch only ActivityNotFoundException.
                final Intent aIntent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                getActivity().startActivity(aIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    // Third attempt: a custom change-wallpaper action, used only when no chooser
                    // activity exists.
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    getActivity().startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex1) {
                    try {
                        // Last attempt names the service under a ".data.services" subpackage
                        // before giving up with a toast.
                        final Intent aIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        aIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(getActivity(), getActivity().getPackageName() + ".data.services.VideoWallpaperService"));
                        final String EXTRA_LIVE_WALLPAPER_SET_LOCKSCREEN = "SET_LOCKSCREEN_WALLPAPER";
                        aIntent.putExtra(EXTRA_LIVE_WALLPAPER_SET_LOCKSCREEN, true);
                        getActivity().startActivity(aIntent);


                    } catch (Exception exception) {
                        Toast.makeText(getActivity(), "Your phone not support live wallpaper", Toast.LENGTH_SHORT).show();
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true if write storage is already granted, below M where it is granted at install, or
     * from Q where the app's own folder needs none. From M to P without it, the permission is
     * requested and false is returned; onRequestPermissionsResult starts the download once granted.
     */
    public Boolean checkPermission() {
        int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasWriteStorage = true;

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            if (currentapiVersion >= android.os.Build.VERSION_CODES.M && currentapiVersion < android.os.Build.VERSION_CODES.Q) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RC_WRITE_EXTERNAL_STORAGE);
                hasWriteStorage = false;
            }
        }
        return hasWriteStorage;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because only one permission is requested; a denial
        // starts no download.
        if (requestCode == RC_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            videoUrl = videoUrl.replace("http:", "https:");
            new DownloadFileFromURL().execute(videoUrl);
        }
    }

    /**
     * Takes the video URL, returns the local file path, or null when the copy fails.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            String path = null;
            InputStream input = null;
            OutputStream output = null;
            // The local name is the URL's last path segment, so two URLs ending in the same file
            // name share one local file.
            String videoFileLocalName = Uri.parse(f_url[0]).getLastPathSegment();

            try {
                String rawPath;

                // From Q the app's own external folder is used, which needs no permission and
                // matches checkPermission; older releases write under the shared storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    rawPath = getContext().getExternalFilesDir(null).toString() + "/fightingrobot";
                } else {
                    rawPath = Environment.getExternalStorageDirectory().toString() + "/fightingrobot";
                }

                path = rawPath + "/" + videoFileLocalName;
                File videoFile = new File(path);

                // An existing file is returned without any network access, so a video downloaded
                // once is reused.
                if (videoFile.exists()) {
                    return path;
                }

                // This connection only supplies the content length; the bytes are read through a
                // second stream opened by openStream.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);


                // The target folder is created only when missing, just before the file is written.
                File storageMainDir = new File(rawPath);

                if (!storageMainDir.exists()) {
                    storageMainDir.mkdirs();
                }

                // output stream to write file
                output = new FileOutputStream(path);

                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    // total is a long, so total * 100 cannot overflow int; for example 512000 of
                    // 1024000 bytes publishes "50".
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                // A failed or cut copy closes its streams and leaves no partial file to be reused.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ex) {
                }
                if (path != null) {
                    new File(path).delete();
                }
                path = null;
            }
            // The path is returned once the copy finished or the file already existed, else null.
            return path;
        }

        /**
         * Published progress strings are dropped here.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String filePath) {
            // null means the copy failed, so the spinner is hidden and the button stays as it was.
            if (filePath == null) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(rootView.getContext(), "Video download failed", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored for setCurrentVideoAsWallpaper; setVideoPath then leads to onPrepared, which
            // starts the muted loop.
            currentVideoPath = filePath;
            videoView.setVideoPath(filePath);
            progressBar.setVisibility(View.GONE);
            // The button is made visible here, after currentVideoPath holds the downloaded file.
            btnSetWallpaper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives Unity Ads callbacks for every placement; only the finish callback acts.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        public void onUnityAdsReady(String placementId) {
        }

        public void onUnityAdsStart(String placementId) {
            // Optional actions to take when the end-users triggers an ad.
        }

        /**
         * Only a completed ad applies the wallpaper, so a skipped or failed ad leaves the current
         * wallpaper in place.
         */
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // Check if the user has watched the AD
            if (finishState.equals(UnityAds.FinishState.COMPLETED)) {
                // Reward the user for watching the ad to completion.
                setCurrentVideoAsWallpaper();
            } else if (finishState.equals(UnityAds.FinishState.SKIPPED)) {
                // Do not reward the user for skipping the ad.
            } else if (finishState.equals(UnityAds.FinishState.ERROR)) {
            }
        }

        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        }
    }
}
