/*
 * Lets a user pay an order with points from a main account and one row from a list of further
 * accounts, either alone or together with card cash or balance picked on another screen. onCreate
 * reads the order from the intent extras into a shared bundle and posts a union-points query. The
 * first account in the reply drives the header and the main field, and the rest become list rows
 * in an adapter. The adapter reports row input and row checkbox changes through the static
 * mHandler as messages 17 and 18. The main field's watcher and checkbox listener check multiples,
 * balances and the order total, using delayed tasks for error toasts and for refilling the other
 * side with what is still owed. The confirm click runs check, checkPrice, isMoneyRight and
 * checkServiceType in turn, writes the union info into the bundle, and then either posts the pay
 * request or opens the password screen.
 */
package com.mirolio.pay.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.adapter.IntegralConvertSelectAdapters;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:  积分账户支付界面
 */
public class PopupPaySelectIntegralModeBhLifeActivity extends Activity implements View.OnClickListener {

    protected static final String TAG = "PopupPaySelectIntegralModeBHLifeActivity";

    private ImageView cancel_img, logoImg;
    private boolean pullDownFlag, pullUpFlag = false, isFooterHeaderFresh = false;
    private LinearLayout exchange_ll, add_ll, selectedCashLay;
    private RelativeLayout integralRl;
    private RelativeLayout moneyRl;
    private RelativeLayout selectCashRLay;
    private CheckBox selectCb;
    private CheckBox selectCash;
    private TextView custNameTv, balanceTv, conversionRoTv, convertTv, orderMsg_tv, orderSum_tv, cashTypeTv, cashTypeTvMoney;
    private EditText integralEt;
    private MyListView typeLv;
    private Button sureBtn;
    /**
     * Every account from the latest successful union-points reply, in reply order. It is replaced
     * on each success and is null before the first one, which is why the cash button checks it
     * before opening the picker.
     */
    private List<IntegralConvertSelectEntitiy> integralTypeList = null;
    private List<IntegralConvertSelectEntitiy> lzIntegralTypeList = new ArrayList<IntegralConvertSelectEntitiy>();
    /**
     * Accounts after the first, backing the list rows; aPosition and the keys of isSelected and
     * edtMap are indexes into it. It is null until setDatas runs and empty when the reply holds a
     * single account.
     */
    private List<IntegralConvertSelectEntitiy> otherIntegralTypeList = null;
    /**
     * entity is overwritten by each parsed reply entry; otherEntity is the row object carried in
     * message 18.
     */
    private IntegralConvertSelectEntitiy entity, otherEntity;
    private IntegralConvertSelectAdapters adapter;

    /**
     * Checked state per list row, rebuilt in setDatas with every row set to false. It is public
     * and static, so every instance of this screen shares it.
     */
    public static Map<Integer, Boolean> isSelected;
    /**
     * Money text per list row: setDatas starts each row at "0.00", message 17 stores the typed
     * amount, and otherAutoShowIntegar stores the filled amount.
     */
    public static Map<Integer, String> edtMap;
    /**
     * integral and aIntegral hold the point counts of the main field and of the chosen row. Many
     * paths pass them to Double.parseDouble, so the text watcher and the toast tasks turn an empty
     * value back into "0". balance is the main account's balance and is first set when the main
     * box is checked.
     */
    private String balance, bodyStr, totalFee, payServiceType, phoneNo, cardNo, checkMemberAndBind,
            isBalance, flag, isGroupPay, isExemptPwd, balanceAvailable, pointAvailable, cardType, bankName,
            integral = "0", aIntegral = "0";//记录两个输入框的积分
    /**
     * lzSelected and otherSelected mark main and other points in use. lzInputValid and otherInputValid mark their inputs as
     * valid. cFlag and acFlag drive auto-fill. cardCashSelected means card cash and balanceSelected means balance.
     */
    private boolean lzSelected = false, otherSelected = false, checkFlag, lzEdited, balanceFleg, cardFleg, integralFleg,
            cFlag, acFlag, otherInputValid = true, lzInputValid = true, cardCashSelected = false, balanceSelected = false, checkPassed, priceCheckPassed, otherEdited;
    /**
     * Taken from message 17 and used only in toast texts.
     */
    private String aRatioPoint = "";//其他积分的倍数基数
    /**
     * Starts at 0, so until a message 18 arrives, every read of the other account uses the first
     * row.
     */
    private int aPosition = 0;//列表位置

    private Bundle bundle;

    /**
     * checkPrice resets both to "0.00" and refills them from the current inputs. isMoneyRight
     * works on local doubles of the same names and leaves these fields alone.
     */
    private String lzMoney = "0.00";//存储主积分输入金额
    private String oMoney = "0.00";//存储其他积分输入金额

    //存储列表item的位置
    List<Integer> uncheckedPositions = new ArrayList<Integer>();

    //存储adapter里面传回来的数据
    private List<Object> mlist = new ArrayList<Object>();

    /**
     * 0 means the main input is not a multiple of ratioPoint, and 1 means it exceeds the balance.
     * lzErrorToastTask picks its text from this value and shows nothing for other values.
     */
    private int errorType = -1;//抛错类型
    /**
     * Same codes as errorType but as text, taken from item 5 of message 17 for the row.
     */
    private String otherErrorType = "-1";//抛错类型

    /**
     * Reset to true at the start of checkServiceType; false makes the confirm click return before
     * any request or screen change.
     */
    private boolean isCheckFlag = true;//选择支付方式的标记

    /**
     * Set only in onActivityResult, together with cardCashSelected; checkServiceType reads its
     * account number for service types 1 and 4.
     */
    private BankCardEntity cashEntity = null;//现金支付

    /**
     * Balance amount returned by the cash picker, kept as text; isCashPay and fmPrompt parse it,
     * and cashCbListener passes it to the adapter.
     */
    private String selectedBal = "0";//选择现金后剩余的金额
    /**
     * True once either cash reply arrives and false again when selectCash is unchecked. It decides
     * whether auto-fill targets soTotalFee or the order total.
     */
    private boolean cashSedState = false;//是否选择现金支付方式
    /**
     * isCashPay reads it: "1" subtracts selectedBal from the order total, "2" leaves nothing for
     * points, and any other value keeps the last mSoTotalFee. cashCbListener also hands it to the
     * adapter.
     */
    private String balanFlag = "-1";//是否使用余额


    /**
     * Amount the points must cover when cash is in use; auto-fill uses it as the remaining sum
     * instead of the order total.
     */
    private double soTotalFee = 0.00;
    /**
     * Order total left for points after cash, set by isCashPay. Example: a total of 50 with flag
     * "1" and a balance of 20 gives 30.
     */
    private double mSoTotalFee = 0.00;//网点积分合并支付时订单金额变化

    /**
     * Built on confirm as custId=points pairs joined by "#". Example: main id A with 1500 points
     * and row id B with 500 gives "A=1500#B=500". It is empty when no points are used.
     */
    private String unionInfo = null;//支付方式为联名积分支付时，联名积分信息
    /**
     * Last multiple base computed by checkRatio; the main toasts show it, so it reflects whichever
     * account was checked last.
     */
    private int ratioPoint;
    //错误提示延时
    static final long TIME = 1500;//请求间隙时间
    //自动计算延时
    static final long COMPUTE_TIME = 1000;//请求间隙时间

    /**
     * Kept from the union-points request so onPause can cancel requests when the screen finishes.
     */
    private AsyncHttpClient client_queryUnionPoints = null;

    @SuppressLint("HandlerLeak")
    public static Handler mHandler;

    //計算框监听
    Runnable lzErrorToastTask;
    /**
     * The two error tasks show a toast 1.5 s after being scheduled, and the two fill tasks refill
     * a field 1 s after. Each scheduling cancels the pending task first, so typing within the
     * delay restarts it.
     */
    Runnable otherErrorToastTask;

    Runnable otherAutoFillTask;
    Runnable lzAutoFillTask;

    /**
     * Set in onCreate to the newest instance of this screen.
     */
    public static PopupPaySelectIntegralModeBhLifeActivity instance = null;

    /**
     * Builds the message handler and the four delayed tasks. onCreate calls it before the points
     * request, so both exist by the time setDatas hands mHandler to the adapter and the watcher
     * schedules tasks.
     */
    @SuppressLint("HandlerLeak")
    public void createHandler() {
        // Created on the main thread in onCreate, so messages and posted tasks run on the UI
        // thread and can touch views directly.
        mHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 17 is sent for input in a row, and obj is a String array of at least
                    // eight items. The row money goes into edtMap, the ratio base and points
                    // replace aRatioPoint and aIntegral, and the error code decides validity.
                    case 17:  //是否开启自动换取金额 此时adapter拿到的相关值并未刷新  不可进行操作 稍微再过一会儿刷新
                        otherEdited = true;
                        String[] ps = (String[]) msg.obj;
                        int index = Integer.parseInt(ps[3]);//记录当前确认输入积分的位置
                        String price = ps[4];//其他输入金额
                        edtMap.put(index, price);//记录当前输入金额
                        String autoTag = ps[7];
                        aRatioPoint = ps[1];
                        aIntegral = ps[2];
                        otherErrorType = ps[5];//接受错误标记 0 为非倍数
                        // Item 0 equal to "-2" flags an error. The toast is scheduled either way,
                        // but only code "0" (not a multiple) marks the row invalid; an
                        // over-balance code keeps it valid.
                        if (ps[0].equals("-2")) {
                            cancelErrorToasts();
                            postOtherErrorToast();
                            if (otherErrorType.equals("0")) {//输入的是非倍数
                                otherInputValid = false;
                            } else {
                                otherInputValid = true;
                            }
                        } else {
                            cancelErrorToasts();
                            otherInputValid = true;
                        }
                        // Cancelling the fill tasks before posting means a burst of keystrokes
                        // yields one main refill, 1 s after the last one.
                        if (ps[6].equals("0") && !"1".equals(autoTag)) {//0 为非选择点 且当前字符不是1  是 1  则不可自动输入
                            cancelAutoFills();
                            postLzAutoFill();
                        }
                        break;
                    // Message 18 is sent when a row box changes. Its obj is a list holding, in
                    // order: the checked map, the row entity, the row points, the row money and
                    // the row position. The handler recomputes soTotalFee, rechecks the main
                    // input, works out whether any row is checked, may refill either field, and
                    // clears the list after reading it.
                    case 18://是否开启自动换取积分
                        mlist = (List<Object>) msg.obj;
                        if (mlist != null && mlist.size() > 0) {
                            Map<Integer, Boolean> checkList = (Map<Integer, Boolean>) mlist.get(0);
                            uncheckedPositions.clear();
                            otherEntity = (IntegralConvertSelectEntitiy) mlist.get(1);
                            aIntegral = (String) mlist.get(2);
                            String fMoney = (String) mlist.get(3);//获取到数组中的其他积分 是否为0  点击确定时需要 不可通过edit获取，此时获取不到
                            aPosition = (Integer) mlist.get(4);

                            // With cash chosen and the main account in use, the points to cover
                            // are the adapter's amount plus mSoTotalFee; otherwise they are the
                            // adapter's amount alone.
                            if (cashSedState) {
                                if (cFlag) {
                                    soTotalFee = adapter.getSoTotalFee() + mSoTotalFee;
                                } else {
                                    soTotalFee = adapter.getSoTotalFee();
                                }

                            } else {
                                soTotalFee = adapter.getSoTotalFee();
                            }
                            // Rechecks the main input now that the row state changed; on failure
                            // it unchecks the row at aPosition.
                            isLzInputIntegar();
                            // Walks keys 0..size-1, the same keys setDatas created, collecting the
                            // unchecked rows.
                            if (checkList != null && checkList.size() > 0) {
                                for (int i = 0; i < checkList.size(); i++) {
                                    if (!checkList.get(i)) {
                                        uncheckedPositions.add(i);
                                    }
                                }
                            }
                            //列表中没有选中项
                            if (uncheckedPositions.size() == checkList.size()) {
                                // Every row unchecked, or an empty map where 0 equals 0, means no
                                // other account is used; acFlag false keeps the row from
                                // auto-filling.
                                uncheckedPositions.clear();
                                otherSelected = false;
                                otherInputValid = true;
                                acFlag = false;
                            } else {
                                uncheckedPositions.clear();
                                otherSelected = true;
                                acFlag = true;
                                if (!adapter.checkRatio(Double.parseDouble(aIntegral), otherIntegralTypeList.get(aPosition).getConsumeValue())) {//判断是否为倍数  其他积分 0.00抛错到这里
                                    otherInputValid = false;
                                } else {//如果不是0 则可正常输入
                                    otherInputValid = true;
                                }
                            }

                            // Overrides the result above: otherInputValid ends up true exactly
                            // when the row money from the message is nonzero. For example, "0.00"
                            // marks the row invalid even if its points were a multiple.
                            if (Double.parseDouble(fMoney) == 0) {
                                otherInputValid = false;
                            } else {
                                otherInputValid = true;
                            }

                            mlist.clear();

                            // Row money is the points divided by the row ratio, to two decimals:
                            // 500 points at consumeValue 100 give "5.00".
                            oMoney = Utils.formatMoney(Arith.div(Double.parseDouble(aIntegral), Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2));//其他金额

                            //其他积分已选中时自动填入其他积分
                            if (acFlag && (!cFlag || Double.parseDouble(aIntegral) == 0.00 || cashSedState)) {
                                // Runs when a row is in use and either the main account is not,
                                // the row holds 0 points, or cash is chosen. A row the user
                                // already filled next to an active main field is left alone.
                                otherAutoShowIntegar();
                            }
                            //主积分已选中时自动填入主积分
                            if (cFlag && (!acFlag || integral.equals("0") || cashSedState)) {
                                // Mirror rule for the main field: it fills when the main account
                                // is in use and either no row is, the main field holds exactly
                                // "0", or cash is chosen.
                                lzAutoShowIntegar();
                            }

                        }

                        break;

                    default:
                        break;
                }


            }
        };
        // Shows the main error picked by errorType, then removes both error tasks, which also
        // drops any pending row toast.
        lzErrorToastTask = new Runnable() {
            public void run() {
                if (integral.equals("")) {
                    integral = "0";
                }
                if (errorType == 0) {
                    Utils.showToast(getApplicationContext(), "输入积分必须是" + ratioPoint + "的倍数", Toast.LENGTH_LONG);
                } else if (errorType == 1) {
                    Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
                }
                cancelErrorToasts();
            }
        };
        // Row counterpart of the task above. It reads otherErrorType and aRatioPoint when it
        // fires, so it shows the values current at that moment.
        otherErrorToastTask = new Runnable() {
            public void run() {
                if (aIntegral.equals("")) {
                    aIntegral = "0";
                }
                if (otherErrorType.equals("0")) {
                    Utils.showToast(getApplicationContext(), "输入积分必须是" + aRatioPoint + "的倍数", Toast.LENGTH_LONG);
                } else if (otherErrorType.equals("1")) {
                    Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
                }
                cancelErrorToasts();
            }
        };

        // Both fill tasks act only when the main account and a row are both in use; either way
        // they then clear both pending fills.
        otherAutoFillTask = new Runnable() {
            public void run() {
                if (lzSelected && otherSelected) {
                    otherAutoShowIntegar();
                }
                cancelAutoFills();
            }
        };

        lzAutoFillTask = new Runnable() {
            public void run() {
                if (lzSelected && otherSelected) {
                    lzAutoShowIntegar();
                }
                cancelAutoFills();
            }
        };

    }

    /**
     * removeCallbacks drops every pending post of each task, so posting after it keeps at most one
     * of each in the queue.
     */
    public void cancelErrorToasts() {
        mHandler.removeCallbacks(lzErrorToastTask);

        mHandler.removeCallbacks(otherErrorToastTask);

    }

    public void cancelAutoFills() {
        mHandler.removeCallbacks(otherAutoFillTask);

        mHandler.removeCallbacks(lzAutoFillTask);

    }

    /**
     * Callers cancel first, because postDelayed by itself would queue another copy next to a
     * pending one.
     */
    public void postLzErrorToast() {//延时提示主积分输入错误
        mHandler.postDelayed(lzErrorToastTask, TIME);

    }

    public void postOtherErrorToast() {//延时提示其他积分输入错误
        mHandler.postDelayed(otherErrorToastTask, TIME);

    }

    public void postOtherAutoFill() {//延时自动计算其他积分
        mHandler.postDelayed(otherAutoFillTask, COMPUTE_TIME);

    }

    public void postLzAutoFill() {//延时自动计算主积分
        mHandler.postDelayed(lzAutoFillTask, COMPUTE_TIME);

    }

    /**
     * Stops pending toasts and refills so they cannot fire while paused. When the screen closes it
     * also cancels the requests in flight: the client is the shared one, so that is every pay
     * request; a screen only paused keeps them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cancelErrorToasts();
        cancelAutoFills();

        if (client_queryUnionPoints != null && isFinishing()) {
            System.out.println("========================client_queryTgCustList退出成功！");
            client_queryUnionPoints.cancelAllRequests(true);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The new Bundle is replaced at once by the intent extras. This bundle is then the single
        // carrier that later steps write into and pass to every next screen and request, so all
        // the reads below need the extras to be present.
        bundle = new Bundle();
        bundle = getIntent().getExtras();
        setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_select_integral_mode_bhlife"));

        instance = this;
        Utils.addActivity(this);
        // Must come before the request below, because the reply's setDatas passes mHandler to the
        // adapter.
        createHandler();

        checkFlag = bundle.getBoolean("checkFlag");
        checkMemberAndBind = bundle.getString("checkMemberAndBind");
        phoneNo = bundle.getString("phoneNo");
        // totalFee must be numeric: setViews, isCashPay, auto-fill and every limit check parse it.
        totalFee = bundle.getString("totalFee");
        flag = bundle.getString("flag");
        isBalance = bundle.getString("isBalance");
        bodyStr = bundle.getString("bodyStr");
        isGroupPay = bundle.getString("isGroupPay");
        isExemptPwd = bundle.getString("isExemptPwd");
        balanceFleg = bundle.getBoolean("balanceFleg");
        cardFleg = bundle.getBoolean("cardFleg");
        integralFleg = bundle.getBoolean("integralFleg");
        balanceAvailable = bundle.getString("balanceAvailable");
        pointAvailable = bundle.getString("pointAvailable");

        // Written into the shared bundle so that the screens opened from here receive it.
        bundle.putString("isBind", "001");
        // Tells the screens of points accounts and exchange which points screen to go back to.
        bundle.putBoolean("integralBhLife", true);

        // The reply arrives through QueryUnionPointsHandler after onCreate returns, so setViews
        // has already found the views when setDatas uses them.
        GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
        setViews();
        setListener();
    }

    private String lzIntegralNum, otIntegralNum;//其他输入积分

    /**
     * Finds views by resource name through MResource, fills in the order text and total, and hides
     * the cash summary and points panel until a cash choice or account data arrives.
     */
    private void setViews() {

        cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
        exchange_ll = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_exchange_ll"));
        add_ll = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_add_ll"));
        logoImg = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_logo_iv"));
        custNameTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_name_tv"));
        balanceTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_num_tv"));
        conversionRoTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "conversion_ratio_tv"));
        convertTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_edit_tv"));
        integralEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_edit_et"));
        selectCb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_checkBox_cb"));
        typeLv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_integral_mode_lv"));
        typeLv.setFocusable(false);
        integralRl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl2"));
        sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
        orderMsg_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_ordermsg_tv"));
        orderSum_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_money_tv"));
        moneyRl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_money"));
        selectedCashLay = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "selected_cash_linearlay"));
        selectCash = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "setlect_cash_checkBox"));
        selectCashRLay = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "select_cash_relativelay"));
        cashTypeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_select_cash_tv"));
        cashTypeTvMoney = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_select_cash_tv1"));

        orderMsg_tv.setText("订单信息：" + bodyStr);
        orderSum_tv.setText("￥" + formatMoney(Double.parseDouble(totalFee)));

        // The points panel stays hidden until setDatas shows it, and the cash summary stays hidden
        // until a cash reply comes back.
        selectedCashLay.setVisibility(View.GONE);
        integralRl.setVisibility(View.GONE);
        cancel_img.setOnClickListener(this);
        exchange_ll.setOnClickListener(this);
        add_ll.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
        moneyRl.setOnClickListener(this);
        selectCashRLay.setOnClickListener(this);
        // The cash box gets its listener here; the main box gets its own in setListener.
        selectCash.setOnCheckedChangeListener(cashCbListener);

    }

    /**
     * Formats with two decimals and floors negative amounts at "0.00": -3 gives "0.00" and 12.5
     * gives "12.50".
     */
    private String formatMoney(double strDouble) {
        String strS;
        if (strDouble < 0.00) {
            strS = "0.00";
        } else {
            strS = new DecimalFormat("######0.00").format(strDouble);
        }
        return strS;

    }

    // 数据填充
    private void setDatas() {
        // Shows the panel first. The only caller runs this with at least one account, which the
        // get(0) calls below rely on.
        integralRl.setVisibility(View.VISIBLE);
        if (integralTypeList != null && integralTypeList.size() > 0) {
            IntegralConvertSelectEntitiy selectEntity = integralTypeList.get(0);
            // lzIntegralTypeList only grows, so every call adds one more entry. Index 0 is always
            // the first account received.
            lzIntegralTypeList.add(integralTypeList.get(0));//先将第0项加进去 把所有值都存在 获取接口的时候需要使用
            // Rebuilt on each call from accounts 1..n-1; with a single account it is empty and the
            // list has no rows.
            otherIntegralTypeList = new ArrayList<IntegralConvertSelectEntitiy>();
            for (int i = 1; i < integralTypeList.size(); i++) {
                otherIntegralTypeList.add(integralTypeList.get(i));//第二项起加入其他积分列表
            }
        }
        Utils.setLogoUrl(this, integralTypeList.get(0).getLogo(), logoImg);
        custNameTv.setText(integralTypeList.get(0).getSimpleName());
        balanceTv.setText(integralTypeList.get(0).getBalance() + "积分");
        // Header ratio text; for example, consumeValue "100" reads 100积分=1元.
        conversionRoTv.setText(integralTypeList.get(0).getConsumeValue() + "积分=1元");

        // On first load, this check runs the main box listener before the adapter and the text
        // watcher exist, since both are created below. With no cash and no row active, it marks
        // the main account in use and fills the main field with the points covering the order
        // total, capped by the balance and rounded down to the base.
        selectCb.setChecked(true);

        if (isSelected != null)
            isSelected = null;
        // Keys 0..n-1 match otherIntegralTypeList positions, which the handler's case 18 relies on.
        isSelected = new HashMap<Integer, Boolean>();
        for (int i = 0; i < otherIntegralTypeList.size(); i++) {//按otherIntegralTypeList初始化
            isSelected.put(i, false);
        }

        if (edtMap != null)
            edtMap = null;
        edtMap = new HashMap<Integer, String>();
        for (int i = 0; i < otherIntegralTypeList.size(); i++) {//按otherIntegralTypeList初始化
            edtMap.put(i, "0.00");
        }

        // The adapter gets the row accounts, mHandler and the order total, and reports back
        // through messages 17 and 18.
        adapter = new IntegralConvertSelectAdapters(this, otherIntegralTypeList, mHandler, totalFee);//列表只显示otherIntegralTypeList
        typeLv.setAdapter(adapter);
        typeLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//单选模式
        adapter.setmListView(typeLv);
        // Attached after the fill triggered by setChecked(true) above, so that first fill does not
        // schedule a row fill; later edits and fills do.
        integralEt.addTextChangedListener(new EditChangedListener());//监听主积分输入换算


    }

    //判断是否为倍数
    private boolean checkRatio(double useIg, String consumeValue) {
        // Sets ratioPoint from consumeValue and tests divisibility. "250" gives 25, so 75 passes
        // and 80 fails. "0", or any value under 1, gives 0, and x % 0 is NaN, so every input
        // fails.
        ratioPoint = getMinScrore(Double.parseDouble(consumeValue));
        if (useIg % ratioPoint == 0) {
            return true;
        } else {
            return false;
        }
    }

    //计算最小值
    private static int getMinScrore(double ratio) {
        // Strips trailing factors of ten: 2500 becomes 250 and then 25, and 100 becomes 1. Zero is
        // returned directly, since 0 % 10 is 0 and the loop would never end. A fraction is
        // truncated, so 12.5 gives 12.
        if (ratio != 0) {
            while (ratio % 10 == 0) {
                ratio = ratio / 10;
            }
            return (int) ratio;
        } else {
            return 0;
        }
    }

    /**
     * Registers the main box listener, which sets lzSelected and cFlag and can uncheck its own box
     * when the main input fails a check.
     */
    private void setListener() {
        //选择主积分
        selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking first recomputes mSoTotalFee and then sets soTotalFee. With cash and a
                // row in use it adds the adapter's amount; otherwise it is mSoTotalFee alone,
                // which without cash is the whole order total.
                if (isChecked) {
                    isCashPay();
                    if (cashSedState) {
                        if (acFlag) {
                            soTotalFee = adapter.getSoTotalFee() + mSoTotalFee;
                        } else {
                            soTotalFee = mSoTotalFee;
                        }

                    } else {
                        soTotalFee = mSoTotalFee;
                    }

                    // Checks the row against the main choice. If this unchecks the box, the
                    // unchecked branch runs nested inside this call, and this branch then
                    // continues below.
                    isOtherInputIntegar();
                    if (!"".equals(integral)) {
                        // A non-multiple is rejected unless it is exactly "0". For example,
                        // consumeValue "250" with 60 points gives the multiple-of-25 toast.
                        if (!checkRatio(Double.parseDouble(integral), lzIntegralTypeList.get(0).getConsumeValue()) && !integral.equals("0")) {
                            ratioPoint = getMinScrore(Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()));
                            Utils.showToast(PopupPaySelectIntegralModeBhLifeActivity.this, "输入积分必须是" + ratioPoint + "的倍数", Toast.LENGTH_LONG);
                            // Unchecking from inside this listener re-enters it with isChecked
                            // false. That clears lzSelected and cFlag and writes "0.00" to the field,
                            // and the text change then runs EditChangedListener too. The other
                            // resets below in this listener work the same way.
                            selectCb.setChecked(false);
                        } else if (Double.parseDouble(integral) > Double.parseDouble(lzIntegralTypeList.get(0).getBalance())) {
                            Utils.showToast(PopupPaySelectIntegralModeBhLifeActivity.this, "积分余额不足！", Toast.LENGTH_LONG);
                            selectCb.setChecked(false);
                        } else {//积分金额不能超过订单金额

                            // Converts points to money at two decimals: 1500 points at
                            // consumeValue 100 give 15.00, which a 10.00 order rejects.
                            double money = Arith.div(Double.parseDouble(integral), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
                            if (money > Double.parseDouble(totalFee)) {
                                Utils.showToast(PopupPaySelectIntegralModeBhLifeActivity.this, "输入的积分金额已超过了订单金额！", Toast.LENGTH_LONG);
                                selectCb.setChecked(false);
                            } else {

                                lzSelected = true;//选中
                                cFlag = true;

                                // Only "0" with a zero base can fail here, because every other
                                // non-multiple was rejected above.
                                if (!checkRatio(Double.parseDouble(integral), lzIntegralTypeList.get(0).getConsumeValue())) {//判断是否为倍数
                                    lzInputValid = false;
                                } else {//如果不是0 则可正常输入
                                    lzInputValid = true;
                                }

                                // balance is first set here. The watcher and lzAutoShowIntegar
                                // parse it, and the watcher is attached only after the initial
                                // check in setDatas has run this line.
                                balance = lzIntegralTypeList.get(0).getBalance();

                                // Same fill rules as message 18, applied right after the main
                                // account becomes active.
                                if (cFlag && (!acFlag || integral.equals("0") || cashSedState)) {
                                    lzAutoShowIntegar();
                                }
                                if (acFlag && (!cFlag || Double.parseDouble(aIntegral) == 0.00 || cashSedState)) {
                                    otherAutoShowIntegar();
                                }
                            }

                        }


                    } else {
                        Utils.showToast(PopupPaySelectIntegralModeBhLifeActivity.this, "输入积分不能为空！", Toast.LENGTH_LONG);
                        selectCb.setChecked(false);
                    }

                } else {
                    // setText("0.00") runs the watcher: the leading zero limits the field to one
                    // character and rewrites it to "0", so integral ends up as "0" and the
                    // converted text reads 0.00.
                    lzSelected = false;
                    lzInputValid = true;
                    cFlag = false;
                    integralEt.setText("0.00");
                }
            }
        });
    }

    /**
     * Sets mSoTotalFee to the part of the order that points must cover. Without cash it is the
     * full total. Flag "1" subtracts the chosen balance, floored at 0: 50 with 20 gives 30, and 50
     * with 60 gives 0. Flag "2" gives 0.
     */
    private void isCashPay() {
        if (cashSedState) {
            if (balanFlag.equals("1")) {
                if (Double.parseDouble(selectedBal) >= Double.parseDouble(totalFee)) {
                    mSoTotalFee = 0.00;
                } else {
                    mSoTotalFee = Double.parseDouble(totalFee) - Double.parseDouble(selectedBal);
                }
            } else if (balanFlag.equals("2")) {
                mSoTotalFee = 0.00;
            }

        } else {
            mSoTotalFee = Double.parseDouble(totalFee);
        }
    }

    /**
     * When the main account is in use, checks the main input for multiple, balance and order cap.
     * Each failure shows a toast and unchecks the row at aPosition, not the main box.
     */
    private void isLzInputIntegar() {
        String balance = lzIntegralTypeList.get(0).getBalance();
        if (cFlag) {
            if (checkRatio(Double.parseDouble(integral), lzIntegralTypeList.get(0).getConsumeValue())) {//判断是否为倍数
                if (Double.parseDouble(integral) > Double.parseDouble(lzIntegralTypeList.get(0).getBalance())) {
                    Utils.showToast(getApplicationContext(), "已选项积分余额不足！", Toast.LENGTH_LONG);

                    adapter.setCheckBoxValue(aPosition, false);
                } else {
                    //判断是否超过订单金额
                    if (Double.parseDouble(integral) - Double.parseDouble(balance) <= 0) {
                        double orderAmount = Double.parseDouble(totalFee);
                        // Points worth the whole order: consumeValue 100 and a total of 20 give
                        // 2000, so 2500 points still fail even when within the balance.
                        Double orderPoints = Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()) * orderAmount;
                        if (Double.parseDouble(integral) - orderPoints > 0) {
                            Utils.showToast(this, "已选项积分金额已超过了订单金额!", Toast.LENGTH_LONG);
                            adapter.setCheckBoxValue(aPosition, false);
                        }
                    }
                }
            } else {//这里判断抛错输入时的框内字符是否为倍数
                Utils.showToast(getApplicationContext(), "已选项输入的积分必须是" + ratioPoint + "的倍数", Toast.LENGTH_LONG);
                //打开时复位
                adapter.setCheckBoxValue(aPosition, false);
            }
        }
    }

    /**
     * Row counterpart of isLzInputIntegar for the row at aPosition when a row is in use. Each
     * failure unchecks the main box instead of the row.
     */
    private void isOtherInputIntegar() {

        if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
            String aBalance = otherIntegralTypeList.get(aPosition).getBalance();
            if (acFlag) {//积分框录入时刻 刷新其他 隐藏重置
                if (adapter.checkRatio(Double.parseDouble(aIntegral), otherIntegralTypeList.get(aPosition).getConsumeValue())) {
                    if (Double.parseDouble(aIntegral) > Double.parseDouble(otherIntegralTypeList.get(aPosition).getBalance())) {
                        Utils.showToast(this, "已选项积分余额不足！", Toast.LENGTH_LONG);
                        selectCb.setChecked(false);//直接重置复位
                    } else {
                        //判断是否超过订单金额
                        if (Double.parseDouble(aIntegral) - Double.parseDouble(aBalance) <= 0) {
                            double orderAmount = Double.parseDouble(totalFee);
                            Double orderPoints = Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()) * orderAmount;
                            if (Double.parseDouble(aIntegral) - orderPoints > 0) {//判断是否超过订单金额对应积分
                                Utils.showToast(this, "已选项积分金额已超过了订单金额!", Toast.LENGTH_LONG);
                                selectCb.setChecked(false);//直接重置复位
                            }
                        }
                    }
                } else {//这里判断抛错输入时的框内字符是否为倍数
                    Utils.showToast(getApplicationContext(), "已选项输入的积分必须是" + aRatioPoint + "的倍数", Toast.LENGTH_LONG);
                    //打开时复位
                    selectCb.setChecked(false);//直接重置复位
                }
            }
        }
    }


    /**
     * Fills the chosen row with the points for what is still owed, capped by the row balance and
     * rounded down to the row's base. It then stores the money in edtMap and hands both values to
     * the adapter.
     */
    private void otherAutoShowIntegar() {

        if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
            String aBalance = otherIntegralTypeList.get(aPosition).getBalance();

            // The main money uses the main ratio. The residue is what the row must cover:
            // soTotalFee with cash, otherwise the total minus the main money when the main account
            // is active, otherwise the whole total. Points already above the row balance skip
            // every branch below.
            double money = Arith.div(Double.parseDouble(integral), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
            double residueIntegral;
            if (cashSedState) {
                residueIntegral = soTotalFee;
            } else {
                if (cFlag) {
                    residueIntegral = Double.parseDouble(totalFee) - money;
                } else {
                    residueIntegral = Double.parseDouble(totalFee);
                }
            }

            //输入积分超过余额时不自动填入
            if (Double.parseDouble(aIntegral) - Double.parseDouble(otherIntegralTypeList.get(aPosition).getBalance()) > 0) {

            } else {
                //按余额与剩余应付金额所需积分比较自动填入
                if (Double.parseDouble(aBalance) - Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()) * residueIntegral == 0) {//换出积分= 余额
                    // In this branch and the short-balance one, the balance itself is filled,
                    // rounded down to the base. With consumeValue 250 the base is 25, so a balance
                    // of 1234 becomes 49 × 25 = 1225 points and 4.9 money.
                    double minScale = IntegralConvertSelectAdapters.getMinScrore(Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()));
                    int bValue = (int) Arith.div(Double.parseDouble(aBalance), minScale, 2);
                    double fIntegar = Arith.round(bValue * minScale, 2);
                    double dMoney = Arith.div(fIntegar, Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2);
                    String iMoney = String.valueOf(dMoney);

                    edtMap.put(aPosition, iMoney);
                    adapter.showIntegarMoney(aPosition, fIntegar, iMoney, residueIntegral);

                } else if (Double.parseDouble(aBalance) - Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()) * residueIntegral > 0) {    // 换出积分< 余额
                    // A larger balance fills the points for the residue: consumeValue 100 and a
                    // residue of 20 fill 2000 points and 20.0.
                    double minScale = IntegralConvertSelectAdapters.getMinScrore(Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()));
                    int bValue = (int) Arith.div(Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()) * residueIntegral, minScale, 2);
                    double fIntegar = Arith.round(bValue * minScale, 2);
                    double dMoney = Arith.div(fIntegar, Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2);
                    String iMoney = String.valueOf(dMoney);

                    edtMap.put(aPosition, iMoney);
                    adapter.showIntegarMoney(aPosition, fIntegar, iMoney, residueIntegral);

                } else if (Double.parseDouble(aBalance) - Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()) * residueIntegral < 0) {    // 换出积分> 余额

                    double minScale = IntegralConvertSelectAdapters.getMinScrore(Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()));
                    int bValue = (int) Arith.div(Double.parseDouble(aBalance), minScale, 2);
                    double fIntegar = Arith.round(bValue * minScale, 2);
                    double dMoney = Arith.div(fIntegar, Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2);
                    String iMoney = String.valueOf(dMoney);

                    edtMap.put(aPosition, iMoney);
                    adapter.showIntegarMoney(aPosition, fIntegar, iMoney, residueIntegral);

                }
            }
        } else {
            // With no rows, nothing is filled and cFlag is cleared.
            cFlag = false;
        }
    }

    /**
     * Fills the main field the way otherAutoShowIntegar fills a row. It uses the balance field
     * captured when the main box was checked and the main base from getMinScrore.
     */
    private void lzAutoShowIntegar() {

        double money = 0.00;//其他钱
        if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
            // The row money is subtracted when a row is active. With no rows, acFlag is cleared,
            // so the whole total (or soTotalFee with cash) is used.
            money = Arith.div(Double.parseDouble(aIntegral), Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2);
        } else {
            acFlag = false;
        }

        double residueIntegral;
        if (cashSedState) {
            residueIntegral = soTotalFee;
        } else {
            if (acFlag) {
                residueIntegral = Double.parseDouble(totalFee) - money;
            } else {
                residueIntegral = Double.parseDouble(totalFee);
            }

        }


        //输入积分超过余额时不自动填入
        if (Double.parseDouble(integral) - Double.parseDouble(lzIntegralTypeList.get(0).getBalance()) > 0) {

        } else {
            //按余额与剩余应付金额所需积分比较自动填入
            if (Double.parseDouble(balance) - Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()) * residueIntegral == 0) {    // 换出积分= 余额
                // Example: consumeValue 100, a total of 30 and row money of 12.5 give a residue of
                // 17.5, which needs 1750 points. A balance of 3000 fills "1750" and 17.5; a
                // balance of 1000 falls to the last branch and fills "1000" and 10.0.
                int minScale = getMinScrore(Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()));
                int bValue = (int) Arith.div(Double.parseDouble(balance), minScale, 2);
                String fIntegar = String.valueOf(bValue * minScale);

                double dMoney = Arith.div(Double.parseDouble(fIntegar), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
                String iMoney = String.valueOf(dMoney);
                // setText fires EditChangedListener once it is attached. For a valid value, the
                // watcher schedules otherAutoFillTask, so a main fill can lead to a row fill a
                // second later when both are active.
                integralEt.setText(fIntegar);
                convertTv.setText("积分=" + iMoney + "元");
                // integral is read back from the field after the watcher has run, which keeps the
                // two in step.
                integral = integralEt.getText().toString().trim();

            } else if (Double.parseDouble(balance) - Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()) * residueIntegral > 0) {    // 换出积分< 余额
                int minScale = getMinScrore(Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()));
                int bValue = (int) Arith.div(Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()) * residueIntegral, minScale, 2);
                String fIntegar = String.valueOf(bValue * minScale);

                double dMoney = Arith.div(Double.parseDouble(fIntegar), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
                String iMoney = String.valueOf(dMoney);
                integralEt.setText(fIntegar);
                convertTv.setText("积分=" + iMoney + "元");
                integral = integralEt.getText().toString().trim();

            } else if (Double.parseDouble(balance) - Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()) * residueIntegral < 0) {    // 换出积分> 余额

                int minScale = getMinScrore(Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()));
                int bValue = (int) Arith.div(Double.parseDouble(balance), minScale, 2);
                String fIntegar = String.valueOf(bValue * minScale);

                double dMoney = Arith.div(Double.parseDouble(fIntegar), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
                String iMoney = String.valueOf(dMoney);
                integralEt.setText(fIntegar);
                convertTv.setText("积分=" + iMoney + "元");
                integral = integralEt.getText().toString().trim();

            }
        }
    }

    /**
     * Ignores clicks that Utils.isFastClick flags, and dispatches on the clicked id resolved by
     * name through MResource.
     */
    @Override
    public void onClick(View v) {
        if (!Utils.isFastClick()) {
            if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel")) {
                finish();
            } else if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_checkBox_cb")) {
                // 勾选框的状态由其选中监听处理
            } else if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn")) {
                // Order matters: check sets checkPassed, checkPrice sets priceCheckPassed, and isMoneyRight must
                // pass before the service type and union info are built.
                check(); //检查是否符合支付时的条件
                if (checkPassed) {//选择了支付方式
                    checkPrice();
                    if (priceCheckPassed) {
                        if (isMoneyRight()) {
                            // payType "0001" is written only for card cash; otherwise the bundle
                            // keeps whatever value it already had.
                            if (cardCashSelected) {
                                bundle.putString("payType", "0001");
                            }
                            checkServiceType();
                            // checkServiceType may refuse the choice with a toast, and nothing is
                            // sent in that case.
                            if (!isCheckFlag) {
                                return;
                            }
                            bundle.putString("payServiceType", payServiceType);
                            String payTotalPoint = "";
                            // payTotalPoint is the total points as a double string: 1500 and 500
                            // give "2000.0", and 1500 alone gives "1500.0".
                            if (lzSelected || otherSelected) {
                                if (lzSelected && otherSelected) {
                                    unionInfo = new StringBuilder().append(lzIntegralTypeList.get(0).getCustId()).append("=").append(integral).append("#").append(otherIntegralTypeList.get(aPosition).getCustId()).append("=").append(aIntegral).toString();
                                    payTotalPoint = String.valueOf(Arith.add(Double.parseDouble(integral), Double.parseDouble(aIntegral)));
                                } else if (lzSelected && !otherSelected) {
                                    unionInfo = new StringBuilder().append(lzIntegralTypeList.get(0).getCustId()).append("=").append(integral).toString();
                                    payTotalPoint = String.valueOf(Double.parseDouble(integral));
                                } else if (!lzSelected && otherSelected) {
                                    unionInfo = new StringBuilder().append(otherIntegralTypeList.get(aPosition).getCustId()).append("=").append(aIntegral).toString();
                                    payTotalPoint = String.valueOf(Double.parseDouble(aIntegral));
                                }
                                bundle.putString("payTotalPoint", payTotalPoint);

                            } else {//没选择转换积分
                                // With no points, payTotalPoint is not written, so any value put
                                // into the bundle earlier stays there.
                                unionInfo = "";
                            }
                            bundle.putString("unionInfo", unionInfo);

                            if (bundle == null) {
                                Utils.promptDialog(this, "您的操作已超时，请重新发起支付！");
                            } else {
                                // Password-free payment sends at once, with empty password fields
                                // and a progress dialog that PlugPayHandler dismisses; otherwise
                                // the password screen receives the bundle.
                                if ("0".equals(isExemptPwd)) {//不输入密码直接支付
                                    bundle.putString("payPassword", "");
                                    bundle.putString("keyId", "");
                                    DownLoadDialog.showMyProgressDialog(this, "百合易付");
                                    GetPlugPayReq(getApplicationContext(), bundle);
                                } else {//跳转密码键盘
                                    Intent intent = new Intent();
                                    intent.setClass(this, PasswordKeyBoard.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            } else if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "integral_account_exchange_ll")) {//积分兑换
                // The exchange and add screens get the same shared bundle, including every flag
                // written into it so far.
                Intent intent = new Intent(this, PopupPaySelectIntegraExchangeListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);//跳转界面

            } else if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "integral_account_add_ll")) {//添加积分账户
                Intent intent = new Intent(this,
                        PopupPaySelectIntegralModeListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);//跳转界面

            } else if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_money")) {//现金支付    这里需要跳转到现金选择界面
                // The cash picker opens only after the accounts have loaded; its reply returns
                // through onActivityResult, which checks the request code.
                if (integralTypeList != null && integralTypeList.size() > 0) {
                    Intent intent = new Intent(this, PopupSelectorPayWayBaiHeActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY);
                } else {
                    Utils.showToast(getApplicationContext(), "加载数据失败！", Toast.LENGTH_LONG);
                }
            } else if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "select_cash_relativelay")) {//现金支付    这里需要跳转到现金选择界面
                // The selected-cash row reopens the same picker, but without the loaded-accounts
                // check.
                Intent intent = new Intent(this, PopupSelectorPayWayBaiHeActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY);
            }
        }
    }

    /**
     * checkServiceType:(判断当前交易的支付业务类型). <br/>
     * 1：现金+积分；2：余额+积分；3：余额；4：现金；5：积分
     */
    protected void checkServiceType() {
        // The tests run in order and the first match wins, so a group pay mixing cash or balance
        // with points is refused before any mixed type is chosen.
        isCheckFlag = true;
        if (!(cardCashSelected || lzSelected || otherSelected || balanceSelected)) {
            Utils.ToastCenter(getApplicationContext(), "请选择支付方式！");
            isCheckFlag = false;

        } else if ("1".equals(isGroupPay)
                && ((cardCashSelected && (lzSelected || otherSelected))
                || (balanceSelected && (lzSelected || otherSelected)))
                ) {
            Utils.ToastCenter(getApplicationContext(), "该笔订单只支持单一支付方式，请选择一种支付方式！");
            isCheckFlag = false;
        } else if (cardCashSelected && (lzSelected || otherSelected)) {// 现金加积分
            // cashEntity is non-null here because onActivityResult sets it together with
            // cardCashSelected.
            cardNo = cashEntity.getAccountno();
            bundle.putString("cardNo", cardNo);
            payServiceType = "1";

        } else if (balanceSelected && (lzSelected || otherSelected)) {// 余额加积分
            payServiceType = "2";
        } else if (balanceSelected) {//使用余额
            payServiceType = "3";
            // Balance alone must cover the order: a total of 50 against 40 available is refused,
            // although payServiceType has already been set to "3".
            if (Double.parseDouble(totalFee) > Double
                    .parseDouble(balanceAvailable)) {
                Utils.ToastCenter(getApplicationContext(), "余额不足，不能完成支付！");
                isCheckFlag = false;
            }
        } else if (cardCashSelected) {//使用现金
            payServiceType = "4";
            cardNo = cashEntity.getAccountno();
            bundle.putString("cardNo", cardNo);
        } else if (lzSelected || otherSelected) {//使用积分
            payServiceType = "5";
        }
    }

    //支付金额
    private boolean isMoneyRight() {
        // Without the cash box checked, the points money must equal the order total exactly. A
        // total of 20 with 15.00 main and 5.00 row passes, 19.00 is too little and 21.00 is too
        // much. With cash checked, it always passes.
        double lzMoney = 0.00, oMoney = 0.00;
        if (lzSelected) {
            // The main amount comes from the field text and the row amount from aIntegral, both to
            // two decimals.
            lzMoney = Arith.div(Double.parseDouble(integralEt.getText().toString()), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
        }
        if (otherSelected) {
            oMoney = Arith.div(Double.parseDouble(aIntegral), Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2);
        }
        //未选择现金支付时，积分金额需等于订单金额
        if (!selectCash.isChecked()) {

            double fMoney = Arith.add(lzMoney, oMoney);
            if (fMoney < Double.parseDouble(totalFee)) {
                Utils.showToast(getApplicationContext(), "选择金额不足以支付订单金额！", Toast.LENGTH_LONG);
                return false;
            } else if (fMoney > Double.parseDouble(totalFee)) {
                Utils.showToast(getApplicationContext(), "消费金额超过订单金额！", Toast.LENGTH_LONG);
                return false;
            }
        }
        return true;
    }

    //判断积分是否超过要购买的额度
    private void checkPrice() {
        // Fails at the first account whose points exceed its balance. Otherwise it sets
        // priceCheckPassed and clears it again if the two amounts together exceed the total, for
        // example 15.00 + 6.00 against 20.00.
        priceCheckPassed = false;
        lzMoney = "0.00";
        oMoney = "0.00";
        if (lzSelected) {//如果积分有效
            // The money uses the field text while the balance check uses integral; the watcher
            // keeps the two equal.
            lzMoney = Utils.formatMoney(Arith.div(Double.parseDouble(integralEt.getText().toString()), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2));
            if (Double.parseDouble(integral) > Double.parseDouble(integralTypeList.get(0).getBalance())) {
                Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
                return;
            }
        }
        if (otherSelected) {
            oMoney = Utils.formatMoney(Arith.div(Double.parseDouble(aIntegral), Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2));
            if (Double.parseDouble(aIntegral) > Double.parseDouble(otherIntegralTypeList.get(aPosition).getBalance())) {
                Utils.showToast(getApplicationContext(), "积分余额不足！", Toast.LENGTH_LONG);
                return;
            }
        }

        priceCheckPassed = true;
        double moneyNum = Arith.add(Double.parseDouble(lzMoney), Double.parseDouble(oMoney));
        if (moneyNum > Double.parseDouble(totalFee)) {
            Utils.showToast(getApplicationContext(), "所消费金额超过订单金额！", Toast.LENGTH_LONG);
            priceCheckPassed = false;
        }
    }

    private void check() {
        // Sets checkPassed, first requiring some payment choice. It then warns about short cash,
        // resets the validity of unused accounts, checks counts when no cash is chosen, and
        // finally reports invalid multiples, main before row.
        checkPassed = true;
        if (!cardCashSelected && !balanceSelected && !lzSelected && !otherSelected) {
            checkPassed = false;
            Utils.showToast(getApplicationContext(), "您还未选择支付方式！", Toast.LENGTH_LONG);
        } else {
            // Only warns with a toast and never clears checkPassed.
            selectedClearingMoney();
            // Unused accounts count as valid, so a stale invalid mark from earlier input cannot
            // block payment.
            if (!lzSelected) {
                lzInputValid = true;
            }

            if (!otherSelected) {
                otherInputValid = true;
            }

            // Counts are checked only without cash; with cash, a zero main or row amount passes
            // this step.
            if (!cashSedState) {
                if (lzSelected) {
                    String lzIntegralNum = integralEt.getText().toString().trim();
                    // Rejects empty input and any leading zero, such as "0" or "05". Counts that
                    // pass go into the bundle for the request.
                    if (TextUtils.isEmpty(lzIntegralNum) || "0".equals(lzIntegralNum) || new StringBuilder().append(lzIntegralNum.charAt(0)).toString().equals("0")) {
                        checkPassed = false;
                        Utils.ToastCenter(getApplicationContext(), "积分数量不能为0或空");
                        return;
                    }
                    bundle.putString("lzIntegralNum", lzIntegralNum);
                }
                // 录入的积分
                //@ 用户录入积分数量
                if (otherSelected) {
                    // The parse also catches zero written as "0.00".
                    if (TextUtils.isEmpty(aIntegral) || "0".equals(aIntegral) || Double.parseDouble(aIntegral) == 0.00) {
                        checkPassed = false;
                        Utils.ToastCenter(getApplicationContext(), "积分数量不能为0");
                        return;
                    }
                    bundle.putString("aIntegral", aIntegral);
                }
            }

            if (!lzInputValid) {
                checkPassed = false;
                Utils.showToast(getApplicationContext(), "输入积分必须是" + ratioPoint + "的倍数", Toast.LENGTH_LONG);
            } else if (!otherInputValid) {
                checkPassed = false;
                Utils.showToast(getApplicationContext(), "输入积分必须是" + aRatioPoint + "的倍数", Toast.LENGTH_LONG);
            }

        }
    }

    /**
     * 请求查询多个联名积分接口
     *
     * @param context
     * @param bundle
     */
    private void GetQueryUnionPointsReqMsg(Context context, Bundle bundle) {
        // Dismissed by the success or failure callbacks.
        DownLoadDialog.showMyProgressDialog(this, "百合易付");
        // Builds the request from the shared bundle and posts it with a 20 s timeout and one retry
        // after 10 s; the reply goes to QueryUnionPointsHandler.
        String entity = GetHeadMsg.GetQueryUnionPointsReqMsg("unionPointReqMsg", bundle, this).toString();

        try {
            client_queryUnionPoints = AsyncHttpUtils.getHttpClient();
            client_queryUnionPoints.setTimeout(20 * 1000);
            client_queryUnionPoints
                    .setMaxRetriesAndTimeout(1, 10 * 1000);
            AsyncHttpUtils.post(context, entity, QueryUnionPointsHandler, Common.QUERYUNIONPOINTS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the union-points reply. Failures show an error dialog and close the progress dialog;
     * success parses the accounts and calls setDatas.
     */
    JsonHttpResponseHandler QueryUnionPointsHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析获取积分兑换列表请求报文返回报文" + errorResponse, throwable.toString());
            Utils.ErrorClossDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
            Utils.ErrorClossDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            System.out.println("========onFinish");
            Log.i("info", "onFinish");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // The reply is decrypted first. The account data sits under unionPointRspMsg and then
            // msgrsp, and retcode "0000" is the only code that loads accounts.
            String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("TAG", "获取积分兑换列表请求报文返回报文：" + decryptStr);
            try {
                DownLoadDialog.dismissProgressDialog();
                JSONObject json = new JSONObject(decryptStr);
                JSONObject responseMsg = json
                        .getJSONObject("unionPointRspMsg");
                JSONObject body = responseMsg.getJSONObject("msgrsp");

                String retcode = body.getString("retcode");
                String retshow = body.getString("retshow");

                if ("0000".equals(retcode)) {
                    Object unionpointsObj = body.get("unionpoints");
                    // Declared once outside the loop, so an entry lacking a key keeps the previous
                    // entry's value, and the first entry's missing keys stay null.
                    String custName = null;
                    String pointBalance = null;
                    String feesRate = null;
                    String custId = null;
                    String custNo = null;
                    String logo = null;
                    String custType = null;
                    String consumeValue = null;
                    String pointsType = null;
                    String simpleName = null;
                    // A fresh list each time, so a repeated reply replaces the accounts rather
                    // than adding to them; lzIntegralTypeList still grows in setDatas.
                    integralTypeList = new ArrayList<IntegralConvertSelectEntitiy>();
                    // unionpoints may be an array or a single object, and both build the same
                    // entries. get throws JSONException when the key is absent, which the catch
                    // below turns into a hidden panel.
                    if (unionpointsObj instanceof JSONArray) {
                        JSONArray unionpointsArray = body
                                .getJSONArray("unionpoints");

                        for (int i = 0; i < unionpointsArray.length(); i++) {
                            JSONObject objs = unionpointsArray.getJSONObject(i);
                            if (!objs.isNull("custName")) {
                                custName = objs.getString("custName");
                            }
                            if (!objs.isNull("balance")) {
                                pointBalance = objs.getString("balance");
                            }
                            if (!objs.isNull("feesrate")) {
                                feesRate = objs.getString("feesrate");
                            }
                            if (!objs.isNull("custId")) {
                                custId = objs.getString("custId");
                            }
                            if (!objs.isNull("custNo")) {
                                custNo = objs.getString("custNo");
                            }
                            if (!objs.isNull("logo")) {
                                logo = objs.getString("logo");
                            }
                            if (!objs.isNull("custType")) {
                                custType = objs.getString("custType");
                            }

                            if (!objs.isNull("consumeValue")) {
                                consumeValue = objs.getString("consumeValue");
                            }

                            if (!objs.isNull("pointsType")) {
                                pointsType = objs.getString("pointsType");
                            }
                            if (!objs.isNull("simpleName")) {
                                simpleName = objs.getString("simpleName");
                            }

                            entity = new IntegralConvertSelectEntitiy(
                                    custName, pointBalance, feesRate, custId, custNo,
                                    logo, custType, "", consumeValue,
                                    pointsType, simpleName);


                            integralTypeList.add(entity);
                        }

                    } else {
                        // Any other type leaves the list empty, so setDatas is skipped and the
                        // panel stays hidden.
                        if (unionpointsObj instanceof JSONObject) {
                            JSONObject objs = body.getJSONObject("unionpoints");
                            if (!objs.isNull("custName")) {
                                custName = objs.getString("custName");
                            }
                            if (!objs.isNull("balance")) {
                                pointBalance = objs.getString("balance");
                            }
                            if (!objs.isNull("feesrate")) {
                                feesRate = objs.getString("feesrate");
                            }
                            if (!objs.isNull("custId")) {
                                custId = objs.getString("custId");
                            }
                            if (!objs.isNull("custNo")) {
                                custNo = objs.getString("custNo");
                            }
                            if (!objs.isNull("logo")) {
                                logo = objs.getString("logo");
                            }
                            if (!objs.isNull("custType")) {
                                custType = objs.getString("custType");
                            }

                            if (!objs.isNull("consumeValue")) {
                                consumeValue = objs.getString("consumeValue");
                            }

                            if (!objs.isNull("pointsType")) {
                                pointsType = objs.getString("pointsType");
                            }

                            if (!objs.isNull("simpleName")) {
                                simpleName = objs.getString("simpleName");
                            }

                            entity = new IntegralConvertSelectEntitiy(
                                    custName, pointBalance, feesRate, custId, custNo,
                                    logo, custType, "", consumeValue,
                                    pointsType, simpleName);

                            integralTypeList.add(entity);
                        }
                    }

                    //加载数据
                    if (integralTypeList != null
                            && integralTypeList.size() > 0) {
                        setDatas();
                    }
                } else {
                    // Other codes show the server's retshow text and hide the panel; the progress
                    // dialog was already closed above.
                    Toast.makeText(getApplicationContext(), retshow, 1000)
                            .show();
                    integralRl.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                integralRl.setVisibility(View.GONE);
                e.printStackTrace();
            }

        }

    };

    /**
     * Unchecking clears all cash state and swaps the summary back for the cash button. Both
     * directions then push cashSedState, balanFlag and selectedBal to the adapter, which must
     * exist by then.
     */
    private CompoundButton.OnCheckedChangeListener cashCbListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                cashSedState = false;
                cardCashSelected = false;
                balanceSelected = false;
                selectedCashLay.setVisibility(View.GONE);
                moneyRl.setVisibility(View.VISIBLE);
            }
            adapter.setCashPayState(cashSedState, balanFlag, selectedBal);
        }
    };

    /**
     * Sends the pay request built from the shared bundle, with the same timeout and retry settings
     * as the points query.
     */
    private void GetPlugPayReq(Context context, Bundle bundle) {

        String entity = GetHeadMsg.GetPlugPayReq("plugPayReqMsg", bundle,
                context).toString();
        try {
            AsyncHttpClient client = AsyncHttpUtils.getHttpClient();
            client.setTimeout(20 * 1000);
            client.setMaxRetriesAndTimeout(1, 10 * 1000);
            AsyncHttpUtils.post(context, entity, PlugPayHandler,
                    Common.PAYNUMBERNO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the pay reply. Any failure shows the cancel dialog; on success, retshow goes into
     * the bundle as paymsg and the codes choose the next screen.
     */
    JsonHttpResponseHandler PlugPayHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析付款详情支付返回报文" + errorResponse, throwable.toString());
            Utils.cacelPayDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Utils.cacelPayDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            DownLoadDialog.dismissProgressDialog();
            String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
            try {
                DownLoadDialog.dismissProgressDialog();
                JSONObject json = new JSONObject(decryptStr);
                JSONObject responseMsg = json
                        .getJSONObject("plugPayRspMsg");
                JSONObject body = responseMsg.getJSONObject("msgrsp");

                String retcode = body.getString("retcode");
                String retshow = body.getString("retshow");

                bundle.putString("paymsg", retshow);
                Intent intent = new Intent();


                // The message text is matched before any code. "0000" opens the finish screen with
                // isSuc "1", "7000" with "3", and unlisted codes with "2"; "0870" reopens the
                // password screen.
                if ("非单一订单不能进行混合积分支付".equals(retshow)) {
                    Utils.pwdErrorDialog(PopupPaySelectIntegralModeBhLifeActivity.this, retshow);
                } else if ("0000".equals(retcode)) {
                    if (bundle == null) {
                        Utils.promptDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "您的操作已超时，请重新发起支付！");
                    } else {
                        bundle.putString("isSuc", "1");
                        bundle.putString("title", "支付成功");
                        intent.putExtras(bundle);
                        intent.setClass(PopupPaySelectIntegralModeBhLifeActivity.this,
                                PayFinishActivity.class);
                        startActivity(intent);
                    }
                } else if ("0870".equals(retcode)) {
                    intent.setClass(PopupPaySelectIntegralModeBhLifeActivity.this,
                            PasswordKeyBoard.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if ("01102".equals(retcode)) {
                    Utils.promptDialog(PopupPaySelectIntegralModeBhLifeActivity.this, retshow);
                } else if ("1030".equals(retcode)) {
                    Utils.pwdErrorDialog(PopupPaySelectIntegralModeBhLifeActivity.this, retshow);
                } else if ("0311".equals(retcode)) {//支付密码被锁定
                    Utils.pwdErrorReturnDialog(PopupPaySelectIntegralModeBhLifeActivity.this,
                            "您的支付密码已被锁定，您还可以选择其他付款方式！",
                            bundle);
                } else {
                    if ("7000".equals(retcode)) {
                        if (bundle == null) {
                            Utils.promptDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "您的操作已超时，请重新发起支付！");
                        } else {
                            bundle.putString("isSuc", "3");
                            intent.putExtras(bundle);
                            intent.setClass(PopupPaySelectIntegralModeBhLifeActivity.this,
                                    PayFinishActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        if (bundle == null) {
                            Utils.promptDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "您的操作已超时，请重新发起支付！");
                        } else {
                            bundle.putString("isSuc", "2");
                            intent.putExtras(bundle);
                            intent.setClass(PopupPaySelectIntegralModeBhLifeActivity.this,
                                    PayFinishActivity.class);
                            startActivity(intent);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.cacelPayDialog(PopupPaySelectIntegralModeBhLifeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//另一个界面结束后返回传值
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the cash picker returns with the matching result code and extras; any
        // other result leaves the cash state as it was.
        if (requestCode == Common.ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY
                && resultCode == Common.ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY) {
            if (data != null) {
                Bundle b = data.getExtras();
                // A reply holds either cashEntity, for card cash (cardCashSelected), or selectedBal, for
                // balance (balanceSelected).
                if (b != null && b.containsKey("cashEntity")) {
                    cardCashSelected = true;
                    balanceSelected = false;
                    cashEntity = (BankCardEntity) b.getSerializable("cashEntity");
                    balanFlag = b.getString("balanFlag");
                    String str = cashEntity.getBankName() + "  " + cashEntity.getCardName();
                    // Takes the last four characters of the account number, so an account ending
                    // in 5678 shows 尾号5678; the number needs at least four characters.
                    String result = (cashEntity.getAccountno()).substring(cashEntity.getAccountno().length() - 4, cashEntity.getAccountno().length());
                    selectedCashLay.setVisibility(View.VISIBLE);
                    moneyRl.setVisibility(View.GONE);
                    cashTypeTvMoney.setVisibility(View.GONE);
                    cashTypeTv.setText("使用" + str + " (尾号" + result + ")支付");
                    cashSedState = true;
                    // Android calls cashCbListener only if the box was unchecked, and the listener
                    // then pushes the new cash state to the adapter. mSoTotalFee is recomputed
                    // later, when the main box is next checked.
                    selectCash.setChecked(true);

                } else if (b != null && b.containsKey("selectedBal")) {
                    balanceSelected = true;
                    cardCashSelected = false;
                    selectedBal = b.getString("selectedBal");//所选中的余额
                    balanFlag = b.getString("balanFlag");
                    selectedCashLay.setVisibility(View.VISIBLE);
                    moneyRl.setVisibility(View.GONE);
                    cashTypeTvMoney.setVisibility(View.GONE);
                    cashTypeTv.setText("使用余额支付");
                    cashSedState = true;
                    selectCash.setChecked(true);

                }
            }

        }
    }

    /**
     * Watches the main field: it normalises the text, checks the order cap, the multiple and the
     * balance, updates the money text, and schedules either an error toast or a row refill.
     */
    class EditChangedListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            lzEdited = true;//是否开启抛错
            // An empty field becomes "0", so the parses below never see an empty string.
            integral = s.toString();
            if (integral == null || integral.equals("")) {
                integral = "0";
            }

            // A single character allows up to 12. A longer value starting with zero is cut to one
            // character and rewritten to "0", so "05" or "0.5" becomes "0". That setText re-enters
            // this method, which sees "0" and restores the 12-character limit.
            if (!"".equals(integral) && integral.length() == 1) {
                integralEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            } else if (!"".equals(integral) && new StringBuilder().append(integral.charAt(0)).toString().equals("0")) {
                integralEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                integralEt.setText("0");
            } else {
                integralEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            }

            // Over-order input within the balance returns early. A total of 20 at consumeValue 100
            // allows 2000, so 2100 with 5000 available shows a toast and leaves the money text,
            // lzMoney and validity unchanged.
            if (!"".equals(integral) && integral.length() != 0) {
                //积分金额不能超过订单金额
                if (Double.parseDouble(integral) - Double.parseDouble(balance) <= 0) {
                    Double orderPoints = Double.parseDouble(totalFee) * Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue());
                    if (Double.parseDouble(integral) - orderPoints > 0) {
                        Utils.showToast(PopupPaySelectIntegralModeBhLifeActivity.this, "已选项积分金额已超过了订单金额!", Toast.LENGTH_LONG);
                        return;
                    }
                }

                if (checkRatio(Double.parseDouble(integral), lzIntegralTypeList.get(0).getConsumeValue())) {//判断是否为倍数
                    double money = Arith.div(Double.parseDouble(integral), Double.parseDouble(integralTypeList.get(0).getConsumeValue()), 2);

                    // Above the balance, the money is still shown and the input stays valid; only
                    // the toast follows, 1.5 s later.
                    if (Double.parseDouble(integral) > Double.parseDouble(integralTypeList.get(0).getBalance())) {
                        convertTv.setText("积分=" + Utils.formatMoney(money) + "元");
                        lzMoney = Utils.formatMoney(money);//存储输入值钱

                        // Over balance: delayed toast, but lzInputValid stays true.
                        errorType = 1;
                        cancelErrorToasts();
                        postLzErrorToast();
                        lzInputValid = true;
                    } else {
                        cancelErrorToasts();
                        convertTv.setText("积分=" + Utils.formatMoney(money) + "元");
                        lzMoney = Utils.formatMoney(money);//存储输入值钱

                        lzInputValid = true;
                        cancelAutoFills();
                        // A valid input schedules a row refill 1 s later, restarted by each
                        // keystroke.
                        postOtherAutoFill();
                    }

                } else {

                    // Zero fails checkRatio only with a zero base; it still counts as valid and
                    // still schedules a row refill.
                    if (Double.parseDouble(integral) == 0) {
                        cancelErrorToasts();
                        convertTv.setText("积分=0.00元");
                        lzMoney = "0.00";//存储输入值钱

                        lzInputValid = true;
                        cancelAutoFills();
                        postOtherAutoFill();
                    } else {
                        // A non-multiple shows 0.00 and becomes invalid. For example, with base 25
                        // and 60 points, the toast follows 1.5 s after the last keystroke.
                        errorType = 0;
                        convertTv.setText("积分=0.00元");
                        cancelErrorToasts();
                        postLzErrorToast();

                        lzInputValid = false;
                    }

                }
            } else {
                cancelErrorToasts();
                convertTv.setText("积分=0.00元");
            }


        }

    }

    /**
     * Computes the main and row money from the current counts. Each branch requires cashSedState
     * and calls fmPrompt with the same values, so without cash nothing is checked.
     */
    private void selectedClearingMoney() {
        double mInputMoney = 0.00, oInputMoney = 0.00;
        if (lzIntegralTypeList != null && lzIntegralTypeList.size() > 0) {
            mInputMoney = Arith.div(Double.parseDouble(integral), Double.parseDouble(lzIntegralTypeList.get(0).getConsumeValue()), 2);
        }
        if (otherIntegralTypeList != null && otherIntegralTypeList.size() > 0) {
            oInputMoney = Arith.div(Double.parseDouble(aIntegral), Double.parseDouble(otherIntegralTypeList.get(aPosition).getConsumeValue()), 2);
        }

        if (acFlag && cFlag && cashSedState) {//主积分 & 其他积分 & 现金
            fmPrompt(mInputMoney, oInputMoney);
        } else if (!acFlag && cFlag && cashSedState) {//主积分 & 现金
            fmPrompt(mInputMoney, oInputMoney);
        } else if (acFlag && !cFlag && cashSedState) {//其他积分 & 现金
            fmPrompt(mInputMoney, oInputMoney);
        } else if (!acFlag && !cFlag && cashSedState) {//现金
            fmPrompt(mInputMoney, oInputMoney);
        }
    }

    /**
     * For balance, not card cash, warns when the points money plus the chosen balance falls short
     * of the total: 15 + 10 + 20 against 50 warns. It does not block payment.
     */
    private void fmPrompt(double mInputMoney, double oInputMoney) {
        if (!cardCashSelected) {
            if (mInputMoney + oInputMoney + Double.parseDouble(selectedBal) < Double.parseDouble(totalFee)) {
                Utils.showToast(getApplicationContext(), "选择的金额不足以支付订单金额！", Toast.LENGTH_LONG);
            }
        }

    }
}
