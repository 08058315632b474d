/*
 * Protocol result that also carries an integer data version, parsed from a dotted version string.
 */
package com.qualavik.appframework.activity;

import com.qualavik.appframework.network.ProtocolResult;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionedJsonResponse extends ProtocolResult
{
    protected int dataVersion;

    public VersionedJsonResponse(int status, String errorBody, JSONObject httpHeader, JSONObject contentDocument)
    {
        super(status, errorBody, httpHeader, contentDocument);
    }

    public int getDataVersion() { return dataVersion; }

    /**
     * Takes the second dot-separated part of the version field, so 3.14.2 gives 14. A value with
     * no dot, a non-numeric second part or a missing field raises JSONException and leaves
     * dataVersion unchanged, which is 0 until a parse succeeds.
     */
    public void parseDataVersion(JSONObject json)
    throws JSONException
    {
        String [] versionString = json.getString("version").split("\\.");
        if (versionString.length < 2) {
            throw new JSONException("Invalid Version Format");
        }

        try {
            dataVersion = Integer.valueOf(versionString[1]);
        }
        catch (Throwable e) {
            throw new JSONException("Invalid Version Format");
        }
    }

}
