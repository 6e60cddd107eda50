/*
 * A Volley request that sends a JSON object as its body but gives the listener the raw response
 * text rather than parsed JSON. A null jsonRequest sends no body at all.
 */
package com.quavaren.fleetstar.support;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class JsonObjectRequestHelper extends JsonRequest<String> {

    public JsonObjectRequestHelper(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    /**
     * Decodes the response bytes with the charset taken from the response headers and attaches
     * cache data from those headers. Any failure while decoding becomes a ParseError, which goes
     * to the error listener.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result = null;
        try {
            String mString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(mString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException uee) {
            result = Response.error(new ParseError(uee));
        } catch (Exception je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
