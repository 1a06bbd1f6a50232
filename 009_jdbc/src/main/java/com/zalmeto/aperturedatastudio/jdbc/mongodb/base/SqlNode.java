/*
 * Defines the node-type codes and the node itself: a tree kept as first-child and next-sibling
 * links with a parent back link. appendChild and setFirstChild set parent links, appendSibling
 * extends a sibling chain, and replaceNode splices one node over a run of siblings. Traversers and
 * visitors read the type and value fields directly.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
  * Node type constants and attributes.
  */
public class SqlNode {
      private static final String revisionTag = "$Revision$";

      //syntax report values
      static final int groupStart = 8192;
      static final int groupEnd = 8193;
      static final int listSeparator = 8194;
      static final int stringLiteral = 8196;
      static final int numberLiteral = 8200;
      static final int operatorToken = 8208;
      static final int operatorAnd = 8209;
      static final int operatorOr = 8210;
      static final int operatorNot = 8212;
      static final int operatorLike = 8213;
      static final int operatorIn = 8214;

      //keyword type values
      static final int keywordSelect =1001;
      static final int keywordInsert =1002;
      static final int keywordFrom =1003;
      static final int keywordJoin =1004;
      static final int keywordGroup =1005;
      static final int keywordOrder =1006;
      static final int keywordSubquery =1007;
      static final int keywordHaving =1008;
      static final int keywordWhere =1009;
      static final int keywordSet =1010;
      static final int keywordValues =1011;
      static final int keywordInto =1012;
      static final int keywordUnion =1013;
      static final int keywordOn =1014;
      static final int keywordExists =1015;
      static final int termList =1016;
      static final int columnRef =1018;
      static final int separator =1019;
      static final int modifierToken =1020;
      static final int distinctToken =1021;
      static final int subqueryBody =1022;
      static final int openParenToken =1023;
      static final int closeParenToken =1024;
      static final int arithmeticOperator =1035;
      static final int comparisonOperator =1036;
      static final int concatOperator =1037;
      static final int unaryOperator =1038;
      static final int functionCall =1039;
      static final int castExpression =1040;
      static final int caseExpression =1041;
      static final int predicateEnd =1042;
      static final int predicateEquals =1043;
      static final int predicateRange =1044;
      static final int predicateIn =1045;
      static final int predicateLike =1046;
      static final int predicateOperand =1047;
      static final int predicateNull =1048;
      static final int predicateCompare =1049;
      static final int predicateOther =1050;

      //node structure fields
      int type;
      /**
       * Node text. SqlTextBuilder writes it only when it is non-null, and visitors compare it
       * case-insensitively with words such as and, in, not and like.
       */
      String value;
      SqlNode parent;
      SqlNode nextSibling;
      SqlNode firstChild;

      //constructor
      SqlNode(int type) {
            this.type = type;
      }

      //constructor
      SqlNode(int type, String value) {
            this.type = type;
            this.value = value;
      }

      public void setParent(SqlNode p) {
            this.parent = p;
      }

      public SqlNode getParent() {
            return this.parent;
      }

      /**
       * Adds child, together with any siblings already chained after it, at the end of this node's
       * children and points each of their parent links here. Null is ignored. Finding the end
       * walks the whole child list, so appending n children one at a time takes quadratic time.
       */
      public void appendChild(SqlNode child) {
            if (child != null) {
                  child.parent = this;
                  if (this.firstChild == null) {
                        this.firstChild = child;
                  } else {
                        SqlNode tempNode = this.firstChild;

                        while (tempNode.nextSibling != null) {
                              tempNode = tempNode.nextSibling;
                        }

                        tempNode.nextSibling = child;
                  }

                  while (child.nextSibling != null) {
                        child = child.nextSibling;
                        child.parent = this;
                  }

            }
      }

      public void setNextSibling(SqlNode nextSibling) {
            this.nextSibling = nextSibling;
      }

      /**
       * Links sibling after the last node of this chain and gives it this node's parent. Nodes
       * already chained after sibling keep their own parent links.
       */
      public void appendSibling(SqlNode sibling) {
            if (sibling != null) {
                  SqlNode tempNode;
                  for(tempNode = this; tempNode.nextSibling != null; tempNode = tempNode.nextSibling) {
                  }

                  tempNode.nextSibling = sibling;
                  sibling.parent = this.parent;
            }
      }

      public SqlNode getFirstChild() {
            return this.firstChild;
      }

      public SqlNode getNextSibling() {
            return this.nextSibling;
      }

      // returns the previous sibling, or the parent when this is the first child
      public SqlNode getPreviousSibling() {
            SqlNode previousSibling = null;
            if (this.parent != null) {
                  // Scans from the parent's first child, keeping the node just before this one. A
                  // node with no parent yields null.
                  for (SqlNode node = this.parent.firstChild; node != this; node = node.nextSibling) {
                        previousSibling = node;
                  }

                  if (previousSibling == null) {
                        previousSibling = this.parent;
                  }
            }

            return previousSibling;
      }

      /**
       * Detaches the children and clears each child's parent, but the sibling links among them
       * stay intact.
       */
      public void clearChildren() {
            if (this.firstChild != null) {
                  SqlNode child = this.firstChild;

                  for(this.firstChild = null; child != null; child = child.nextSibling) {
                        child.parent = null;
                  }
            }

      }

      /**
       * Replaces the head of the child list without touching the old children. child must be
       * non-null because its parent field is written.
       */
      public void setFirstChild(SqlNode child) {
            this.firstChild = child;
            this.firstChild.parent = this;
      }

      /**
       * Puts childNodes in tempNode's place and drops the run from tempNode up to the first
       * following sibling that is lastNode or matches it through NodeMatcher. For example,
       * children a, b, c, d with tempNode b and lastNode c become a, X, d. The receiver's own
       * fields are not used, tempNode must have a parent, and lastNode must be reachable along
       * tempNode's sibling chain.
       */
      public void replaceNode(SqlNode tempNode, SqlNode lastNode, SqlNode childNodes, BaseExceptions exs)  throws SQLException {
            SqlNode currentNode = null;
            SqlNode parentNode = tempNode.getParent();
            if (parentNode.firstChild == tempNode) {
                  parentNode.firstChild = childNodes;
                  childNodes.parent = parentNode;
            } else {
                  // Finds the sibling just before tempNode so that its next link can be
                  // redirected.
                  for(currentNode = parentNode.firstChild; currentNode.nextSibling != tempNode; currentNode = currentNode.nextSibling) {
                  }

                  currentNode.nextSibling = childNodes;
                  childNodes.parent = currentNode.parent;
            }

            for(currentNode = tempNode; !matchesNode(currentNode, lastNode, exs); currentNode = currentNode.nextSibling) {
            }

            // Any chain childNodes carried is cut here, so exactly one node is inserted.
            childNodes.nextSibling = currentNode.nextSibling;
      }

      /**
       * Identity is checked first, so only distinct objects reach NodeMatcher, whose SQLException
       * propagates.
       */
      private boolean matchesNode(SqlNode node1, SqlNode node2, BaseExceptions exs) throws SQLException {
            boolean result;
            if (node1 == node2) {
                  result = true;
            } else {
                  NodeMatcher matcher = new NodeMatcher();
                  result = matcher.matches(node1, node2, exs);
            }

            return result;
      }
}
