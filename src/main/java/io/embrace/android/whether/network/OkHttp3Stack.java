/*
 * Adapts Volley's HttpStack to OkHttp. performRequest builds an okhttp3 request from the Volley
 * request: first the URL, then the headers, then the method and body through setMethodAndBody and
 * createRequestBody. It runs that request synchronously on a per-request copy of the client. It
 * then converts the status line, headers and body into an Apache BasicHttpResponse, with
 * getProtocolVersion supplying the status line's version. The field client is only read through
 * newBuilder, so the timeouts never leak into it or into other requests.
 */
package io.embrace.android.whether.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * A Volley HttpStack that sends each request through the given OkHttpClient and hands the
 * response back to Volley as an Apache HttpResponse. The request's timeout is applied as the
 * connect, read and write timeout of a client derived from the given one.
 */
public class OkHttp3Stack implements HttpStack {

    /**
     * Zero-length body for methods that need one when the request has none. It is only passed to
     * RequestBody.create.
     */
    private static final byte[] EMPTY_BODY = new byte[0];

    /**
     * Base client whose settings and connection pool every per-request copy starts from.
     */
    private final OkHttpClient client;

    public OkHttp3Stack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        final int timeoutMs = request.getTimeoutMs();
        // Each limit is separate, not a total. A Volley timeout of 2500 ms gives 2500 ms to
        // connect, 2500 ms for each read and 2500 ms for each write.
        final OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(request.getUrl());

        // The request's own headers first, then the additional ones, which win on a clash.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // header() replaces any earlier value with the same name rather than adding another.
            // That is why the second loop's values win.
            builder.header(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        // Throws IllegalStateException for an unknown method code before any network call is made.
        setMethodAndBody(builder, request);

        // execute() blocks the calling thread until the response headers arrive. Connection and
        // timeout failures reach Volley as IOException.
        final Response response = requestClient.newCall(builder.build()).execute();

        final BasicHttpResponse httpResponse = new BasicHttpResponse(new BasicStatusLine(
                getProtocolVersion(response.protocol()),
                response.code(),
                response.message()
        ));

        final Headers headers = response.headers();
        // Copying by index keeps repeated names, such as two Set-Cookie lines, as separate Apache
        // headers.
        for (int i = 0; i < headers.size(); ++i) {
            httpResponse.addHeader(headers.name(i), headers.value(i));
        }

        final ResponseBody body = response.body();
        if (body != null) {
            final BasicHttpEntity entity = new BasicHttpEntity();
            // The body stream is handed over unread and the response is not closed here. Reading
            // and closing fall to whoever consumes the entity.
            entity.setContent(body.byteStream());
            // OkHttp reports -1 when the length is unknown, as for a chunked response.
            entity.setContentLength(body.contentLength());
            final MediaType contentType = body.contentType();
            if (contentType != null) {
                entity.setContentType(contentType.toString());
            }
            // Null when the response has no Content-Encoding header, which leaves the entity
            // without one.
            entity.setContentEncoding(response.header("Content-Encoding"));
            httpResponse.setEntity(entity);
        }

        return httpResponse;
    }

    /**
     * Translates Volley's integer method code into the matching builder call. DELETE, OPTIONS and
     * TRACE may go without a body, while POST, PUT and PATCH always get one, because OkHttp
     * rejects those three methods with a null body.
     */
    static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST: {
                // Volley's old convention: a post body makes it a POST, otherwise a GET.
                final byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(
                            MediaType.parse(request.getPostBodyContentType()),
                            postBody
                    ));
                } else {
                    // A null post body on the old convention means a plain GET, with no body and
                    // no content type.
                    builder.get();
                }
                break;
            }
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.method("DELETE", createRequestBody(request, false));
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request, true));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request, true));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", createRequestBody(request, false));
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", createRequestBody(request, false));
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request, true));
                break;
            default:
                throw new IllegalStateException("Unknown method type: " + request.getMethod());
        }
    }

    /**
     * Returns null for a request without a body, unless the method requires one, in which case
     * the body is empty.
     */
    static RequestBody createRequestBody(Request<?> request, boolean isBodyRequired)
            throws AuthFailureError {
        byte[] body = request.getBody();
        // With a DELETE and no body, getBody() returns null and isBodyRequired is false, so null
        // is returned. With a POST and no body, the zero-length array is sent with the request's
        // body content type instead.
        if (body == null) {
            if (!isBodyRequired) {
                return null;
            }
            body = EMPTY_BODY;
        }
        // MediaType.parse gives null for a string it cannot parse, and the body is then sent with
        // no Content-Type.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    /**
     * Turns the protocol OkHttp negotiated into the Apache version for the status line; for
     * example, HTTP_2 becomes HTTP/2.0.
     */
    static ProtocolVersion getProtocolVersion(Protocol protocol) {
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_1_1:
                return new ProtocolVersion("HTTP", 1, 1);
            case SPDY_3:
                return new ProtocolVersion("SPDY", 3, 1);
            case HTTP_2:
            // Both forms of HTTP/2, the negotiated one and the prior-knowledge one, are reported
            // alike.
            case H2_PRIOR_KNOWLEDGE:
                return new ProtocolVersion("HTTP", 2, 0);
            case QUIC:
                return new ProtocolVersion("QUIC", 1, 0);
            default:
                // Any Protocol constant not listed ends here, and performRequest then throws
                // instead of returning a response.
                throw new IllegalStateException("Unknown protocol: " + protocol);
        }
    }
}
