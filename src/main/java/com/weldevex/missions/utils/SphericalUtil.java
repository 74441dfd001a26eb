package com.weldevex.missions.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances and offsets on a sphere of the Earth's mean radius.
 */
public class SphericalUtil {
	private static final double EARTH_RADIUS = 6371009;

	/**
	 * Great-circle distance in metres (haversine).
	 */
	public static double computeDistanceBetween(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * The point distance metres away from from, heading degrees clockwise from north.
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		double d = distance / EARTH_RADIUS;
		double h = Math.toRadians(heading);
		double lat = Math.toRadians(from.latitude);
		double lng = Math.toRadians(from.longitude);
		double sinLat = Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(h);
		double dLng = Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * sinLat);
		return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(lng + dLng));
	}
}
