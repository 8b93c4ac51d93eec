/*
 * Exercises the ADC channels and the DAC against values set on the device side through
 * ADC.measure.
 */
package com.siemens.icm.io;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;

/** The ADC channels and the DAC. */
public class AdcDacTest {

    @Test(timeout = 5000)
    public void adcReportsWhatItMeasuresEachInterval() throws Exception {
        device.com.siemens.icm.io.ADC.measure(1, 1234);
        // getValue gives the last measured value at once, and a listener gets one int array per
        // interval, here 20 ms.
        ADC adc = new ADC(1, 20);
        assertEquals(1234, adc.getValue());
        BlockingQueue<int[]> values = new LinkedBlockingQueue<>();
        adc.addListener(values::add);
        assertArrayEquals(new int[] {1234}, values.take());
        device.com.siemens.icm.io.ADC.measure(1, 99);
        // Reports still carrying 1234 are skipped until the new value 99 shows up.
        while (values.take()[0] != 99) {
        }
        adc.release();
        values.clear();
        ADC once = new ADC(1, 20);
        once.addListener(v -> {
            // Releasing inside the listener still delivers that one value.
            once.release();
            values.add(v);
        });
        assertArrayEquals(new int[] {99}, values.take());
    }

    @Test
    public void dacKeepsItsDutyCycle() {
        DAC dac = new DAC(1000, 30);
        dac.setDutyCycle(70);
        assertEquals(70, dac.getDutyCycle());
        dac.release();
    }

    @Test
    public void adcAndDacRefuseWhatTheyDoNotHave() {
        // Channel 2 is refused while 0 and 1 open; a released ADC's getValue throws.
        assertThrows(IllegalArgumentException.class, () -> new ADC(2, 100));
        ADC adc = new ADC(0, 100);
        adc.release();
        assertThrows(IllegalArgumentException.class, adc::getValue);
        DAC dac = new DAC(1000, 50);
        assertThrows(IllegalArgumentException.class, () -> dac.setDutyCycle(101));
        assertEquals(50, dac.getDutyCycle());
        // A second DAC is refused while one is open, and a refused duty cycle of 101 leaves 50 in
        // place.
        assertThrows(IllegalStateException.class, () -> new DAC(500, 50));
        dac.release();
        assertThrows(IllegalArgumentException.class, () -> dac.setDutyCycle(40));
    }
}
