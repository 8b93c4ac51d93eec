/*
 * Callback that InPort calls with the new port value each time that value changes.
 */
package com.siemens.icm.io;

public interface InPortListener
{

	public abstract void portValueChanged(int value);
}
