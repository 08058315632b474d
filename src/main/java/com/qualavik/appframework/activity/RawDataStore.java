/*
 * Keeps versioned data across restarts. updateRawData stores a response's version, has the
 * subclass parse the response body, and writes both to a file. init later reads that file back
 * into memory. The dataVersion key and the subclass's own entries share one bundle, so a subclass
 * must not use that key for its own data.
 */
package com.qualavik.appframework.activity;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.animation.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RawDataStore
{
    protected int dataVersion;

    protected abstract void loadFromJson(JSONObject jobj) throws JSONException;
    protected abstract void readFromBundle(Bundle b);
    protected abstract void writeToBundle(Bundle b);

    protected String getDataFilePath(Context context)
    {
        return context.getFilesDir() + "/RawData.dat";
    }

    public int getCurrentDataVersion()
    {
        return dataVersion;
    }

    public void init(Context context)
    {
        String filePath = getDataFilePath(context);
        Bundle bundle = FileUtils.readBundleFromFile(getClass().getClassLoader(), filePath);
        // When the file cannot be read, readFromBundle is not called and dataVersion keeps its
        // current value, which is zero unless something set it earlier.
        if (bundle != null) {
            dataVersion = bundle.getInt("dataVersion");
            readFromBundle(bundle);
        }
    }

    public void updateRawData(VersionedJsonResponse resData) throws JSONException
    {
        // The version is assigned before loadFromJson runs. If parsing throws, the new version
        // stays in memory while save is skipped, so the file still holds the old version and data.
        dataVersion = resData.getDataVersion();
        loadFromJson(resData.getBodyData());
        save(SessionManager.getInstance().getContext());
    }

    protected void save(Context context)
    {
        String filePath = getDataFilePath(context);
        Bundle bundle = new Bundle();
        bundle.putInt("dataVersion", dataVersion);
        writeToBundle(bundle);
        FileUtils.saveBundleToFile(bundle, filePath);
    }
}
