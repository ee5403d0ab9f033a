/*
 * Describes the fare rules for one car type as read by FeeUtil. It holds day and night start
 * prices, per-unit prices and surcharges past the empty mile, the start and empty mileage
 * thresholds, a day window in minutes since midnight, a retainer fee and tip settings. Apart from
 * the three tip ints, every field is a boxed Float or Integer that stays null until set. FeeUtil
 * unboxes the pricing fields, so they must be filled before an estimate is made for this car type.
 * The class only stores values and checks no ranges.
 */
package net.dorlevik.cabpassenger.vo;

/**
 * When several entries share a car type, FeeUtil's estimate comes from the last one in the list.
 */
public class FeeStrategy {

	/** 车型 */
	private Integer carType;

	/** 起步价 */
	private Float startPrice;

	/** 夜间起步价 */
	private Float nightStartPrice;

	/** 起步公里 */
	private Float startMile;

	/** 计费公里单价 */
	private Float unitPrice;

	/** 计费公里单价(夜) */
	private Float nightUnitPrice;

	/** 计费小时单价 */
	private Float timePrice;

	/** 有效时速 */
	private Float lowSpeed;

	/** 免费停车时间 */
	private Integer freeWait;

	/** 起步时间 */
	private Integer startWait;

	/** 计费公里 */
	private Float feeMile;

	/** 空驶里程 */
	private Float emptyMile;

	/** 空驶单价（超出空驶里程单价） */
	private Float emptyExCost;

	/** 空驶单价（超出空驶里程单价）(夜) */
	private Float nightEmptyExCost;

	/** 日间计费开始时间（当天分钟数） */
	private Integer timeMin;

	/** 日间计费结束时间（当天分钟数） */
	private Integer timeMax;

	private Float timeExtraCost;

	/** 预付费用 */
	private Float retainerFee;

	/** 小费 */
	private int tipMax = 0;
	/**
	 * Being primitives, tipMax and tipDefault read as 0 when never set.
	 */
	private int tipDefault = 0;
	/**
	 * Defaults to 1, and FeeUtil copies it into OrderManager only when it is above 0.
	 */
	private int tipStep = 1;

	public int getTipMax() {
		return tipMax;
	}

	public void setTipMax(int tipMax) {
		this.tipMax = tipMax;
	}

	public int getTipDefault() {
		return tipDefault;
	}

	public void setTipDefault(int tipDefault) {
		this.tipDefault = tipDefault;
	}

	public int getTipStep() {
		return tipStep;
	}

	public void setTipStep(int tipStep) {
		this.tipStep = tipStep;
	}

	public Integer getCarType() {
		return carType;
	}

	public void setCarType(Integer carType) {
		this.carType = carType;
	}

	public Float getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(Float startPrice) {
		this.startPrice = startPrice;
	}

	public Float getNightStartPrice() {
		return nightStartPrice;
	}

	public void setNightStartPrice(Float nightStartPrice) {
		this.nightStartPrice = nightStartPrice;
	}

	/**
	 * At or below this distance FeeUtil charges the start price alone.
	 */
	public Float getStartMile() {
		return startMile;
	}

	public void setStartMile(Float startMile) {
		this.startMile = startMile;
	}

	public Float getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Float unitPrice) {
		this.unitPrice = unitPrice;
	}

	public Float getNightUnitPrice() {
		return nightUnitPrice;
	}

	public void setNightUnitPrice(Float nightUnitPrice) {
		this.nightUnitPrice = nightUnitPrice;
	}

	public Float getTimePrice() {
		return timePrice;
	}

	public void setTimePrice(Float timePrice) {
		this.timePrice = timePrice;
	}

	public Float getLowSpeed() {
		return lowSpeed;
	}

	public void setLowSpeed(Float lowSpeed) {
		this.lowSpeed = lowSpeed;
	}

	public Integer getFreeWait() {
		return freeWait;
	}

	public void setFreeWait(Integer freeWait) {
		this.freeWait = freeWait;
	}

	public Integer getStartWait() {
		return startWait;
	}

	public void setStartWait(Integer startWait) {
		this.startWait = startWait;
	}

	public Float getFeeMile() {
		return feeMile;
	}

	public void setFeeMile(Float feeMile) {
		this.feeMile = feeMile;
	}

	/**
	 * Past this distance FeeUtil charges unitPrice plus emptyExCost per unit instead of unitPrice
	 * alone.
	 */
	public Float getEmptyMile() {
		return emptyMile;
	}

	public void setEmptyMile(Float emptyMile) {
		this.emptyMile = emptyMile;
	}

	public Float getEmptyExCost() {
		return emptyExCost;
	}

	public void setEmptyExCost(Float emptyExCost) {
		this.emptyExCost = emptyExCost;
	}

	public Float getNightEmptyExCost() {
		return nightEmptyExCost;
	}

	public void setNightEmptyExCost(Float nightEmptyExCost) {
		this.nightEmptyExCost = nightEmptyExCost;
	}

	/**
	 * FeeUtil treats minutes from timeMin through timeMax, both inclusive, as day and every other
	 * minute as night.
	 */
	public Integer getTimeMin() {
		return timeMin;
	}

	public void setTimeMin(Integer timeMin) {
		this.timeMin = timeMin;
	}

	public Integer getTimeMax() {
		return timeMax;
	}

	public void setTimeMax(Integer timeMax) {
		this.timeMax = timeMax;
	}

	public Float getTimeExtraCost() {
		return timeExtraCost;
	}

	public void setTimeExtraCost(Float timeExtraCost) {
		this.timeExtraCost = timeExtraCost;
	}

	/**
	 * FeeUtil adds this to the rounded estimate, and the int result drops any fraction.
	 */
	public Float getRetainerFee() {
		return retainerFee;
	}

	public void setRetainerFee(Float retainerFee) {
		this.retainerFee = retainerFee;
	}
}
