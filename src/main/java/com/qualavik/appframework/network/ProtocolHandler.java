package com.qualavik.appframework.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 서버 응답 코드 해석 핸들러 </p>
 */
public interface ProtocolHandler {
    /**
     * 서버 프로토콜을 분석한다.
     * @param aJsonObj JSON 응답 코드
     * @return 서버에서 반환된 응답을 저장하는 ProtocolResult 객체
     */
    ProtocolResult parseProtocol(JSONObject aJsonObj) throws JSONException;

    /**
     * 웹 호출용 User Agent
     */
    String getUserAgent();

    /**
     * 서버로 보내는 API 호출 URL을 프로젝트 별로 조작할 수 있는 기능
     */
    String formatAPIUrl(String aUrl);

    /**
     * 요청 완료 처리를 보류해야 하는지 여부
     */
    boolean needPending(JsonRequest aJsonRequest);

    /**
     * 기본 JSON Parameter 처리
     */
    void initDefaultJSONCommandParams(JsonRequest aJsonRequest);

    /**
     * 프로젝트 상황에 따라 적절한 에러 결과 객체 구축
     */
    ProtocolResult getErrorResult(int aErrorCode, String aErrorMsg);
}
