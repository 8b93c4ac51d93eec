package com.siemens.imp.misc;

/* internal class, fully native, only for internal use */

public class NativeMem 
{
   public NativeMem() {};   //empty

   /**
    * Starts at 0. No Java code in this class reads or changes it.
    */
   private int handle=0; //internal handle to data structure,
                         //not used outside
};
