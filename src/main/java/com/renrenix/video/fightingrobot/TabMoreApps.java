/*
 * Lists app links loaded as JSON in the background and opens the one the user taps. onCreate sets
 * an empty adapter and starts LoadMoreAppsTask with a progress dialog. A swipe on the layout built
 * in onCreateView runs the same task without the dialog. When the task finishes, it parses the
 * JSON through AppUtils and, if any items came back, swaps in a new adapter over them.
 */
package com.renrenix.video.fightingrobot;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class TabMoreApps extends ListFragment {

    private View rootView;
    private List<AppInfoItem> apps;
    AppInfoAdapter adapter;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list starts empty so the list view has an adapter, and can show its empty view,
        // before the first load returns.
        apps = new ArrayList<AppInfoItem>();
        this.adapter = new AppInfoAdapter(getActivity(), R.layout.lv_applink_item, apps);
        setListAdapter(this.adapter);

        try {
            // Passing true shows the progress dialog for the first load; swipe refreshes pass
            // false because the swipe spinner already shows progress.
            new LoadMoreAppsTask(true).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_appinfoitems,
                container, false);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    new LoadMoreAppsTask(false).execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView works only once onCreateView has returned the root view, so the empty view
        // is attached here.
        getListView().setEmptyView(rootView.findViewById(android.R.id.empty));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        AppInfoItem appInfoItem = adapter.getItem(position);

        if (appInfoItem != null) {
            String packageName = appInfoItem.getPackageName();
            Uri uri;
            if (packageName.startsWith("http"))
                uri = Uri.parse(packageName);
            else
                uri = Uri.parse("market://details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Fetches the JSON off the main thread and rebuilds the list on the main thread; showLoading
     * chooses whether a progress dialog covers the load.
     */
    private class LoadMoreAppsTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog pDialog;
        private boolean showLoading = true;

        public LoadMoreAppsTask(boolean showLoading) {
            this.showLoading = showLoading;
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showLoading) {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Loading ...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();
            }

        }

        /**
         * Loading the apps JSON in background thread
         */
        @Override
        protected String doInBackground(Void... params) {

            // The returned string is handed unchanged to onPostExecute.
            return AppUtils.loadJSONFromUrl("https://wallpapers.example/static/sfondi.json",
                    "https://wallpapers.example/static/sfondi.json");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // pDialog is created only when showLoading is true, so it stays null for swipe
            // refreshes.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // The swipe spinner is stopped for every result, including a failed load.
            swipeContainer.setRefreshing(false);
            try {
                // A parsing exception is swallowed, leaving apps as it was before this call.
                apps = AppUtils.getAppInfoItems(json, getContext());
            } catch (Exception e) {
            }

            // Only a non-empty result replaces the adapter; a null or empty result leaves the
            // current list on screen.
            if (apps != null && apps.size() > 0) {
                adapter = new AppInfoAdapter(getActivity(), R.layout.lv_applink_item, apps);
                setListAdapter(adapter);
            }
        }
    }
}
