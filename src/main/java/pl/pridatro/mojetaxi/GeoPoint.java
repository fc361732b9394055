/*
 * Stores a latitude and longitude in degrees with a status, which is 1 when coordinates are given
 * and 0 or caller-chosen otherwise; E7 integers scale by 1e7.
 */
package pl.pridatro.mojetaxi;

public class GeoPoint {
	double latitude = 0.0D;
	double longitude = 0.0D;
	int status = 0;
	GeoPoint() {
		this.latitude = 0.0D;
		this.longitude = 0.0D;
		this.status = 0;
	}
	GeoPoint(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
		this.status = 1;
	}
	GeoPoint(int status) {
		this.latitude = 0.0D;
		this.longitude = 0.0D;
		this.status = status;
	}
	GeoPoint(int lat, int lon) {
		this.latitude = (lat / 1.0E7D);
		this.longitude = (lon / 1.0E7D);
		this.status = 1;
	}
	public int getLatitudeE7() { 
		// The cast truncates toward zero, so -1.23456789 degrees yields -12345678.
		return (int) (this.latitude*1E7);
	}
	public int getLongitudeE7() {
		return (int) (this.longitude*1E7);
	}
}
