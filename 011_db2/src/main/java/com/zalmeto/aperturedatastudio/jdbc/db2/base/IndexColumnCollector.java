/*
 * Gathers the COLUMN_REF nodes of a statement tree and, for each one, builds SQL text that selects
 * the operand its predicate compares the column with. collectPredicates first runs a
 * RecursiveTreeWalker with this object as visitor, so visit fills nodes in post-order below the
 * root. It then climbs from each reference to its nearest KEYWORD_STOP ancestor, whose first child
 * selects the EQUALS, BETWEEN, IN_PREDICATE or LIKE_PREDICATE case. buildSelectSql turns each
 * chosen operand into "select <operand> <text after the FROM_MARKER>", or into zero-row SQL for a
 * literal subquery. The result holds one list per reference, in walk order, or is null when a
 * required step fails.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;

/**
 * Collect the COLUMN_REF nodes of an SQL tree and, for each of them,
 * build the select statements for the values used by its predicate.
 */
final class IndexColumnCollector implements BaseSQLTreeTraversalVisitor {

    static private String buildName = "$Revision$";

    /**
     * Filled by visit during the walk and read by index afterwards, in the order the walker
     * reached the references.
     */
    private ParameterList nodes = new ParameterList();
    private BaseExceptions exceptions;

    ParameterList collectPredicates(SqlNode dmlRoot, 
                                              BaseExceptions xceptions) {
        try {
            exceptions = xceptions;
            RecursiveTreeWalker ltw = new RecursiveTreeWalker();

            ltw.setExceptions(xceptions);
            ltw.setVisitor(this);
            ltw.walk(dmlRoot);

            // Each reference's list is added before it is filled, so a reference whose case yields
            // nothing still adds an empty list at its position.
            ParameterList vectorPreds = new ParameterList();
            int limit = nodes.size();
            boolean good_index = true;

            // The loop also ends as soon as good_index turns false, and collectPredicates then
            // returns null rather than a partial result.
            for (int ix = 0; ix < limit && good_index; ix++) {
                ParameterList thisPred = new ParameterList();
                SqlNode currentNode = (SqlNode)nodes.get(ix);
                vectorPreds.add(thisPred);
                SqlNode leftSibling = null;
                int nodeType = SqlNode.SPACE;
                SqlNode ln = currentNode;

                // Despite its name, leftSibling is the parent at each step; the climb ends at the
                // first KEYWORD_STOP ancestor, or with null after passing the root.
                do {
                    leftSibling = ln.getParent();

                    if (leftSibling != null)
                        nodeType = leftSibling.type;

                    ln = leftSibling;
                } 
                while (leftSibling != null && 
                        nodeType != SqlNode.KEYWORD_STOP);

                // A reference that sits under no KEYWORD_STOP node makes the whole collection
                // fail.
                if (leftSibling == null) { // no KEYWORD_STOP ancestor
                    good_index = false;
                    break;
                }

                SqlNode firstSibling = leftSibling.getFirstChild();
                SqlNode sn;
                SqlNode wnk;

                // The first child of the KEYWORD_STOP node gives the predicate kind; any other
                // kind leaves this reference's list empty.
                switch (firstSibling.type) {
                    case SqlNode.EQUALS:
                        sn = currentNode;

                        // Precondition for every case below: the reference lies beneath a
                        // COLUMN_NAME node, which marks the column's side of the predicate.
                        do {
                            sn = sn.getParent();
                        }
                        while (sn.type != SqlNode.COLUMN_NAME);

                        // When the column is the last child, the operand is the parent's first
                        // child; otherwise it is two siblings further on, skipping the node
                        // between them. Example: children [X, =, COLUMN_NAME] give X, and
                        // [COLUMN_NAME, =, X] also give X.
                        if (sn.getNextSibling() == null)
                            wnk = sn.getParent().getFirstChild();
                        else
                            wnk = sn.getNextSibling().getNextSibling();

                        String ix_pred = buildSelectSql(wnk);

                        // continue goes straight to the loop test, which now fails, so the method
                        // returns null.
                        if (ix_pred == null) {
                            good_index = false;

                            continue;
                        }

                        thisPred.add(ix_pred);

                        break;

                    case SqlNode.BETWEEN:
                        sn = currentNode;

                        do
                            sn = sn.getParent();
                        while (sn.type != SqlNode.COLUMN_NAME);

                        boolean do_left = false;
                        boolean do_middle = false;
                        boolean do_right = false;

                        // The column's position picks the other operands: last child builds the
                        // left and middle ones, first child builds middle and right, and any other
                        // position builds left and right.
                        if (sn.getNextSibling() == null) {
                            do_left = true;
                            do_middle = true;
                        }
                        else if (sn == sn.parent.firstChild) {
                            do_middle = true;
                            do_right = true;
                        }
                        else {
                            do_left = true;
                            do_right = true;
                        }

                        SqlNode fc = sn.parent;
                        String to_string = null;
                        String from_string = null;
                        String and_string = null;

                        if (do_left)
                            // ColumnName LEFT between op right
                            to_string = buildSelectSql(fc.firstChild);

                        if (do_middle) {
                            // ColumnName between LEFT op right
                            from_string = null;
                            // The middle operand is the third child, or the fourth when the third
                            // is not a COLUMN_NAME; it is built only if the node reached is a
                            // COLUMN_NAME.
                            wnk = fc.firstChild;
                            wnk = wnk.nextSibling;
                            wnk = wnk.nextSibling;

                            if (wnk.type != SqlNode.COLUMN_NAME)
                                wnk = wnk.nextSibling;

                            if (wnk.type == SqlNode.COLUMN_NAME)
                                from_string = buildSelectSql(wnk);
                        }

                        if (do_right) {
                        // ColumnName between LEFT op RIGHT
                            and_string = null;
                            // From the fourth child, one more step is taken when it is not the
                            // "and" token, and the node after that is the right operand, again
                            // built only if it is a COLUMN_NAME.
                            wnk = fc.firstChild;
                            wnk = wnk.nextSibling;
                            wnk = wnk.nextSibling;
                            wnk = wnk.nextSibling;

                            if (wnk.value == null || 
                                !wnk.value.equalsIgnoreCase("and"))
                            wnk = wnk.nextSibling;

                            wnk = wnk.nextSibling;
                            SqlNode and_right = wnk;

                            if (and_right.type == SqlNode.COLUMN_NAME)
                                and_string = buildSelectSql(and_right);
                        }

                        // Operands are added left, middle, right, skipping those left null, so a
                        // failed BETWEEN operand never fails the whole collection.
                        if (to_string != null)
                            thisPred.add(to_string);

                        if (from_string != null)
                            thisPred.add(from_string);

                        if (and_string != null)
                            thisPred.add(and_string);

                        break;

                    case SqlNode.IN_PREDICATE:
                        SqlNode wk = firstSibling;
                        boolean do_name = false;
                        boolean do_list = false;
                        sn = currentNode;

                        do {
                            sn = sn.getParent();
                        } 
                        while (sn.type != SqlNode.COLUMN_NAME);

                        // A column followed by "in" or "not" is the tested value, so only the list
                        // is searched; otherwise the column is inside the list and the tested
                        // expression is built as well.
                        if (sn.nextSibling != null && 
                            (sn.nextSibling.value.equalsIgnoreCase("in") || 
                            sn.nextSibling.value.equalsIgnoreCase("not")))
                            do_list = true;
                        else {
                            do_list = true;
                            do_name = true;
                        }

                        String name = "";

                        if (do_name) {
                            wk = wk.firstChild;
                            name = buildSelectSql(wk);

                            // A text that contains a '?' parameter marker is not used; the list is
                            // searched instead.
                            if (name != null && name.indexOf('?') == -1)
                                thisPred.add(name);
                            else
                                do_list = true;
                        }

                        if (do_list) {
                            // The list node is two siblings after the predicate's first child, or
                            // three when a "not" follows that child.
                            wk = firstSibling.firstChild;

                            if (wk.nextSibling.value.equalsIgnoreCase("not"))
                                wk = wk.nextSibling.nextSibling.nextSibling;
                            else
                                wk = wk.nextSibling.nextSibling;

                            // The list's first child is skipped and its last child ends the loop
                            // without being built; commas are skipped, and the first built text
                            // without a '?' is kept.
                            wk = wk.firstChild;
                            wk = wk.nextSibling;

                            // take the first list value without a parameter marker
                            while (do_list && wk.nextSibling != null) {
                                if (wk.type != SqlNode.COMMA) {
                                    name = buildSelectSql(wk);

                                    if (name != null && name.indexOf('?') == -1) {
                                        do_list = false;
                                        thisPred.add(name);
                                    }
                                }

                                wk = wk.nextSibling;
                            }
                        }

                        break;

                    case SqlNode.LIKE_PREDICATE:
                        // The "charish" entry always comes first, so a LIKE reference's list is
                        // never empty.
                        thisPred.add("charish");
                        sn = currentNode;

                        do
                            sn = sn.getParent();
                        while (sn.type != SqlNode.COLUMN_NAME);

                        SqlNode ln1 = null;

                        // When the column is followed by "like" or "not like", the pattern lies
                        // two or three siblings further on; otherwise the column is the pattern
                        // side and the parent's first child is used.
                        if (sn.nextSibling != null && 
                            (sn.nextSibling.value.equalsIgnoreCase("like") 
                            || sn.nextSibling.value.equalsIgnoreCase("not"))) {
                            if (sn.nextSibling.value.equalsIgnoreCase("not"))
                                ln1 = sn.nextSibling.nextSibling.nextSibling;
                            else
                                ln1 = sn.nextSibling.nextSibling;
                        } 
                        else
                            ln1 = sn.parent.firstChild;

                        String like_pred = buildSelectSql(ln1);

                        if (like_pred != null)
                            thisPred.add(like_pred);

                        break;

                    default:
                        break;
                }
            }

            if (!good_index)
                return null;

            return vectorPreds;
        }
        catch (SQLException e) {
            // A failed walk yields null, the same result as a failed predicate.
            return null;
        }
    }

    /**
     * Returns SQL for one operand subtree, or null when no FROM_MARKER ancestor exists or the text
     * builder throws.
     */
    private String buildSelectSql(SqlNode node) {
        try {
            SqlNode wnk = node.getFirstChild();

            // An operand whose first child is a SUBQUERY with a LITERAL first grandchild becomes
            // that literal's zero-row SQL.
            if (wnk.type == SqlNode.SUBQUERY) {
                wnk = wnk.getFirstChild();
                wnk = wnk.getFirstChild();

                if (wnk != null && wnk.type == SqlNode.LITERAL) {
                    SqlTextBuilder tb = new SqlTextBuilder();

                    return tb.toZeroRowSql(wnk, exceptions);
                }
            }

            // Otherwise the text is "select " plus the operand's SQL and a space, followed by the
            // text taken from the enclosing FROM_MARKER.
            StringBuilder sb = new StringBuilder("select ");
            SqlTextBuilder tb = new SqlTextBuilder();

            sb.append(tb.toSql(node, false, exceptions));
            sb.append(' ');

            // The FROM_MARKER has to be an ancestor of the operand; the climb starts at the
            // operand's parent.
            do {
                node = node.getParent();
            }
            while (node != null && node.type != SqlNode.FROM_MARKER);

            if (node == null)
                return null;

            // The appended text is the node two siblings after the first grandchild of the
            // FROM_MARKER.
            node = node.getFirstChild();
            node = node.getFirstChild();
            node = node.getNextSibling();
            node = node.getNextSibling();
            sb.append(tb.toSql(node, false, exceptions));

            return sb.toString();
        }
        catch (SQLException e) {
            return null;
        }
    }

    // node/level 
    @Override
    public boolean visit(SqlNode node, int level) 
                     throws SQLException {
        // Every COLUMN_REF is kept, and returning true never ends the walk early.
        if (node != null)
            if (node.type == SqlNode.COLUMN_REF)
                nodes.add(node);

        return true;
    }
}
