/*
 * Runnable base that carries one object for the subclass's run method.
 */
package com.teltezo.comm.util;

/**
 * 带用户对象的Runnable
 */
public abstract class KRunnable<T> implements Runnable {
	protected T mUserObj;

	public KRunnable(T userObj) {
		mUserObj = userObj;
	}
}
