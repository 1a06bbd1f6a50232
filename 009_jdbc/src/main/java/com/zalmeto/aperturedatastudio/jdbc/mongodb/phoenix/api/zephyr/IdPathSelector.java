/*
 * Picks the request path for a select by pulling identifier values out of its filter and trying
 * the configured paths in order. Values come only from a single filter on a column, or from an AND
 * whose children are such filters; any other filter shape returns the last path unexpanded. Each
 * usable filter gives one formatted key per column, and grouped or echoed columns also have their
 * raw value written into the caller's values map. Filter nodes that supplied a key are passed back
 * to this visitor through accept.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractQueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AndNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IdPathSelector extends AbstractQueryVisitor {

    /**
     * paths must hold at least one entry, since every fallback reads its last element. The method
     * returns null only when no path expands and the last one still holds a '{' placeholder.
     */
    @Override
    protected ParsedRequest[] fetchWithOptions(RestSession cnn, NestedSelect select, Map<ColumnMetadata2, Object> values, ParsedRequest[] paths, Map<String,String> options) {
        //
        // Find column mappings to any identifier columns
        //
        Map<ColumnMetadata2, String[]> user_keys = new HashMap<>();
		List<Integer> filted_nodes;
        
        QueryNode where = select.getFilter();
        if (where != null) {
            Object vf;
            ColumnMetadata2 meta;
            ZephyrColumn col;
            // 21 and 27 are single filter nodes (27 allows wildcards), 28 combines filter nodes
            switch (where.getNodeType()) {
            case 21:
            case 27:
                FilterNode fn = (FilterNode)where;
                // 34: the filter applies directly to a column
                if (fn.getChild().getNodeType() != 34) {
                    return new ParsedRequest[]{paths[paths.length - 1]};
                }
                
                meta = fn.getColumnMeta();
                col = (ZephyrColumn)meta.getColumn();
                vf = fn.evaluate(cnn, col.getHSqlType());
                // A null value, or for node type 27 a key with a wildcard, leaves user_keys empty
                // and skips accept, so only paths that need no keys can expand below.
                if (vf != null) {
                    String key = col.formatValue(vf, cnn);
                    if (where.getNodeType() != 27 || !containsWildcard(key)) {
                        user_keys.put(meta, new String[]{key});
                        if (col.getGroupName() != null || col.isEchoed()) {
                            values.put(fn.getColumnMeta(), vf);
                        }
                        where.accept(this);
                    }
                }
                break;

            case 28:
                filted_nodes = new LinkedList<>();
                AndNode and = (AndNode)where;
                // Each child is checked on its own. A child whose value evaluates to null is
                // skipped and the rest still count, so in a two-child AND only the child with a
                // value supplies a key.
                for (int i = 0; i < and.getChildCount(); i++) {
                    QueryNode curr = and.getChild(i);
                    if (curr.getNodeType() == 21 || curr.getNodeType() == 27) {
                        fn = (FilterNode)curr;
                        if (fn.getChild().getNodeType() == 34) {
                            meta = fn.getColumnMeta();
                            col = (ZephyrColumn)meta.getColumn();
                            vf = fn.evaluate(cnn, col.getHSqlType());
                            if (vf == null) {
                                continue;
                            }
    
                            String key = col.formatValue(vf, cnn);
                            if (curr.getNodeType() != 27 || !containsWildcard(key)) {
	                            user_keys.put(meta, new String[]{key});
	                            if (col.getGroupName() != null || col.isEchoed()) {
	                                values.put(fn.getColumnMeta(), vf);
	                            }
	                            filted_nodes.add(i);
                            }
                        }
                    }
                }
                
                // Visit the AND node, then each filter node that supplied a path key
                where.accept(this);
                for (Integer idx : filted_nodes) {
                	and.getChild(idx).accept(this);
                }
                break;

            default:
                return new ParsedRequest[]{paths[paths.length - 1]};
            }
        }

        //
        // Search Path Expressions looking for one that we can satisfy fully
        // with the above column mappings.
        //
        ParsedRequest[] result;
        // Paths are tried in declared order and the first non-null expansion wins, so earlier
        // paths take priority when several fit the same keys.
        for (ParsedRequest pps : paths) {
            result = pps.expand(cnn, select.getTableMetadata(), user_keys, options);
            if (result != null) {
                return result;
            }
        }

        // No path could be filled, so the last path serves as the catch-all only if it has no
        // unresolved placeholder.
        if (paths[paths.length - 1].getUri().indexOf('{') > -1) {
            return null;
        }
        
        return new ParsedRequest[]{paths[paths.length - 1]};
    }
}
