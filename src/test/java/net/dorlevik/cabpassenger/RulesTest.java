/*
 * Checks two rules that need no screen: OrderStatus turns integer codes into constants and back,
 * with an unmapped code giving UNKNOWN, and FunUtils converts a WGS84 point to BD-09 and back to
 * within a few metres.
 */
package net.dorlevik.cabpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.mapapi.model.LatLng;

import net.dorlevik.cabpassenger.enums.OrderStatus;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.vo.Gps;

import org.junit.Test;

/** The rules under the screens: status codes and the coordinate conversions. */
public class RulesTest {

	@Test
	public void everyStatusCodeHasAConstant() {
		assertEquals(OrderStatus.WAITINGCARS, OrderStatus.valueOf(2));
		assertEquals(OrderStatus.DISPATCHED, OrderStatus.valueOf(8));
		assertEquals(OrderStatus.CUSTOMER_GOTON, OrderStatus.valueOf(20));
		assertEquals(OrderStatus.PAYING, OrderStatus.valueOf(24));
		// Round trip over every constant, so any constant whose code valueOf does not map back to
		// that same constant fails here.
		for (OrderStatus status : OrderStatus.values()) {
			assertEquals(status, OrderStatus.valueOf(status.getCode()));
		}
		assertEquals(OrderStatus.UNKNOWN, OrderStatus.valueOf(99));
	}

	@Test
	public void baiduAndGpsPointsConvertBothWays() {
		LatLng wgs84 = new LatLng(31.3226, 121.5178);
		LatLng bd09 = FunUtils.getBaiduLatLng(wgs84.latitude, wgs84.longitude);
		// In Shanghai BD-09 lies several hundred metres north-east of WGS84.
		double shift = FunUtils.getDistance(wgs84, bd09);
		assertTrue(String.valueOf(shift), shift > 500 && shift < 1500);
		assertTrue(bd09.latitude > wgs84.latitude && bd09.longitude > wgs84.longitude);
		Gps back = FunUtils.bd09_To_wgs84(bd09.latitude, bd09.longitude);
		// Converting back must land within 5 metres of the starting point.
		assertTrue(FunUtils.getDistance(wgs84, new LatLng(back.getLat(), back.getLon())) < 5);
		// 1000/111319.49 degrees of longitude at the equator should measure 1000 metres, which
		// checks getDistance to within one metre.
		assertEquals(1000, FunUtils.getDistance(new LatLng(0, 0), new LatLng(0, 1000 / 111319.49)), 1);
	}
}
