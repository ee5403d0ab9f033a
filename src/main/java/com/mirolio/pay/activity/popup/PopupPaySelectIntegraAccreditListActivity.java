/*
 * Shows a popup list of merchants fetched from the server and opens
 * PopupPayIntegralAccreditActivity for the merchant the user taps. onCreate takes the launching
 * Intent's extras, adds two flags and passes them to GetQueryUnionPointsReqMsg, which builds and
 * posts the query. QueryTgCustListHandler decrypts the reply, turns each merchant record into a
 * TgBusinessEntity in list and calls setDatas to bind the list view. The list and the extras
 * bundle are shared by the request, the response handler and the item click. A tap forwards the
 * same bundle with the chosen entity added.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.IntegralExchangeListAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.TgBusinessEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 弹出付款方式类
 * 选择积分兑换方式列表（可授权商户列表）
 *
 */
public class PopupPaySelectIntegraAccreditListActivity extends Activity {

    protected static final String TAG = "PopupPaySelectIntegraAccreditListActivity";
    //实例化
    public static PopupPaySelectIntegraAccreditListActivity instance;

    //商户列表数据
    private List<TgBusinessEntity> list = null;
    /**
     * Scratch value used while parsing; each merchant built replaces it before being added to
     * list, so after a response it holds the last merchant read.
     */
    private TgBusinessEntity entity;
    //商户列表适配器
    private IntegralExchangeListAdapter adapter;
    private LinearLayout accreditLl;
    private TextView title_tv;
    private MyListView lv;
    /**
     * The launching Intent's extras, not a copy; it feeds the request and, with entityExchange and
     * bindType added, is forwarded on every tap.
     */
    private Bundle bundle;
    private ImageView cancel_img;

    /**
     * Stays null until GetQueryUnionPointsReqMsg assigns it, which is why onPause checks it before
     * cancelling.
     */
    private AsyncHttpClient client_queryTgCustList = null;

    @Override
    protected void onPause() {
        super.onPause();
        // Pending list queries are cancelled when the screen closes. A screen that only pauses
        // (the user leaves briefly, or opens the authorization screen) keeps its query.
        if (client_queryTgCustList != null && isFinishing()) {
            System.out.println("========================client_queryTgCustList退出成功！");
            client_queryTgCustList.cancelAllRequests(true);
        }
    }

    //查询兑换商户列表返回
    JsonHttpResponseHandler QueryTgCustListHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        // Handles an error status with a JSON body: shows the timeout message and closes the
        // progress dialog opened in GetQueryUnionPointsReqMsg.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析查询兑换商户列表报文返回报文" + errorResponse, throwable.toString());
            Utils.ErrorClossDialog(PopupPaySelectIntegraAccreditListActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        // Handles error replies whose body is not JSON in the same way, so either failure shape
        // ends the loading state.
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
            Utils.ErrorClossDialog(PopupPaySelectIntegraAccreditListActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        // Only logs; the progress dialog is closed in onSuccess and onFailure, not here.
        @Override
        public void onFinish() {
            super.onFinish();
            System.out.println("========onFinish");
            Log.i("info", "onFinish");
        }

        // Gets the merchants by decrypting the reply, reading unionPointRspMsg then msgrsp,
        // checking retcode and converting tgcustlist into entities in list.
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // The reply arrives encrypted; decrypt yields the JSON text parsed below.
            String StrJson = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("TAG", "查询兑换商户列表请求报文返回报文：" + StrJson);
            try {
                // Closing the dialog before any parsing means every outcome below, including a
                // JSONException, leaves no spinner on screen.
                DownLoadDialog.dismissProgressDialog();
                JSONObject json = new JSONObject(StrJson);
                JSONObject json_Body = json.getJSONObject("unionPointRspMsg");
                JSONObject jsonObj = json_Body.getJSONObject("msgrsp");
                String retcode = jsonObj.getString("retcode");
                jsonObj.getString("retshow");
                // Only retcode "0000" leads to parsing; any other code goes to the empty-data
                // toast.
                if ("0000".equals(retcode)) {
                    if (!jsonObj.isNull("tgcustlist")) {
                        // tgcustlist is accepted as an array of records or as one bare object; if
                        // it holds another type, such as a string, nothing is added and no message
                        // is shown.
                        Object tgcustlistObjs = jsonObj.get("tgcustlist");
                        String custName = null;
                        String balance = null;
                        String feesrate = null;
                        String custId = null;
                        String custNo = null;
                        String logo = null;
                        String custType = null;
                        String pointsType = null;
                        String exchangeFalg = null;
                        String scale = null;
                        String minPoint = null;
                        String maxPoint = null;
                        String simpleName = null;
                        if (tgcustlistObjs instanceof JSONArray) {
                            JSONArray tgcustlistArray = jsonObj.getJSONArray("tgcustlist");
                            for (int i = 0; i < tgcustlistArray.length(); i++) {
                                JSONObject objs = tgcustlistArray.getJSONObject(i);
                                // Resets every field for each element so a key missing in one
                                // record stays null instead of keeping the previous record's
                                // value; if item 0 has a logo and item 1 lacks it, item 1 gets
                                // null.
                                custName = balance = feesrate = custId = custNo = logo = custType = pointsType = exchangeFalg = scale = minPoint = maxPoint = simpleName = null;
                                // A key that is absent or JSON null is skipped, leaving its field
                                // null.
                                if (!objs.isNull("custName")) {
                                    custName = objs.getString("custName");
                                }
                                if (!objs.isNull("balance")) {
                                    balance = objs.getString("balance");
                                }
                                if (!objs.isNull("feesrate")) {
                                    feesrate = objs.getString("feesrate");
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
                                    objs.getString("consumeValue");
                                }
                                if (!objs.isNull("pointsType")) {
                                    pointsType = objs.getString("pointsType");
                                }
                                if (!objs.isNull("exchangeFalg")) {
                                    exchangeFalg = objs.getString("exchangeFalg");
                                }
                                if (!objs.isNull("scale")) {
                                    scale = objs.getString("scale");
                                }
                                if (!objs.isNull("minPoint")) {
                                    minPoint = objs.getString("minPoint");
                                }
                                if (!objs.isNull("maxPoint")) {
                                    maxPoint = objs.getString("maxPoint");
                                }
                                if (!objs.isNull("simpleName")) {
                                    simpleName = objs.getString("simpleName");
                                }

                                entity = new TgBusinessEntity(custName, balance, feesrate, custId,
                                        custNo, logo, custType, custType, pointsType,
                                        exchangeFalg, scale, minPoint, maxPoint, simpleName);
                                // Entities accumulate in list; if element 2 of 3 is not an object,
                                // getJSONObject throws, the first entity stays, setDatas is
                                // skipped and no toast appears because list is no longer empty.
                                list.add(entity);
                            }
                        } else if (tgcustlistObjs instanceof JSONObject) {
                            // Single-object form: the variables still hold null from their
                            // declarations, so no reset is needed before reading.
                            JSONObject objs = jsonObj.getJSONObject("tgcustlist");
                            if (!objs.isNull("custName")) {
                                custName = objs.getString("custName");
                            }
                            if (!objs.isNull("balance")) {
                                balance = objs.getString("balance");
                            }
                            if (!objs.isNull("feesrate")) {
                                feesrate = objs.getString("feesrate");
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
                                objs.getString("consumeValue");
                            }
                            if (!objs.isNull("pointsType")) {
                                pointsType = objs.getString("pointsType");
                            }
                            if (!objs.isNull("exchangeFalg")) {
                                exchangeFalg = objs.getString("exchangeFalg");
                            }
                            if (!objs.isNull("scale")) {
                                scale = objs.getString("scale");
                            }
                            if (!objs.isNull("minPoint")) {
                                minPoint = objs.getString("minPoint");
                            }
                            if (!objs.isNull("maxPoint")) {
                                maxPoint = objs.getString("maxPoint");
                            }
                            if (!objs.isNull("simpleName")) {
                                simpleName = objs.getString("simpleName");
                            }
                            entity = new TgBusinessEntity(custName, balance, feesrate, custId,
                                    custNo, logo, custType, custType, pointsType, exchangeFalg,
                                    scale, minPoint, maxPoint, simpleName);
                            // The one merchant is appended to list just as an array element would
                            // be.
                            list.add(entity);
                        }
                        // The adapter is created only when at least one merchant was parsed; list
                        // is created in onCreate before the request, so it is not null here.
                        if (list != null && list.size() > 0) {
                            setDatas();
                        }
                    } else {
                        // A success code without tgcustlist shows "no data" only when nothing is
                        // already listed.
                        if (list == null || list.size() == 0) {
                            Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                        }
                    }
                } else {
                    // A non-"0000" retcode is treated like an empty result.
                    if (list == null || list.size() == 0) {
                        Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                    }
                }
            } catch (JSONException e) {
                // A malformed reply also ends in the empty-data toast when list is empty; the
                // dialog was already closed above.
                if (list == null || list.size() == 0) {
                    Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * Order matters: list must exist before the request is posted because the handler appends to
     * it, and setDatas needs lv from setviews, which runs after posting, so this depends on the
     * reply arriving after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource
                .getIdByName(getApplicationContext(), "layout",
                        "activity_popup_pay_select_integral_mode_list"));

        // Keeps a static reference to the current screen and registers it with Utils so other code
        // can reach it.
        instance = this;
        Utils.addActivity(this);

        //得到上个界面的当前的信息
        bundle = new Bundle();
        // Requires extras on the launching Intent; the flags below are written into that same
        // bundle.
        bundle = getIntent().getExtras();

        list = new ArrayList<>();
        // Both flags are set to "000" before GetHeadMsg reads the bundle to build the request.
        bundle.putString("isBind", "000");
        bundle.putString("queryflag", "000");

        GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
        setviews();
        setListener();
    }

    //列表页面初始化
    private void setviews() {
        // Views are found through MResource by resource name instead of generated R ids.
        cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
        accreditLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_add_ll"));
        title_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_title_tv"));
        lv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_integral_mode_list_lv"));

        title_tv.setText("可授权商户");
    }

    private void setListener() {

        // The close icon only finishes the activity; isFinishing then lets onPause cancel a
        // pending query.
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tap opens the authorization screen for the chosen merchant.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while Utils.isFastClick returns true, so a quick double tap
                // starts the next screen only once.
                if (!Utils.isFastClick()) {
                    Intent intent = new Intent(
                            PopupPaySelectIntegraAccreditListActivity.this, PopupPayIntegralAccreditActivity.class);
                    // position indexes list directly. This holds because the adapter is built from
                    // this same list.
                    TgBusinessEntity entityExchange = list.get(position);
                    // Because bundle is reused, each tap overwrites entityExchange and bindType
                    // from the previous tap before forwarding.
                    bundle.putSerializable("entityExchange", entityExchange);
                    bundle.putString("bindType", "1");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Builds a new adapter over the shared list each call, passing false as its third argument.
     */
    protected void setDatas() {
        boolean showBalance = false;
        adapter = new IntegralExchangeListAdapter(this, list, showBalance);
        lv.setAdapter(adapter);
    }

    /**
     * Builds the request from bundle through GetHeadMsg, configures the shared client and posts
     * with interface number QUERYTGCUSTLIST; the result arrives in QueryTgCustListHandler.
     */
    private void GetQueryUnionPointsReqMsg(Context context, Bundle bundle) {
        int interfaceNo = Common.QUERYTGCUSTLIST;
        // The progress dialog stays up until onSuccess or an onFailure overload closes it.
        DownLoadDialog.showMyProgressDialog(this, "示例钱包");
        JSONObject reqMsg = GetHeadMsg.GetQueryTgCustListReqMsg(
                "unionPointReqMsg", bundle, this);
        String body = reqMsg.toString();
        try {
            client_queryTgCustList = AsyncHttpUtils.getHttpClient();
            // Request timeout of 20000 ms.
            client_queryTgCustList.setTimeout(20000);
            // Allows one retry, waiting 10000 ms between attempts.
            client_queryTgCustList.setMaxRetriesAndTimeout(1,
                    10000);
            AsyncHttpUtils.post(context, body, QueryTgCustListHandler, interfaceNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
