/*
 * Wraps one Pedometer, stored in a final field that only the constructor sets.
 */
package org.jalsarel;

class PedometerClosure14
{
	final Pedometer owner;
	
	PedometerClosure14(Pedometer pedometer)
	{
		owner = pedometer;
	}
}
