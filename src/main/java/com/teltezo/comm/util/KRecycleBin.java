/*
 * Pool of reusable objects: push adds at the head and pop takes from the head, so the last object
 * returned is reused first.
 */
package com.teltezo.comm.util;

import java.util.LinkedList;

/**
 * 回收池：保存不再显示的对象(如ViewPager的页面视图)以便复用
 */
public class KRecycleBin<T> {
	private LinkedList<T> mItems = new LinkedList<T>();

	/**
	 * 取出一个回收的对象
	 * @return 池为空时为null
	 */
	public T pop() {
		return mItems.poll();
	}

	/**
	 * 回收一个对象
	 */
	public void push(T item) {
		mItems.push(item);
	}

	/**
	 * 清空回收池
	 */
	public void clear() {
		mItems.clear();
	}
}
