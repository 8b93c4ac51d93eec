/*
 * Callback that is given the new DTR level whenever that line changes.
 */
package com.siemens.icm.io;

public interface CommConnectionControlLinesListener
{

	public abstract void DTRChanged(boolean flag);
}
