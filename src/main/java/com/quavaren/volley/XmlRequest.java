/*
 * Turns a Volley response body into a typed result. SAX runs over the raw bytes and feeds the
 * handler passed at construction, then the subclass builds T from that handler. Parsing and
 * building happen in parseNetworkResponse, and the result reaches the listener through
 * deliverResponse.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * A Volley request whose XML response is read into an {@link XmlItemHandler}; the subclass makes
 * its result from the handler.
 */
public abstract class XmlRequest<T> extends Request<T> {
    /**
     * Every parse this request runs goes into this same handler instance, and subclasses read the
     * parsed values back from it.
     */
    private final XmlItemHandler _xmlItemHandler;
    private final Response.Listener<T> _listener;

    public XmlRequest(int method, String url, XmlItemHandler xmlItemHandler, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _xmlItemHandler = xmlItemHandler;
        _listener = listener;
    }

    protected abstract T createFromXmlHandler(XmlItemHandler xmlItemHandler);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // With namespace awareness on, SAX supplies local names, which handlers such as
            // GenericXmlItemHandler check before falling back to qualified names.
            factory.newSAXParser().parse(new ByteArrayInputStream(response.data), _xmlItemHandler);
            return Response.success(createFromXmlHandler(_xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }
}
