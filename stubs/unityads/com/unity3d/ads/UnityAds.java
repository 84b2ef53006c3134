/*
 * Stand-in for the Unity Ads SDK, which no registry serves: only the members that the app calls.
 * No ad is ready unless a test calls makeReady; show() then reports to the listeners the finish
 * state that the test chose, and the ad is used up.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    private static final List<IUnityAdsListener> listeners = new ArrayList<IUnityAdsListener>();
    private static boolean initialized;
    private static String readyPlacementId;
    private static FinishState readyFinishState;

    private UnityAds() {
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        return placementId.equals(readyPlacementId);
    }

    public static void show(Activity activity, String placementId) {
        FinishState finishState = readyFinishState;
        readyPlacementId = null;
        for (IUnityAdsListener listener : new ArrayList<IUnityAdsListener>(listeners)) {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, finishState);
        }
    }

    /**
     * For tests only: makes one ad ready at placementId, finishing with finishState when shown.
     */
    public static void makeReady(String placementId, FinishState finishState) {
        readyPlacementId = placementId;
        readyFinishState = finishState;
    }
}
