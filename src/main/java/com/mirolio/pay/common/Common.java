/*
 * Holds process-wide static state for the payment screens: result codes for screens that return a
 * result, fixed endpoint prefixes for test and production, shared card and points lists, and the
 * interface numbers used for requests. The interface number fields are plain static ints, so they
 * read 0 until setUrlState assigns them. setUrlState must therefore run before any code reads
 * those numbers. Every field here except the final strings is public and mutable, so any writer
 * changes what every other reader in the process sees.
 */
package com.mirolio.pay.common;

import com.mirolio.pay.entity.BankCardEntity;

import java.util.ArrayList;

public class Common{

    /**
     * Each result code in this group has a different value (590, 600, 610, 601, 701, 710,
     * 800–803), so a result handler can tell which screen returned; a new code must not reuse one
     * of these.
     */
    public static int POPUPPWDDETAILS = 590;//密码集中输入界面返回标识
    public static int POPUPSELECTPAYWAYTOADDBANKCARD = 600;//选择充值方式界面返回标识
    public static int POPUPSELECTPAYWAYTOADDBANKCARDNUMBER = 610;//选择充值方式添加银行卡后，输入银行卡号界面返回标识
    public static int ACTIVITY_FOR_RESULT_CODE_RESULT= 601;//选择充值方式界面添加银行方式，输入了银行卡号后，返回标识
    public static int OTHERBANKCARD = 701;//切换其他银行卡页面返回标识

    public static int ACTIVITY_FOR_RESULT_OTHER_BANKCARD = 710;//选择充值方式界面切换其他银行方式，选择某个银行卡后，返回标识
    public static int ACTIVITY_FOR_RESULT_INTEGRAL_PAY = 800;//积分充值页面调用积分列表返回标识
    public static int ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT = 801;//积分充值选择了某一个积分后，返回标识
    public static int ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY = 802;//积分支付
    public static int ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY = 803;//现金支付




    /**
     * 常量预留地址。测试和生产环境的地址
     */
	private static final String HTTPIPS_EMALL = "https://emall.bank.example/"; // 生产地址
	private static final String HTTPIP_TEST = "http://etest.bank.example:18085/"; // 测试底座地址

    /**
     * The test and production prefixes share the same path suffix and differ only in the host
     * part, so a change to the path has to be made in both.
     */
    public static final String HTTP_URL_TEST = HTTPIP_TEST + "emallapp/ESB/UXUNDBF/UXUNJFYFRONT/"; // 新测试地址

	public static final String HTTP_URL_EMALLAPP = HTTPIPS_EMALL
			+ "emallapp/ESB/UXUNDBF/UXUNJFYFRONT/"; // 新接口生产地址
    /**
     * Both lists are declared in one statement and start as null; nothing in this class creates or
     * fills them, so readers must handle null.
     */
    public static ArrayList<BankCardEntity> list,oSSList;//list银行卡列表，oSSList积分列表
    public static String TESTPAYAPI = ""; // 测试证实接口地址
    public static boolean IsTestInLan = false; // 是否是程序内部测试

    //接口编号，由setUrlState按模式设置
    public static int  GETNUMBERNO; // 获取订单接口
    public static int  PAYNUMBERNO; // 支付接口
    public static int  SENDCODENO;	// 发送验证码接口
    public static int  UPPORDERNO;  // 修改交易支付结果
    public static int  BALANCEBYTRANS;  // 余额查询接口
    public static int  CHECKMEMBERANDBIND; // 全国会员检测+绑定会员关系
    public static int  MEMBERREGSANDBIND; // 办卡+绑定会员关系
    public static int  UPDATEMEMBERINFO; // 办卡信息完善
    public static int  CHECKLOGINPWD; // 验证用户登录密码接口
    public static int  ADDMEMBERACCCARD; // 全国会员账户办卡
    public static int  VALIDATECARDINFO; // 银联在线卡信息校验
    public static int  OPENANDCONSUMETOKEN; // 银联开卡并消费鉴权绑卡
    public static int  OPENCARDTOKEN; // 银联用户普通账户开卡并支付
    public static int  CONSUMETOKEN; // 银联支付接口
    public static int  GETSMSTOKEN; // 获取交易短信接口
    public static int  QUERYOPENTOKEN; // 银联用户普通账户开卡状态查询
    public static int  QUERYTRANSSTATUS; // 银联交易状态查询接口
    public static int  CROSSMEMBERCHECK; // 跨省会员验证接口
    public static int  GETPASSWORDKEYSTR; // 获取加密控件密钥串
    public static int  QUERYCARDTYPE;	//银行账户查询（卡bin+卡类型）
    public static int  QUERYUNIONPOINTS;	//查询联合积分账户列表
    public static int  SENDPHONECODE;	//发送手机验证码
    public static int  ADDUNIONPOINTACC;	//新增联合积分账户
    public static int  QUERYTGCUSTLIST;	//查询用户线下托管的账户列表
    public static int  POINTCHARGE;	//积分充值
    public static int  VALIDATEPHONENO;  //验证手机号


	public static String CHECK_PWD_URL_HTML = ""; // 验证密码
	public static String SET_PWD_URL_HTML = ""; // 设置密码
	public static String BANKNAME_LONGIN_URL_HTML = ""; // 其他平台银行卡登录界面
	public static String ADD_BANK_CARD_URL_HTML = ""; // 添加银行卡

	public static String GET_BUNDLE = "bundle"; // 获取返回的参数
	public static final String SP_DATA_URLNAME = "uxUrlPreference"; // 存储打loading的编辑对象


	public static String APPID = "YOUR_WECHAT_APP_ID"; // 微信支付的appId

	//软键盘加密需要的加密密钥和向量，传递是传递的是加密后的字符串
	public static String iv = "";
	/**
	 * These static iv and SecretKey values are one pair for the whole process, separate from the
	 * per-instance fields of the same names in UserParam.
	 */
	public static String SecretKey = "";

	/**
	 * 按模式设置接口编号，"00"为测试，其他为生产
	 */
	public static void setUrlState(String modeType){
		// The constant is on the left, so a null modeType does not throw; it fails the test and
		// takes the production branch.
		if ("00".equals(modeType)) {
			// Both branches assign IsTestInLan and every interface number, so calling setUrlState
			// again with the other mode switches everything over and leaves no values from the
			// earlier mode.
			Common.IsTestInLan = true;
			Common.GETNUMBERNO=104; // 获取订单接口
			Common.PAYNUMBERNO=105; // 支付接口
			Common.SENDCODENO=106;	// 发送验证码接口
			Common.UPPORDERNO=107;  // 修改交易支付结果
			Common.BALANCEBYTRANS=99;  // 余额查询接口
			Common.CHECKMEMBERANDBIND=100; // 全国会员检测+绑定会员关系
			Common.MEMBERREGSANDBIND=101; // 办卡+绑定会员关系
			Common.UPDATEMEMBERINFO=102; // 办卡信息完善
			Common.CHECKLOGINPWD=108; // 验证用户登录密码接口
			Common.ADDMEMBERACCCARD=103; // 全国会员账户办卡
			Common.VALIDATECARDINFO=109; // 银联在线卡信息校验
			Common.OPENANDCONSUMETOKEN=111; // 银联开卡并消费鉴权绑卡
			Common.OPENCARDTOKEN=112; // 银联用户普通账户开卡并支付
			Common.CONSUMETOKEN=113; // 银联支付接口
			Common.GETSMSTOKEN=114; // 获取交易短信接口
			Common.QUERYOPENTOKEN=115; // 银联用户普通账户开卡状态查询
			Common.QUERYTRANSSTATUS=116; // 银联交易状态查询接口
			Common.CROSSMEMBERCHECK=117; // 跨省会员验证接口
			Common.GETPASSWORDKEYSTR=119; // 获取加密控件密钥串
            // The unqualified names refer to the same static fields as the Common-qualified ones
            // above; these seven values are identical in both branches, e.g. QUERYCARDTYPE is 149
            // in either mode.
            QUERYCARDTYPE=149;	//银行账户查询（卡bin+卡类型）
            QUERYUNIONPOINTS=182;	//查询联合积分账户列表
            SENDPHONECODE=180;	//发送手机验证码
            ADDUNIONPOINTACC=181;	//新增联合积分账户
            QUERYTGCUSTLIST=186;	//查询用户线下托管的账户列表
            POINTCHARGE=183;	//积分充值
            VALIDATEPHONENO=189;  //验证手机号
		} else {
			Common.IsTestInLan = false;
			// Example: setUrlState("00") makes GETNUMBERNO 104, while setUrlState("01") or any
			// other value makes it 38.
			Common.GETNUMBERNO=38; // 获取订单接口
			Common.PAYNUMBERNO=39; // 支付接口
			Common.SENDCODENO=40;	// 发送验证码接口
			Common.UPPORDERNO=41;  // 修改交易支付结果
			Common.BALANCEBYTRANS=52;  // 余额查询接口
			Common.CHECKMEMBERANDBIND=79; // 全国会员检测+绑定会员关系
			Common.MEMBERREGSANDBIND=80; // 办卡+绑定会员关系
			Common.UPDATEMEMBERINFO=81; // 办卡信息完善
			Common.CHECKLOGINPWD=83; // 验证用户登录密码接口
			Common.ADDMEMBERACCCARD=96; // 全国会员账户办卡
			// A number only identifies an interface within the chosen mode: 105 is
			// VALIDATECARDINFO here but PAYNUMBERNO in the test branch.
			Common.VALIDATECARDINFO=105; // 银联在线卡信息校验
			Common.OPENANDCONSUMETOKEN=120; // 银联开卡并消费鉴权绑卡
			Common.OPENCARDTOKEN=121; // 银联用户普通账户开卡并支付
			Common.CONSUMETOKEN=122; // 银联支付接口
			Common.GETSMSTOKEN=123; // 获取交易短信接口
			Common.QUERYOPENTOKEN=124; // 银联用户普通账户开卡状态查询
			Common.QUERYTRANSSTATUS=125; // 银联交易状态查询
            Common.CROSSMEMBERCHECK=126; // 跨省会员验证接口
            // Likewise, 116 is GETPASSWORDKEYSTR in production but QUERYTRANSSTATUS in the test
            // branch.
            GETPASSWORDKEYSTR=116; // 获取加密控件密钥串
            QUERYCARDTYPE=149;	//银行账户查询（卡bin+卡类型）
            QUERYUNIONPOINTS=182;	//查询联合积分账户列表
            SENDPHONECODE=180;	//发送手机验证码
            ADDUNIONPOINTACC=181;	//新增联合积分账户
            QUERYTGCUSTLIST=186;	//查询用户线下托管的账户列表
            POINTCHARGE=183;	//积分充值
            VALIDATEPHONENO=189;  //验证手机号
		}
	}

}
