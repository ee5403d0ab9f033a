/*
 * Process-wide static state shared across screens. It holds the login mobile and verify code, the
 * customer info and temporary copies of both, the recovery flag that CustomerLoginAction reads and
 * resets, and the last location and city.
 */
package net.dorlevik.cabpassenger.common;

import net.dorlevik.cabpassenger.vo.CustomerInfo;

public class PassengerConst {
	/**客户所登录的用户名*/
	public static String mobile = null;// 手机号码
	public static String mobileTemporary = null;// 暂存的手机号码
	public static String verifyCode = null;// 验证码
	public static CustomerInfo customerInfo;
	public static CustomerInfo customerInfoTemporary;// 用来暂存customerInfo
	// 区分自动登录与手动登录，登录处理结束后被置为false
	public static boolean recovery = false;
	/** 定位--经纬度 */
	public static double lat = 31.326524;
	public static double lon = 121.528708;
	public static double radius = 500;
	//当前城市名
	public static String curCity=null;
}
