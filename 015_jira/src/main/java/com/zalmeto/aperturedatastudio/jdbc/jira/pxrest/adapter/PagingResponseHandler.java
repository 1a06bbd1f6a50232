/*
 * Finds the next-page URL in HTTP response headers and stores it as the session's name, and holds
 * the page index, paging state and last request that callers set and read back. resolveNextLink
 * reads the reader's pagination config, clears the session name, then scans either the configured
 * header or "Link", passing each value through parseLinkHeader. The first non-empty "next" URI
 * becomes the session name; if a value yields no rel/URI pairs, the whole value is used instead.
 * Every path returns -1, so the next link reaches callers only through the session name.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.AbstractResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.HandlerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Pair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LastRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 	Default response handler that resolves the next page link from the response headers.
 */

public class PagingResponseHandler implements ResponseHandler {

	/* Friendly for subclasses */
	protected final Pair     context;
	protected final HandlerConfig   config;
	
	/**
	 * Protected, so only subclasses or classes in this package can construct it; both arguments
	 * are kept as given.
	 */
	protected PagingResponseHandler(Pair context, HandlerConfig config) 
	{
		this.context = context;
		this.config = config;
	}
	
    /**
     * The page index, paging state and last request are only stored and returned here;
     * resolveNextLink does not read them.
     */
    protected ManagedResource pagingState = null;
    protected int pageIndex = 0;
    private LastRequest lastRequest = null; 
	
	@Override
	public void setPageIndex(int pageNumber) 
	{
		pageIndex = pageNumber;
	}

    @Override
    public int getPageIndex()
    {
        return pageIndex;
    }
    
    @Override
    public ManagedResource getPagingState()
    {
        return pagingState;
    }
    
    @Override
    public void setPagingState(ManagedResource pagingState) 
    {
        this.pagingState = pagingState;
    }

    @Override
	public AbstractResultSetBase getSession() {
		return context.getSession();
	}
	
	
	@Override
	public HandlerConfig getConfig() {
		return config;
	}
	
	@Override
	public Pair getContext() {
		return context;
	}
	
	@Override
	public int resolveNextLink(Request request, HttpResponse response) 
	{
		// Throws ClassCastException if the context's reader is not a PxRestReader.
		PxRestReader reader = (PxRestReader)context.getReader();
		PaginationConfig pagingInfo = reader.getPagingInfo();

		if (pagingInfo == null || pagingInfo.getNextPageParameter() != null || (pagingInfo.getNextPageElement() == null && pagingInfo.getNextPageResponseHeader() == null))
		{
			//	Either no paging info is defined, a next page token is used,
			//	or no next page link is defined in the pagination properties. Either way, we don't
			//	supply next page info from this page.
			return -1;
		}
		
		// Cleared before scanning, so a page without a next link leaves the name null instead of
		// keeping the previous page's link.
		getSession().setName(null);
		
		Header[] headers = null;
        
    	//	Parse the response headers to find the next link.
		if (pagingInfo.getNextPageResponseHeader() != null)
			headers = response.getHeaders(pagingInfo.getNextPageResponseHeader());
		else
			headers = response.getHeaders("Link");
		
        if (headers != null) {
            for (Header header : headers) 
            {
                Map<String, String> links = parseLinkHeader(header.getValue());
                
                // A header such as a bare URL with no "<...>; rel=" part parses to an empty map,
                // so its whole value is taken as the next link.
                String next = links.isEmpty() ? header.getValue() : links.get("next");
                if (!StringUtils.isNullOrEmpty(next)) {
                	getSession().setName(next);
                	// The first header that yields a next link wins; later headers are not
                	// examined.
                	return -1;
                }
            }
        }
		
		return -1;
	}

	@Override
	public void setLastRequest(LastRequest request) {
		lastRequest = request;
	}
	
	@Override
	public LastRequest getLastRequest() {
		return lastRequest;
	}
	
    /**
     * Parses a Link header value into a map of rel values to URIs.
     */
    protected Map<String, String> parseLinkHeader(String linkHeader)
    {
        Map<String, String> links = new HashMap<>();
        
        // Null or empty input gives an empty map, which makes the caller fall back to the raw
        // header value.
        if (linkHeader == null || linkHeader.isEmpty()) 
            return links;
        
        // State variables for parsing
        int state = 0; // 0=startOfLink, 1=inURI, 2=afterURIEnd, 3=inRel
        StringBuilder currentValue = new StringBuilder();
        String currentRel = null;
        String currentURI = null;
        
        int len = linkHeader.length();
        
        // Runs one step past the end and feeds a synthetic ',' there, so an unquoted rel at the
        // end of the string is still finished and stored.
        for (int i = 0; i <= len; i++) {
            char c = (i == len) ? ',' : linkHeader.charAt(i);
            
            switch (state) {
                case 0: // Start of link
                    if (c == '<')
                        state = 1;
                    else if (c == ';')
                        state = 2;
                    else if (c == ',') {
                        // Reset for next link
                        currentRel = null;
                        currentURI = null;
                    }
                    break;
                    
                case 1: // Inside URI <...>
                    if (c == '>') {
                        state = 0;
                        // Only the text between '<' and '>' is kept, without the brackets.
                        currentURI = currentValue.toString();
                        currentValue.setLength(0);
                    } else {
                        currentValue.append(c);
                    }
                    break;
                    
                case 2: // After URI, looking for parameters
                    // Here continue moves to the next character and skips the pair check below,
                    // which is harmless because nothing is completed on a space.
                    if (c == ' ')
                        continue;
                    if (c == '=') {
                        String param = currentValue.toString();
                        // Parameters other than rel drop back to state 0, where their values are
                        // ignored until the next '<', ';' or ','.
                        state = (param.equals("rel")) ? 3: 0;
                        currentValue.setLength(0);
                    } else {
                        currentValue.append(c);
                    }
                    break;
                    
                case 3: // Inside rel value
                    // Trace for <a>; rel="next": the URI "a" is stored at '>', ';' enters state 2,
                    // "rel=" enters this state, the opening quote is kept, "next" is appended, and
                    // the closing quote yields rel "next".
                    if (c == ' ' && currentValue.length() == 0)
                        continue;
                    boolean isQuoted = currentValue.length() > 0 && currentValue.charAt(0) == '"';
                    if (c == '"' && isQuoted) {
                        // Starts at index 1 to drop the opening quote kept in the buffer.
                        currentRel = currentValue.subSequence(1, currentValue.length()).toString();
                        currentValue.setLength(0);
                        state = 0;
                    } else if (isQuoted) {
                        currentValue.append(c);
                    } else if (c == '"' && currentValue.length() == 0) {
                        currentValue.append(c);
                    } else if (c == ';') {
                        currentRel = currentValue.toString();
                        currentValue.setLength(0);
                        state = 2;
                    } else if (c == ',') {
                        currentRel = currentValue.toString();
                        currentValue.setLength(0);
                        state = 0;
                    } else {
                        currentValue.append(c);
                    }
                    break;
            }
            
            // When we have both pieces, add to map
            if (currentRel != null && currentURI != null) {
                links.put(currentRel, currentURI);
                currentRel = null;
                currentURI = null;
            }
        }
        
        return links;
    }
}
