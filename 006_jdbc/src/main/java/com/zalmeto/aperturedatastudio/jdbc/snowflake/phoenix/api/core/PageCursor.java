package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultCursorBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RowWindow;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.PageRequest;

/** 
 * Maintains position (i.e. cursor) on a results set, allowing paged
 * iteration of data.
 */
public class PageCursor {
	private final AbstractPhoenixSession session;
	private final PagedResultReader resultSet;

	
	private final ResultCursorBase cursor;

	private int position;
	private final PagingParams pagingMode;
	private int _remaining;
	private boolean cancelled;
	
	//Counts commands seen when multiple commands are processed in parallel
	private int commandCount;

	public PageCursor(AbstractPhoenixSession session, PagedResultReader reader,QueryBlock query, PageRequest pageRequest)  {
		this(session, reader, query, pageRequest, pageRequest.getQueryMeta().getPagingParams());
	}
	
	public PageCursor(AbstractPhoenixSession session, PagedResultReader source, QueryBlock query,ResultCursorBase cursor) {
		this(session, source,query,cursor,source.getMetaObject().getPagingInfo() == null ? PagingParams.NONE : source.getMetaObject().getPagingInfo().getPagingParams());
	}

	/**
	 * With no row window, or with a row-limit override, everything is read from row 0. Token
	 * paging cannot jump ahead: offset 20, limit 10 reads 30 rows from row 0. Other modes start at
	 * row 20 and read 10.
	 */
	private PageCursor(AbstractPhoenixSession session, PagedResultReader source,QueryBlock query,ResultCursorBase cursor,PagingParams pagingMode) {
		// Potentially skip some initial rows based on limit/offset clause prior to reading anything

		RowWindow rowLimits = query.getRowWindow();
		
		if(rowLimits == null || (cursor != null && cursor.getMetaObject() != null && cursor.getMetaObject().getRowLimitOverride() != null))  {
			this.position = 0;
			this._remaining = Integer.MAX_VALUE;
		}
		else  {
			if(pagingMode == PagingParams.TOKEN)  {
				// Token paging starts at zero and reads through offset plus limit
				this.position = 0;
				this._remaining = rowLimits.getSkip() + rowLimits.getLimit();
			}
			else  {
				this.position = rowLimits.getSkip();
				this._remaining = rowLimits.getLimit();
			}
		}

		this.cancelled = false;
		this.pagingMode = pagingMode;

		this.cursor = cursor;
		this.session = session;
		this.resultSet = source;
	}

	public int position() {
		return position;
	}

	public void cancel() {
		this.cancelled = true;
	}

	private boolean hasMore = true;
	private boolean skipNext = false;
	
	/**
	 * Returns null when no rows remain, and also when the created page is empty.
	 */
	public Page nextPage(boolean readAhead) {
		Page dBool = null;
		
		// Move on to the next command's results when commands run in parallel
		if(!skipNext && this.isParallelReady())  {
			if(cursor.next()) {
				//Implicitly update the row offset and cursor position when 
				//moving to the next command.
				readAhead = true;
				//Reposition to 0
				this.seek(0, resultSet.getRemainingRows());					
			

				// Push the last page index beyond any reachable page
				resultSet.resetLastPage(Integer.MAX_VALUE / resultSet.getPageSize());
			}
			else {
				// No further results
				_remaining = 0;
				hasMore = false;
			}
		}

		// At head of available data?
		if(_remaining == 0 || !hasMore)  {
			dBool = null;
		}
		else  {
			dBool = createPage(readAhead);
			skipNext = false;
		}
		
		return (dBool != null && dBool.count()==0) ? null: dBool;
	}
	
	/**
	 * Has a side effect: commandCount is bumped on every NONE check, so the first check is false
	 * and later ones true. For PAGE and OFFSET it is bumped only when the position test passes.
	 * TOKEN always gives false.
	 */
	private boolean isParallelReady() {
		boolean flag = false;
		
		if (resultSet.shouldProcessMultipleCommandsInParallel()) {
		
			PagingParams pagingMode = (this.cursor.isFinished()) ? PagingParams.NONE : this.pagingMode;
			switch (pagingMode) {
				case NONE:
					flag = (this.commandCount++ != 0) ? true : false;
				break;
				case PAGE:
				case OFFSET:
					flag = ((this.position == 0 || this._remaining == 0) && (this.commandCount++ >0 )) ? true : false;
				break;
			}
		}
		
		return flag;
	}
	
	/**
	 * This method creates a page based on paging settings and the parameters
	 * passed.
	 * 
	 * @param readAhead
	 * @return {@link Page}
	 * 
	 */
	private Page createPage(boolean readAhead)  {
		int skipRowsCount = this.position;
		// Widened to long so that position plus Integer.MAX_VALUE remaining is capped instead of
		// wrapping.
		int takeRowsCount = (int)Math.min((long)this.position + this._remaining, Integer.MAX_VALUE);

		final int pSize = resultSet.getPageSize();

		PagingParams pagingMode = (this.cursor.isFinished()) ? PagingParams.NONE : this.pagingMode;

		switch (pagingMode)  {
			case NONE:
				return createFinalPage(session,resultSet,
						this.cursor, readAhead,
						skipRowsCount, takeRowsCount);
			case OFFSET:
				return createBatch(session,resultSet,
						this.cursor, readAhead,
						skipRowsCount, this._remaining, pSize);
			case TOKEN:
				return createAlignedPage(session,resultSet,
						this.cursor, readAhead,
						takeRowsCount, pSize);
			default:
				// createRange receives the start row as its _remaining parameter and the end row
				// as its position parameter.
				return createRange(session,resultSet,
						this.cursor, readAhead,
						skipRowsCount, takeRowsCount, pSize);
		}
	}


	/**
	 * Creates a page for the requested row range, using a smaller chunk size that
	 * divides the page size when the range allows it.
	 * 
	 * @return {@link Page}
	 * 
	 */
	protected Page createRange(AbstractPhoenixSession session,PagedResultReader resultSet,ResultCursorBase cursor,boolean readAhead,int _remaining,int position,int pSize) {
		// If the range ends within the first page, one chunk covers rows 0 to end and skips the
		// first start rows. The cursor then moves to the end.
		if(position <= pSize && !cancelled)  {
			// Start in very beginning part of response
			PageChunk dBool = new PageChunk(session,resultSet,cursor,this,0,position,_remaining,0,readAhead);
			this.position += this._remaining;
			this._remaining = 0;
			return dBool;
		}

		PageChunk dBool = null;

		final int relativeIndex = _remaining / pSize;
		final int relativePos = this.position % pSize;

		final int middle = pSize >> 1;

		// Try a chunk size that ends exactly at the requested end
		if(relativePos >= middle && this._remaining < pSize && !cancelled)  {
			for(int i=1; i<=middle; i++)  {
				if(resultSet.getPageSize() % i != 0) {
					continue;
				}
				final int index = _remaining / i;
				final int startOffset = index*i;
				final int max = startOffset + i;
				if(max == position)  {
					// Perfect division of the requested window
					dBool = new PageChunk(session,resultSet,cursor,this,index,i,_remaining-startOffset,max-position,readAhead);
					this.position = max;
					this._remaining -= (i - dBool.getSkipHead() - dBool.getSkipTail());
					break;
				}
			}
		}

		// Falls back to the whole page holding the start row. Page 100, rows 250 to 400: index 2,
		// skipHead 50, and a negative skipTail clamped to 0.
		if(dBool == null)  {
			final int pageSize = resultSet.getPageSize();

			final int lower = _remaining / pageSize; // Floor
			final int startOffset = lower * pageSize;
			final int max = startOffset + pageSize;
			final int lastPos = position - 1;

			// First, construct base page and initialize
			dBool = new PageChunk(session,resultSet,cursor,this,lower,pageSize,_remaining-startOffset,max-position,readAhead);

			// Now is there opportunity for a smaller chunk?
			final int lastRelativeOffset = lastPos % pageSize;

			// If the end row falls in the first half of that same page, use the smallest divisor
			// chunk from the page start that covers it. Rows 200 to 230 give size 50, index 4,
			// skipTail 20.
			if(position >= startOffset && position < max && lastRelativeOffset <= middle && !cancelled)  {
				for(int i=1; i<=middle; i++)  {
					if(resultSet.getPageSize() % i != 0) {
						continue;
					}
					final int index = lastPos / i;
					if(index*i == startOffset && index*i + i >= position) {
						dBool = new PageChunk(session,resultSet,cursor,this,index,i,_remaining-startOffset,(index*i + i)-position,readAhead);
						break;
					}
				}
			}

			// Moves to the absolute end of the chosen chunk, e.g. index 4 of size 50 gives 250.
			this.position = (dBool.getPageIndex()+1)*dBool.count();
			this._remaining -= (dBool.count() - dBool.getSkipHead() - dBool.getSkipTail());
		}

		// On the first page, rows before the chunk no longer need skipping: index 3 of size 20
		// subtracts 60.
		if(resultSet.isFirstPage() && resultSet.getRowsToSkip() > 0)  {
			// Account for the rows covered by the pages before this one
			resultSet.setRowsToSkip(resultSet.getRowsToSkip() - (dBool.getPageIndex()*dBool.count()));
		}
		return dBool;
	}

	/**
	 * Creates a page of the given page size, skipping the rows already consumed.
	 * 
	 * @return {@link Page}
	 * 
	 */
	protected Page createAlignedPage(AbstractPhoenixSession session,PagedResultReader resultSet,ResultCursorBase cursor,boolean readAhead,int position,int pSize) {
		PageChunk delegate = new PageChunk(session,resultSet,cursor,this,0,pSize,this.position,position,readAhead);
		this.position += delegate.count();
		this._remaining -= delegate.count();
		return delegate;
	}

	/**
	 * Creates a page of at most one page size, starting at the given row.
	 *
	 * @return batch page
	 *
	 */
	protected Page createBatch(AbstractPhoenixSession session,PagedResultReader resultSet,ResultCursorBase cursor,boolean readAhead,int _remaining,int position,int pSize) {
		int _position = Math.min(pSize, position);

		Page delegate = new OffsetPage(session,resultSet,cursor, this, _remaining,_position,readAhead);
		this.position += delegate.count();
		this._remaining -= delegate.count();
		return delegate;
	}

	/**
	 * Creates one page holding all rows up to the given end, skipping the given
	 * number of leading rows; only done when reading ahead.
	 * 
	 * @param session
	 * @param resultSet
	 * @param cursor
	 * @param readAhead
	 * @param skipped
	 * @param position
	 * @return {@link Page}
	 * 
	 */
	protected Page createFinalPage(AbstractPhoenixSession session,PagedResultReader resultSet,ResultCursorBase cursor,boolean readAhead,int skipped,int position)  {
		// Without read-ahead no page is made. Otherwise the cursor is exhausted, so later calls
		// return null.
		if(!readAhead)  {
			return null;
		} else {
			PageChunk delegate = new PageChunk(session,resultSet,cursor,this,0,position,skipped,0,readAhead);
			this.position = Integer.MAX_VALUE;
			this._remaining = 0;
		return delegate;
		}
	}


	public void limit(int limit) {
		// Keeps position plus remaining within limit, never below 0. Position 10, limit 25 leaves
		// at most 15.
		this._remaining = Math.min(this._remaining,Math.max(0, limit - this.position));
	}

	public void seek(int skipped, int remaining) {
		this.position = skipped;
		this._remaining = remaining;
	}
	
	public void seekParallel(int skipped, int remaining, int rsCount) {
		//Only populate skip count for last command
		if (resultSet.shouldProcessMultipleCommandsInParallel() == false || rsCount == this.commandCount-1) {
			this.position = skipped;
		}
		
		this._remaining = remaining;
	}

	public void move(int moved) {
		this.position += moved;
		this._remaining -= moved;
	}
	
	/**
	 * The next nextPage call stays on the current command instead of advancing.
	 */
	public void skipNextPage()  {
		this.commandCount++;
		this.skipNext = true;
	}
}
