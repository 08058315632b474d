/*
 * Supplies the JSON API rules for URL building, default POST fields, response parsing and error
 * results, and parses each response into a VersionedJsonResponse. When a response's data version
 * is newer than the RawDataStore's, needPending holds the original request and sends a GetRawData
 * request that carries it. handleRawDataResult then updates the store, copies any error onto the
 * held request and fires it. The host is static, so every instance uses the one passed to the most
 * recent constructor.
 */
package com.qualavik.appframework.activity;

import com.qualavik.appframework.account.AccountInfo;
import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.network.JsonRequest;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.network.ProtocolResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultApiProtocol implements ProtocolHandler {
    final String market = "GS";

    String appVersionName;
    static String apiHost;
    RawDataStore dataStore;

    public DefaultApiProtocol(String appVersion, String apiHostUrl, RawDataStore dataStore) {
        appVersionName = appVersion;
        apiHost = apiHostUrl;
        this.dataStore = dataStore;
    }

    // SHA1 계산
    public static String getTicket(String udid) {
        // A null udid yields an empty ticket.
        if (udid == null)
            return "";

        String ret = "";
        byte[] udidBytes = udid.getBytes();
        int udidLen = udidBytes.length;

        // Before hashing, each even index in the first half is overwritten with its mirror byte
        // from the end. For "abcd" only index 0 changes, giving "dbcd".
        for(int i = 0; i < udidLen/2; i++){
            if(i % 2 == 0) udidBytes[i] = udidBytes[udidLen - i - 1];
        }

        MessageDigest sh;
        try {
            sh = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash = sh.digest( udidBytes );

            // Each of the 20 digest bytes becomes two lowercase hex digits, since %02x formats a
            // byte in unsigned 8-bit form, giving 40 characters. If SHA-1 is unavailable, the
            // result stays empty.
            for(int i = 0; i < sha1hash.length; i++) {
                ret += String.format("%02x",sha1hash[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getTimeOffset() {
        TimeZone tz = TimeZone.getDefault();
        // Integer division truncates the millisecond offset toward zero: UTC+5:30 gives 19800000 /
        // 3600000 = 5, and UTC-3:30 gives -3.
        int offset = (int)(tz.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));
        return Integer.toString(offset);
    }

    public static String getUidFromSNSId(String snsId) {
        String ret = "";
        // Empty input returns null here, while getTicket returns an empty string for null.
        if (StringUtil.isEmpty(snsId))
            return null;

        byte[] snsBytes = snsId.getBytes();

        MessageDigest sh = null;
        try {
            sh = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash = sh.digest( snsBytes);

            for(int i = 0; i < sha1hash.length; i++) {
                ret += String.format("%02x",sha1hash[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    String getVersionParam() {
        // Needs at least three dot-separated integers, or the indexing or parsing throws. Only the
        // third part is zero-padded: 1.2.3 with data version 7 gives "1203.7", and 1.12.3 gives
        // "11203.7".
        String[] versions = appVersionName.split("\\.");
        int major = Integer.valueOf(versions[0]);
        int minor = Integer.valueOf(versions[1]);
        int veryMinor = Integer.valueOf(versions[2]);
        int dataVersion = dataStore.getCurrentDataVersion();
        return String.format(Locale.getDefault(), "%d%d%02d.%d", major, minor, veryMinor, dataVersion);
    }

    protected void handleRawDataResult(JsonRequest command) {
        // The raw-data request carries the held request as its data, set in needPending.
        JsonRequest hostCmd = (JsonRequest) command.getData();

        if (command.isSucceeded()) {
            try {
                dataStore.updateRawData((VersionedJsonResponse) command.getProtocolResult());
            } catch (JSONException e) {
                // If updating the store throws JSONException, the held request's result becomes
                // error 3002 with app string 3.
                ProtocolResult errResult = getErrorResult(3002, SessionManager.getInstance().getAppResString(3));
                hostCmd.replaceProtocolResult(errResult);
            }
        } else {
            hostCmd.replaceProtocolResult(command.getProtocolResult());
        }

        // Fire runs on the held request in every branch, whether the refresh succeeded or failed.
        hostCmd.Fire();
    }

    @Override
    public String formatAPIUrl(String apiName) {
        return "https://" + apiHost + "/api_v2/" + apiName;
    }

    @Override
    public ProtocolResult getErrorResult(int errorCode, String message) {
        return new VersionedJsonResponse(errorCode, message, null, null);
    }

    @Override
    public String getUserAgent() {
        return "Hellopet";
    }

    @Override
    public void initDefaultJSONCommandParams(JsonRequest command) {
        Locale currentLocale = Locale.getDefault();
        // udId is null until SessionManager's fetcher reports; in that case deviceId is null and
        // ticket is empty.
        String udId = SessionManager.getInstance().getUdId();
        command.addPostBodyVariable("os", "A");
        command.addPostBodyVariable("market", market);
        command.addPostBodyVariable("nation", currentLocale.getCountry());
        command.addPostBodyVariable("langType", currentLocale.getLanguage());
        command.addPostBodyVariable("deviceId", udId);
        command.addPostBodyVariable("ticket", getTicket(udId));
        command.addPostBodyVariable("adId", SessionManager.getInstance().getAdId());
        command.addPostBodyVariable("version", getVersionParam());
        command.addPostBodyVariable("timeOffset", getTimeOffset());

        // memberUid is sent only while an account is held.
        AccountInfo account = SessionManager.getInstance().getAccountInfo();
        if (account != null) {
            command.addPostBodyVariable("memberUid", account.getMemberUid());
        }
    }

    @Override
    public boolean needPending(JsonRequest command) {
        boolean isPending = false;

        // The raw-data request itself is never held, which stops one refresh from starting
        // another.
        if (command.getTag() == -99999989) {
            // GetRawData command
            return false;
        }

        VersionedJsonResponse apiResult = (VersionedJsonResponse)command.getProtocolResult();
        // Only a strictly newer server version triggers a refresh: a response at 5 against a store
        // at 4 holds the request, while 4 against 4 does not. The cast relies on this class
        // producing every result as a VersionedJsonResponse.
        if (apiResult.dataVersion > dataStore.getCurrentDataVersion()) {
            // Pending original command, and call GetRawData command
            JsonRequest rawDataCmd = new JsonRequest(SessionManager.getInstance().getContext(), SessionManager.getInstance().getAPIUrl("GetRawData"));
            rawDataCmd.setTag(-99999989);
            rawDataCmd.setData(command);
            rawDataCmd.addPostBodyVariable("type", "pet,item,heart,heartReward,achievementReward,theme");
            rawDataCmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    handleRawDataResult((JsonRequest) command);
                }
            });
            rawDataCmd.execute();
            isPending = true;
        }

        return isPending;
    }

    @Override
    public ProtocolResult parseProtocol(JSONObject apiObject) throws JSONException {
        // getInt and getString throw if errorCode or errorMsg is missing, which fails the whole
        // parse. A missing body becomes an empty object instead, so the body is never null.
        int errorCode = apiObject.getInt("errorCode");
        String errorMsg = apiObject.getString("errorMsg");
        JSONObject body = apiObject.has("body") ? apiObject.getJSONObject("body") : new JSONObject();

        VersionedJsonResponse result = new VersionedJsonResponse(errorCode, errorMsg, apiObject, body);
        result.parseDataVersion(apiObject);

        return result;
    }

}
