/*
 * Callback for bearer state changes; the constants name states that a listener can compare the
 * received value against.
 */
package com.siemens.icm.io;

public interface BearerControlListener
{

	public abstract void stateChanged(int state);

	public static final int BEARER_STATE_DOWN = 1;
	public static final int BEARER_STATE_CONNECTING = 2;
	public static final int BEARER_STATE_UP = 3;
	public static final int BEARER_STATE_CLOSING = 4;
	public static final int BEARER_STATE_LIMITED_UP = 5;

}
