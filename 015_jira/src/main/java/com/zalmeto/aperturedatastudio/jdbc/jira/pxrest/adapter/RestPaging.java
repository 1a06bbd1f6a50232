/*
 * Turns a JSON paging description into PagingSupport.Settings and writes paging settings back out
 * as JSON. The constructors pass the settings, plus an optional parent, to PagingSupport, whose
 * fields writeJson later reads. fromJson normalizes input on the way in: empty strings become null
 * and negative numbers become null, so later code sees only usable values or null. writeJson emits
 * either every set value or, when given a prior RestPaging, only the values that differ from it.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PagingSupport;

/**
 * Specializes REST paging.
 */
public class RestPaging extends PagingSupport
{

    /**
     * Allocates a new instance from a JSON paging node.
     * 
     * @param parent the parent paging settings.
     * @param pagingNode the JSON paging node.
     */
    public RestPaging(RestPaging parent, JsonNode pagingNode) {
        // fromJson is static so that the settings can be built inside the argument list of the
        // super call, which must come first.
        super(parent, fromJson(pagingNode));
    }

    public RestPaging(PagingSupport.Settings settings)
    {
        // Wraps settings built elsewhere, with no parent.
        super(null, settings);
    }
    
    private static PagingSupport.Settings fromJson(JsonNode pagingNode)
    {
        PagingSupport.Settings paging = new PagingSupport.Settings();
        // A non-numeric #maximumpagesize names the page size element.
        String mz = JsonHelper.getString(pagingNode, "#maximumpagesize");
        Integer maybeInt = parseIntOrNull(mz);
        if(maybeInt == null)
        {
            paging.pageSizeElement = mz;
        }
        else
        {
            paging.maximumPageSize =
                        maybeInt.intValue() < 0 ?
                            null : maybeInt;
        }
        
        String pagesizeelement =
                JsonHelper.getString(pagingNode, "#pagesizeelement");
        // An explicit #pagesizeelement overrides a name taken from #maximumpagesize above.
        if(!CoreUtils.isNullOrEmpty(pagesizeelement))
            paging.pageSizeElement = pagesizeelement;
        // maybeInt is reused here. A missing or negative value becomes null, while 0 is kept as 0.
        paging.firstPageNumber    = (maybeInt = JsonHelper.getInteger(pagingNode, "#firstpagenumber")) == null || maybeInt < 0 ? null : maybeInt;
        // Same rule for the first row number: -1 becomes null and 5 stays 5.
        paging.firstRowNumber     = (maybeInt = JsonHelper.getInteger(pagingNode, "#firstrownumber")) == null || maybeInt < 0 ? null : maybeInt;
        
        String pagesizeparameter = JsonHelper.getString(pagingNode, "#pagesizeparameter");
        // Each string setting from here on follows one rule: null or empty becomes null.
        paging.pageSizeParameter   = CoreUtils.isNullOrEmpty(pagesizeparameter) ? null : pagesizeparameter;
       
        String rowoffsetparameter   = JsonHelper.getString(pagingNode, "#rowoffsetparameter");
        paging.rowOffsetParameter     = CoreUtils.isNullOrEmpty(rowoffsetparameter)   ? null : rowoffsetparameter;
        
        String pagenumberparameter  = JsonHelper.getString(pagingNode, "#pagenumberparameter");
        paging.pageNumberParameter    = CoreUtils.isNullOrEmpty(pagenumberparameter)  ? null : pagenumberparameter;
        
        String nextpageparameter    = JsonHelper.getString(pagingNode, "#nextpageparameter");
        paging.nextPageParameter    = CoreUtils.isNullOrEmpty(nextpageparameter)    ? null : nextpageparameter;
        
        String totalrowselement     = JsonHelper.getString(pagingNode, "#totalrowselement");
        paging.totalRowsElement      = CoreUtils.isNullOrEmpty(totalrowselement)    ? null : totalrowselement;
        
        String totalpageselement    = JsonHelper.getString(pagingNode, "#totalpageselement");
        paging.totalPagesElement     = CoreUtils.isNullOrEmpty(totalpageselement)    ? null : totalpageselement;
        
        String nextpageelement      = JsonHelper.getString(pagingNode, "#nextpageelement");
        paging.nextPageElement     = CoreUtils.isNullOrEmpty(nextpageelement)      ? null : nextpageelement;
        
        String hasmoreelement       = JsonHelper.getString(pagingNode, "#hasmoreelement");
        paging.hasMoreElement      = CoreUtils.isNullOrEmpty(hasmoreelement)      ? null : hasmoreelement;
        
        String fieldlistparameter   = JsonHelper.getString(pagingNode, "#fieldlistparameter");
        paging.fieldListParameter    = CoreUtils.isNullOrEmpty(fieldlistparameter)   ? null : fieldlistparameter;
        
        String nextpagerequestheader  = JsonHelper.getString(pagingNode, "#nextpagerequestheader");
        paging.nextPageRequestHeader   = CoreUtils.isNullOrEmpty(nextpagerequestheader)  ? null : nextpagerequestheader;
        
        String nextpageresponseheader = JsonHelper.getString(pagingNode, "#nextpageresponseheader");
        paging.nextPageResponseHeader  = CoreUtils.isNullOrEmpty(nextpageresponseheader) ? null : nextpageresponseheader;
        
        return paging;
    }

    /**
     * Parses a String as an int, but does not throw an exception
     * @param s the string to parse
     * @return an Integer object, or a null if the string doesn't represent an int
     */
    private static Integer parseIntOrNull(String s)
    {
        // Accepts only decimal digits with an optional leading '-': "42" gives 42, "-7" gives -7,
        // "+5" or "4a" give null, and "-" alone gives 0. There is no overflow check, so
        // "2147483648" wraps to -2147483648.
        if(s == null)
            return null;
        int value = 0;
        boolean isNeg = s.startsWith("-");
        for(int k = isNeg?1:0; k < s.length(); ++k)
        {
            char c = s.charAt(k);
            if(c < '0' || c > '9')
                return null;
            // Each digit shifts the running total one place, so "305" builds 3, then 30, then 305.
            value = value * 10 + (c - '0');
        }
        // The sign is applied once at the end, so "-12" builds 12 and returns -12.
        return isNeg?-value:value;
    }

    /**
     * Writes the paging settings that differ from the prior settings.
     * 
     * @param node the JSON node to write to.
     * @param prior the prior paging settings, or null to write all.
     */
    public void writeJson(ObjectNode node, RestPaging prior)
    {
        // Nothing is written when no paging mode is set or when the mode is NONE. With no prior,
        // numeric settings are written when non-zero and string settings when non-null; with a
        // prior, each one must also differ from the prior's value.
        if(getPagingMode() == null || getPagingMode() == PagingMode.NONE)
            return;
        if(prior == null)
        {
            // Output keys are camel-cased, e.g. #maximumPageSize, while fromJson reads lower-case
            // keys such as #maximumpagesize.
            if(maximumPageSize != 0)
            {
                node.put("#maximumPageSize", maximumPageSize);
            }
            if(firstPageNumber != 0)
            {
                node.put("#firstPageNumber", firstPageNumber);
            }          
            if(firstRowNumber != 0)
            {
                node.put("#firstRowNumber",  firstRowNumber);
            }
            if(pageSizeParameter != null)
            {
                node.put("#pageSizeParameter", pageSizeParameter);
            }
            
            if(rowOffsetParameter != null)
            {         
                node.put("#rowOffsetParameter", rowOffsetParameter);
            }
            if(pageNumberParameter != null)
            {
                node.put("#pageNumberParameter", pageNumberParameter);
            }
            if(nextPageParameter != null)
            {
                node.put("#nextPageParameter", nextPageParameter);
            }
            if(pageSizeElement != null)
            {
                node.put("#pageSizeElement", pageSizeElement);
            }
            
            if(totalRowsElement != null)
            {          
                node.put("#totalRowsElement", totalRowsElement);
            }
            if(totalPagesElement != null)
            {
                node.put("#totalPagesElement", totalPagesElement);
            }
            if(nextPageElement != null)
            {
                node.put("#nextPageElement", nextPageElement);
            }
            if(hasMoreElement != null)
            {
                node.put("#hasMoreElement", hasMoreElement);
            }
            if(fieldListParameter != null)
            {
                node.put("#fieldListParameter", fieldListParameter);
            }
            
            if(nextPageRequestHeader != null)
            {                
                node.put("#nextPageRequestHeader", nextPageRequestHeader);
            }
            if(nextPageResponseHeader != null)
            {
                node.put("#nextPageResponseHeader", nextPageResponseHeader);
            }
        }
        else
        {
            // Numeric settings are compared with !=, while string settings go through differs,
            // which treats two nulls as equal.
            if(maximumPageSize != 0 && prior.maximumPageSize != maximumPageSize)
            {
                node.put("#maximumPageSize", maximumPageSize);
            }
            if(firstPageNumber != 0 && prior.firstPageNumber != firstPageNumber)
            {
                node.put("#firstPageNumber", firstPageNumber);
            }          
            if(firstRowNumber != 0 && prior.firstRowNumber != firstRowNumber)
            {
                node.put("#firstRowNumber",  firstRowNumber);
            }
            // For example, if the prior and this object both have pageSizeParameter "limit",
            // nothing is written; if this one has "size", "#pageSizeParameter": "size" is written.
            if(pageSizeParameter != null && differs(prior.pageSizeParameter, pageSizeParameter))
            {
                node.put("#pageSizeParameter", pageSizeParameter);
            }
            
            if(rowOffsetParameter != null && differs(prior.rowOffsetParameter, rowOffsetParameter))
            {         
                node.put("#rowOffsetParameter", rowOffsetParameter);
            }
            if(pageNumberParameter != null && differs(prior.pageNumberParameter, pageNumberParameter))
            {
                node.put("#pageNumberParameter", pageNumberParameter);
            }
            if(nextPageParameter != null && differs(prior.nextPageParameter, nextPageParameter))
            {
                node.put("#nextPageParameter", nextPageParameter);
            }
            if(pageSizeElement != null && differs(prior.pageSizeElement, pageSizeElement))
            {
                node.put("#pageSizeElement", pageSizeElement);
            }
            
            if(totalRowsElement != null && differs(prior.totalRowsElement, totalRowsElement))
            {          
                node.put("#totalRowsElement", totalRowsElement);
            }
            if(totalPagesElement != null && differs(prior.totalPagesElement, totalPagesElement))
            {
                node.put("#totalPagesElement", totalPagesElement);
            }
            if(nextPageElement != null && differs(prior.nextPageElement, nextPageElement))
            {
                node.put("#nextPageElement", nextPageElement);
            }
            if(hasMoreElement != null && differs(prior.hasMoreElement, hasMoreElement))
            {
                node.put("#hasMoreElement", hasMoreElement);
            }
            if(fieldListParameter != null && differs(prior.fieldListParameter, fieldListParameter))
            {
                node.put("#fieldListParameter", fieldListParameter);
            }
            
            if(nextPageRequestHeader != null && differs(prior.nextPageRequestHeader, nextPageRequestHeader))
            {                
                node.put("#nextPageRequestHeader", nextPageRequestHeader);
            }
            if(nextPageResponseHeader != null && differs(prior.nextPageResponseHeader, nextPageResponseHeader))
            {
                node.put("#nextPageResponseHeader", nextPageResponseHeader);
            }
        }
    }
    
    /**
     * Null-safe inequality: (null, null) gives false, (null, "x") gives true, and ("x", "x") gives
     * false through equals.
     */
    private static boolean differs(Object prior,
                                       Object maybeNew)
    {
        return 
            prior  == null || maybeNew == null ? 
                            prior != maybeNew :
                         !prior.equals(maybeNew);
    }
    
}
