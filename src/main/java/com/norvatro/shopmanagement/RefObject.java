/*
 * A mutable box whose argValue field a callee can replace to hand a value back.
 */
package com.norvatro.shopmanagement;

public final class RefObject<T> {
	public T argValue;
	public RefObject(T refArg)
	{
		argValue = refArg;
	}
}
