// Stand-in for the osmdroid bonus pack's OSRMRoadManager (not served here): measures the great-circle distance of the points instead of asking a routing server.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * The road's length is the sum of the great-circle (haversine) distances between consecutive
 * points on a sphere of radius 6371 km, and its duration that length at an average speed of
 * 30 km/h. For example, two points 3 km apart give mLength 3.0 and mDuration 360 s.
 */
public class OSRMRoadManager {
	static final double EARTH_RADIUS_KM = 6371.0;
	static final double AVERAGE_SPEED_KMH = 30.0;

	private final Context context;
	private String serviceUrl = "";
	private String userAgent = "";

	public OSRMRoadManager(Context context) {
		this.context = context;
	}

	/** Kept for the caller; no server is asked. */
	public void setService(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public void setUserAgent(String userAgent) {
		// In this stub the user agent is only kept, whereas the library sends it with each request
		// to the routing server.
		this.userAgent = userAgent;
	}

	/** Fewer than two points give a road with mStatus -1 and no length. */
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		Road road = new Road();
		if (waypoints == null || waypoints.size() < 2) {
			return road;
		}
		double length = 0.0;
		for (int i = 1; i < waypoints.size(); i++) {
			length += distanceKm(waypoints.get(i - 1), waypoints.get(i));
		}
		road.mStatus = 0;
		road.mLength = length;
		road.mDuration = length / AVERAGE_SPEED_KMH * 3600.0;
		return road;
	}

	static double distanceKm(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
