/*
 * Sends one HTTP request and keeps the reply body as plain text. Callers may add headers and
 * either a raw string body with its content type or form fields before calling execute. A raw
 * string takes precedence over form fields, and with neither a GET is sent. Completion goes
 * through Fire with either the body in result, or errorCode -1 and a resource error message.
 * cancel aborts the current run and drops its client.
 */
package com.qualavik.appframework.network;

import android.util.Pair;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.AppLog;
import com.qualavik.appframework.command.BaseCommand;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p> 서버에 결과 및 텍스트를 요청하고 결과를 받아온다 </p>
 */
public class SimpleHttpRequest extends BaseCommand {
    protected String url;

    /**
     * Kept across runs, so every execute sends the same headers.
     */
    ArrayList<Pair<String,String>> headers;
    HashMap<String,String> postParams;
    String postString;
    String postContentType;
    AsyncHttpClient client;
    TextHttpResponseHandler responseHandler;
    /**
     * Stays null until a run succeeds.
     */
    String result;
    String errorMsg;

    public SimpleHttpRequest(String aUrl) {
        url = aUrl;
    }

    public void addHeader(String aHeaderName, String aHeaderValue) {
        if (headers == null) headers = new ArrayList<Pair<String, String>>();
        headers.add(new Pair<>(aHeaderName, aHeaderValue));
    }

    @Override
    public void cancel() {
        // execute sets client and responseHandler together, so a non-null client means a handler
        // exists for the tag. Nulling both makes a second cancel do nothing.
        if (client != null) {
            client.cancelRequestsByTAG(responseHandler.getTag(), true);
            client = null;
            responseHandler = null;
        }
    }

    @Override
    public void execute() {
        if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "SimpleHttp : " + url);

        // Each execute makes a new handler and client, and clears an earlier run's outcome. Any
        // failure sets errorCode to -1, and any success stores the body whatever its status.
        errorCode = 0;
        errorMsg = null;
        result = null;
        responseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "SimpleHttp onFailure(" + statusCode + ") : " + responseString);
                // Every failure, whether an HTTP error status or no response at all, gets the same
                // message and errorCode -1.
                errorMsg = SessionManager.getInstance().getAppResString(2);
                errorCode = -1;
                Fire();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "SimpleHttp onSuccess(" + statusCode + ") : " + responseBody);
                // Whatever status the library treats as success, the body is stored and errorCode
                // stays at the 0 set at the start.
                result = responseBody;
                Fire();
            }
        };
        // A new id per run, so cancel aborts only this run's calls.
        responseHandler.setTag(nextId());

        // Uses the same timeouts as JsonRequest, but sets no User-Agent or proxy.
        client = new AsyncHttpClient();
        client.setConnectTimeout(5000);
        client.setResponseTimeout(15000);

        if (headers != null) {
            for (Pair<String,String> p : headers) {
                client.addHeader(p.first, p.second);
            }
        }

        if (postString != null) {
            if (AppLog.canLog) AppLog.writeLog(AppLog.TAG_COMM, "Post Data : " + postString);
            // The string is encoded as UTF-8 and sent with the content type given to
            // setPostString.
            StringEntity requestEntity = new StringEntity(postString, "utf-8");
            client.post(SessionManager.getInstance().getContext(), url, requestEntity, postContentType, responseHandler);
        }
        else if (postParams != null) {
            if (AppLog.canLog) {
                for (String key : postParams.keySet()) {
                    String value = postParams.get(key);
                    AppLog.writeLog(AppLog.TAG_COMM, key + " : " + value);
                }
            }
            // The map is sent as form fields.
            RequestParams params = new RequestParams(postParams);
            client.post(SessionManager.getInstance().getContext(), url, params, responseHandler);
        }
        else {
            client.get(SessionManager.getInstance().getContext(), url, responseHandler);
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getResult() {
        return result;
    }

    /**
     * Ignored while a post string is set, because execute checks postString first.
     */
    public void setPostParams(HashMap<String, String> aPostParams) {
        postParams = aPostParams;
    }

    /**
     * Passing a null string makes execute fall back to form fields or a GET.
     */
    public void setPostString(String aPostString, String aContentType) {
        postString = aPostString;
        postContentType = aContentType;
    }
}
