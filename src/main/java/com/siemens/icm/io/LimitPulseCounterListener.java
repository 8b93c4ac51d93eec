package com.siemens.icm.io;

/**
* Definition of interface "LimitPulseCounterListener"
*/

public interface LimitPulseCounterListener
{
  /**
  * Method to handle event limitReached
  *@param value         Limit value reached
  */
  public void limitReached(int value);

}
