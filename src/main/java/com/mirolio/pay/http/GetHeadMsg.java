/*
 * Builds the JSON request messages the app sends for payment, member, card and points services.
 * Each builder reads most of its inputs from an Android Bundle and fills a body object with a
 * fixed set of keys, some copied from the bundle and some constant. It then passes the body to
 * getHead, which adds a header and nests the pair under the service name. The builders keep no
 * state and make new objects on every call, so they can be called in any order. If a put throws,
 * the builder logs and returns an empty object instead of raising.
 */
package com.mirolio.pay.http;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mirolio.pay.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so concurrent calls from different threads share nothing
 * here.
 */
public class GetHeadMsg {


	//统一 获取基础信息
	//需要自己传值加上getHead来合成完整报文信息

	/**
	 *
	 * @param ordernoList 订单号列表
	 * @param serviceName 服务名
	 * @param bundle 网络请求中附带信息
	 */
	public static JSONObject GetCommonOrderNoReqMsg(String ordernoList, String serviceName, Bundle bundle, Context context){
		// bundle.getString returns null for a missing key, and Android's org.json put with a null
		// value removes the key. So a missing outTradeNo, totalFee or pointRate produces a body
		// without that key, not one with a null entry.
		String outTradeNo = bundle.getString("outTradeNo");
		String totalFee = bundle.getString("totalFee");
		String pointRate = bundle.getString("pointRate");
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			jsonMsg.put("partner", "1234567890");		//机构号
			jsonMsg.put("outTradeNo", outTradeNo);				//商户订单号
			jsonMsg.put("subject", "milk");			//商品名称
			jsonMsg.put("body", "商品描述");					//商品描述
			jsonMsg.put("buyerId", "46911");			//会员编号
			jsonMsg.put("totalFee", totalFee);				//本次消费积分数
			jsonMsg.put("feeType", "1");						//积分类型
			jsonMsg.put("spbillCreateIp", "2");		//终端IP
			jsonMsg.put("timeStart", "");				//交易起始时间
			jsonMsg.put("timeExpire", "");                    //交易结束时间
			jsonMsg.put("attach", "1");//自定义参数
			jsonMsg.put("notifyUrl", "http://www.baidu.com");
			jsonMsg.put("deliveryaddr", "");
			jsonMsg.put("tradeMode", "0001");
			jsonMsg.put("orderFrom", "moble");
			jsonMsg.put("pointRate",pointRate);
			jsonMsg.put("subpartner", "1234567891");
			// The result is keyed by serviceName. For example, "S" yields
			// {"S":{"msghead":{...},"msgreq":jsonMsg}}, so callers must look the payload up by the
			// same service name they passed in.
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			// If a put throws, the empty reqMsg created before the try is what gets logged and
			// returned, so the caller receives {} rather than an exception.
			e.printStackTrace();
		}
		Log.i("TAG", "本行易付流水号请求报文："+reqMsg);
		return reqMsg;
	}

	/**
	 *
	 * @param serviceName 服务名
	 * @param bundle 网络请求中附带信息
	 */
	public static JSONObject GetcheckMemberAndBind(String serviceName,Bundle bundle,Context context){
		// The bundle key platTransNo is sent under the body key plateTransNo (see below). The
		// remaining bundle values keep their own names, apart from pointRate.
		String platTransNo = bundle.getString("platTransNo");
		String phoneNo =bundle.getString("phoneNo");
		String uuid =bundle.getString("uuid");
		String memberNo =bundle.getString("memberNo");
		String pointRate =bundle.getString("pointRate");
		String bindMemberNo =bundle.getString("bindMemberNo");
		String payTypeCode = bundle.getString("payTypeCode");
		String loginTag =bundle.getString("loginTag");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			jsonMsg.put("plateTransNo", platTransNo);		//流水号
			jsonMsg.put("uuid", uuid );				//uuid
			jsonMsg.put("phoneNo", phoneNo);			//手机号
			jsonMsg.put("memberNo", memberNo);					//会员编号
			jsonMsg.put("loginpass", "");			//登录密码
			jsonMsg.put("msgCode", "");				//短信验证码
			jsonMsg.put("oprate", "");
			jsonMsg.put("payType", "");		//转积分方式
			jsonMsg.put("paypass", "");		//支付密码
			jsonMsg.put("pointService", "");						//转积分服务标识
			jsonMsg.put("seqToken", "");                     //行云seqToken
			jsonMsg.put("seqid", "");//行云seqid
			jsonMsg.put("loginTag",loginTag);						//登录方式
			// Here the rate goes out as point_rate, while GetCommonOrderNoReqMsg sends the same
			// bundle value as pointRate. The server-side name must match per service.
			jsonMsg.put("point_rate",pointRate);                                         //支付加点比率
			jsonMsg.put("bindMemberNo",bindMemberNo);                                    //绑定会员号
			jsonMsg.put("payTypeCode", payTypeCode);
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG","测试会员验证请求报文："+reqMsg);
		return reqMsg;
	}

	// 注册新会员接口
	public static JSONObject GetregisterNewMember(String serviceName,Bundle bundle,Context context){
		bundle.getString("loginpass");
		// The phone source is chosen by the value stored under the checkMemberAndBind key. Only
		// the exact string "9997" selects the phoneNo entry; any other value, including a missing
		// one, selects the phone entry.
		String loginTag =bundle.getString("checkMemberAndBind");
		String phoneNo;
		if("9997".equals(loginTag)) {
			phoneNo = bundle.getString("phoneNo");
		}else{
			phoneNo = bundle.getString("phone");
		}
		String paypass = bundle.getString("paypass");
		String msgCode = bundle.getString("msgCode");
		String platTransNo = bundle.getString("platTransNo");
		String seqToken = bundle.getString("seqToken");
		String seqid = bundle.getString("seqid");
		String uuid = bundle.getString("uuid");
		String keyId = bundle.getString("keyId");
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			// loginpass is always sent empty by this builder. Only paypass carries a password
			// value from the bundle.
			jsonMsg.put("loginpass", "");
			jsonMsg.put("paypass", paypass);
			jsonMsg.put("phoneNo",phoneNo);
			jsonMsg.put("plateTransNo", platTransNo);
			jsonMsg.put("msgCode", msgCode);
			jsonMsg.put("seqToken", seqToken);
			// payType and pointService are fixed to "0001" here, whereas GetcheckMemberAndBind
			// sends both as empty strings.
			jsonMsg.put("payType", "0001");
			jsonMsg.put("uuid", uuid);
			jsonMsg.put("pointService",  "0001");
			jsonMsg.put("seqid", seqid);
			// The pwdtype "3" and keyId pair also appears in GetupdateMemberInfo,
			// GetcheckLoginPwd, GetPlugPayReq, GetConsumeReqMsg and GetCrossMemberCheck. keyId is
			// passed through from the bundle unchanged and is not derived here.
			jsonMsg.put("pwdtype", "3");	// 加密类型
			jsonMsg.put("keyId", keyId);//秘钥索引
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "注册新会员："+serviceName);
		return reqMsg;
	}

	//设置支付密码和登录密码
	public static JSONObject GetupdateMemberInfo(String serviceName,Bundle bundle,Context context){
		String loginpass=bundle.getString("loginpass");
		String paypass = bundle.getString("paypass");
		String phoneNo =bundle.getString("phoneNo");
		String keyId = bundle.getString("keyId");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			// Unlike GetregisterNewMember, this body takes loginpass from the bundle.
			// plateTransNo, uuid, seqToken, seqid and the other flags are sent as empty strings
			// rather than read.
			jsonMsg.put("loginpass", loginpass);
			jsonMsg.put("paypass", paypass);
			jsonMsg.put("phoneNo",phoneNo);
			jsonMsg.put("plateTransNo", "");
			jsonMsg.put("msgCode", "");
			jsonMsg.put("oprate", "");
			jsonMsg.put("payType", "");
			jsonMsg.put("uuid", "");
			jsonMsg.put("pointService",  "");
			jsonMsg.put("seqToken", "");
			jsonMsg.put("seqid", "");
			jsonMsg.put("pwdtype", "3");	// 加密类型
			jsonMsg.put("keyId", keyId);//秘钥索引
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "设置密码："+serviceName);
		return reqMsg;
	}


	//登录密码验证
	public static JSONObject GetcheckLoginPwd(String serviceName,Bundle bundle,Context context){
		String loginpass=bundle.getString("loginpass");//loginpass
		String uuid = bundle.getString("uuid");
		String phoneNo =bundle.getString("phoneNo");
		String loginTag =bundle.getString("loginTag");
		String platTransNo =bundle.getString("platTransNo");
		String keyId = bundle.getString("keyId");
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			// A loginTag of "1" puts the password under loginpass. Any other value, null included,
			// puts the same value under paypass. For example, loginTag "2" with loginpass "abc"
			// produces paypass "abc" and no loginpass key.
			if ("1".equals(loginTag))
				jsonMsg.put("loginpass", loginpass);
			else
				jsonMsg.put("paypass", loginpass);
			jsonMsg.put("plateTransNo", platTransNo);
			jsonMsg.put("phoneNo",phoneNo);
			jsonMsg.put("oprate", "");
			jsonMsg.put("uuid", uuid);
			jsonMsg.put("loginTag",loginTag);
			jsonMsg.put("pwdtype", "3");	// 加密类型
			jsonMsg.put("keyId", keyId);//秘钥索引
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "校验登录密码："+serviceName);
		return reqMsg;
	}

	//测试单笔流水查询请求报文
	public static JSONObject GetQurChargeTrans(String serviceName,Bundle bundle,Context context){
		String paytransno = bundle.getString("platTransNo");
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			// The bundle's platTransNo becomes paytransno. systransno is always empty, so only
			// paytransno carries a value for the lookup.
			jsonMsg.put("paytransno", paytransno);
			jsonMsg.put("systransno","");
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "测试单笔流水查询请求报文："+reqMsg);
		return reqMsg;
	}

	//这个接口 获取 秘钥因子
	public static JSONObject GetPasswordKeyReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// The body holds only isLogin "0". Every other field the request carries comes from
			// the header that getHead adds.
			jsonMsg.put("isLogin", "0");
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "获取密码因子请求报文："+reqMsg);
		return  reqMsg;
	}

	//测试银联报文三维流水请求报文
	public static JSONObject GetUPPOrderNoReqMsg(String serviceName,Bundle bundle,Context context){
		String platTransNo= bundle.getString("platTransNo");
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			jsonMsg.put("platTransNo", platTransNo);
			// pushType is the only body value that separates this request from GetPushOrderReqMsg
			// ("0002") and GetAlipayOrderNoReqMsg ("0003"). All three send the same platTransNo
			// key.
			jsonMsg.put("pushType", "0001");		//tag 手机支付银联标志0001
			jsonMsg.put("spbillCreateIp","2");		//终端IP
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "测试银联报文三维流水请求报文："+reqMsg);
		return reqMsg;
	}

	//认证第二步  验证卡号 手机号 姓名 获取验证码请求报文
	public static JSONObject GetCheckCardReqMsg(String serviceName,Bundle bundle,Context context){
		String platTransNo= bundle.getString("platTransNo");
		String seqToken = bundle.getString("seqToken");
		String seqid=bundle.getString("seqid");
		String msgCode = bundle.getString("msgCode");
		String notifyTag = bundle.getString("notifyTag");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			jsonMsg.put("platTransNo", platTransNo);	 	//平台流水号
			// payType and pointService are constants, while platTransNo, seqToken, seqid, msgCode
			// and notifyTag come straight from the bundle. Missing entries simply drop out of the
			// body.
			jsonMsg.put("payType", "0001"); //支付类型 0001：快捷支付
			jsonMsg.put("seqToken", seqToken);	 //行云seqToken
			jsonMsg.put("seqid",seqid);	 //行云seqid
			jsonMsg.put("msgCode", msgCode);
			jsonMsg.put("notifyTag", notifyTag);
			jsonMsg.put("pointService", "0001");			//转积分服务标志

			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "验证卡号 手机号 姓名 " +
				"获取验证码请求报文："+reqMsg);
		return reqMsg;
	}

	//易财宝、行云支付 安全认证-2.1 获取短信验证码请求报文
	public static JSONObject GetSendCodeFlagReqMsg(String serviceName,Bundle bundle,Context context){
		String platTransNo=bundle.getString("platTransNo");//平台内部流水号
		Log.i("TAG", "本行快付用户信息认证请求报文platTransNo："+platTransNo);
		String  idCard =bundle.getString("idCard");//身份证号码
		String  phone=bundle.getString("phone");//银行卡手机号
		// The card number is read from the bankno bundle key and sent as debitCardNo. memberNo is
		// always an empty string in this variant, unlike GetSendCodeReqMsg.
		String  debitCardNo =bundle.getString("bankno");//银行卡号码
		String  name=bundle.getString("name");//银行卡姓名
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try{
			jsonMsg.put("platTransNo", platTransNo);       //平台内部流水号
			jsonMsg.put("token", "");
			jsonMsg.put("memberNo",  "");//会员编号
			jsonMsg.put("cardtype", "0");       //卡类型
			jsonMsg.put("reqWay", "0");// 	0：认证（默认）  1: 支付
			jsonMsg.put("idCard", idCard);					//身份证号码
			jsonMsg.put("phone", phone);		//银行卡手机号
			jsonMsg.put("debitCardNo", debitCardNo);			//银行卡卡号
			jsonMsg.put("name", name);		//银行卡姓名

			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "本行快付用户信息认证请求报文："+serviceName);
		return reqMsg;
	}

	//易财宝、行云支付 安全认证-2.1 获取短信验证码请求报文
	public static JSONObject GetSendCodeReqMsg(String serviceName,Bundle bundle,Context context){
		// getInt returns 0 for a missing key and getBoolean returns false, and the memberNo choice
		// below relies on both defaults.
		int buyerId = bundle.getInt("buyerId");
		String platTransNo=bundle.getString("platTransNo");//平台内部流水号
		Log.i("TAG", "本行快付用户信息认证请求报文platTransNo："+platTransNo);
		String  idCard =bundle.getString("idCard");//身份证号码
		String  phone=bundle.getString("phone");//银行卡手机号
		String  debitCardNo =bundle.getString("bankno");//银行卡号码
		String  name=bundle.getString("name");//银行卡姓名
		boolean loginFlag = bundle.getBoolean("loginFlag");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try{
			jsonMsg.put("platTransNo", platTransNo);       //平台内部流水号
			jsonMsg.put("token", "");
			// memberNo is set only when buyerId is non-zero and loginFlag is false, and it is then
			// a JSON number rather than a string. For example, buyerId 1001 with no loginFlag
			// yields memberNo 1001, while the same buyerId with loginFlag true yields "".
			if(buyerId != 0 && !loginFlag)
				jsonMsg.put("memberNo",  buyerId);//会员编号
			else
				jsonMsg.put("memberNo",  "");
			jsonMsg.put("cardtype", "0");       //卡类型
			jsonMsg.put("reqWay", "0");// 	0：认证（默认）  1: 支付
			jsonMsg.put("idCard", idCard);					//身份证号码
			jsonMsg.put("phone", phone);		//银行卡手机号
			jsonMsg.put("debitCardNo", debitCardNo);			//银行卡卡号
			jsonMsg.put("name", name);		//银行卡姓名

			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "本行快付用户信息认证请求报文："+serviceName);
		return reqMsg;
	}

	//易财宝、行云支付 安全认证-2.2 重新获取短信验证码请求报文
	public static JSONObject GetSendCodeAgainReqMsg(String serviceName,Bundle bundle,Context context){
		int buyerId = bundle.getInt("buyerId");
		String platTransNo=bundle.getString("platTransNo");//平台内部流水号
		Log.i("TAG", "重新获取验证码请求报文platTransNo："+platTransNo);
		String  idCard =bundle.getString("idCard");//身份证号码
		String  phone=bundle.getString("phone");//银行卡手机号
		String  debitCardNo =bundle.getString("bankno");//银行卡号码
		String  name=bundle.getString("name");//银行卡姓名
		String  operate=bundle.getString("operate");
		String  reqWay=bundle.getString("reqWay");
		// The bundle key cardType is sent as cardtype. reqWay and operate also come from the
		// bundle here, whereas GetSendCodeReqMsg fixes reqWay to "0".
		String  cardtype=bundle.getString("cardType");

		boolean validity_flag = bundle.getBoolean("validity_flag");
		String  cvn2=bundle.getString("cvn2");
		String  expired=bundle.getString("expired");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try{
			jsonMsg.put("platTransNo", platTransNo);       //平台内部流水号
			jsonMsg.put("token", "");
			// memberNo is sent unconditionally, so a bundle without buyerId sends 0.
			jsonMsg.put("memberNo",  buyerId);//会员编号
			jsonMsg.put("cardtype", cardtype);       //卡类型
			jsonMsg.put("reqWay", reqWay);// 	0：认证（默认）  1: 支付
			jsonMsg.put("idCard", idCard);					//身份证号码
			jsonMsg.put("phone", phone);		//银行卡手机号
			jsonMsg.put("debitCardNo", debitCardNo);			//银行卡卡号
			jsonMsg.put("name", name);		//银行卡姓名
			jsonMsg.put("operate", operate);

			// idType "01", cvn2 and expired are added only when validity_flag is true. Otherwise
			// the three keys are absent, not empty. GetvalidateCardInfoReqMsg uses the same block.
			if(validity_flag) {
				jsonMsg.put("idType", "01");
				jsonMsg.put("cvn2", cvn2);
				jsonMsg.put("expired", expired);
			}
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "重新获取验证码请求报文："+serviceName);
		return reqMsg;
	}



	//账户积分余额认证请求报文
	public static JSONObject GetByTransReqMsg(String serviceName,Bundle bundle,Context context){
		String platTransNo=bundle.getString("platTransNo");//平台流水号
		Log.i("TAG", "账户积分余额认证请求报文platTransNo："+platTransNo);
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try{
			// The platform number is sent under transNo, not platTransNo, and balOrPoint is the
			// fixed string "3".
			jsonMsg.put("transNo", platTransNo);				//平台流水号
			jsonMsg.put("balOrPoint","3");			//是否是余额或积分支付
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "账户积分余额认证请求报文："+reqMsg);
		return reqMsg;
	}

	//账户余额支付认证请求报文
	public static JSONObject GetPlugPayReqMsg(String serviceName,Bundle bundle,Context context){
		String platTransNo=bundle.getString("platTransNo");//平台流水号
		Log.i("TAG", "账户余额支付认证请求报文platTransNo："+platTransNo);
		bundle.getString("payservice");
		// The password is read from the payPassword bundle key and sent as password. payTotalPoint
		// is passed through as a string.
		String password = bundle.getString("payPassword");
		String payTotalPoint = bundle.getString("payTotalPoint");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try{
			jsonMsg.put("platTransNo", platTransNo); //流水号
			jsonMsg.put("pointService", "0001");				//转积分服务标志
			jsonMsg.put("payTotalPoint",payTotalPoint );			//使用积分
			jsonMsg.put("password",password );			//支付密码
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "账户余额认证请求报文："+serviceName);
		return reqMsg;
	}

	//快捷支付请求报文
	public static JSONObject GetPlugPayReq(String serviceName,Bundle bundle,Context context){
		String platTransNo=bundle.getString("platTransNo");//平台流水号
		int buyerId = bundle.getInt("buyerId");
		String payServiceType=bundle.getString("payServiceType");//是否是余额或积分支付 1绿点 2积分 3易宝快捷 4全时通 5卡惠
		String password = bundle.getString("payPassword");
		String keyId = bundle.getString("keyId");
		// These empty-string defaults keep every key present in the body for pay types that do not
		// read them. A bundle value that turns out null, by contrast, removes the key when it is
		// put.
		String cardNo = "";
		String notifyTag = bundle.getString("notifyTag");
		String msgCode = "";
		String isCheckMsgCode = "";
		String payTotalPoint="";
		String payType = "";
		String unionInfo="";
		// payServiceType must be present and numeric. parseInt runs outside the try, so null or
		// non-numeric text throws NumberFormatException to the caller instead of returning {}.
		switch (Integer.parseInt(payServiceType)){
			// Cases 1 and 4 read cardNo and set isCheckMsgCode "0" with a fixed msgCode. Cases 1,
			// 2 and 5 read payTotalPoint and unionInfo, and only case 4 reads payType. Case 3, and
			// any value outside 1 to 5, leaves all six fields as empty strings; for example, 4
			// sends payTotalPoint "" and the bundle's cardNo.
			case 1://绿点
				cardNo = bundle.getString("cardNo");
				payTotalPoint= bundle.getString("payTotalPoint");
				unionInfo = bundle.getString("unionInfo");
				isCheckMsgCode = "0";
				msgCode = "111111";
				break;
			case 2://积分
				payTotalPoint= bundle.getString("payTotalPoint");
				unionInfo = bundle.getString("unionInfo");
				break;
			case 3://易宝快捷
				break;
			case 4://全时通
				cardNo = bundle.getString("cardNo");
				payType = bundle.getString("payType");
				isCheckMsgCode = "0";
				msgCode = "111111";
				break;
			case 5://卡惠
				payTotalPoint= bundle.getString("payTotalPoint");
				unionInfo = bundle.getString("unionInfo");
				break;
		}
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try{
			jsonMsg.put("platTransNo", platTransNo); //流水号
			jsonMsg.put("pointService", "0001");				//转积分服务标志
			jsonMsg.put("payTotalPoint",payTotalPoint );			//使用积分
			jsonMsg.put("password",password );			//支付密码
			// buyerId goes out as a number, 0 when the bundle lacks it.
			jsonMsg.put("buyerId",buyerId );			//用户号
			jsonMsg.put("payType",payType );
			jsonMsg.put("cardNo",cardNo );
			jsonMsg.put("isCheckMsgCode",isCheckMsgCode );//是否校验验证码 0 不校验
			jsonMsg.put("msgCode",msgCode );//验证码
			jsonMsg.put("notifyTag",notifyTag );//tag 类型
			jsonMsg.put("unionInfo",unionInfo);
			jsonMsg.put("pwdtype", "3");	// 加密类型
			jsonMsg.put("keyId", keyId);//秘钥索引
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "付款详情 支付请求报文："+serviceName);
		return reqMsg;
	}


	//认证第一步   验证用户信息 手机号和姓名 验证成功后 发送验证码请求报文
	public static JSONObject GetvalidateCardInfoReqMsg(String serviceName,Bundle bundle,Context context){
		int buyerId = bundle.getInt("buyerId");
		String name=bundle.getString("name");
		String accountno= bundle.getString("bankno");
		String idno = bundle.getString("idCard");
		String mobile =bundle.getString("phone");
		bundle.getBoolean("loginFlag");
		boolean checkFlag = bundle.getBoolean("checkFlag");
		boolean validity_flag = bundle.getBoolean("validity_flag");
		String cvn2=bundle.getString("cvn2");
		String expired=bundle.getString("expired");
		String cardtype=bundle.getString("cardType");

		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// A false or missing checkFlag sends memberno as ""; true sends buyerId as a number.
			// Note the lowercase key memberno here and in GetmemberAccReqMsg, versus memberNo in
			// most other builders.
			if(!checkFlag)
				jsonMsg.put("memberno", "");                  //会员编号
			else
				jsonMsg.put("memberno", buyerId);                  //会员编号
			if(validity_flag) {
				jsonMsg.put("idType", "01");
				jsonMsg.put("cvn2", cvn2);
				jsonMsg.put("expired", expired);
			}
			jsonMsg.put("name", name);						//银行卡姓名
			jsonMsg.put("accountno", accountno);            //银行卡号码
			jsonMsg.put("idno", idno);					    //身份证号
			jsonMsg.put("mobile", mobile);				    //银行卡预留手机号
			jsonMsg.put("cardtype",cardtype);			    //银行卡类型
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "验证四要素信息请求报文："+serviceName);
		return reqMsg;
	}

	//加挂银行卡请求报文
	public static JSONObject GetmemberAccReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		int buyerId = bundle.getInt("buyerId");//会员编号
		String name=bundle.getString("name");//银行卡姓名
		String accountno= bundle.getString("bankno");//银行卡号码
		String idno = bundle.getString("idCard");//身份证号码
		String mobile =bundle.getString("phone");                    //银行卡预留手机号
		// The SMS code is read from the bundle key code and sent as msgCode. acctype, status,
		// isquickpay and idtype are constants, not inputs.
		String msgCode = bundle.getString("code");                                  //短信验证码
		String seqid = bundle.getString("seqid");                      //行云seqid
		String seqToken = bundle.getString("seqToken");                  //行云seqToken
		String cardtype=bundle.getString("cardType");			    //银行卡类型

		try {
			jsonMsg.put("memberno", buyerId);                  //平台会员号
			jsonMsg.put("name", name);						//银行卡姓名
			jsonMsg.put("accountno", accountno);            //银行卡号码
			jsonMsg.put("idno", idno);					    //身份证号
			jsonMsg.put("mobile", mobile);				    //银行卡预留手机号
			jsonMsg.put("msgCode", msgCode);				    //短信验证码
			jsonMsg.put("seqid", seqid);				    //行云seqid
			jsonMsg.put("seqToken",seqToken);			    //行云seqToken
			jsonMsg.put("acctype",  "0");
			jsonMsg.put("status",  "0");
			jsonMsg.put("cardtype", cardtype);		    	//银行卡类型
			jsonMsg.put("isquickpay", "1");                //是否快捷支付标志
			jsonMsg.put("idtype", "01");				    //证件类型 01：身份证
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "加挂银行卡请求报文："+serviceName);
		return reqMsg;
	}

	//====微信支付
	//获取微信跳转二维码信息请求报文
	public static JSONObject GetPushOrderReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String platTransNo= bundle.getString("platTransNo");//流水号
		Log.i("TAG", "微信支付认证请求报文platTransNo："+platTransNo);
		try {
			jsonMsg.put("platTransNo", platTransNo);			//流水号
			jsonMsg.put("pushType", "0002"); 			//微信跳转二维码标志
			// appid is read from the bundle key appId. wctradeType is fixed to "APP", and the
			// product id and openid are sent empty.
			jsonMsg.put("appid",bundle.getString("appId"));
			jsonMsg.put("wctradeType","APP");//交易类型 JSPAY：JSPAY支付 NATIVE原生 APP APP支付
			jsonMsg.put("wcproductId","");//(商品id，交易类型为NATIVE时必输)
			jsonMsg.put("wcopenid","");//(应用账号身份标识,交易类型为JSPAY时必输)
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "微信支付认证请求报文："+reqMsg);
		return reqMsg;
	}

	//钱包开通无跳转
	public static JSONObject GetOpenAndConsumeReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String platTransNo = bundle.getString("platTransNo");
		String cardNo = bundle.getString("accNo");
		String orderAmount = bundle.getString("totalFee");
		int buyerId = bundle.getInt("buyerId");
		try{
			// platTransNo is sent as orderId and totalFee as txnAmt. txnTime comes from a separate
			// Utils.GetNowDateTime call than the header's trandatetime, so the two stamps are
			// taken at slightly different moments.
			jsonMsg.put("orderId", platTransNo);
			jsonMsg.put("accNo",cardNo);
			jsonMsg.put("txnTime",Utils.GetNowDateTime());
			jsonMsg.put("txnAmt",orderAmount);
			jsonMsg.put("memberNo", buyerId);
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG","获取银联html页面请求报文："+serviceName);
		return reqMsg;
	}

	//无跳转支付消费
	public static JSONObject GetConsumeReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String orderId = bundle.getString("platTransNo");
		// The card number comes from the cardNo bundle key here, whereas GetOpenAndConsumeReqMsg
		// and GetQueryOpenReqMsg read accNo. smsCode and payPassword are passed through unchanged.
		String accNo = bundle.getString("cardNo");
		String txnAmt = bundle.getString("totalFee");
		String smsCode = bundle.getString("smsCode");
		int memberNo = bundle.getInt("buyerId");
		String payPassword = bundle.getString("payPassword");
		String keyId = bundle.getString("keyId");
		try {
			jsonMsg.put("orderId", orderId);
			jsonMsg.put("accNo", accNo);
			jsonMsg.put("txnTime", Utils.GetNowDateTime());
			jsonMsg.put("txnAmt", txnAmt);
			jsonMsg.put("smsCode", smsCode);
			jsonMsg.put("memberNo", memberNo);
			jsonMsg.put("payPassword", payPassword);
			jsonMsg.put("pwdtype", "3");	// 加密类型
			jsonMsg.put("keyId", keyId);//秘钥索引
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG"," 银联无跳支付消费请求报文："+serviceName);
		return reqMsg;
	}

	//银联无跳转查询交易状态请求报文
	public static JSONObject GetQueryTransStatusReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String orderId = bundle.getString("platTransNo");
		try {
			// Only the transaction number is sent, under the snake_case key plat_transno.
			jsonMsg.put("plat_transno", orderId);
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG"," 银联无跳转查询交易状态请求报文："+reqMsg);
		return reqMsg;
	}

	//银联无跳转查询开通状态请求报文
	public static JSONObject GetQueryOpenReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String accNo = bundle.getString("accNo");
		int memberNo = bundle.getInt("buyerId");
		try {
			jsonMsg.put("accNo",accNo);
			jsonMsg.put("memberNo",memberNo);
			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG"," 银联无跳转查询开通状态请求报文："+serviceName);
		return reqMsg;
	}

	//===百合易付相关请求报文

	/**
	 * 百合易付登录认证
	 */
	public static JSONObject GetCrossMemberCheck(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		// The body uses the same keys as GetcheckMemberAndBind, without payTypeCode and with
		// pwdtype and keyId added. The bundle's userName is sent as phoneNo, and loginTag and
		// oprate are fixed to "1".
		String bindMemberCode = bundle.getString("bindMemberNo");
		String platTransNo = bundle.getString("platTransNo");
		String password = bundle.getString("loginpass");
		String userName = bundle.getString("userName");
		int memberNo = bundle.getInt("buyerId");
		String keyId = bundle.getString("keyId");
		try {
			jsonMsg.put("bindMemberNo",bindMemberCode);
			jsonMsg.put("pwdtype", "3");	// 加密类型
			jsonMsg.put("keyId", keyId);//秘钥索引

			jsonMsg.put("loginTag","1");
			jsonMsg.put("loginpass",password);
			jsonMsg.put("memberNo",memberNo);
			jsonMsg.put("msgCode","");
			jsonMsg.put("oprate","1");
			jsonMsg.put("payType","");
			jsonMsg.put("paypass","");
			jsonMsg.put("phoneNo",userName);
			jsonMsg.put("pointService","");
			jsonMsg.put("point_rate","");
			jsonMsg.put("seqToken","");
			jsonMsg.put("seqid","");
			jsonMsg.put("uuid","");
			jsonMsg.put("plateTransNo",platTransNo);

			reqMsg = getHead(jsonMsg,serviceName,context,bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG"," 百合易付登录请求报文："+serviceName);
		return reqMsg;
	}

	/**
	 * 测试卡类型识别
	 */
	public static JSONObject CardInfoReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String accountNo = bundle.getString("accNo");
		try {
			// The bundle key accNo is sent as accountNo.
			jsonMsg.put("accountNo", accountNo);
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG"," 卡类型识别 请求报文："+serviceName);
		return reqMsg;
	}
	/**获取支付宝支付相关参数的请求报文
	 */
	public static JSONObject GetAlipayOrderNoReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String platTransNo = bundle.getString("platTransNo");
		try{
			jsonMsg.put("platTransNo", platTransNo);			//流水号
			jsonMsg.put("pushType", "0003"); 			//支付宝支付标志
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG", "获取支付宝支付相关参数请求报文：" + reqMsg);
		return reqMsg;
	}
	//积分发放

	/**
	 * 积分发放--获取积分兑换列表
	 */
	public static JSONObject GetQueryUnionPointsReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		// memberNo is the int buyerId, 0 when absent. isBind is forwarded as whatever string the
		// bundle holds.
		int memberNo = bundle.getInt("buyerId");
		String phoneNo = bundle.getString("phoneNo");
		String isBind =bundle.getString("isBind");
		try{
			jsonMsg.put("memberNo", memberNo);
			jsonMsg.put("phoneNo", phoneNo);
			jsonMsg.put("isBind",isBind);
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--获取积分兑换列表请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 积分发放--获取短信验证码
	 */
	public static JSONObject GetendPhoneCodeReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		int memberNo = bundle.getInt("buyerId");
		String phoneNo = bundle.getString("phoneNo");
		String memberName = bundle.getString("memberName");
		String idNo = bundle.getString("idNo");
		String uncustId =bundle.getString("uncustId");
		try{
			// Besides the member and phone, this request carries memberName, idNo and uncustId
			// taken directly from the bundle.
			jsonMsg.put("memberNo", memberNo);
			jsonMsg.put("phoneNo", phoneNo);
			jsonMsg.put("memberName",memberName);
			jsonMsg.put("idNo",idNo);
			jsonMsg.put("uncustId",uncustId);
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--获取短信验证码请求报文：" + serviceName);
		return reqMsg;
	}

	/**
	 * 积分发放--绑定积分账户
	 */
	public static JSONObject GetUncustIdReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		int memberNo = bundle.getInt("buyerId");
		String phoneNo = bundle.getString("phoneNo");

		bundle.getString("memberName");
		bundle.getString("idNo");
		String uncustId =bundle.getString("uncustId");
		String msgCode =bundle.getString("msgCode");
		String bindType =bundle.getString("bindType");
		try{
			jsonMsg.put("memberNo", memberNo);
			jsonMsg.put("phoneNo", phoneNo);
			jsonMsg.put("uncustId",uncustId);
			jsonMsg.put("msgCode",msgCode);
			// bindState is fixed to "1", while bindType comes from the bundle. uncustId and
			// msgCode link this request to the one built by GetendPhoneCodeReqMsg.
			jsonMsg.put("bindState","1");
			jsonMsg.put("bindType",bindType);
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--绑定积分账户请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 积分发放--查询兑换商户列表
	 */
	public static JSONObject GetQueryTgCustListReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		int memberNo = bundle.getInt("buyerId");
        String queryflag = bundle.getString("queryflag");
		try{
			jsonMsg.put("memberNo", memberNo);
			// queryflag is forwarded unchanged, and a missing one drops the key.
			jsonMsg.put("queryflag", queryflag);
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--查询兑换商户列表请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 积分发放--积分兑换
	 */
	public static JSONObject GetPointChargeReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		int memberNo = bundle.getInt("buyerId");
		String uncustId =bundle.getString("uncustId");
		String pointsAmount =bundle.getString("pointsAmount");
		bundle.getString("flagType");

		try{
			jsonMsg.put("memberNo", memberNo);
			jsonMsg.put("uncustId", uncustId);
			jsonMsg.put("pointsAmount",pointsAmount);
			// flag is fixed to "1" and chargeAmount to "0". Only pointsAmount and uncustId vary
			// per call.
			jsonMsg.put("flag","1");
			jsonMsg.put("chargeAmount","0");
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch(JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--积分兑换请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 跳转支付时，判断运营商
	 */
	public static JSONObject GetCheckPhoneReqMsg(String serviceName,Bundle bundle,Context context){
		JSONObject jsonMsg = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		String phoneNo = bundle.getString("phoneNo");
		try {
			// Only the phone number is sent in the body.
			jsonMsg.put("phoneNo", phoneNo);
			reqMsg = getHead(jsonMsg, serviceName, context, bundle);
		}catch (JSONException e){
			e.printStackTrace();
		}
		Log.i("TAG","积分联盟支付--判断运营商请求报文："+reqMsg);
		return reqMsg;
	}
	/** 通用请求头：以服务名为键，包装报文头和报文体
	 */
	public static JSONObject getHead(JSONObject jsonMsg,String servicename,Context cx,Bundle bundle){
		bundle.getString("partner");
		String tranchannel = bundle.getString("tranchannel");
		JSONObject msgHead = new JSONObject();                     //报文头
		JSONObject jsonMsgAll = new JSONObject();              //报文=报文头+报文体
		JSONObject reqMsg = new JSONObject();

		try {
			// trandatetime is stamped on each call, so two messages built for the same body differ
			// in their header. signData is filled from Utils.getReqsn, not from any value in the
			// body.
			msgHead.put("trandatetime", Utils.GetNowDateTime());
			// servicename also appears as the outer key at the end, so a reader can find it either
			// way.
			msgHead.put("servicename", servicename);
			msgHead.put("version", "3.0");										//版本号
			msgHead.put("tranchannel",tranchannel);
			msgHead.put("custNo", "12034297");									//渠道商户号CustNo
			msgHead.put("authcode", "1234567890");
			msgHead.put("devno", "android");											//设备
			msgHead.put("reqsn", "2.0#0.0");
			msgHead.put("signData", Utils.getReqsn());
			jsonMsgAll.put("msghead", msgHead);
			jsonMsgAll.put("msgreq", jsonMsg);
			// The result has exactly one top-level key. If any put here throws, the catch leaves
			// reqMsg empty, and the calling builder returns that empty object.
			reqMsg.put(servicename, jsonMsgAll);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reqMsg;
	}
}
