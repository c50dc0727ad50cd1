/*
 * Smooths frame and bit rates by weighting the previous estimate 20% and the new sample 80%, so
 * old 30 and new 20 give 22; a non-positive old value returns the new sample.
 */
package com.tutk.P2PCam264;

public class MyCalculate {

	private static final double WEIGHT_FPS = 0.2;
	private static final double WEIGHT_BPS = 0.2;
	
	public static int getEstimatedFPS(int oldFps, int newFps) {
		double eValue = newFps;
		if (oldFps > 0)
			eValue = WEIGHT_FPS * oldFps + (1-WEIGHT_FPS) * newFps; 
		return (int) eValue;
	}

	public static int getEstimatedBPS(long oldBps, long newBps) {
		double eValue = newBps;
		if (oldBps > 0)
			eValue = WEIGHT_BPS * oldBps + (1-WEIGHT_BPS) * newBps; 
		return (int) eValue;
	}

}
