/*
 * Checks how ParseRetrofitError.parse turns a failure into a ResultPassHelper. A 400 or 401 whose
 * JSON body has an error field yields that field's value under the name "error". A 500 with a
 * non-JSON body, a network error and a non-Retrofit exception each yield "timeout".
 */
package com.selbetor.model.util;

import static org.junit.Assert.assertEquals;

import com.selbetor.model.domain.model.ResultPassHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class ParseRetrofitErrorTest {

    /**
     * Builds the failure Retrofit raises for an HTTP status, with the given text as an
     * application/json body. No converter or success type is passed, so the error carries only the
     * raw response.
     */
    private static RetrofitError httpError(int status, String body) {
        Response response = new Response("http://127.0.0.1/oauth/token", status, "error", Collections.emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        return RetrofitError.httpError(response.getUrl(), response, null, null);
    }

    @Test
    public void oauthErrorBodiesAreNamed() {
        ResultPassHelper invalid = ParseRetrofitError.parse(httpError(400, "{\"error\":\"invalid_client\"}"));
        assertEquals("error", invalid.getName());
        assertEquals("invalid_client", invalid.getValue());
        assertEquals("unauthorized_client",
                ParseRetrofitError.parse(httpError(401, "{\"error\":\"unauthorized_client\"}")).getValue());
    }

    @Test
    public void anythingElseIsATimeout() {
        assertEquals("timeout", ParseRetrofitError.parse(httpError(500, "not json")).getValue());
        assertEquals("timeout", ParseRetrofitError.parse(
                RetrofitError.networkError("http://127.0.0.1/", new IOException("refused"))).getValue());
        assertEquals("timeout", ParseRetrofitError.parse(new IllegalStateException()).getValue());
    }
}
