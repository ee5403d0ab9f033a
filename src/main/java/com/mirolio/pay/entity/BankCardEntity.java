/*
 * Holds one bound card parsed from the member-check reply; being Serializable, lists of it can
 * travel in a Bundle. Getters exist only for card name, bank name, card type, account number,
 * account type and mobile.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

/**
 * 绑定银行卡信息（会员检测返回的memberAccRes）
 */
public class BankCardEntity implements Serializable {
	private String cardName;
	private String bankName;
	/**
	 * Utils.getOneselfSavings checks this for "0" together with acctype to pick own-bank savings
	 * cards.
	 */
	private String cardtype;
	private int seqid;
	private String expired;
	private String isdefault;
	private String status;
	private String idtype;
	private int memberno;
	private String isquickpay;
	private String openbankno;
	/**
	 * The cashier desk shows only its last four digits, through Utils.getBankCard.
	 */
	private String accountno;
	private String cvn2;
	private String bankcode;
	/**
	 * Compared with "0" in Utils.getOneselfSavings; the card counts as own-bank savings only when
	 * cardtype is also "0".
	 */
	private String acctype;
	private String mobile;

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCardtype() {
		return cardtype;
	}

	public void setCardtype(String cardtype) {
		this.cardtype = cardtype;
	}

	public void setSeqid(int seqid) {
		this.seqid = seqid;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}

	public void setIsdefault(String isdefault) {
		this.isdefault = isdefault;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public void setMemberno(int memberno) {
		this.memberno = memberno;
	}

	public void setIsquickpay(String isquickpay) {
		this.isquickpay = isquickpay;
	}

	public void setOpenbankno(String openbankno) {
		this.openbankno = openbankno;
	}

	public String getAccountno() {
		return accountno;
	}

	public void setAccountno(String accountno) {
		this.accountno = accountno;
	}

	public void setCvn2(String cvn2) {
		this.cvn2 = cvn2;
	}

	public void setBankcode(String bankcode) {
		this.bankcode = bankcode;
	}

	public String getAcctype() {
		return acctype;
	}

	public void setAcctype(String acctype) {
		this.acctype = acctype;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
