// Small replacement for ihsanbal's LoggingInterceptor (not served by Maven Central): an okhttp3
// Interceptor that adds the configured headers to each request, passes it on and, when loggable,
// logs request and response at the configured level, priority and tags.
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {
    private final boolean loggable;
    private final Level level;
    private final int priority;
    private final String requestTag;
    private final String responseTag;
    private final Headers headers;

    private LoggingInterceptor(Builder builder) {
        loggable = builder.loggable;
        level = builder.level;
        priority = builder.priority;
        requestTag = builder.requestTag;
        responseTag = builder.responseTag;
        headers = builder.headers.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        for (int i = 0; i < headers.size(); i++) {
            requestBuilder.addHeader(headers.name(i), headers.value(i));
        }
        Request request = requestBuilder.build();
        if (!loggable || level == Level.NONE) {
            return chain.proceed(request);
        }

        // At every level this logs one request line and one response line with no request or
        // response body; ihsanbal's LoggingInterceptor, whose BASIC level also prints headers and
        // bodies, logs more.
        Log.println(priority, requestTag, request.method() + " " + request.url()
                + (level == Level.HEADERS ? "\n" + request.headers() : ""));
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        Log.println(priority, responseTag, response.code() + " " + response.message() + " "
                + request.url() + " (" + tookMs + " ms)"
                + (level == Level.HEADERS ? "\n" + response.headers() : ""));
        return response;
    }

    public static class Builder {
        private boolean loggable;
        private Level level = Level.BASIC;
        private int priority = Log.INFO;
        private String requestTag = "LoggingI";
        private String responseTag = "LoggingI";
        private final Headers.Builder headers = new Headers.Builder();

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        /** priority is an android.util.Log level such as Log.INFO. */
        public Builder log(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        public Builder response(String tag) {
            this.responseTag = tag;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
