package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PageData;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PagingState;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.PagedQuery;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.PagedReader;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrTableMeta;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

/**
 * Fetches the pages of a paged query over HTTP GET, one request per page, and can fetch the
 * next page ahead in the background; only the reader's thread calls it. More pages follow a
 * page while it was full, the paging mode is not NONE, a TOKEN response gave a next token, and
 * the response did not say there is no more.
 */
public class PageFetcher {
    private static final CloseableHttpClient CLIENT = HttpClients.createSystem();
    private static final ExecutorService PREFETCH = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "page-prefetch");
        t.setDaemon(true);
        return t;
    });

    private final ConnectionConfig config;
    private final PagedQuery query;
    private PagingState state;
    private int windowStart;
    private int windowCount = Integer.MAX_VALUE;
    private boolean more;
    private Future<PageData> pending;

    public PageFetcher(ConnectionConfig config, PagedReader reader, QueryRequest request, PagedQuery query) {
        this.config = config;
        this.query = query;
        query.prepare();
    }

    /**
     * Sets the rows the next first page starts from and how many are wanted in all.
     */
    public void setWindow(int start, int count) {
        windowStart = start;
        windowCount = count;
    }

    /**
     * @param first true to start again from the first page of the current request URL
     */
    public Page fetchPage(boolean first) {
        if (first) {
            if (pending != null) {
                // A page fetched ahead for the old window is dropped, once it no longer uses the state.
                try {
                    pending.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // its error belongs to the dropped page
                }
                pending = null;
            }
            ZephyrTableMeta meta = query.getQueryMeta();
            Paging paging = meta.getPagingInfo();
            boolean paged = meta.getPagingMode() != PagingMode.NONE;
            int pageSize = paged ? meta.getMaximumPageSize() : windowCount;
            state = new PagingState((paging == null ? 0 : paging.getFirstRowNumber()) + (paged ? windowStart : 0),
                    paging == null ? 0 : paging.getFirstPageNumber(), pageSize, paged ? 0 : windowStart, windowCount);
            query.setNextPageToken(null);
            more = true;
        } else if (pending != null) {
            try {
                return pending.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw ErrorFactory.newException(9936, "Interrupted while fetching a page");
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : ErrorFactory.newException(9936, String.valueOf(e.getCause()));
            } finally {
                pending = null;
            }
        }
        return load();
    }

    /**
     * Starts fetching the next page in the background.
     */
    public void prefetch() {
        if (pending == null && more) {
            pending = PREFETCH.submit(this::load);
        }
    }

    /**
     * Sends a request and hands its content and response to the handler; a status of 400 or
     * more, content that does not parse, or an I/O error fails the request.
     */
    public static <T> T execute(RequestContext context, HttpUriRequest request, BiFunction<HttpContent, HttpResponse, T> handler) {
        String uri = request.getURI().toString();
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            HttpEntity entity = response.getEntity();
            HttpContent content = new HttpContent(entity == null ? null : EntityUtils.toByteArray(entity),
                    entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue());
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                throw ErrorFactory.newException(9957, status, uri, content.getContent());
            }
            if (content.getException() != null) {
                context.getErrorLog().record(uri, content.getException(), content.getContent());
                throw content.getException();
            }
            return handler.apply(content, response);
        } catch (IOException e) {
            context.getErrorLog().record(uri, e, null);
            throw ErrorFactory.wrap(e, uri);
        }
    }

    /**
     * @return the row offset of the next page
     */
    public long position() {
        return state == null ? 0 : state.getRowOffset();
    }

    private synchronized PageData load() {
        if (!more || state.count() == 0) {
            more = false;
            return new PageData(java.util.Collections.emptyList(), 0, state.count(), 1);
        }
        RequestContext context = (RequestContext) config;
        com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.QueryRequest page = context.getRequestContext().createPageRequest(query, state);
        execute(context, new HttpGet(page.getUri()), (content, response) -> {
            page.setResponse(content);
            return page.handleResponse(config, response);
        });
        int requested = state.count();
        int received = Math.max(page.getRowCount(), page.getRows().size());
        PagingMode mode = query.getQueryMeta().getPagingMode();
        more = !page.isCancelled() && mode != PagingMode.NONE && received >= requested
                && (mode != PagingMode.TOKEN || query.getNextPageToken() != null);
        int total = page.getStatus();
        int pageCount = total >= 0 ? (total + requested - 1) / Math.max(1, requested) : (more ? 2 : 1);
        state.nextPage();
        return new PageData(page.getRows(), received, requested, pageCount);
    }
}
