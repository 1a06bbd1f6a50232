/*
 * Maps HTTP verb names to Apache HttpClient request objects. Each constant builds its request
 * either from a URI object or from a string with an optional entity, and the no-body variant is
 * simply the string form with a null entity. Two static lookups turn text into a constant and
 * differ on unknown input: the request-line parser returns null, while the method-name parser
 * falls back to GET.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

import java.net.URI;

/**
 * Enumeration of supported HTTP methods
 */
public enum HttpMethod
{

    GET {

        @Override
        public HttpRequestBase createUriRequest( final URI uri )
        {
            return new HttpGet( uri );
        }

        @Override
        public HttpRequestBase createRequest( final String uri, final HttpEntity body )
        {
            // GET drops the body argument, so the request never carries an entity.
            return new HttpGet( uri );
        }
    },

    PUT {
        @Override
        public HttpRequestBase createUriRequest( final URI uri )
        {
            return new HttpPut( uri );
        }

        @Override
        public HttpRequestBase createRequest( final String uri, final HttpEntity body )
        {
            final HttpPut request = new HttpPut( uri );

            // A null body leaves the request with no entity at all instead of setting a null one.
            if ( body != null )
                request.setEntity( body );

            return request;
        }
    },


    POST {
        @Override
        public HttpRequestBase createUriRequest( final URI uri )
        {
            return new HttpPost( uri );
        }

        @Override
        public HttpRequestBase createRequest( final String uri, final HttpEntity body )
        {
            final HttpPost request = new HttpPost( uri );

            if ( body != null )
                request.setEntity( body );

            return request;
        }
    },

    PATCH {
        @Override
        public HttpRequestBase createUriRequest( final URI uri )
        {
            return new HttpPatch( uri );
        }

        @Override
        public HttpRequestBase createRequest( final String uri, final HttpEntity body )
        {
            final HttpPatch request = new HttpPatch( uri );

            if ( body != null )
                request.setEntity( body );

            return request;
        }
    },


    DELETE {
        @Override
        public HttpRequestBase createUriRequest( final URI uri )
        {
            return new HttpDelete( uri );
        }

        @Override
        public HttpRequestBase createRequest( final String uri, final HttpEntity body )
        {
            // Note: body has no effect
            return new HttpDelete( uri );
        }
    };


    public abstract HttpRequestBase createUriRequest( final URI uri );


    public HttpRequestBase createRequestWithoutBody( final String uri )
    {
        // GET and DELETE discard the body anyway, so this matters only for PUT, POST and PATCH.
        return this.createRequest( uri, null );
    }


    public abstract HttpRequestBase createRequest( final String uri, final HttpEntity body );


    /**
     * @param request
     * @return null if no known method
     */
    public static final HttpMethod fromRequestLine( final String request )
    {
        if ( request == null )
            return null;

        // Only the text before the first space counts as the method, e.g. "post /items HTTP/1.1"
        // gives "POST"; a line without a space returns null.
        final int i = request.indexOf( ' ' );
        if ( i == -1 )
            return null;

        final String name = request.substring( 0, i ).toUpperCase();
        for ( final HttpMethod m : HttpMethod.values() )
        {
            if ( m.name().equals( name ) )
                return m;
        }

        // IDENTITY is not a constant name, so it is checked after the loop and accepted as an
        // alias for GET.
        if ( name.equals( "IDENTITY" ) )
            return GET;

        return null;
    }


    /**
     * @param method
     * @return matched method, or GET if null, empty or not recognized
     */
    public static final HttpMethod fromMethodName( final String method )
    {
        // Unlike fromRequestLine, unknown input such as "OPTIONS" resolves to GET rather than
        // null; names are not trimmed, so " put" also becomes GET.
        if ( method != null && !method.isEmpty() )
        {
            final String name = method.toUpperCase();
            for ( final HttpMethod m : HttpMethod.values() )
            {
                if ( m.name().equals( name ) )
                    return m;
            }
        }

        return GET;
    }
}
