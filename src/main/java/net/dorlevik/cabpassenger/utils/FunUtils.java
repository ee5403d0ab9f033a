/*
 * Converts points between WGS84 and BD-09 and measures distances. WGS84 to BD-09 runs wgs84ToGcj02
 * and then a small rotate-and-scale about an offset origin. The reverse undoes that rotation and
 * then removes the GCJ-02 shift by estimating it at the shifted point itself. Both transform
 * helpers work on offsets from longitude 105 and latitude 35, and nothing is cached, so each call
 * is pure arithmetic.
 */
package net.dorlevik.cabpassenger.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import net.dorlevik.cabpassenger.vo.Gps;

/**
 * Distances and the conversions between WGS84 (the server's coordinates) and BD-09 (the Baidu
 * map's), by way of GCJ-02. Arguments are lat before lon.
 */
public class FunUtils {
	/**
	 * A and EE enter wgs84ToGcj02 as an ellipsoid's semi-major axis and its eccentricity squared,
	 * which turn the shift into degrees.
	 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	/**
	 * Angular scale of the small sine and cosine terms that the BD-09 step adds to the radius and
	 * to the angle.
	 */
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/** Great-circle distance in metres. */
	public static double getDistance(LatLng start, LatLng end) {
		return DistanceUtil.getDistance(start, end);
	}

	/** WGS84 to BD-09. */
	public static LatLng getBaiduLatLng(double lat, double lon) {
		double[] gcj = wgs84ToGcj02(lat, lon);
		// Here x is longitude and y latitude, so atan2(y, x) is the point's angle about the origin
		// in that plane.
		double x = gcj[1], y = gcj[0];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	/** BD-09 to WGS84. */
	public static Gps bd09_To_wgs84(double lat, double lon) {
		double x = lon - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gcjLat = z * Math.sin(theta);
		double gcjLon = z * Math.cos(theta);
		// GCJ-02 back to WGS84: take off the shift that the GCJ-02 point itself would get.
		double[] shifted = wgs84ToGcj02(gcjLat, gcjLon);
		return new Gps(gcjLat * 2 - shifted[0], gcjLon * 2 - shifted[1]);
	}

	private static double[] wgs84ToGcj02(double lat, double lon) {
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Latitude uses the meridian radius of curvature and longitude the parallel's radius times
		// cos(lat), turning each shift into degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
