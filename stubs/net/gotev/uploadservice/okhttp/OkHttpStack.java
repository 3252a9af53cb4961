/*
 * Stand-in for uploadservice-okhttp's OkHttpStack (net.gotev.uploadservice.okhttp), which no
 * registry serves: the HttpStack of net.gotev:uploadservice 3.3 on a given OkHttpClient. Each
 * connection sends the method, URL and headers, the body the upload task writes, and returns the
 * server's answer.
 */
package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.NameValue;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.http.BodyWriter;
import net.gotev.uploadservice.http.HttpConnection;
import net.gotev.uploadservice.http.HttpStack;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okio.BufferedSink;

public class OkHttpStack implements HttpStack {

    private final OkHttpClient mClient;

    /**
     * This stub offers only this constructor, unlike the library's OkHttpStack, which also has one
     * without arguments that builds its own OkHttpClient.
     */
    public OkHttpStack(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public HttpConnection createNewConnection(String method, String url) throws IOException {
        return new Connection(method, url);
    }

    private final class Connection implements HttpConnection {
        private final String mMethod;
        private final Request.Builder mRequest;
        private MediaType mContentType;
        private long mBodyLength = -1;
        private Response mResponse;

        Connection(String method, String url) {
            mMethod = method;
            mRequest = new Request.Builder().url(url);
        }

        @Override
        public HttpConnection setHeaders(List<NameValue> headers) {
            for (NameValue header : headers) {
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    mContentType = MediaType.parse(header.getValue());
                } else {
                    mRequest.header(header.getName(), header.getValue());
                }
            }
            return this;
        }

        @Override
        public HttpConnection setTotalBodyBytes(long totalBodyBytes, boolean isFixedLengthStreamingMode) {
            mBodyLength = isFixedLengthStreamingMode ? totalBodyBytes : -1;
            return this;
        }

        @Override
        public ServerResponse getResponse(final RequestBodyDelegate delegate) throws IOException {
            RequestBody body = null;
            if (HttpMethod.permitsRequestBody(mMethod)) {
                body = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return mContentType;
                    }

                    @Override
                    public long contentLength() {
                        return mBodyLength;
                    }

                    @Override
                    public void writeTo(final BufferedSink sink) throws IOException {
                        delegate.onBodyReady(new BodyWriter() {
                            @Override
                            public void write(byte[] bytes) throws IOException {
                                sink.write(bytes);
                            }

                            @Override
                            public void write(byte[] bytes, int lengthToWriteFromStart) throws IOException {
                                sink.write(bytes, 0, lengthToWriteFromStart);
                            }

                            @Override
                            public void flush() throws IOException {
                                sink.flush();
                            }
                        });
                    }
                };
            }
            mResponse = mClient.newCall(mRequest.method(mMethod, body).build()).execute();
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            for (String name : mResponse.headers().names()) {
                headers.put(name, mResponse.header(name));
            }
            return new ServerResponse(mResponse.code(), mResponse.body() != null ? mResponse.body().bytes() : new byte[0], headers);
        }

        @Override
        public void close() {
            if (mResponse != null) {
                mResponse.close();
            }
        }
    }
}
