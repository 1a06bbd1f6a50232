/*
 * Collects every column reference in a parsed statement and, for each one, renders select
 * statements for the other operands of the predicate around it. visit gathers columnRef nodes
 * during a RecursiveTraverser walk. That walk dispatches children before their parent, so
 * matchedNodes ends up in post-order. extractConditionColumns then climbs from each column to its
 * predicateEnd ancestor and branches on that node's first child. It hands the chosen operand nodes
 * to buildColumnSelect, which renders each one as select text using the enclosing FROM node.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;

/**
 * Builds, for each column reference found in a parsed SQL tree, select statements for the operands
 * of the predicate that contains it.
 */
final class ConditionColumnCollector implements BaseSQLTreeTraversalVisitor {
      private static String footprint = "$Revision$";
      private ParseNodeList matchedNodes = new ParseNodeList();
      /**
       * Set by extractConditionColumns before the walk so that buildColumnSelect can pass it on to
       * SqlTextBuilder.
       */
      private BaseExceptions exceptions;

      /**
       * Returns a list parallel to matchedNodes whose entries are lists of select strings. It
       * returns null when some column has no predicateEnd ancestor, when an equality operand
       * cannot be rendered, or when the traversal throws an SQLException. Columns in predicates
       * other than equals, range, IN and LIKE get an empty list.
       */
      ParseNodeList extractConditionColumns(SqlNode root, BaseExceptions ex) {
            try {
                  this.exceptions = ex;
                  RecursiveTraverser traverser = new RecursiveTraverser();
                  traverser.setExceptions(exceptions);
                  traverser.setVisitor(this);
                  traverser.traverseRecursive(root);
                  ParseNodeList result = new ParseNodeList();
                  boolean ok = true;
                  int sz = matchedNodes.size();

                  // The loop stops at the first failure, and the partial result is discarded after
                  // it.
                  for (int i = 0; i < sz && ok; ++i) {
                        ParseNodeList cols = new ParseNodeList();
                        // The list is added before it is filled, so a column whose operands all
                        // fail to render still keeps its slot and positions stay aligned with
                        // matchedNodes.
                        result.add(cols);
                        SqlNode column = (SqlNode)matchedNodes.get(i);
                        SqlNode n = column;

                        // walk up to the enclosing predicate
                        int type = SqlNode.termList;
                        // The walk starts at the column's parent and stops at the first
                        // predicateEnd ancestor. The initial termList value is overwritten by the
                        // first non-null parent.
                        do {
                              n = n.getParent();
                              if (n != null) {
                                    type = n.type;
                              }
                        } while (n != null && type != SqlNode.predicateEnd);

                        // Reaching the root without meeting a predicateEnd node makes the whole
                        // result null.
                        if (n == null) {
                              ok = false;
                        } else {
                              // The predicateEnd node's first child carries the predicate kind,
                              // and its children are the operands and tokens that the cases below
                              // step through.
                              SqlNode predicate = n.getFirstChild();
                              SqlNode pn;
                              switch(predicate.type) {
                                    // For an equality the children are operand, operator, operand.
                                    // If the column's operand is last, the other operand is the
                                    // parent's first child; otherwise the node two places on is
                                    // taken, skipping the operator. A render failure here fails
                                    // the whole call, unlike in the other cases.
                                    case SqlNode.predicateEquals -> {
                                          pn = column;
                                          do {
                                                pn = pn.getParent();
                                          } while (pn.type != SqlNode.predicateOperand);

                                          SqlNode other;
                                          if (pn.getNextSibling() == null) {
                                                other = pn.getParent().getFirstChild();
                                          } else {
                                                other = pn.getNextSibling().getNextSibling();
                                          }

                                          String s = buildColumnSelect(other);
                                          if (s == null) {
                                                ok = false;
                                          } else {
                                                cols.add(s);
                                          }
                                    }
                                    // The column's position picks the two other operands. The last
                                    // operand gives first and second, the first child gives second
                                    // and third, and any other place gives first and third.
                                    // Operands that render to null are skipped without failing the
                                    // call.
                                    case SqlNode.predicateRange -> {
                                          pn = column;
                                          do {
                                                pn = pn.getParent();
                                          } while (pn.type != SqlNode.predicateOperand);

                                          boolean includeFirst = false;
                                          boolean includeSecond = false;
                                          boolean includeThird = false;
                                          if (pn.getNextSibling() == null) {
                                                includeFirst = true;
                                                includeSecond = true;
                                          } else if (pn == pn.parent.firstChild) {
                                                includeSecond = true;
                                                includeThird = true;
                                          } else {
                                                includeFirst = true;
                                                includeThird = true;
                                          }

                                          SqlNode parent = pn.parent;
                                          String s;
                                          if (includeFirst) {
                                                s = buildColumnSelect(parent.firstChild);
                                                if (s != null) {
                                                      cols.add(s);
                                                }
                                          }

                                          // The second operand is two places after the first
                                          // child, or three when an extra token comes first. For
                                          // children x, k, a, AND, b that is a. For x, k1, k2, a,
                                          // AND, b the node two places on is k2, which is not an
                                          // operand, so a is taken.
                                          if (includeSecond) {
                                                s = null;
                                                SqlNode sib = parent.firstChild;
                                                sib = sib.nextSibling;
                                                sib = sib.nextSibling;
                                                if (sib.type != SqlNode.predicateOperand) {
                                                      sib = sib.nextSibling;
                                                }

                                                if (sib.type == SqlNode.predicateOperand) {
                                                      s = buildColumnSelect(sib);
                                                }

                                                if (s != null) {
                                                      cols.add(s);
                                                }
                                          }

                                          // The third operand follows the and token. With x, k, a,
                                          // AND, b the node three places on is AND, so b follows.
                                          // With x, k1, k2, a, AND, b that node is a, so one more
                                          // step reaches AND and b again follows.
                                          if (includeThird) {
                                                s = null;
                                                SqlNode sib = parent.firstChild;
                                                sib = sib.nextSibling;
                                                sib = sib.nextSibling;
                                                sib = sib.nextSibling;
                                                if (sib.value == null || !sib.value.equalsIgnoreCase("and")) {
                                                      sib = sib.nextSibling;
                                                }

                                                pn = sib.nextSibling;
                                                if (pn.type == SqlNode.predicateOperand) {
                                                      s = buildColumnSelect(pn);
                                                }

                                                if (s != null) {
                                                      cols.add(s);
                                                }
                                          }
                                    }
                                    case SqlNode.predicateIn -> {
                                          boolean includeFirst = false;
                                          boolean includeRest;

                                          pn = column;
                                          do {
                                                pn = pn.getParent();
                                          } while (pn.type != SqlNode.predicateOperand);

                                          // An operand followed by IN or NOT is the tested value,
                                          // so only list entries are wanted. Otherwise the column
                                          // sits inside the list and the tested value is wanted,
                                          // with list entries only when it yields no select.
                                          if (pn.getNextSibling() != null && (pn.getNextSibling().value.equalsIgnoreCase("in") || pn.getNextSibling().value.equalsIgnoreCase("not"))) {
                                                includeRest = true;
                                          } else {
                                                includeRest = false;
                                                includeFirst = true;
                                          }

                                          if (includeFirst) {
                                                // The tested value is the predicate's first child. A
                                                // null select, or one that fails the indexOf(63)
                                                // test, is not accepted, and the list entries are
                                                // tried instead.
                                                String s = buildColumnSelect(predicate.getFirstChild());
                                                if (s != null && s.indexOf(63) == -1) {
                                                      cols.add(s);
                                                } else {
                                                      includeRest = true;
                                                }
                                          }

                                          if (includeRest) {
                                                // The list node is two places after the tested
                                                // value, or three when a not token sits between
                                                // them.
                                                SqlNode first = predicate.getFirstChild();
                                                SqlNode list;
                                                if (first.getNextSibling().value.equalsIgnoreCase("not")) {
                                                      list = first.getNextSibling().getNextSibling().getNextSibling();
                                                } else {
                                                      list = first.getNextSibling().getNextSibling();
                                                }

                                                // take the first list entry that yields a select without parameters
                                                for (pn = list.getFirstChild().getNextSibling(); includeRest && pn.getNextSibling() != null; pn = pn.getNextSibling()) {
                                                      // Iteration starts at the list's second child and
                                                      // stops before its last child, so those two are
                                                      // never rendered. Separator nodes are skipped, and
                                                      // includeRest turning false ends the loop after the
                                                      // first accepted entry.
                                                      if (pn.type != SqlNode.separator) {
                                                            String s = buildColumnSelect(pn);
                                                            if (s != null && s.indexOf(63) == -1) {
                                                                  includeRest = false;
                                                                  cols.add(s);
                                                            }
                                                      }
                                                }
                                          }
                                    }
                                    // LIKE lists always start with the string charish, added
                                    // before any operand is examined, so even a failed render
                                    // leaves one entry.
                                    case SqlNode.predicateLike -> {
                                          cols.add("charish");
                                          pn = column;
                                          do {
                                                pn = pn.getParent();
                                          } while (pn.type != SqlNode.predicateOperand);

                                          SqlNode col;
                                          // If the column's operand is followed by like or not,
                                          // the column is the left side, and the pattern operand
                                          // is two places on, or three when not comes first.
                                          // Otherwise the column is on the right and the left
                                          // operand is the parent's first child.
                                          if (pn.getNextSibling() != null && (pn.getNextSibling().value.equalsIgnoreCase("like") || pn.getNextSibling().value.equalsIgnoreCase("not"))) {
                                                if (pn.getNextSibling().value.equalsIgnoreCase("not")) {
                                                      col = pn.getNextSibling().getNextSibling().getNextSibling();
                                                } else {
                                                      col = pn.getNextSibling().getNextSibling();
                                                }
                                          } else {
                                                col = pn.getParent().getFirstChild();
                                          }

                                          String s = buildColumnSelect(col);
                                          if (s != null) {
                                                cols.add(s);
                                          }
                                    }
                              }
                        }
                  }

                  if (!ok) {
                        result = null;
                  }

                  return result;
            } catch (SQLException e) {
                  return null;
            }
      }

      /**
       * Renders one operand as a select string, or returns null when there is no keywordFrom
       * ancestor or SqlTextBuilder throws an SQLException. A subquery operand (a keywordSubquery
       * first child whose grandchild is a subqueryBody) comes back as that subquery's text with
       * WHERE replaced by where 0 = 1. Any other operand becomes select, then the operand's text,
       * a space, and the text of the third child of the FROM node's first child.
       */
      private String buildColumnSelect(SqlNode n) {
            try {
                  SqlNode child = n.getFirstChild();
                  SqlNode nx;
                  if (child.type == SqlNode.keywordSubquery) {
                        nx = child.getFirstChild();
                        nx = nx.getFirstChild();
                        if (nx != null && nx.type == SqlNode.subqueryBody) {
                              return (new SqlTextBuilder()).toEmptyWhereSql(nx, this.exceptions);
                        }
                  }

                  StringBuilder sb = new StringBuilder();
                  sb.append("select ");
                  SqlTextBuilder b = new SqlTextBuilder();
                  sb.append(b.toSql(n, false, this.exceptions));
                  sb.append(' ');

                  // The nearest keywordFrom ancestor of the operand itself decides which source
                  // text is used.
                  do {
                        n = n.getParent();
                  } while (n != null && n.type != SqlNode.keywordFrom);

                  if (n == null) {
                        return null;
                  } else {
                        nx = n.getFirstChild();
                        nx = nx.getFirstChild();
                        nx = nx.getNextSibling();
                        nx = nx.getNextSibling();
                        sb.append(b.toSql(nx, false, this.exceptions));
                        return sb.toString();
                  }
            } catch (SQLException e) {
                  return null;
            }
      }

      /**
       * Records each columnRef node and always returns true, so the traversal covers the whole
       * tree.
       */
      @Override
      public boolean visit(SqlNode n, int depth) throws SQLException {
            boolean result = true;
            if (n != null && n.type == SqlNode.columnRef) {
                  this.matchedNodes.add(n);
            }

            return result;
      }
}
