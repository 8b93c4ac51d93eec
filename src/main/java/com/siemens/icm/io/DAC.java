/*
 * Drives a native PWM output. The public constructor opens channel 0 with the given frequency and
 * duty cycle. The Java fields mirror the last values that were set, and release closes the channel
 * and marks it as -1.
 */
package com.siemens.icm.io;

public class DAC
{
	private int pwmFreq;
	private int dutyCycle;
	private int channel;

	private DAC()
	{
		pwmFreq = 0;
		dutyCycle = 50;
		channel = -1;
	}

	public DAC(int pwmFreq, int dutyCycle)
	{
		this.pwmFreq = 0;
		this.dutyCycle = 50;
		channel = -1;
		this.pwmFreq = pwmFreq;
		this.dutyCycle = dutyCycle;
		// The channel is always 0 and overwrites the -1 default.
		channel = 0;
		nativeOpen(channel, pwmFreq, dutyCycle);
	}

	public void setDutyCycle(int dutyCycle)
	{
		// The native call runs first, so if it throws, the stored duty cycle keeps its old value.
		nativeSetDutyCycle(channel, dutyCycle);
		this.dutyCycle = dutyCycle;
	}

	public int getDutyCycle()
	{
		return dutyCycle;
	}

	public int getPwmFreq()
	{
		return pwmFreq;
	}

	public void release()
	{
		nativeClose(channel);
		channel = -1;
	}

	private static native void nativeOpen(int channel, int pwmFreq, int dutyCycle);

	private static native void nativeClose(int channel);

	private static native void nativeSetDutyCycle(int channel, int dutyCycle);

	protected native void finalize();
}
