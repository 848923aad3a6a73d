/*
 * Wraps one Pedometer, stored in a final field that only the constructor sets.
 */
package org.jalsarel;

class PedometerClosure13
{
	final Pedometer owner;
	
	PedometerClosure13(Pedometer pedometer)
	{
		owner = pedometer;
	}
}
