package com.siemens.icm.io;

/**
 * This interface is used to create listeners interested to ADC values.
 */
public interface ADCListener {
    /**
     * This method is invoked when new ADC values are available.
     * The new values will be passed through this method.
     * <p>
     * @param values array contains the new ADC values. The number of ADC values 
     * corresponds to the length of array.
     */
    public void adcValues(int values[]);
} // End of interface
