/*
 * Keeps a connection's savepoints in a doubly linked list of SavepointNode objects, oldest at
 * first and newest at last, numbering them from nextId. createSavepoint appends a node after
 * dropping an earlier one with the same name; unlink releases a node and, when cascading, each
 * node after it; remove releases them all.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;
import java.sql.Savepoint;

final class SavepointManager {
	private static String footprint = "$Revision$";

	private BaseExceptions exceptions;
	private BaseConnection connection;

	private SavepointNode first, last;

	int nextId = 0;

	SavepointManager(BaseExceptions exceptions, BaseConnection connection) {
		this.exceptions = exceptions;
		this.connection = connection;
	}

	Savepoint createSavepoint(String savepointName) {
		// Only the newest case-insensitive name match is unlinked, and without cascading, so
		// savepoints created after it stay.
		remove(savepointName);
		// Set prev, next pointers
		SavepointNode node = new SavepointNode();
		node.exceptions = exceptions;
		node.connection = connection;
		node.id = nextId++;
		node.name = savepointName;
		if (first == null)
			first = node;
		if (last != null) {
			last.next = node;
			node.previous = last;
		}
		last = node;
		return node;
	}

	/**
	 * Removing the tail, or cascading from a node before it, moves last back and lets its id be reused. For
	 * example, with ids 0, 1, 2, unlink(1, true) also removes 2 and leaves last at 0 with nextId
	 * 1.
	 */
	void unlink(Savepoint savepoint, boolean modifyLast) {
		SavepointNode node = (SavepointNode) savepoint;
		if (node == null)
			return;
		if (first == node)
			first = node.next;
		if (last != null && last.id >= node.id && (modifyLast || last == node)) {
			nextId = node.id;
			last = node.previous;
		}
		node.released = true;
		if (node.previous != null)
			node.previous.next = node.next;
		if (node.next != null)
			node.next.previous = node.previous;
		SavepointNode tmp = node.next;
		// Null next, previous pointers, in case they are still referenced
		node.next = node.previous = null;
		// tmp holds the old successor, so the recursion releases each later node in turn until
		// next is null.
		if (modifyLast)
			unlink(tmp, true);
	}

	void remove() {
		if (first != null)
			unlink(first, true);
	}

	private void remove(String name) {
		SavepointNode node = last;
		while (node != null) {
			if (node.name != null) {
				if (node.name.equalsIgnoreCase(name)) {
					unlink(node, false);
					break;
				}
			}
			node = node.previous;
		}
	}

	String getSavepointName(Savepoint savepoint) throws SQLException {
		SavepointNode node = (SavepointNode) savepoint;
		if (node.name == null)
			return "SPMN" + Integer.toString(node.id);
		return node.name;
	}

	Savepoint findSavepoint(String name) {
		SavepointNode node = last;
		while (node != null) {
			if (node.name != null) {
				if (node.name.equalsIgnoreCase(name))
					return node;
			}
			node = node.previous;
		}
		return null;
	}

	boolean isValid(Savepoint savepoint, boolean savepointAlreadyReleased) {
		// Objects of other classes pass; a node fails if it belongs to another connection, or if
		// it is released and the caller asked to check that.
		if (savepoint instanceof SavepointNode) {
			SavepointNode savepointNode = (SavepointNode) savepoint;
			if (savepointNode.connection != connection)
				return false;
			if (savepointAlreadyReleased && savepointNode.released)
				return false;
		}
		return true;
	}
}
