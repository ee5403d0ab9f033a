/*
 * Serializable holder for one points account the user can pick when converting points: names,
 * balance, fee rate, identifiers, logo, owning institution, cash amount, points consumed and
 * points type. Every field is a String exposed through a plain getter and setter, so nothing is
 * parsed or validated here. Callers convert balance, feesrate, money and consumeValue to numbers
 * themselves.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape, and adding or
 * removing fields changes it.
 */
public class IntegralConvertSelectEntitiy implements Serializable {
    /**
     * simpleName is declared here next to custName, but it comes last in the full constructor.
     */
    private String custName,simpleName;//积分折扣名称，积分账户信息
    private String balance;//积分余额
    private String feesrate;//手续费率
    private String custId;//主键id
    private String custNo;//积分账户id
    private String logo;//积分账户logo
    private String custType;//积分账户所属机构
    private String money;//支付现金额
    private String consumeValue;//消耗积分值
    /**
     * The type is kept as text, so callers compare it with string codes such as "1" rather than
     * integers.
     */
    private String pointsType;//积分类型(1:标量积分 2:定量积分 3:联合积分)
 /**
  * Leaves every field null, for callers that fill the object through setters.
  */
 public IntegralConvertSelectEntitiy(){}

    /**
     * The argument order differs from the field order: simpleName comes after pointsType. Because
     * all eleven arguments are Strings, a swapped argument still compiles.
     */
    public IntegralConvertSelectEntitiy(String custName, String balance, String feesrate, String custId, String custNo, String logo, String custType, String money, String consumeValue, String pointsType, String simpleName) {
        this.custName = custName;
        this.balance = balance;
        this.feesrate = feesrate;
        this.custId = custId;
        this.custNo = custNo;
        this.logo = logo;
        this.custType = custType;
        this.money = money;
        this.consumeValue = consumeValue;
        this.pointsType = pointsType;
        this.simpleName = simpleName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getConsumeValue() {
        return consumeValue;
    }

    public void setConsumeValue(String consumeValue) {
        this.consumeValue = consumeValue;
    }

    public String getPointsType() {
        return pointsType;
    }

    public void setPointsType(String pointsType) {
        this.pointsType = pointsType;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getFeesrate() {
        return feesrate;
    }

    public void setFeesrate(String feesrate) {
        this.feesrate = feesrate;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCustNo() {
        return custNo;
    }

    public void setCustNo(String custNo) {
        this.custNo = custNo;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCustType() {
        return custType;
    }

    public void setCustType(String custType) {
        this.custType = custType;
    }
}
