package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.protocol.HttpContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * A strategy for redirects that allows only a specific set of methods to redirect.
 * <p />
 * Supports moved permanent (301), found (302), SEE OTHER (303), TEMPORARY REDIRECT (307), and PERMANENT REDIRECT (308)
 * <p />
 * Note: 302 also requires a Location header, and 303 always redirects
 */
public class MethodAwareRedirectStrategy implements RedirectStrategy
{
    /**
     * @param allowMethods optional HTTP methods that can redirect
     */
    public MethodAwareRedirectStrategy( String... allowMethods )
    {
        // No methods given means no method may redirect
        if ( allowMethods == null || ( allowMethods.length == 1 && allowMethods[0] == null ) )
        {
            // With an empty list, 301, 302, 307 and 308 never redirect. Only 303 still does.
            allowMethods = new String[0];
        }

        // Support comma separated list as first argument
        if ( allowMethods.length == 1 && allowMethods[0].indexOf( ',' ) > -1 )
        {
            // Turns a single "get, post" into ["get", " post"]. The trim below removes the stray
            // space.
            allowMethods = allowMethods[0].split( "," );
        }

        // "All" is a special token used as the only argument to allow every redirect
        if ( allowMethods.length == 1 && "ALL".equalsIgnoreCase( allowMethods[0] ) )
        {
            // ALL only expands when it is the sole token. "ALL,GET" keeps "ALL" as a literal
            // method name.
            allowMethods = new String[] { "DELETE", "GET", "HEAD", "MERGE", "OPTIONS", "PATCH", "POST", "PUT", "TRACE" };
        }

        // Uppercase and sort so that a binary search can be done
        final Set<String> uniqueMethods = new TreeSet<>();
        // Order of iteration does not matter because the TreeSet sorts. Null and blank entries are
        // skipped and duplicates collapse.
        for ( int i = allowMethods.length - 1; i >= 0; i-- )
        {
            final String method = allowMethods[i];

            final String name = method == null ? "" : method.trim().toUpperCase();
            if ( !name.isEmpty() )
                uniqueMethods.add( name );
        }

        // TreeSet iteration is in ascending natural order, which the binary search in
        // isRedirectable requires.
        this.allowedMethods = uniqueMethods.toArray( new String[uniqueMethods.size()] );
    }



    @Override
    public boolean isRedirected( final HttpRequest request, final HttpResponse response, final HttpContext context )
            throws ProtocolException
    {
        final int status = response.getStatusLine().getStatusCode();
        final String method = request.getRequestLine().getMethod();

        switch ( status )
        {
            case 301: // Moved permanently
            case 307: // Temporary redirect
            case 308: // Permanent redirect
            {
                // For these codes the only condition is that the method was allowed in the
                // constructor.
                return this.isRedirectable( method );
            }

            case 302: // Found
            {
                final Header header = response.getFirstHeader( LOCATION_HEADER );
                // 302 needs both an allowed method and a Location header. Otherwise the response
                // is left as it is.
                return this.isRedirectable( method ) && header != null;
            }

            case 303: // See other
                // 303 redirects for every method, even one not in the allowed list. A missing
                // Location header then fails in getLocationURI.
                return true;

            default:
                return false;
        }
    }

    /**
     * Sorted upper case names of the methods that may redirect.
     */
    private final String[] allowedMethods;

    private static final String LOCATION_HEADER = "Location";


    /**
     * @param method name of the request method
     * @return true if the method is in the set of redirectable methods
     */
    protected boolean isRedirectable( final String method )
    {
        // The method must not be null. Upper-casing matches how the allowed names were stored.
        return Arrays.binarySearch( this.allowedMethods, method.toUpperCase() ) >= 0;
    }



    @Override
    public HttpUriRequest getRedirect( final HttpRequest request, final HttpResponse response,
            final HttpContext context ) throws ProtocolException
    {
        // Also records the target in the context's redirect locations. It may throw on a circular
        // redirect before any request is built.
        final URI uri = this.getLocationURI( request, response, context );
        final String method = request.getRequestLine().getMethod().toUpperCase();
        if ( response.getStatusLine().getStatusCode() == 303 && !"HEAD".equals( method ) )
            return new HttpGet( uri );
        switch ( method )
        {
            case "GET":
                // GET and HEAD are rebuilt without the original headers. Every other method is
                // re-sent as the same method, with headers and entity, except after a 303.
                return new HttpGet( uri );
            case "HEAD":
                return new HttpHead( uri );
            default:
                // Need to copy headers and entity
                return RequestBuilder.copy( request ).setUri( uri ).build();
        }
    }



    public URI getLocationURI( final HttpRequest request, final HttpResponse response, final HttpContext context )
            throws ProtocolException
    {
        final HttpClientContext clientContext = HttpClientContext.adapt( context );

        final Header locationHeader = response.getFirstHeader( LOCATION_HEADER );
        if ( locationHeader == null )
        {
            // got a redirect response, but no location header
            throw new ProtocolException( String
                    .format( "Received redirect response \"%s\" but no \"%s\" header", response.getStatusLine(),
                            LOCATION_HEADER ) );
        }

        final String location = locationHeader.getValue();
        final LogBuilder log = ExceptionFactory.getLogBuilder();
        // Only logs at CONFIG level or finer, and tolerates the absence of a log builder.
        if ( log != null && log.isConfigLoggable() )
        {
            // Only log full details if logging on
            log.startLogMessage( "Redirecting" )
                    .addLogPair( "method", request.getRequestLine().getMethod() )
                    .addLogPair( "from", request.getRequestLine().getUri() )
                    .addLogPair( "location", location )
                    .log( Level.CONFIG, "HttpRedirectStrategy.getLocationURI" );
        }
        final RequestConfig config = clientContext.getRequestConfig();

        URI uri;
        try
        {
            uri = new URI( location );
        }
        catch ( final URISyntaxException ex )
        {
            throw new ProtocolException( String.format( "Invalid redirect URI: \"%s\"", location ), ex );
        }

        try
        {
            // Normalization happens before the relative check, so both relative and absolute
            // targets are normalized.
            if ( config.isNormalizeUri() )
            {
                uri = URIUtils.normalizeSyntax( uri );
            }
            if ( !uri.isAbsolute() )
            {
                // A relative Location is rejected unless the request config allows relative
                // redirects.
                if ( !config.isRelativeRedirectsAllowed() )
                {
                    throw new ProtocolException( String.format( "Redirect location \"%s\" can not be relative", uri ) );
                }
                // Adjust location URI
                final HttpHost target = clientContext.getTargetHost();
                final URI requestURI = new URI( request.getRequestLine().getUri() );
                final URI absoluteRequestURI =
                        URIUtils.rewriteURI( requestURI, target,
                                config.isNormalizeUri() ? URIUtils.NORMALIZE : URIUtils.NO_FLAGS );

                uri = URIUtils.resolve( absoluteRequestURI, uri );
            }
        }
        catch ( final URISyntaxException ex )
        {
            throw new ProtocolException( ex.getMessage(), ex );
        }

        RedirectLocations redirectLocations =
                ( RedirectLocations ) clientContext.getAttribute( HttpClientContext.REDIRECT_LOCATIONS );
        // The first redirect creates the list on the context. Later hops in the same execution
        // reuse it, so loop detection spans the whole chain.
        if ( redirectLocations == null )
        {
            redirectLocations = new RedirectLocations();
            context.setAttribute( HttpClientContext.REDIRECT_LOCATIONS, redirectLocations );
        }
        if ( !config.isCircularRedirectsAllowed() )
        {
            // Compares the resolved absolute URI, so relative and absolute spellings of one target
            // are treated as the same.
            if ( redirectLocations.contains( uri ) )
            {
                throw new CircularRedirectException( String.format( "Circular redirect to \"%s\"", uri ) );
            }
        }
        // Recorded even when circular redirects are allowed.
        redirectLocations.add( uri );

        return uri;
    }



    @Override
    public String toString()
    {
        final StringBuilder buff = new StringBuilder();
        buff.append( '[' );
        for ( final String name : this.allowedMethods )
        {
            // Length above 1 means a name already follows '[', so a comma is needed. This gives
            // "[GET,POST]", or "[]" when the list is empty.
            if ( buff.length() > 1 )
                buff.append( ',' );
            buff.append( name );
        }

        buff.append( ']' );
        return buff.toString();
    }

}
