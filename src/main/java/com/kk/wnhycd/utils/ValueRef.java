/*
 * Wraps one public, reassignable value so a called method can hand a result back to its caller.
 */
package com.kk.wnhycd.utils;

/**
 * 可由被调用方赋值的引用
 */
public class ValueRef<T> {

	public T value;

	public ValueRef(T value) {
		this.value = value;
	}
}
