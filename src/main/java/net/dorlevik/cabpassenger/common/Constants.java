/*
 * Global settings for the app. The service host comes from the system property cab.service.ip,
 * with a built-in fallback. SERVICE_URL and the Alipay notify URL are built from that host once,
 * at class load.
 */
package net.dorlevik.cabpassenger.common;

public class Constants {
	public static final boolean DEBUG = false;

	public static final String SERVICE_IP = System.getProperty("cab.service.ip", "203.0.113.10:48080");

	public static final String SERVICE_URL = "http://" + SERVICE_IP + "/AppService/";
	
	public static Integer EASYMAPID;
	
	public static final Integer ORDER_TRACKING_INTERVAL = 2000;
	
	public static final Integer USABLECARS_INTERVAL = 5000;
	
	//预支付成功后，支付宝回调地址
	public static String alpNotifyUrl = "http://"+SERVICE_IP+"/AppService/AliPayResult.do";
	
}
