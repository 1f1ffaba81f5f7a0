// A stand-in for the chat framework's class com.eva.android.widget.DataLoadableActivity (the
// framework cannot be had here): a screen that, after its views are built, loads its data off the
// main thread (queryData) and then shows it (refreshToView), optionally under a progress dialog.
package com.eva.android.widget;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DataLoadableActivity extends ActivityRoot {
    private static final String TAG = "DataLoadableActivity";
    private static final ExecutorService LOADER = Executors.newCachedThreadPool();

    private boolean loadDataOnCreate = true;

    /** Whether onCreate loads the data (true unless a screen says otherwise while building). */
    public void setLoadDataOnCreate(boolean loadDataOnCreate) {
        this.loadDataOnCreate = loadDataOnCreate;
    }

    public void setAutoLoadData(boolean autoLoadData) {
        setLoadDataOnCreate(autoLoadData);
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (loadDataOnCreate)
            loadData(true);
    }

    /** Loads the data with the given parameters, under a progress dialog. */
    public void loadData(String... params) {
        loadData(true, params);
    }

    /** Loads the data with the given parameters; queryData runs off the main thread. */
    public void loadData(boolean showProgress, String... params) {
        if (showProgress)
            showLoading(true);
        Handler main = new Handler(Looper.getMainLooper());
        LOADER.execute(() -> {
            DataFromServer result;
            try {
                result = queryData(params);
            } catch (Exception e) {
                Log.w(TAG, "queryData failed", e);
                result = DataFromServer.createDefaultFailed();
            }
            final DataFromServer r = result;
            main.post(() -> {
                if (showProgress)
                    showLoading(false);
                // A screen whose queryData returns null has nothing to load (it shows its intent's data itself).
                if (r == null || isFinishing() || isDestroyed())
                    return;
                refreshToView(r != null && r.isSuccess() ? r.getReturnValue() : null);
            });
        });
    }

    public void reloadData(boolean showProgress, String... params) {
        loadData(showProgress, params);
    }

    public void reloadData() {
        loadData(true);
    }

    /** Gets the data (runs off the main thread); null when the screen has nothing to load. */
    protected abstract DataFromServer queryData(String... params);

    /** Shows the data got: the returned value, or null when getting it failed. */
    protected abstract void refreshToView(Object dataToView);
}
