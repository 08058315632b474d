/*
 * Value holder for one server reply: an error code and message, the whole response object, and its
 * body part, all set in the constructor. JsonRequest keeps one for each outcome, whether parsed or
 * built as an error, and copies its code into errorCode.
 */
package com.qualavik.appframework.network;

import org.json.JSONObject;

/**
 * <p> 서버에서 되돌려 받은 데이터를 보관 </p>
 */
public class ProtocolResult {
    protected JSONObject response;
    protected JSONObject bodyData;

    protected int errorCode;
    protected String errorMsg;

    public ProtocolResult(int aErrorCode, String aErrorMsg, JSONObject aResponse, JSONObject aBodyData) {
        errorCode = aErrorCode;
        errorMsg = aErrorMsg;
        response = aResponse;
        bodyData = aBodyData;
    }
    public JSONObject getBodyData() {
        return bodyData;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMsg() {
        return errorMsg;
    }
    public JSONObject getResponse() {
        return response;
    }
}
