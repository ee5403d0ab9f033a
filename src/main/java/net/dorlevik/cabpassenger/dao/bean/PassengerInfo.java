package net.dorlevik.cabpassenger.dao.bean;

/** The credentials saved after a login, for the next start to log in by itself. */
public class PassengerInfo {
	public String mobile;
	public String verifyCode;
}
