/*
 * Sends one HTTP request and has the reply JSON interpreted by a project-supplied ProtocolHandler,
 * which is shared by all requests. The constructor fixes the url and applies the handler's default
 * parameters. Callers may then add POST fields or test data before calling execute. execute
 * registers the request in a static pending list and issues a GET, a POST when fields exist, or,
 * with test data, a local delayed message instead. Every outcome ends in a ProtocolResult plus an
 * errorCode. The request completes through Fire only when the handler does not ask to hold it
 * pending.
 */
package com.qualavik.appframework.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Proxy;
import android.os.Message;

import cz.msebera.android.httpclient.Header;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.AppLog;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.command.BaseCommand;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> JSON Protocol 규격으로 요청을 보낸다.</p>
 */
public class JsonRequest extends BaseCommand {
    /**
     * Local codes in the 3000 range sit apart from the HTTP status codes that failures otherwise
     * pass through unchanged as errorCode.
     */
    public static final int ERR_JSON_SERVER_NO_RESPNSE = 3001;  // 서버 응답이 없는 경우
    public static final int ERR_JSON_INVALID_FORMAT = 3002;  // JSON 형식이 틀린 경우

    /**
     * Holds every request from send until its first Fire or its cancel. Because the list is
     * static, it keeps a strong reference to each such request and is shared by all instances.
     */
    static ArrayList<JsonRequest> pendingRequests = new ArrayList<JsonRequest>();

    JsonHttpResponseHandler responseHandler;
    Context context;
    AsyncHttpClient client;
    String url;
    RequestParams postParams;
    int commandId;
    /**
     * Filled from the session by the first initialize and then reused by every request, including
     * by the static getClient.
     */
    static ProtocolHandler protocolHandler;
    ProtocolResult protocolResult;
    JSONObject testResult;
    /**
     * Set by the first Fire, so any later Fire call on this request does nothing.
     */
    boolean finished;

    public JsonRequest(Context aContext, String aUrl) {
        // commandId is both the what of the test-data message and the tag used to cancel HTTP
        // calls.
        commandId = nextId();
        // initialize must come before getClient, because getClient reads the static
        // protocolHandler for the User-Agent, and that field stays null until the first
        // initialize.
        initialize(aContext, aUrl);
        client = getClient();
    }

    /**
     * Builds a new client with a 5000 ms connect timeout and a 15000 ms response timeout, plus the
     * handler's User-Agent. The system default proxy is applied only when its host is non-empty
     * and its port is positive.
     */
    public static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(5000);
        client.setResponseTimeout(15000);

        client.addHeader("Accept", "text/html, */*");
        client.addHeader("User-Agent", protocolHandler.getUserAgent());

        String proxyHost = Proxy.getDefaultHost();
        int proxyPort = Proxy.getDefaultPort();
        if (!StringUtil.isEmpty(proxyHost) && proxyPort > 0) {
            client.setProxy(proxyHost, proxyPort);
        }
        return client;
    }

    // pendingRequest 개념이 있는 경우 callback이 여러번 불릴 수 있다. 최대 한번만 불리도록 조절 기능 추가
    @Override
    public void Fire() {
        if (!finished) {
            finished = true;
            super.Fire();
            // Removal comes after super.Fire, so listeners run while this request is still in
            // pendingRequests.
            pendingRequests.remove(this);
        }
    }

    void send() {
        pendingRequests.add(this);
        // With test data set, no HTTP call is made. The data is parsed when the delayed commandId
        // message arrives.
        if (testResult != null) {
            sendDelayed(obtainMessage(commandId, 0, 0), 10);
        }
        else {
            // The response handler is built only once per request. cancel clears it, so a send
            // after cancel builds a new one.
            prepareHandler();
            // Any POST field, even a single JPEG, switches the request from GET to POST.
            if (postParams == null) {
                client.get(context, url, responseHandler);
            }
            else {
                client.post(context, url, postParams, responseHandler);
            }
        }
    }

    /**
     * Only the two local codes get a message from the app resource strings. Any other code, such
     * as an HTTP status of 500, reaches getErrorResult with a null message, and the handler builds
     * the result from the code alone.
     */
    void applyErrorCode(int aErrorCode) {
        String errMsg = null;
        switch (aErrorCode) {
            case ERR_JSON_SERVER_NO_RESPNSE:
                errMsg = SessionManager.getInstance().getAppResString(2);
                break;
            case ERR_JSON_INVALID_FORMAT:
                errMsg = SessionManager.getInstance().getAppResString(3);
                break;
        }

        protocolResult = protocolHandler.getErrorResult(aErrorCode, errMsg);
        this.errorCode = aErrorCode;
    }

    void initialize(Context aContext, String aUrl) {
        context = aContext;
        url = aUrl;
        if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "JSON Request : " + url);

        // Fetched lazily once, so every later request reuses the same handler.
        if (protocolHandler == null) protocolHandler = SessionManager.getInstance().getProtocolHandler();

        // Lets the project handler add its defaults to this request before any caller-added
        // fields.
        protocolHandler.initDefaultJSONCommandParams(this);
    }

    void parseResponse(JSONObject json, boolean bTestOnly) throws JSONException {
        if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, json.toString());

        protocolResult = protocolHandler.parseProtocol(json);
        // A null result from the handler is treated like malformed JSON, so callers turn it into
        // ERR_JSON_INVALID_FORMAT.
        if (protocolResult == null) throw new JSONException("No Result");
        errorCode = protocolResult.getErrorCode();
    }

    public void addJPGBitmapVariable(String aKey, Bitmap aBitmap) {
        // Uses a default JPEG quality of 85.
        addJPGBitmapVariable(aKey, aBitmap, 85);
    }

    /**
     * Compresses the whole bitmap in memory and uploads it as a file part named "image.jpg" under
     * aKey. aQuality follows Bitmap.compress, which takes 0 to 100.
     */
    public void addJPGBitmapVariable(String aKey, Bitmap aBitmap, int aQuality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        aBitmap.compress(Bitmap.CompressFormat.JPEG, aQuality, baos);
        byte[] data = baos.toByteArray();
        if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "JPEG Width : " + aBitmap.getWidth() + ", Height : " + aBitmap.getHeight() + ", Quality : " + aQuality + ", Size : " + StringUtil.getCommaNumber(data.length));

        if (postParams == null) postParams = new RequestParams();
        postParams.put(aKey, new ByteArrayInputStream(data), "image.jpg");
    }

    public void addPostBodyVariable(String aKey, String aValue) {
        if (postParams == null) postParams = new RequestParams();
        postParams.put(aKey, aValue);
        if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, aKey + "=" + aValue);
    }

    void prepareHandler() {
        if (responseHandler == null) {
            responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "Request Failed : " + statusCode);

                	// A 200 status here means the server answered, but its body was not usable as
                	// a JSON object. So it is reported as an invalid format rather than as an HTTP
                	// error.
                	if (statusCode == 200) {
                        applyErrorCode(ERR_JSON_INVALID_FORMAT);
                	}
                	else {
                        // For example, status 0 becomes ERR_JSON_SERVER_NO_RESPNSE (3001), while
                        // status 500 is stored as errorCode 500 itself.
                        int errcode = (statusCode == 0) ? ERR_JSON_SERVER_NO_RESPNSE : statusCode;
                		applyErrorCode(errcode);
                	}
                    finishIfNotPending();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // This overload receives non-JSON text bodies, such as an HTML error page, and
                    // applies the same status mapping.
                    if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "Request Failed (" + statusCode + ") " + responseString);
                    if (statusCode == 200) {
                        applyErrorCode(ERR_JSON_INVALID_FORMAT);
                    }
                    else {
                        // statusCode가 0인 경우 요청 자체가 실패한 경우 (타임아웃 등등)
                        int errcode = (statusCode == 0) ? ERR_JSON_SERVER_NO_RESPNSE : statusCode;
                        applyErrorCode(errcode);
                    }
                    finishIfNotPending();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A successful status with no JSON body still counts as an invalid format.
                    if (response == null) {
                        if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "No Response !!");
                        applyErrorCode(ERR_JSON_INVALID_FORMAT);
                    }
                    else {
                        try {
                            // testResult can only be non-null here if it was set after the request
                            // went out, and in that case it replaces the real reply.
                            JsonRequest.this.parseResponse(testResult != null ? testResult : response, false);
                        } catch(JSONException je) {
                            je.printStackTrace();
                            if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "JSON Parse Error !!");
                            applyErrorCode(ERR_JSON_INVALID_FORMAT);
                        }
                    }
                    // Parsed results and errors on this path complete the same way.
                    finishIfNotPending();
                }
            };

            // Tagging with commandId lets cancel stop exactly this request's HTTP calls.
            responseHandler.setTag(commandId);
        }
    }

    /**
     * When the handler asks to hold the request, it stays in pendingRequests without notifying
     * listeners. Another caller must later call Fire, and the finished guard then completes it
     * once.
     */
    protected void finishIfNotPending() {
        if (!protocolHandler.needPending(this)) {
            Fire();
        }
    }

    @Override
    public void cancel() {
        // cancel acts only once a response handler exists, that is, after an HTTP send. Clearing
        // the handler lets a later send build a new one.
        if (responseHandler != null) {
            client.cancelRequestsByTAG(responseHandler.getTag(), true);
            responseHandler = null;
            pendingRequests.remove(this);
        }
    }

    @Override
    public void execute() {
        send();
    }

    /**
     * Requires a stored result, so it is valid only after the request has completed or
     * replaceProtocolResult was called.
     */
    public JSONObject getBody() {
        return protocolResult.getBodyData();
    }

    public String getErrorMsg() {
        return protocolResult.getErrorMsg();
    }

    public ProtocolResult getProtocolResult() {
        return protocolResult;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void handleCommandMessage(Message msg) {
        // Matching msg.what against commandId means only this request's test-data message is
        // handled.
        if (msg.what == commandId) {
            try {
                parseResponse(testResult, true);
            } catch(JSONException je) {
                je.printStackTrace();
                applyErrorCode(ERR_JSON_INVALID_FORMAT);
            }
            finishIfNotPending();
        }
    }

    /**
     * Keeps errorCode in step with the substituted result.
     */
    public void replaceProtocolResult(ProtocolResult aProtocolResult) {
        protocolResult = aProtocolResult;
        errorCode = protocolResult.getErrorCode();
    }

    /**
     * 데이터 테스트를 위해 assets 파일로 부터의 데이터를 지정할 수 있다.
     */
    public void setTestResult(String aTestDataFileName) {
        // Needs context, so it must be called after construction. The asset is read 4096 bytes at
        // a time. Text that is not valid JSON sets the test data to null, so the request then goes
        // over HTTP. A read error leaves any earlier test data unchanged.
        InputStream is = null;
        JSONObject json = null;
        try {
            is = context.getResources().getAssets().open(aTestDataFileName);
            StringBuffer sb = new StringBuffer();
            int readCount;
            byte buffer[] = new byte[4096];
            while((readCount = is.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, readCount));
            }
            try {
                json = new JSONObject(sb.toString());
            } catch (JSONException e) {
                json = null;
            }
            setTestResultData(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after both the success path and the IOException path.
        FileUtils.safeCloseInputStream(is);
    }

    public void setTestResultData(JSONObject aTestData) {
        testResult = aTestData;
    }
}
