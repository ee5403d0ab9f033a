/*
 * Serializable bag of request parameters for the payment flow: transaction number, bank and phone,
 * device or user id, an encryption vector and key, mode, allowed pay types, endpoint and request
 * credentials, member numbers, default pay type and two trigger tags. An instance is filled either
 * all at once by the 18-argument constructor or field by field through setters. Nothing is
 * validated or defaulted, so unset fields stay null. modeType follows the same "00"-means-test
 * convention that Common.setUrlState checks.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

/**
 * 参数
 */
public class UserParam implements Serializable{
	// 平台流水号/交易流水号/接口返回的总支付额
	private String platTransNo;
	private String pointRate;
	//银行名称
	private String bankName;
	//发送验证码时的手机号
	private String phoneNo;
	// 设备唯一ID/用户编号ID
	private String uuid;
    //加密向量和密钥
    private String iv,SecretKey;

	// 测试/生产 00为测试。01为生产
	private String modeType;
	// 支付方式
	private String[] payTypeArray;
	// 请求参数-接口地址
	private String httpUrl;
	// 请求渠道
	private String tranchannel;
	// 请求参数-appId
	private String appId;
	// 请求参数-apiKey
	private String apiKey;
	// 会员号
	private String memberNo;
    //绑定的会员号
    private String bindMemberNo;
    //默认支付方式类型。3微信   2支付宝  1银联 0本行，11其他平台银行卡，12福卡宝
    private String payTypeCode;
	//积分兑换通知识别码：0支付中触发；1.通用登录中触发；
	private String notifyTag;
	//登录方式触发：0：不触发  1:5.对接入平台号标化的用户进行单点登录
	private String loginTag;

    /**
     * Leaves every field null; callers then set only the fields they need.
     */
    public  UserParam(){}

    /**
     * Seventeen of the eighteen parameters are Strings, so only their position tells them apart,
     * and passing two in the wrong order compiles without error.
     */
    public UserParam(String platTransNo, String pointRate, String bankName, String phoneNo, String uuid, String iv, String secretKey, String modeType, String[] payTypeArray, String httpUrl, String tranchannel, String appId, String apiKey, String memberNo, String bindMemberNo, String payTypeCode, String notifyTag, String loginTag) {
        this.platTransNo = platTransNo;
        this.pointRate = pointRate;
        this.bankName = bankName;
        this.phoneNo = phoneNo;
        this.uuid = uuid;
        this.iv = iv;
        // The field name SecretKey differs only in case from the parameter secretKey, and Java
        // names are case-sensitive, so this assigns the field even without this.
        SecretKey = secretKey;
        this.modeType = modeType;
        // Only the array reference is stored, so later changes the caller makes to its elements
        // show up in this object.
        this.payTypeArray = payTypeArray;
        this.httpUrl = httpUrl;
        this.tranchannel = tranchannel;
        this.appId = appId;
        this.apiKey = apiKey;
        this.memberNo = memberNo;
        this.bindMemberNo = bindMemberNo;
        this.payTypeCode = payTypeCode;
        this.notifyTag = notifyTag;
        this.loginTag = loginTag;
    }

    public String getLoginTag() {
        return loginTag;
    }

    public void setLoginTag(String loginTag) {
        this.loginTag = loginTag;
    }

    public String getNotifyTag() {
        return notifyTag;
    }

    public void setNotifyTag(String notifyTag) {
	    this.notifyTag = notifyTag;
    }

    /**
     * Holds the code as text, e.g. "3" or "11", so it must be compared with equals and not parsed
     * as a number.
     */
    public String getPayTypeCode() {
        return payTypeCode;
    }

    public void setPayTypeCode(String payTypeCode) {
        this.payTypeCode = payTypeCode;
    }

    public String getBindMemberNo() {
        return bindMemberNo;
    }

    public void setBindMemberNo(String bindMemberNo) {
        this.bindMemberNo = bindMemberNo;
    }


    public String getPlatTransNo() {
		return platTransNo;
	}

	public void setPlatTransNo(String platTransNo) {
		this.platTransNo = platTransNo;
	}

	public String getPointRate() {
		return pointRate;
	}

	public void setPointRate(String pointRate) {
		this.pointRate = pointRate;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public String getSecretKey() {
		return SecretKey;
	}

	/**
	 * As in the constructor, the case difference alone separates the field from the parameter.
	 */
	public void setSecretKey(String secretKey) {
		SecretKey = secretKey;
	}

	public String getModeType() {
		return modeType;
	}

	public void setModeType(String modeType) {
		this.modeType = modeType;
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements changes this object's
	 * pay type list.
	 */
	public String[] getPayTypeArray() {
		return payTypeArray;
	}

	public void setPayTypeArray(String[] payTypeArray) {
		this.payTypeArray = payTypeArray;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public String getTranchannel() {
		return tranchannel;
	}

	public void setTranchannel(String tranchannel) {
		this.tranchannel = tranchannel;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}
}
