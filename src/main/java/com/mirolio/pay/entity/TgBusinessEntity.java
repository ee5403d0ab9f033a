/*
 * Holds one hosted points merchant. It is filled once through the constructor and has no setters,
 * so an instance does not change after it is made. Every value is kept as text, including balance,
 * point limits and scale, so callers parse the numbers themselves.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

/**
 * 线下托管的积分商户（tgcustlist的一项），字段名与返回报文相同
 */
public class TgBusinessEntity implements Serializable {
	private String custName;
	private String balance;
	private String feesrate;
	private String custId;
	private String custNo;
	private String logo;
	private String custType;
	private String consumeValue;
	private String pointsType;
	private String exchangeFalg;
	// 兑换比例 "a:b"：a个商户积分兑换b个平台积分
	private String scale;
	private String minPoint;
	private String maxPoint;
	private String simpleName;

	/**
	 * The arguments are positional and all Strings, so swapping two of them still compiles;
	 * callers must pass them in this order.
	 */
	public TgBusinessEntity(String custName, String balance, String feesrate,
			String custId, String custNo, String logo, String custType,
			String consumeValue, String pointsType, String exchangeFalg,
			String scale, String minPoint, String maxPoint, String simpleName) {
		this.custName = custName;
		this.balance = balance;
		this.feesrate = feesrate;
		this.custId = custId;
		this.custNo = custNo;
		this.logo = logo;
		this.custType = custType;
		this.consumeValue = consumeValue;
		this.pointsType = pointsType;
		this.exchangeFalg = exchangeFalg;
		this.scale = scale;
		this.minPoint = minPoint;
		this.maxPoint = maxPoint;
		this.simpleName = simpleName;
	}

	public String getBalance() {
		return balance;
	}

	public String getCustId() {
		return custId;
	}

	public String getLogo() {
		return logo;
	}

	public String getScale() {
		return scale;
	}

	public String getMinPoint() {
		return minPoint;
	}

	public String getMaxPoint() {
		return maxPoint;
	}

	public String getSimpleName() {
		return simpleName;
	}
}
