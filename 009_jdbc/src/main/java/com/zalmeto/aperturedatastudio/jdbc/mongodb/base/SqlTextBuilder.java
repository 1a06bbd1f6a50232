/*
 * Renders parse-tree nodes as SQL by walking them in pre-order with IterativeTraverser and
 * emitting each node's value, either into a StringBuilder (toSql) or into a UtilStringStream
 * (renderToStream). keywordOnly stops after the leading keyword and reduces the text to it.
 * emptyWhereMode, switched on only by toEmptyWhereSql, replaces WHERE subtrees with where 0 = 1.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilStringStream;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Renders SQL parse-tree nodes back into SQL text.
 */
public class SqlTextBuilder implements BaseSQLTreeTraversalVisitor {
      private static String footprint = "$Revision$";
      private boolean keywordOnly;
      private boolean emptyWhereMode;
      /**
       * Depth of the WHERE node being replaced, or -1 while nothing is being suppressed.
       */
      int emptyWhereDepth=-1;
      private StringBuilder sqlBuffer;
      private UtilStringStream outputStream;
      private Transliterator streamContext;
      private BaseExceptions exceptions;

      /**
       * Node values are concatenated with nothing inserted between them. With kwOnly set, the
       * first token is returned instead: text starting with SELECT gives select, and text starting
       * with CREATE gets its next token appended after a space. An empty buffer or a missing
       * second token raises createException(6018).
       */
      public String toSql(SqlNode n, boolean kwOnly, BaseExceptions ex) throws SQLException {
            String result = null;
            IterativeTraverser t = new IterativeTraverser();
            this.keywordOnly = kwOnly;
            this.sqlBuffer = new StringBuilder();

            t.setExceptions(ex);
            t.setVisitor(this);
            t.traverseIterative(n);

            try {
                  if (this.keywordOnly) {
                        StringTokenizer st = new StringTokenizer(this.sqlBuffer.toString(), " \t\n\r\f(");
                        result = st.nextToken();
                        if (result.toUpperCase().startsWith("SELECT")) {
                              result = "select";
                        } else if (result.toUpperCase().startsWith("CREATE")) {
                              result = result + " " + st.nextToken();
                        }

                        return result;
                  }
            } catch (Exception e) {
                  throw ex.createException(6018);
            }

            result = this.sqlBuffer.toString();
            return result;
      }

      /**
       * Output goes to the stream only while sqlBuffer is null, because visit prefers the buffer
       * whenever it is set. An instance that has already run toSql therefore keeps writing to its
       * buffer.
       */
      public void renderToStream(SqlNode n, UtilStringStream out, Transliterator pos, BaseExceptions ex) throws SQLException {
            IterativeTraverser t = new IterativeTraverser();
            this.outputStream = out;
            this.streamContext = pos;
            this.exceptions = ex;
            t.setExceptions(ex);
            t.setVisitor(this);
            t.traverseIterative(n);
      }

      public String toEmptyWhereSql(SqlNode n, BaseExceptions ex) throws SQLException {
            // The flag is reset afterwards, so later toSql calls on this instance render WHERE
            // clauses normally.
            this.emptyWhereMode = true;
            try {
                  return this.toSql(n, false, ex);
            } finally {
                  this.emptyWhereMode = false;
            }
      }

      @Override
      public boolean visit(SqlNode n, int depth) throws SQLException {
            boolean result = true;
            // A WHERE node met while nothing is suppressed emits where 0 = 1 instead of its own
            // value and records its depth. Deeper nodes are then dropped, and the first node at
            // the same or a shallower depth clears the record and is appended. For example, a
            // WHERE at depth 2 drops its depth-3 children and output resumes at the next depth-2
            // node.
            if (this.emptyWhereMode) {
               if (n.type == SqlNode.keywordWhere && this.emptyWhereDepth == -1) {
                  if (this.sqlBuffer != null) {
                        this.sqlBuffer.append(" where 0 = 1 ");
                  } else {
                        try {
                              this.outputStream.write(" where 0 = 1 ", this.streamContext);
                        } catch (Exception e) {
                              // An SQLException from write is rethrown; other
                              // exceptions are wrapped and thrown.
                              if (e instanceof SQLException) {
                                    throw (SQLException) e;
                              }
                              throw this.exceptions.wrapException(e);
                        }
                  }

                  this.emptyWhereDepth = depth;
               } else {
                  if (this.emptyWhereDepth >= depth) {
                        this.emptyWhereDepth=-1;
                  }

                  if (this.emptyWhereDepth == -1 && n.value != null) {
                        // This branch writes only to sqlBuffer, which toEmptyWhereSql always sets
                        // through toSql.
                        this.sqlBuffer.append(n.value);
                  }
               }
            } else if (n.value != null) {
                  if (this.sqlBuffer != null) {
                        this.sqlBuffer.append(n.value);
                  } else {
                        try {
                              this.outputStream.write(n.value, this.streamContext);
                        } catch (Exception e) {
                              if (e instanceof SQLException) {
                                    throw (SQLException) e;
                              }
                              throw this.exceptions.wrapException(e);
                        }
                  }
            }

            // In keywordOnly mode the walk ends after writing the first valued node that is not a
            // modifier, a create token or an opening parenthesis. This keeps create and any
            // modifiers together with the keyword that follows them.
            if (this.keywordOnly && n.value != null && n.type != SqlNode.modifierToken && !n.value.equalsIgnoreCase("create") && !n.value.equalsIgnoreCase("(")) {
                  result = false;
            }

            return result;
      }
}
