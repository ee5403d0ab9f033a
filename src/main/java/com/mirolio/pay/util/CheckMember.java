/*
 * Runs a member check when constructed: it shows a progress dialog, posts the encrypted
 * "memberBindReqMsg" request and handles the reply in CheckMemberAndBindHandler. The decrypted
 * "retcode" picks a tourist branch, a non-tourist branch or a failure. Each success branch calls
 * getServiceMethod, which writes payment options and order data into the caller's Bundle, pads
 * payserviceNo and decodes it with judgePayWay, then calls getQurChargeTrans to read balances and
 * bound cards through parseJSON, and finally starts PayCashierDeskActivity with that Bundle.
 * Failures show a dialog and report "fail" through PayCashierDeskActivity.mCallback. The instance
 * fields are working state shared by these steps.
 */
package com.mirolio.pay.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckMember {
	private Activity activity;
	/**
	 * The caller's Bundle is written to directly and then passed whole as the Intent extras, so
	 * every key put here reaches PayCashierDeskActivity.
	 */
	private Bundle bundle;// 存储界面传递过来的值

	/* 存值变量 */
	private boolean touristFlag;// 游客下单 true游客，false非游客；
	private String payServiceNo;// 下单支付方式
	private String license;
	private String mobile;// 手机号码的变量
	private String platTransNo;// 平台生成的交易流水单号
	private String retPhoneNo;// 注册手机号码的变量
	private String outTradeNo;// 商户订单
	private String totalFee;// 订单收款账户总金额
	private String pointAvailable;// 积分
	private String balanceAvailable;// 余额
	private String isGroupPay;// 判断是否分享支付
	private String flag;// 解析有没有绑定卡
	private String isBalance;// 有没有设置支付密码
	private String bodyStr;// 商品名称
	private String cardNo;// 卡号
	private String bankName;// 银行名称
	private String cardName;// 卡名
	private String cardType;// 卡类型
	/**
	 * Filled by parseJSON with one entry per accepted card, created once in the constructor and
	 * never cleared, then published through Common.list.
	 */
	private ArrayList<BankCardEntity> list;// 卡信息实体类Array
	private JSONObject memberaccObj;// 卡信息JSONObject
	private String pointRate;// 兑换规则
	private String isExemptPwd;// 是否免支付密码  1免密，0不免
	private String mobilePhone;// 预存的手机号码
	/* 判断支付方式Flag */
	private boolean wechatFleg, alipayFleg, balanceFleg, cardFleg, unionPayFleg,
			integralFleg, unionFleg, jifenpayFleg;

	/**
	 * Constructing the object is the only entry point, because the request goes out at once and
	 * every later step runs from the handler's callbacks.
	 */
	public CheckMember(Activity activity, Bundle bundle) {

		this.bundle = bundle;
		this.activity = activity;
		list = new ArrayList<BankCardEntity>();
		/* 访问网络校验会员验证 */
		DownLoadDialog.showMyProgressDialog(activity, "示例收银台");
		// The request root is "memberBindReqMsg", and onSuccess reads the reply under
		// "memberBindRspMsg".
		JSONObject jsmemberMsgReq = GetHeadMsg.GetcheckMemberAndBind(
				"memberBindReqMsg", bundle, activity);
		String body = jsmemberMsgReq.toString();
		try {
			AsyncHttpClient client = AsyncHttpUtils.getHttpClient();
			client.setTimeout(20000);
			// Per AsyncHttpClient, this allows one retry and waits 10000 ms before it, on top of
			// the 20000 ms timeout set just above.
			client.setMaxRetriesAndTimeout(1, 10000);
			// CheckMemberAndBindHandler is a field initializer, so it is already set when the
			// constructor body runs, even though it is declared further down.
			AsyncHttpUtils.post(activity, body, CheckMemberAndBindHandler,
					Common.CHECKMEMBERANDBIND);
		} catch (Exception e) {
			// An exception here is only printed and not passed on.
			e.printStackTrace();
		}
	}

	/**
	 * Treats payServiceNo as a string of per-position switches in which the character '1' means
	 * enabled, and reads indices 0, 1, 5, 6, 11, 14, 15 and 18. Index 18 is why the string needs
	 * at least 19 characters. Example: a string starting "0100011" sets cardFleg, unionPayFleg and
	 * integralFleg to true.
	 */
	private void judgePayWay(String payServiceNo) {
		/** 第一位：余额支付，如果第一位不为“1”，默认为开通余额支付; */
		if ("1".equals(payServiceNo.charAt(0) + "")) {
			balanceFleg = true;
		} else {
			balanceFleg = true;
		}
		/* 第二位银行卡直接支付 */
		if ("1".equals(payServiceNo.charAt(1) + "")) {
			cardFleg = true;
		} else {
			cardFleg = false;
		}
		/* 第六位表示是否开通银联支付 */
		if ("1".equals(payServiceNo.charAt(5) + "")) {
			unionPayFleg = true;
		} else {
			unionPayFleg = false;
		}
		/* 第七位表示是否支持积分支付 */
		if ("1".equals(payServiceNo.charAt(6) + "")) {
			integralFleg = true;
		} else {
			integralFleg = false;
		}
		/* 第十二位为微信端 */
		if ("1".equals(payServiceNo.charAt(11) + "")) {
			wechatFleg = true;
		} else {
			wechatFleg = false;
		}
		/* 第十五位为银联二维码端 */
		if ("1".equals(payServiceNo.charAt(14) + "")) {
			// unionFleg also decides in parseJSON which cards are listed, so it must be set before
			// getQurChargeTrans runs.
			unionFleg = true;
		} else {
			unionFleg = false;
		}
		/* 第十六位表示是支持支付宝支付 */
		if ("1".equals(payServiceNo.charAt(15) + "")) {
			alipayFleg = true;
		} else {
			alipayFleg = false;
		}
		/* 第十九位表示是支持积分兑换码支付 */
		if ("1".equals(payServiceNo.charAt(18) + "")) {
			jifenpayFleg = true;
		} else {
			jifenpayFleg = false;
		}
		// Each flag goes into the Bundle under its own field name for the cashier screen.
		bundle.putBoolean("balanceFleg", balanceFleg);
		bundle.putBoolean("cardFleg", cardFleg);
		bundle.putBoolean("unionPayFleg", unionPayFleg);
		bundle.putBoolean("integralFleg", integralFleg);
		bundle.putBoolean("wechatFleg", wechatFleg);
		bundle.putBoolean("unionFleg", unionFleg);
		bundle.putBoolean("alipayFleg", alipayFleg);
		bundle.putBoolean("jifenpayFleg", jifenpayFleg);

	}

	/**
	 * getServiceMethod is declared inside this anonymous handler, so it can only be reached from
	 * onSuccess.
	 */
	JsonHttpResponseHandler CheckMemberAndBindHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// Both this failure path and the String one show the same network message and close
			// the progress dialog, while the JSONArray overload below only calls super.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析会员验证返回报文" + errorResponse,
					throwable.toString());
			Utils.pwdErrorDialog(activity, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Utils.pwdErrorDialog(activity, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply body is encrypted, so it is decrypted to a JSON string before any field is
			// read.
			String decrypt = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("onSuccess====会员验证返回报文" + statusCode, decrypt.toString());
			// An empty decrypted string ends the callback here without reading any fields.
			if (!TextUtils.isEmpty(decrypt)) {
				try {
					// The progress dialog is closed first, before any parsing that might throw.
					DownLoadDialog.dismissProgressDialog();
					// A missing "memberBindRspMsg" or "msgrsp" object throws JSONException, which
					// goes to the catch below.
					JSONObject msgrspObj = new JSONObject(decrypt)
							.getJSONObject("memberBindRspMsg").getJSONObject(
									"msgrsp");
					String retcode = msgrspObj.getString("retcode");
					String retshow = msgrspObj.getString("retshow");
					// The code is stored under "countStr" for every reply that gets this far,
					// whatever the branch.
					bundle.putString("countStr", retcode);
					/**
					 * 0000 用户已经注册且未绑定 游客下单 0398 用户已经注册且未绑定, 手机号码无效 不需要绑定 游客下单
					 * 0001 系统错误 失败 0002 盐不正确 失败 2441 异常 失败 0392 异常 失败 3808 异常 失败
					 * 3809 异常 安全码3890次全部错误，暂停用户使用 9990 异常 失败 9111 异常 失败 9999 未知异常
					 * 9996 用户未注册,手机号码无效 不需要绑定 游客下单 9995 用户未注册,绑定失败 不需要绑定 游客下单
					 * 9994 手机号码不正确,发送失败 不需要绑定 游客下单 9998 用户已经注册且未绑定 非空 参数不合法 0397
					 * 用户已经注册且已经绑定 参数不合法 9600 实名认证信息不完整 或者 用户状态不正确 9997 用户已经注册且已经绑定
					 * 游客下单 9100 用户未注册,手机号码无效 不需要绑定 游客下单 9200 用户未注册,绑定失败 不需要绑定
					 * 游客下单 9300 手机号码不正确,发送失败 不需要绑定 游客下单 0395 用户已经注册且已经绑定 游客下单 0399
					 * 用户已经注册且已经绑定,手机号码不正确 不需要绑定 游客下单
					 */
					if ("0000".equals(retcode) || "0398".equals(retcode)) { // 游客下单/非游客
						// Tourist branches pass nonTourist false and record the code under
						// "checkMemberAndBind". Non-tourist branches (9998/9600/0397, 5200) do not
						// set that key.
						touristFlag = true;
						bundle.putString("checkMemberAndBind", retcode);
						bundle.putBoolean("touristFlag", touristFlag);
						getServiceMethod(msgrspObj, false);
					} else if ("0001".equals(retcode) || "0002".equals(retcode)
							|| "2441".equals(retcode) || "0392".equals(retcode)
							|| "3808".equals(retcode) || "3809".equals(retcode)
							|| "9990".equals(retcode) || "9111".equals(retcode)
							|| "9999".equals(retcode)) {// 错误提示，下单失败
						// Failure codes show the server's "retshow" text, report "fail" and start
						// no activity.
						Utils.pwdErrorDialog(activity, retshow);
						PayCashierDeskActivity.mCallback.payResult("fail");
					} else if ("9996".equals(retcode) || "9995".equals(retcode)
							|| "9994".equals(retcode)) {// 用户未注册,发送手机号码
						touristFlag = true;
						bundle.putString("checkMemberAndBind", retcode);
						bundle.putBoolean("touristFlag", touristFlag);
						getServiceMethod(msgrspObj, false);
					} else if ("9998".equals(retcode) || "9600".equals(retcode)
							|| "0397".equals(retcode)) {// 参数不合法 ||用户已经注册且已经绑定
						// 非游客下单
						touristFlag = false;
						bundle.putBoolean("touristFlag", touristFlag);
						// Passing true makes getServiceMethod also read "total_fee",
						// "out_trade_no" and "body".
						getServiceMethod(msgrspObj, true);
					} else if ("9997".equals(retcode)) {// 用户已经注册,配置密码
						touristFlag = true;
						bundle.putString("checkMemberAndBind", retcode);
						bundle.putBoolean("touristFlag", touristFlag);
						getServiceMethod(msgrspObj, false);
					} else if ("9100".equals(retcode) || "9200".equals(retcode)
							|| "9300".equals(retcode)) {// 游客下单
						touristFlag = true;
						bundle.putString("checkMemberAndBind", retcode);
						bundle.putBoolean("touristFlag", touristFlag);
						getServiceMethod(msgrspObj, false);
					} else if ("0395".equals(retcode) || "0399".equals(retcode)) {// 用户已注册
						// 游客下单
						touristFlag = true;
						bundle.putString("checkMemberAndBind", retcode);
						bundle.putBoolean("touristFlag", touristFlag);
						getServiceMethod(msgrspObj, false);
					} else if ("5200".equals(retcode)) {// 非游客下单
						touristFlag = false;
						bundle.putBoolean("touristFlag", touristFlag);
						getServiceMethod(msgrspObj, true);
					} else if ("9011".equals(retcode)) {// md5密钥错误
						Utils.pwdErrorDialog(activity, retshow);
						PayCashierDeskActivity.mCallback.payResult("fail");
					}else {
						// Any code not listed above gets the same handling as the explicit failure
						// codes.
						Utils.pwdErrorDialog(activity, retshow);
						PayCashierDeskActivity.mCallback.payResult("fail");
					}
					// On the failure branches this re-puts the field's previous value, which is
					// false if no earlier branch set it.
					bundle.putBoolean("touristFlag", touristFlag);
				} catch (JSONException e) {
					// A parse error is only printed, so neither the fail callback nor the activity
					// start happens.
					e.printStackTrace();
				}

			}
		}

		/**
		 * @function 解析出来支付方式显示
		 * @param msgrspObj
		 * @param nonTourist
		 * @throws JSONException
		 */
		private void getServiceMethod(JSONObject msgrspObj, boolean nonTourist)
				throws JSONException {
			// Without "payserviceNo" the flow stops with a failure dialog and callback before the
			// padding and decoding below, which need this string.
			if (!msgrspObj.isNull("payserviceNo")) {// 不为null
				payServiceNo = msgrspObj.getString("payserviceNo");// 记录支付方式
			} else {
				Utils.pwdErrorDialog(activity, "该商户不支持任何支付方式！");
				PayCashierDeskActivity.mCallback.payResult("fail");
				return;
			}
			if (!msgrspObj.isNull("retPhoneNo")) {
				retPhoneNo = msgrspObj.getString("retPhoneNo");// 注册手机
			}
			if (!msgrspObj.isNull("license")) {
				license = msgrspObj.getString("license");// 交易参数
			}
			if (!msgrspObj.isNull("pointRate")) {
				pointRate = msgrspObj.getString("pointRate");// 交易参数
				bundle.putString("pointRate", pointRate);
			}
			
			if (!msgrspObj.isNull("isExemptPwd")) {
				isExemptPwd = msgrspObj.getString("isExemptPwd");// 是否免支付密码  1免密，0不免
				bundle.putString("isExemptPwd", isExemptPwd);
			}
			
			// These are put even when the reply lacks them, so they carry the fields' earlier
			// values, which are null on first use.
			bundle.putString("phoneNo", retPhoneNo);// 注册手机
			bundle.putString("license", license);// Keys
			bundle.putString("payServiceNo", payServiceNo);// 支付方式

			if (nonTourist) {// 为true 非游客，登陆成功解析
				// These locals shadow the fields, and getQurChargeTrans later reads and puts the
				// same keys again. getString throws if either key is missing, and the throw goes
				// to the catch in onSuccess.
				String totalFee = msgrspObj.getString("total_fee");// 商户订单金额
				String outTradeNo = msgrspObj.getString("out_trade_no");// 商户订单号
				if (!msgrspObj.isNull("body")) {
					bodyStr = msgrspObj.getString("body");// 商品名称
					bundle.putString("bodyStr", bodyStr);// 任意码支付会返回
				}
				bundle.putString("totalFee", totalFee);// 商户订单金额
				bundle.putString("outTradeNo", outTradeNo);// 商户订单号
			}
			/** 不足20位 在后面补0至21位 */
			Log.i("info", "==补填前：===payServiceNo===" + payServiceNo);
			// Strings shorter than 20 are filled with '0' up to 21 characters. Example: length 16
			// gets five zeros and becomes 21. Length 19 also becomes 21, and 20 or more is left as
			// it is.
			if (payServiceNo.length() < 20) {
				for (int i = payServiceNo.length(); i < 21; i++) {
					payServiceNo += "0";
				}
				Log.i("info", "==补填后：===payServiceNo===" + payServiceNo);
			}
			// This must run before getQurChargeTrans, because parseJSON reads the unionFleg it
			// sets.
			judgePayWay(payServiceNo);// 判断支付方式
			getQurChargeTrans(msgrspObj);
			Intent intent = new Intent();
			intent.setClass(activity, PayCashierDeskActivity.class);
			platTransNo = bundle.getString("platTransNo");// 平台单号

			// All keys are in place at this point, and the Bundle goes to the cashier activity
			// whether or not getQurChargeTrans parsed fully.
			intent.putExtras(bundle);
			activity.startActivity(intent);

		}
	};

	/**
	 * @function 查询交易 获取token、用户所拥有的积分和余额等信息
	 */
	protected void getQurChargeTrans(JSONObject msgrspObj) {
		try {
			/* 获取总收款账户金额、积分 */
			totalFee = msgrspObj.getString("total_fee");// 收款账户总金额
			outTradeNo = msgrspObj.getString("out_trade_no");// 商户订单号
			if (!msgrspObj.isNull("pointAvailable")) {
				pointAvailable = msgrspObj.getString("pointAvailable");// 积分
			}
			if (!msgrspObj.isNull("balanceAvailable")) {
				balanceAvailable = msgrspObj.getString("balanceAvailable");// 余额
			}
			// Optional fields that are absent keep whatever value the field already held.
			if (!msgrspObj.isNull("isGroupPay")) {
				isGroupPay = msgrspObj.getString("isGroupPay");// 是否分账
			}
			if (!msgrspObj.isNull("flag")) {
				flag = msgrspObj.getString("flag");// 判断有没有绑定卡
			}
			if (!msgrspObj.isNull("isBalance")) {
				isBalance = msgrspObj.getString("isBalance");// 判断有没有设置支付密码
			}
			if (!msgrspObj.isNull("body")) {
				bodyStr = msgrspObj.getString("body");// 商品名称
			}
			if (!msgrspObj.isNull("memberNo")) {// 会员号
				int memberno = msgrspObj.getInt("memberNo");
				bundle.putInt("buyerId", memberno);
			} else {
				// "buyerId" falls back to 0 when the reply has no member number.
				bundle.putInt("buyerId", 0);
			}
			
			bundle.putString("isGroupPay", isGroupPay);// 分账判断
			bundle.putString("totalFee", totalFee);// 商户订单
			bundle.putString("outTradeNo", outTradeNo);// 商户订单号
			bundle.putString("pointAvailable", pointAvailable);// 积分
			bundle.putString("balanceAvailable", balanceAvailable);// 余额
			bundle.putString("flag", flag);// 解析有没有绑定卡
			bundle.putString("isBalance", isBalance);// 有没有设置支付密码
			bundle.putString("bodyStr", bodyStr);// 商品名称
			/* 获取绑定卡信息 */
			if (!msgrspObj.isNull("totalrecs")) {
				String totalrecs = msgrspObj.getString("totalrecs");

				// 挂失解锁 会员姓名
				String memberName = "";
				if (!msgrspObj.isNull("memberName")) {
					memberName = msgrspObj.getString("memberName");
				}
				bundle.putString("memberName", memberName);

				// 挂失解锁 证件号
				String idNo = "";
				boolean checkFlag = false;
				if (!msgrspObj.isNull("idNo")) {
					idNo = msgrspObj.getString("idNo");
					// checkFlag records whether an ID number came back.
					checkFlag = true;
				}
				bundle.putString("idNo", idNo);
				bundle.putBoolean("checkFlag", checkFlag);

				// 挂失解锁 预留手机号
				String phoneNom = "";
				if (!msgrspObj.isNull("phoneNo")) {
					phoneNom = msgrspObj.getString("phoneNo");
				}
				bundle.putString("phoneNom", phoneNom);
				/* 根据是否设置支付密码，也没没有绑定卡，判断 */
				if ("1".equals(isBalance) && "0".equals(flag)) {
					if (!msgrspObj.isNull("cardNo")) {// 卡号
						cardNo = msgrspObj.getString("cardNo");
					}
					if (!msgrspObj.isNull("bankName")) {// 银行名称
						bankName = msgrspObj.getString("bankName");
					}
					if (!msgrspObj.isNull("cardName")) {// 卡名称
						cardName = msgrspObj.getString("cardName");
					}
					if (!msgrspObj.isNull("cardType")) {// 卡类型
						cardType = msgrspObj.getString("cardType");
					}
					if (!msgrspObj.isNull("mobilePhone")) {// 预留手机号
						mobilePhone = msgrspObj.getString("mobilePhone");
					} else {
						/** 如果不是指定银行 强制客户填写手机号*/
						if(bankName != null && !bankName.contains("兰州银行")){
							// When no reserved phone came back and bankName doesn't contain the
							// bank name literal above, the Bundle's "flag" becomes "1" while the
							// field keeps its parsed value.
							bundle.putString("flag", "1");
						}
					}
					bundle.putString("cardNo", cardNo);// 卡号
					bundle.putString("bankName", bankName);// 银行名称
					bundle.putString("cardName", cardName);// 卡名称
					bundle.putString("cardType", cardType);// 卡类型
					bundle.putString("mobilePhone", mobilePhone);// 预留手机号
				}
				/* 解析绑定卡信息 */
				if (!"0".equals(totalrecs)) {// 有绑定卡列表
					// A count of "1" means "memberBankInfoList" is a single object, and any other
					// value except "0" means an array. Example: "3" reads an array and passes each
					// entry to parseJSON.
					if ("1".equals(totalrecs)) {// 如果为一个 解析
						JSONObject cardObj = msgrspObj
								.getJSONObject("memberAccList").getJSONObject(
										"memberBankInfoList");
						parseJSON(cardObj);
					} else { // 大于1个 解析
						JSONArray acclist = msgrspObj.getJSONObject(
								"memberAccList").getJSONArray(
								"memberBankInfoList");
						for (int i = 0; i < acclist.length(); i++) {
							JSONObject cardObj = acclist.getJSONObject(i);
							parseJSON(cardObj);
						}
					}
				}

				Common.list = list;// 卡集合
				// The full card list is shared through static Common fields, and
				// Utils.getOneselfSavings derives a second list from it.
				Common.oSSList = Utils.getOneselfSavings(list);// 本银行卡集合
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @function 解析
	 * @param cardObj
	 */
	protected void parseJSON(JSONObject cardObj) {
		try {
			String expired = "";
			String cvn2 = "";
			// The field is reset per card, so a card without "mobile" does not inherit the
			// previous card's number.
			mobile = null;
			String cardName = "";
			BankCardEntity entity = new BankCardEntity();// 卡实体类
			if (!cardObj.isNull("bankName")) {// 银行名称
				// This writes the shared field, so after a list is parsed bankName holds the last
				// card's value.
				bankName = cardObj.getString("bankName");
			} else {
				bankName = "**银行";
			}
			if (!cardObj.isNull("cardName")) {// 卡名称
				cardName = cardObj.getString("cardName");
			}
			// "memberAccRes" and its unguarded keys are required, so a missing one throws and this
			// card is skipped without being added.
			memberaccObj = cardObj.getJSONObject("memberAccRes");
			String cardtype = memberaccObj.getString("cardtype");// 卡类型
			int seqid = memberaccObj.getInt("seqid");// 绑卡ID
			if (!memberaccObj.isNull("expired")) {// 有效期
				expired = memberaccObj.getString("expired");
			}
			String isdefault = memberaccObj.getString("isdefault");// 是否默认卡
			String status = memberaccObj.getString("status");// 是否临时绑定卡
			String idtype = memberaccObj.getString("idtype");// 证件类型
			int memberno = memberaccObj.getInt("memberno");// 会员信息
			String isquickpay = memberaccObj.getString("isquickpay");// 是否快捷卡
			String openbankno = memberaccObj.getString("openbankno");// 开户行 联行号
			String accountno = memberaccObj.getString("accountno");// 卡号
			if (!memberaccObj.isNull("cvn2")) {// cvn2
				cvn2 = memberaccObj.getString("cvn2");
			}
			if (!memberaccObj.isNull("mobile")) {// 手机号码
				mobile = memberaccObj.getString("mobile");
			}
			String bankcode = memberaccObj.getString("bankcode");// 银行号
			String acctype = memberaccObj.getString("acctype");// 账户类型

			/* 判断是不是支持银联卡显示 */
			if (unionFleg || !"1".equals(acctype)) {
				entity.setCardName(cardName);
				entity.setBankName(bankName);
				entity.setCardtype(cardtype);
				entity.setSeqid(seqid);// 记录绑定卡ID
				entity.setExpired(expired);
				entity.setIsdefault(isdefault);
				entity.setStatus(status);
				entity.setIdtype(idtype);
				entity.setMemberno(memberno);
				entity.setIsquickpay(isquickpay);
				entity.setOpenbankno(openbankno);// 开户行
				entity.setAccountno(accountno);// 卡号
				entity.setCvn2(cvn2);
				entity.setBankcode(bankcode);
				entity.setAcctype(acctype);
				entity.setMobile(mobile);// 手机号
				list.add(entity);// 卡值数组
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
}
