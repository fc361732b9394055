// Stand-in for the osmdroid bonus pack's Road (not served here): the result OSRMRoadManager's stand-in gives.
package org.osmdroid.bonuspack.routing;

/**
 * mStatus is 0 for a computed road and -1 when there was nothing to compute; mLength is in
 * kilometres and mDuration in seconds.
 */
public class Road {
	public int mStatus = -1;
	public double mLength = 0.0;
	public double mDuration = 0.0;
}
