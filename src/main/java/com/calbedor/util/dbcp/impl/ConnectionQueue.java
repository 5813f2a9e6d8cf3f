/*
 * Keeps pool entries in a circular doubly linked list around a sentinel node. put appends at the
 * tail and get takes from the head, so nodes leave in arrival order, while cut unlinks any node.
 * Each node's queue field names the queue holding it, which keeps a node in at most one queue, and
 * the changing methods hold this queue's lock.
 */
package com.calbedor.util.dbcp.impl;

import org.apache.log4j.Logger;

/** 
 * 实现普通连接队列,提供放入、取出和删除操作
 */
final class ConnectionQueue {
	
	/**
	 * A node of ConnectionQueue.
	 * 
	 */
	static class Node {
		private Node next = null;

		private Node prev = null;

		private ConnectionQueue queue = null;
	}//end of class Node;

	private static final Logger s_logger = Logger.getLogger(ConnectionQueue.class);

	/**
	 * Sentinel that is never handed out; the queue is empty exactly when pole.next is pole.
	 */
	private final Node pole;

	private int size = 0;

	/** 构建新的连接对象队列 */
	ConnectionQueue() {
		pole = new Node();
		pole.next = pole;
		pole.prev = pole;
	}
	
	/** 从连接队列中删除结点对象 
	 * @param node 待删除的结点对象
	 * @return 返回是否成功删除
	 */
	synchronized boolean cut(Node node) {

		if (node.queue == null) {
			s_logger.warn(new StringBuffer().append("The node '").append(node).
					append("' is orphan.").toString());
			return false;
		}
		if (node.queue != this) {
			s_logger.error(new StringBuffer().append("The node '").append(node).
					append("' is part of '").append(node.queue).append("'.").
					toString());
			return false;
		}
		if(size == 0) {
			s_logger.error(new StringBuffer().append("Be to cut node '").append(node).
					append("' from empty queue.").toString());
			return false;
		}

		node.next.prev = node.prev;
		node.prev.next = node.next;

		node.prev = null;
		node.next = null;
		node.queue = null;

		size--;
		return true;
	}//end of cut
	
	/** 从连接队列中取出一连接实例 
	 * @return 返回连接对象，失败返回null
	 */
	synchronized ConnectionWrapper get() {

		// Only ConnectionWrapper nodes are expected here, since the head is unlinked before the
		// cast.
		Node foot = pole.next;
		if (foot == pole)
			return null;

		foot.prev.next = foot.next;
		foot.next.prev = foot.prev;

		foot.prev = null;
		foot.next = null;
		foot.queue = null;

		size--;
		return (ConnectionWrapper) foot;
	}
	
	/** 向连接队列中放入连接对象 
	 * @param node 待放入的连接结点
	 */
	synchronized void put(Node node) {
		if (node.queue != null) {
			if (node.queue == this)
				s_logger.warn(new StringBuffer().append("The node '").append(node).
						append("' duplicated in queue '").append(this).append("'.").
						toString());
			else
				s_logger.error(new StringBuffer().append("The node '").append(node).
						append("' conflicted in '").append(this).append("' and '").
						append(node.queue).append("'.").toString());
			return;
		}

		// Example: with A and B queued, putting C links B to C and C to pole, giving A, B, C, and
		// get then returns A.
		Node head = pole.prev;
		head.next = node;
		node.prev = head;

		node.next = pole;
		pole.prev = node;

		node.queue = this;

		size++;
	}

	/** 取得队列中的结点数目 */
	int size() {
		// Read without taking the lock.
		return size;
	}
}
