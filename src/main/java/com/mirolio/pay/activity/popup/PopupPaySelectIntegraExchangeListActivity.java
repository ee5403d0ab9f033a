/*
 * Fetches a list of exchange merchants from the server, shows it in a popup list, and opens the
 * next page for the merchant the user taps. onCreate takes the launching Intent's extras, adds two
 * flags, and posts a request built from that bundle. QueryTgCustListHandler decrypts the reply,
 * turns each tgcustlist entry into a TgBusinessEntity in list, and binds list to the view through
 * setDatas. An item click passes the chosen entity on in the shared bundle; the add row opens the
 * member-account page with the same bundle. The HTTP client is kept in a field so that onPause can
 * cancel the query when the page closes.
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
 * <p>
 * Description: 选择积分兑换商户
 * </p>
 */
public class PopupPaySelectIntegraExchangeListActivity extends Activity {

    /* 返回按钮 */
    private ImageView cancel_img;

    /* 适配器 */
    private IntegralExchangeListAdapter adapter;

    /**
     * Holds the launching Intent's extras, changed in place and passed on to every page this
     * screen starts.
     */
    private Bundle bundle;

    /**
     * Assigned in setviews; setDatas attaches the adapter to it once the response has been parsed.
     */
    private MyListView lv;

    /* 实体商户 */
    private TgBusinessEntity entity;

    protected static final String TAG = "PopupPaySelectIntegraExchangeListActivity";

    /* 添加联盟商家 */
    private LinearLayout accreditLl;

    private TextView title_tv;

    /**
     * Set to the newest instance in onCreate and not cleared anywhere in this class.
     */
    public static PopupPaySelectIntegraExchangeListActivity instance;

    /* 兑换商户列表 */
    private List<TgBusinessEntity> list = null;

    /**
     * Kept in a field only so that onPause can cancel a request that is still running.
     */
    private AsyncHttpClient client_queryTgCustList = null;

    /**
     * 页面暂停时取消请求
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Closing the page cancels a query still in flight. A page that only pauses (the user
        // leaves briefly, or opens the next page) keeps its query.
        if (null != client_queryTgCustList && isFinishing()) {
            System.out.println("========================" + "client_queryTgCustList退出成功！");
            // Passing true also interrupts requests that are already running, not just queued
            // ones.
            client_queryTgCustList.cancelAllRequests(true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_select_integral_mode_list"));
        // Registers the page with Utils.addActivity so that it can be reached through that shared
        // list.
        instance = this;
        Utils.addActivity(this);
        // 接收页面之间传递的值
        bundle = new Bundle();
        // getExtras() returns null when the Intent has no extras, and the putString calls below
        // need a bundle, so callers must start this page with extras.
        bundle = this.getIntent().getExtras();
        // Created empty before the request is sent; only the success branch of
        // QueryTgCustListHandler adds to it.
        list = new ArrayList<TgBusinessEntity>();
        // Both flags are written before the request body is built from this bundle, so GetHeadMsg
        // sees them; they also travel on to the pages launched from here.
        bundle.putString("isBind", "000");// 设置是否绑定
        bundle.putString("queryflag", "001");
        // The request goes out before setviews; the handler's adapter step then uses lv, which
        // setviews assigns below.
        GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
        setviews();
        setListener();
    }

    /**
     * 初始化控件
     */
    private void setviews() {
        cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(),
            "id", "paymentdetails_popupwindow_cancel"));

        accreditLl=(LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(),
            "id", "integral_account_add_ll"));
        title_tv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(),
            "id", "paymentdetails_popupwindow_title_tv"));

        lv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id",
            "activity_popup_pay_select_integral_mode_list_lv"));
        // The same layout serves other selection popups, so the title and the add row are set
        // here.
        title_tv.setText("联盟成员");
        accreditLl.setVisibility(View.VISIBLE);

    }

    // 设置监听
    private void setListener() {

        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 兑换商户列表监听
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while Utils.isFastClick() returns true, which keeps repeated
                // taps from opening the next page more than once.
                if (!Utils.isFastClick()) {
                    Intent intent = new Intent(PopupPaySelectIntegraExchangeListActivity.this,
                        PopupPaySelectIntegraExchangeActivity.class);
                    // The position maps straight into list, because setDatas builds the adapter on
                    // this same list in the same order.
                    TgBusinessEntity entityExchange = list.get(position);
                    // This bundle is the same object received from the launching Intent, so the
                    // chosen entity stays in it. Later launches, including the add-member page,
                    // carry the last selected entityExchange and the isBind and queryflag
                    // values set in onCreate.
                    bundle.putSerializable("entityExchange", entityExchange);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        
        accreditLl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {//添加联盟积分账户界面
                Intent intent = new Intent(PopupPaySelectIntegraExchangeListActivity.this,
                    PopupPaySelectIntegraAccreditListActivity.class);
                // Reuses the shared bundle, so the add-member page also gets isBind, queryflag and
                // any entity chosen earlier.
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Called from the success branch only when list holds at least one merchant, and passes true
     * for the adapter's showBalance flag.
     */
    protected void setDatas() {
        boolean showBalance = true;
        adapter = new IntegralExchangeListAdapter(PopupPaySelectIntegraExchangeListActivity.this,
            list, showBalance);
        lv.setAdapter(adapter);
    }

    /**
     * The context argument is the application context; it is used only for the post, while the
     * dialog and the body builder take the activity itself.
     */
    private void GetQueryUnionPointsReqMsg(Context context, Bundle bundle) {
        // The progress dialog is closed in onSuccess and in both onFailure overloads.
        DownLoadDialog.showMyProgressDialog(PopupPaySelectIntegraExchangeListActivity.this, "示例钱包");
        // The request is wrapped under the key unionPointReqMsg, and the reply is read back under
        // unionPointRspMsg.
        String body = GetHeadMsg.GetQueryTgCustListReqMsg("unionPointReqMsg", bundle,
            PopupPaySelectIntegraExchangeListActivity.this).toString();
        try {
            client_queryTgCustList = AsyncHttpUtils.getHttpClient();
            // Sets a 20-second request timeout; the next call allows at most one retry, with 10000
            // ms between attempts.
            client_queryTgCustList.setTimeout(20000);
            client_queryTgCustList.setMaxRetriesAndTimeout(1, 10000);
            // The post is asynchronous: the result arrives later through QueryTgCustListHandler,
            // and an exception thrown while sending is only printed, which leaves the progress
            // dialog open.
            AsyncHttpUtils.post(context, body, QueryTgCustListHandler, Common.QUERYTGCUSTLIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询兑换商户列表
     */
    JsonHttpResponseHandler QueryTgCustListHandler = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析查询兑换商户列表报文返回报文" + errorResponse, throwable.toString());
            Utils.ErrorClossDialog(PopupPaySelectIntegraExchangeListActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
            Utils.ErrorClossDialog(PopupPaySelectIntegraExchangeListActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            System.out.println("========onFinish");
            Log.i("info", "onFinish");

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            // The reply body is encrypted; decrypt turns it into the JSON text that is parsed
            // below.
            String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("TAG", "查询兑换商户列表请求报文返回报文：" + decryptStr);

            try {
                // The dialog is closed before parsing, so it also closes when the parsing below
                // throws a JSONException.
                DownLoadDialog.dismissProgressDialog();
                JSONObject json = new JSONObject(decryptStr);

                // getJSONObject throws JSONException when unionPointRspMsg or msgrsp is missing,
                // and the catch block then shows the no-data toast.
                JSONObject responseMsg = json.getJSONObject("unionPointRspMsg");
                JSONObject body = responseMsg.getJSONObject("msgrsp");

                // getString throws when retcode is absent, which also ends in the catch block.
                String retcode = body.getString("retcode");// 返回码 0000:查询成功，其他：查询失败
                body.getString("retshow");// 返回码描述
                String custName = null;// 兑换商户名称
                String balance = null;
                String feesrate = null;// 积分兑换手续费
                String custId = null;// 兑换商户id号
                String custNo = null;// 商户编号
                String logo = null;
                String custType = null;// 商户类型

                String pointsType = null;// 积分类型
                String exchangeFalg = null;
                String scale = null;
                String minPoint = null;// 最小积分
                String maxPoint = null;// 最大积分
                String simpleName = null;// 商户简称

                if ("0000".equals(retcode)) {// 查询成功

                    // get throws JSONException when tgcustlist is absent; in that case nothing is
                    // added and the catch block shows the toast.
                    Object tgcustlistObjs = body.get("tgcustlist");

                    // The server may send one merchant as a bare object instead of a one-element
                    // array, so both shapes are handled; any other value type adds nothing and
                    // leads to the no-data toast.
                    if (tgcustlistObjs instanceof JSONArray) {// 判断是否为数组类型

                        JSONArray tgcustlistArray = body.getJSONArray("tgcustlist");

                        // The field variables are declared outside this loop, so they are reset for
                        // each item: a field absent or null in an item stays null, not the value
                        // read for the item before it.
                        for (int i = 0; i < tgcustlistArray.length(); i++) {

                            JSONObject objs = tgcustlistArray.getJSONObject(i);
                            custName = balance = feesrate = custId = custNo = logo = custType = pointsType = exchangeFalg = scale = minPoint = maxPoint = simpleName = null;

                            // isNull is true for a missing key as well as for JSON null, so either
                            // way the field stays null; getString turns numbers into text, for
                            // example a balance of 12.5 becomes "12.5".
                            if (!objs.isNull("custName")) {
                                custName = objs.getString("custName");// 兑换商户名称
                            }
                            if (!objs.isNull("balance")) {
                                balance = objs.getString("balance");
                            }
                            if (!objs.isNull("feesrate")) {
                                feesrate = objs.getString("feesrate");// 积分兑换手续费
                            }
                            if (!objs.isNull("custId")) {
                                custId = objs.getString("custId");// 兑换商户id号
                            }
                            if (!objs.isNull("custNo")) {
                                custNo = objs.getString("custNo");// 商户编号
                            }
                            if (!objs.isNull("logo")) {
                                logo = objs.getString("logo");
                            }
                            if (!objs.isNull("custType")) {
                                custType = objs.getString("custType");// 商户类型
                            }
                            if (!objs.isNull("consumeValue")) {
                                objs.getString("consumeValue");
                            }
                            if (!objs.isNull("pointsType")) {
                                pointsType = objs.getString("pointsType");// 积分类型
                            }
                            if (!objs.isNull("exchangeFalg")) {
                                exchangeFalg = objs.getString("exchangeFalg");
                            }
                            if (!objs.isNull("scale")) {
                                scale = objs.getString("scale");
                            }
                            if (!objs.isNull("minPoint")) {
                                minPoint = objs.getString("minPoint");// 最小积分
                            }
                            if (!objs.isNull("maxPoint")) {
                                maxPoint = objs.getString("maxPoint");// 最大积分
                            }
                            if (!objs.isNull("simpleName")) {
                                simpleName = objs.getString("simpleName");// 商户简称
                            }

                            // Each item becomes one entity in reply order; for example, an array
                            // of three objects yields list entries 0 to 2, matching the click
                            // positions.
                            entity = new TgBusinessEntity(custName, balance, feesrate, custId,
                                custNo, logo, custType, custType, pointsType, exchangeFalg, scale,
                                minPoint, maxPoint, simpleName);
                            // The entity field is overwritten on every pass, so after the loop it
                            // holds the last merchant parsed.
                            list.add(entity);

                        }

                    } else if (tgcustlistObjs instanceof JSONObject) {

                        // In this branch the field variables still hold their initial nulls, so a
                        // field missing from the object stays null here as well.
                        JSONObject objs = body.getJSONObject("tgcustlist");

                        if (!objs.isNull("custName")) {
                            custName = objs.getString("custName");// 兑换商户名称
                        }
                        if (!objs.isNull("balance")) {
                            balance = objs.getString("balance");
                        }
                        if (!objs.isNull("feesrate")) {
                            feesrate = objs.getString("feesrate");// 积分兑换手续费
                        }
                        if (!objs.isNull("custId")) {
                            custId = objs.getString("custId");// 兑换商户id号
                        }
                        if (!objs.isNull("custNo")) {
                            custNo = objs.getString("custNo");// 商户编号
                        }
                        if (!objs.isNull("logo")) {
                            logo = objs.getString("logo");
                        }
                        if (!objs.isNull("custType")) {
                            custType = objs.getString("custType");// 商户类型
                        }
                        if (!objs.isNull("consumeValue")) {
                            objs.getString("consumeValue");
                        }
                        if (!objs.isNull("pointsType")) {
                            pointsType = objs.getString("pointsType");// 积分类型
                        }
                        if (!objs.isNull("exchangeFalg")) {
                            exchangeFalg = objs.getString("exchangeFalg");
                        }
                        if (!objs.isNull("scale")) {
                            scale = objs.getString("scale");
                        }
                        if (!objs.isNull("minPoint")) {
                            minPoint = objs.getString("minPoint");// 最小积分
                        }
                        if (!objs.isNull("maxPoint")) {
                            maxPoint = objs.getString("maxPoint");// 最大积分
                        }
                        if (!objs.isNull("simpleName")) {
                            simpleName = objs.getString("simpleName");// 商户简称
                        }
                        entity = new TgBusinessEntity(custName, balance, feesrate, custId, custNo,
                            logo, custType, custType, pointsType, exchangeFalg, scale, minPoint,
                            maxPoint, simpleName);
                        list.add(entity);
                    }

                    // A reply with an empty tgcustlist array adds nothing, so the size check fails
                    // and the toast is shown instead of an empty list.
                    if (null != list && list.size() > 0) {

                        setDatas();
                    } else {
                        Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                    }

                } else {// 查询失败
                    // list is still empty on the single query made from onCreate, so a non-0000
                    // retcode shows the toast here.
                    if (null == list || 0 == list.size()) {// 当无列表数据的时候，则提示暂无数据
                        Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                    }
                }
            } catch (JSONException e) {
                // A JSONException thrown after some items were already added skips the toast, but
                // setDatas is not reached, so those items are not shown.
                if (null == list || 0 == list.size()) {// 当无列表数据的时候，则提示暂无数据
                    Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                }
                e.printStackTrace();
            }

        }

    };
}
