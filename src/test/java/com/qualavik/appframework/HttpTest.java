/*
 * Tests the network commands against a LocalServer that answers set paths and records each
 * request's method, path, query, content type and body. run sets a result listener, executes the
 * command and waits for that listener, so every command has finished before its fields are read.
 * JsonRequest tests first install a DefaultApiProtocol as TestBlackBoxApplication.configProvider.
 * One test checks that a newer data version in an answer makes the request fetch and save raw data
 * through a RawDataStore before it reports.
 */
package com.qualavik.appframework;

import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.peltazo.blackbox.R;
import com.peltazo.blackbox.TestBlackBoxApplication;
import com.qualavik.appframework.activity.DefaultApiProtocol;
import com.qualavik.appframework.activity.RawDataStore;
import com.qualavik.appframework.network.JsonRequest;
import com.qualavik.appframework.network.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    LocalServer server;

    /**
     * The data a program keeps from GetRawData: here one "items" text.
     */
    static class ItemStore extends RawDataStore {
        String items;

        @Override
        protected void loadFromJson(JSONObject jobj) throws JSONException {
            items = jobj.getString("items");
        }

        @Override
        protected void readFromBundle(Bundle b) {
            items = b.getString("items");
        }

        @Override
        protected void writeToBundle(Bundle b) {
            b.putString("items", items);
        }
    }

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    <T extends com.qualavik.appframework.command.Command> T run(T command) throws Exception {
        // done is a one-element array so the lambda can flip it. The wait relies on the listener
        // being called once the command ends, whether it succeeds or fails.
        final boolean[] done = new boolean[1];
        ((com.qualavik.appframework.command.BaseCommand) command).setOnCommandResult(c -> done[0] = true);
        command.execute();
        waitUntil(() -> done[0]);
        return command;
    }

    @Test
    public void simpleRequestsGetAndPostFormsAndRawBodies() throws Exception {
        server = new LocalServer();
        // The answer starts with a byte order mark, which getResult is expected to strip.
        server.answer("/echo", 200, "\uFEFF응답");
        String url = "http://" + server.host() + "/echo";

        SimpleHttpRequest get = run(new SimpleHttpRequest(url + "?q=1"));
        assertEquals("응답", get.getResult());

        SimpleHttpRequest form = new SimpleHttpRequest(url);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "블랙박스");
        // Post params turn the request into a POST with a URL-encoded form body, the Korean value
        // sent as percent-encoded UTF-8 bytes.
        form.setPostParams(params);
        run(form);

        SimpleHttpRequest raw = new SimpleHttpRequest(url);
        raw.setPostString("{\"a\":1}", "application/json");
        run(raw);

        // Requests are recorded in arrival order, so indices 0 to 2 are the GET, the form post and
        // the raw post.
        assertEquals("GET q=1", server.requests.get(0).method + " " + server.requests.get(0).query);
        assertEquals("POST", server.requests.get(1).method);
        assertTrue(server.requests.get(1).contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=%EB%B8%94%EB%9E%99%EB%B0%95%EC%8A%A4", server.requests.get(1).body);
        assertEquals("{\"a\":1}", server.requests.get(2).body);
        assertTrue(server.requests.get(2).contentType.startsWith("application/json"));

        // Run again after a failure (nothing at /later yet), a request that now succeeds reports
        // no error.
        SimpleHttpRequest retry = run(new SimpleHttpRequest("http://" + server.host() + "/later"));
        // The same object is run twice: the first run fails with -1 because nothing answers at
        // /later, and the second must clear the error code and message rather than keep them.
        assertEquals(-1, retry.getErrorCode());
        server.answer("/later", 200, "됨");
        run(retry);
        assertEquals(0, retry.getErrorCode());
        assertNull(retry.getErrorMsg());
        assertEquals("됨", retry.getResult());
    }

    @Test
    public void aSimpleRequestWithNoAnswerFails() throws Exception {
        // Port 1 on the loopback address stands for a host with nothing listening.
        SimpleHttpRequest request = run(new SimpleHttpRequest("http://127.0.0.1:1/none"));
        assertEquals(-1, request.getErrorCode());
        assertNull(request.getResult());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.json_err_no_connection), request.getErrorMsg());
    }

    @Test
    public void aNewerDataVersionFetchesRawDataBeforeTheRequestCompletes() throws Exception {
        server = new LocalServer();
        server.answer("/api_v2/GetInfo", 200, "{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"1.3\",\"body\":{\"n\":7}}");
        server.answer("/api_v2/GetRawData", 200, "{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"1.3\",\"body\":{\"items\":\"pet,item\"}}");
        ItemStore store = new ItemStore();
        // The program's protocol, with its API host set to the local server, which speaks plain HTTP.
        TestBlackBoxApplication.configProvider = new DefaultApiProtocol("1.2.3", server.host(), store) {
            @Override
            public String formatAPIUrl(String apiName) {
                // Only the scheme is swapped, keeping DefaultApiProtocol's host and path, since
                // the local server speaks plain HTTP.
                return super.formatAPIUrl(apiName).replace("https://", "http://");
            }
        };

        JsonRequest request = run(new JsonRequest(RuntimeEnvironment.getApplication(), "http://" + server.host() + "/api_v2/GetInfo"));

        assertTrue(request.isSucceeded());
        assertEquals(7, request.getBody().getInt("n"));
        // Both answers carry version 1.3, and after the request the store reports data version 3
        // and holds the items from the GetRawData body.
        assertEquals(3, store.getCurrentDataVersion());
        assertEquals("pet,item", store.items);
        assertEquals("/api_v2/GetRawData", server.requests.get(1).path);
        // GetRawData arrives as the second request, after GetInfo, and is posted with the version
        // and an os field in its body.
        assertTrue(server.requests.get(1).body.contains("version=1203.0"));
        assertTrue(server.requests.get(1).body.contains("os=A"));

        // The store was saved: a new one reads the same data back.
        ItemStore reloaded = new ItemStore();
        // A fresh store read with init must find the saved version and items.
        reloaded.init(RuntimeEnvironment.getApplication());
        assertEquals(3, reloaded.getCurrentDataVersion());
        assertEquals("pet,item", reloaded.items);
    }

    @Test
    public void jsonRequestsReportNoAnswerBadJsonAndTheHttpStatus() throws Exception {
        server = new LocalServer();
        server.answer("/bad", 200, "not json");
        server.answer("/missing", 404, "{}");
        TestBlackBoxApplication.configProvider = new DefaultApiProtocol("1.0.0", server.host(), new ItemStore());

        // An unreachable host gives ERR_JSON_SERVER_NO_RESPNSE. A 200 answer that is not JSON
        // gives ERR_JSON_INVALID_FORMAT with its resource message, and a 404 answer reports 404
        // itself as the error code.
        assertEquals(JsonRequest.ERR_JSON_SERVER_NO_RESPNSE, run(new JsonRequest(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/none")).getErrorCode());
        JsonRequest bad = run(new JsonRequest(RuntimeEnvironment.getApplication(), "http://" + server.host() + "/bad"));
        assertEquals(JsonRequest.ERR_JSON_INVALID_FORMAT, bad.getErrorCode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.json_err_invalid_format), bad.getErrorMsg());
        assertEquals(404, run(new JsonRequest(RuntimeEnvironment.getApplication(), "http://" + server.host() + "/missing")).getErrorCode());

        // Test data set on a request answers it without a call.
        JsonRequest canned = new JsonRequest(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/none");
        // The canned object uses the same errorCode, errorMsg, version and body layout as a server
        // answer, and getBody returns its body.
        canned.setTestResultData(new JSONObject("{\"errorCode\":0,\"errorMsg\":\"\",\"version\":\"1.0\",\"body\":{\"n\":5}}"));
        assertEquals(5, run(canned).getBody().getInt("n"));
    }
}
