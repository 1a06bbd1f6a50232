package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;

/**
 * ODataEntityReader is a wrapper around the subset of columns read for the query.
 * The purpose of a reader is to find the next row, then continuing to read its columns.
 * This class coordinates the work among different layers of readers.
 */
public class ODataEntityReader extends FieldAdapterRow implements Cell {
    private final PagingUriBuilder pager;
    private final int maxPageSize;
    private ClientEntitySet entitySet;
    private List<ClientEntity> entities;
    /**
     * -1 places the cursor before the first entity, because next() increments before it reads.
     */
    private int entityIndex = -1;
    private EntityResultCursor[] columnReaders;
    private int rowsFetched;
    private int pageCount;
    private int rowsInPage;
    private boolean fullScan;
    private boolean isClosed;

    /**
     * Now that the query has been transmitted, this class takes over the fetching operation.
     */
    public ODataEntityReader(SelectQuery query, PxOData4Session owner, PagingUriBuilder pager) {
        super(owner, query);
        this.pager = pager;
        // A page size of 0 turns client paging off, so only server next links are followed.
        this.maxPageSize = pager == null ? 0 : pager.getPageSize();
        this.fullScan = query.getQueryOptions().isFullScan();

        int count = query.getChildQueryCount();
        this.columnReaders = new EntityResultCursor[count];
        for (int i = 0; i < this.columnReaders.length; i++) {
            SelectQuery child = query.getChildQuery(i);
            this.columnReaders[i] = new EntityResultCursor(child, owner);
        }
    }

    /**
     * Binds a new entity set and resets the cursor to before its first entity.
     */
    public void bindEntitySet(ClientEntitySet entitySet) {
        // Only the cursor is reset here. rowsFetched and pageCount keep counting until close.
        this.entitySet = entitySet;
        this.entityIndex = -1;
        this.isClosed = false;
        bind(null); // Default to invalid
        this.entities = entitySet.getEntities();
    }

    /**
     * Load the next item from the result set.
     * @return Success indicator.
     */
    @Override
    public boolean next() {
        // The outer loop skips entities whose bind reports unsatisfied, unless fullScan is set.
        // The inner loop fetches pages until one has an entity or the data ends.
        while (true) {
            this.entityIndex++;
            while (this.entityIndex >= this.entities.size()) {
                URI nextHref = this.entitySet.getNext();

                // A full client page takes priority over the server's next link. With a page size
                // of 500, the 501st row comes from the pager's advanced URI. A short page with no
                // next link ends the read.
                if (this.maxPageSize > 0
                        && this.maxPageSize == this.rowsInPage) {   // Our version of pagination
                    this.rowsInPage = 0;    // Next call should be the first in the next set.
                    this.pager.advance();
                    this.pager.fetchPage();
                    nextHref = this.pager.getUri();
                } else if (nextHref == null) {
                    bind(null); // Default to invalid
                    return false;
                }
                this.pageCount++;
                this.entitySet = this.context.fetchEntitySet(nextHref);
                this.entities = this.entitySet.getEntities();
                this.entityIndex = 0;
                // An empty page that has a next link keeps the inner loop going, since index 0 is
                // not less than size 0. An empty page without one ends the read.
                if (this.entities.isEmpty()) {
                    // Next link for empty pages... keep looping
                    if (this.entitySet.getNext() == null) {
                        bind(null); // Default to invalid
                        return false;
                    }
                }
            }

            boolean satisfied = bind(this.entities.get(this.entityIndex));
            // Skipped, unsatisfied entities are counted too.
            this.rowsFetched++;
            this.rowsInPage++;

            if (this.fullScan || satisfied) {
                break;
            }
        }

        return true;
    }

    @Override
    protected boolean bind(ClientEntity entity) {
        // Child readers always get the same entity as this row, including null when the rows run
        // out.
        boolean result = super.bind(entity);
        for (int i = 0; i < this.columnReaders.length; i++) {
            this.columnReaders[i].loadEntity(entity);
        }
        return result;
    }

    @Override
    public void close() {
        this.isClosed = true;

        LogBuilder logBuilder = this.metadata.logBuilder;

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage("Closing Reader:");
            logBuilder.addLogPair("rowsfFetched", this.rowsFetched);
            logBuilder.addLogPair("pageCount", this.pageCount);
            logBuilder.log(Level.CONFIG, "Reader.close");
        }

        // Reset after being added, so closing twice does not count the rows twice.
        this.metadata.addWebServiceFetchCount(this.rowsFetched);
        this.rowsFetched = 0;

        for (int i = 0; i < this.columnReaders.length; i++) {
            this.columnReaders[i].close();
        }
    }

    @Override
    public boolean wasNull() {
        return false;
    }

    @Override
    public long getRowIdCount() {
        return 0;
    }

    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public int getChildCount() {
        return this.columnReaders.length;
    }

    @Override
    public Cell getFieldKey(int index) {
        return this.columnReaders[index];
    }
}
