/*
 * Holds the fee details of a single fare as plain getter and setter pairs with no logic of its
 * own: amount, status, start price, charged mileage and time, unit price, wait times, low-speed
 * and night values, and a driver account string. The Integer fields stay null until set, while the
 * double fields start at 0, so callers must check feeStatus, lowSpeed and night for null before
 * unboxing them to int.
 */
package net.dorlevik.cabpassenger.vo;

public class FeeInfo {

	private double amount;

	/** 费用状态 */
	private Integer feeStatus;

	/** 起步价 */
	private double startPrice;

	/** 计费里程 */
	private double feeMile;

	/** 计费时间 */
	private double feeTime;

	/** 超公里单价 */
	private double unitPrice;

	/** 起步时间 */
	private double startWait;

	/** 免费停车时间 */
	private double freeWait;

	/** 低速 */
	private Integer lowSpeed;

	/** 是否夜间 */
	private Integer night;

	private String dirverAccount;

	public Integer getFeeStatus() {
		return feeStatus;
	}

	public void setFeeStatus(Integer feeStatus) {
		this.feeStatus = feeStatus;
	}

	public double getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(double startPrice) {
		this.startPrice = startPrice;
	}

	public double getFeeMile() {
		return feeMile;
	}

	public void setFeeMile(double feeMile) {
		this.feeMile = feeMile;
	}

	public double getFeeTime() {
		return feeTime;
	}

	public void setFeeTime(double feeTime) {
		this.feeTime = feeTime;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public double getStartWait() {
		return startWait;
	}

	public void setStartWait(double startWait) {
		this.startWait = startWait;
	}

	public double getFreeWait() {
		return freeWait;
	}

	public void setFreeWait(double freeWait) {
		this.freeWait = freeWait;
	}

	public Integer getLowSpeed() {
		return lowSpeed;
	}

	public void setLowSpeed(Integer lowSpeed) {
		this.lowSpeed = lowSpeed;
	}

	/**
	 * Returns a boxed Integer that is null until setNight has been called.
	 */
	public Integer getNight() {
		return night;
	}

	public void setNight(Integer night) {
		this.night = night;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getDirverAccount() {
		return dirverAccount;
	}

	public void setDirverAccount(String dirverAccount) {
		this.dirverAccount = dirverAccount;
	}

}
