package com.selbetor.model.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.Executor;

import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

/**
 * Builds the synchronous Retrofit 1 services. Every call blocks the calling thread, returns the
 * parsed body and throws RetrofitError on a network failure or a non-2xx answer, so callers run
 * them on worker threads. Bodies are JSON; dates travel as epoch milliseconds.
 */
public class NetWorkService {

    /** Prefix of the Authorization header: bear + token.getAccess_token(). */
    public static String bear = "bearer ";

    /** grant_type of the token request. */
    public static String client_credentials = "client_credentials";

    private static final int TIMEOUT = 15 * 1000;
    private static final int LONG_TIMEOUT = 60 * 1000;

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateMillisAdapter())
            .create();

    /** The calls are synchronous, so nothing is ever handed to an executor; this avoids thread pools. */
    private static final Executor SAME_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /** 15 s connect and read timeouts. */
    public static <T> T createApi(Class<T> service, String baseUrl) {
        return create(service, baseUrl, TIMEOUT);
    }

    /** 60 s timeouts, for lookups that return large users or lists. */
    public static <T> T createLongApi(Class<T> service, String baseUrl) {
        return create(service, baseUrl, LONG_TIMEOUT);
    }

    /** 60 s timeouts, for bodies carrying photos or ECG leads. */
    public static <T> T createByteLongApi(Class<T> service, String baseUrl) {
        return create(service, baseUrl, LONG_TIMEOUT);
    }

    /** 60 s timeouts; url is the whole endpoint of the video-doctor upload (the method posts to "/"). */
    public static <T> T createHHByteLongApi(Class<T> service, String url) {
        return create(service, url, LONG_TIMEOUT);
    }

    private static <T> T create(Class<T> service, String endpoint, int timeout) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(new TimeoutClient(timeout))
                .setConverter(new GsonConverter(gson))
                .setExecutors(SAME_THREAD, SAME_THREAD)
                .build();
        return adapter.create(service);
    }

    private static class TimeoutClient extends UrlConnectionClient {
        private final int timeout;

        TimeoutClient(int timeout) {
            this.timeout = timeout;
        }

        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
            HttpURLConnection connection = super.openConnection(request);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            return connection;
        }
    }

    /** java.util.Date as a JSON number of epoch milliseconds; a numeric string is read as well. */
    private static class DateMillisAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Date(in.nextLong());
        }
    }
}
