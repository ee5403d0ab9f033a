/*
 * Shows a popup list of points accounts that can be added and lets the user pick one to bind.
 * onCreate sets isBind to "000" in the launching intent's extras and posts a query; the query
 * handler decrypts the reply, builds one entity per account into list, and attaches an adapter.
 * Tapping a row posts a phone check with the same bundle; its handler passes the returned carrier
 * code and the tapped row to checkOperator. checkOperator opens the binding screen only when that
 * account's simpleName contains the matching carrier name. The one bundle is reused throughout and
 * gains entityIntegral and bindType before it is forwarded.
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

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.PopupPaySelectIntegralModeListAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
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

public class PopupPaySelectIntegralModeListActivity extends Activity {
	protected static final String TAG = "PopupPaySelectIntegralModeListActivity";
	/**
	 * Points at the most recently created instance, so other code can reach this screen.
	 */
	public static PopupPaySelectIntegralModeListActivity instance;
	private ImageView cancel_img;
	private MyListView lv;
	/**
	 * Filled only by the query handler; its indices match the list view rows, which checkOperator
	 * relies on when it calls list.get(position).
	 */
	private List<IntegralConvertSelectEntitiy> list=null;
	/**
	 * Scratch slot, reassigned for each account parsed.
	 */
	private IntegralConvertSelectEntitiy entity;
	private PopupPaySelectIntegralModeListAdapter adapter;
	private Bundle bundle;
	/**
	 * Decides at the end of checkOperator whether to open the binding screen.
	 */
	private boolean operator_flag=false;
	/**
	 * The last tapped row, kept in a field because the phone check answers later and its handler
	 * needs to know which account was chosen.
	 */
	private int pos=0;
	/**
	 * Kept so onPause can cancel their requests; only client_checkPhone has an explicit
	 * initializer, and the other field starts as null by default.
	 */
	private AsyncHttpClient client_queryUnionPoints,client_checkPhone=null;

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels pending calls when the screen closes, since their handlers show dialogs against
		// this activity; a screen that is only paused keeps them.
		if(client_queryUnionPoints!=null&&isFinishing()){
			System.out.println("========================client_queryUnionPoints退出成功！");
			client_queryUnionPoints.cancelAllRequests(true);
		}
		if(client_checkPhone!=null&&isFinishing()){
			System.out.println("========================client_checkPhone退出成功！");
			client_checkPhone.cancelAllRequests(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
		"activity_popup_pay_select_integral_mode_list"));
		
		instance = this;
		Utils.addActivity(this);
		
		bundle=new Bundle();
		// The intent must carry extras, since the putString below would throw a
		// NullPointerException on a null bundle.
		bundle = getIntent().getExtras();
		
		list = new ArrayList<IntegralConvertSelectEntitiy>();
		
		// Added to the bundle that the query request is built from.
		bundle.putString("isBind", "000");
		// The reply is handled later; setDatas, the only code here that needs lv, is reached only
		// from that handler, after setviews below has run.
		GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
		
		setviews();
		setListener();
	}

	private void setviews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		
		lv= (MyListView) findViewById(MResource.getIdByName(getApplicationContext(),
				"id", "activity_popup_pay_select_integral_mode_list_lv"));
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupPaySelectIntegralModeListActivity.this.finish();
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Drops rapid repeat taps so a double tap does not start two phone checks.
				if (!Utils.isFastClick()) {
					pos=position;
					// Passes the activity's shared bundle, so the check is built from the same
					// extras as the query.
					GetCheckPhoneReqMsg(getApplicationContext(), bundle);
				}
			}
		});
	}
	/**
	 * Builds a fresh adapter over the shared list each time it is called.
	 */
	protected void setDatas() {
		adapter = new PopupPaySelectIntegralModeListAdapter(PopupPaySelectIntegralModeListActivity.this, list);
		lv.setAdapter(adapter);
	}

	private void GetCheckPhoneReqMsg(Context context, Bundle bundle) {
		// The progress dialog opened here is closed by CheckPhoneHandler on either success or
		// failure.
		DownLoadDialog.showMyProgressDialog(this,"示例支付");
		String entity = GetHeadMsg.GetCheckPhoneReqMsg("checkPhoneReqMsg", bundle, this).toString();
		try {
			client_checkPhone = AsyncHttpUtils.getHttpClient();
			// 20-second connection timeout, then one retry with a 10-second wait before it.
			client_checkPhone.setTimeout(20000);// 设置链接超时
			client_checkPhone.setMaxRetriesAndTimeout(1,10000);
			AsyncHttpUtils.post(context, entity,CheckPhoneHandler, Common.VALIDATEPHONENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created once with the activity and reused for every phone check.
	 */
	JsonHttpResponseHandler CheckPhoneHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure===="+"解析获取手机运营商返回报文"+errorResponse,
					throwable.toString());
			// Both failure overloads show the same network-error dialog and close the progress
			// dialog.
			Utils.ErrorClossDialog(PopupPaySelectIntegralModeListActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
			return;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.ErrorClossDialog(PopupPaySelectIntegralModeListActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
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
			// The reply body is an encrypted JSON envelope; the decrypted text is parsed below.
			String jsonbody = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "获取手机运营商返回报文："+jsonbody);
			try {
				// Dismissed before parsing, so the dialog closes even when a missing key throws
				// JSONException.
				DownLoadDialog.dismissProgressDialog();
				
				JSONObject jsonobject = new JSONObject(jsonbody)
						.getJSONObject("checkPhoneRspMsg");
				
				JSONObject checkPhonersp = jsonobject.getJSONObject("msgrsp");
				
				String retcode = checkPhonersp.getString("retcode");
				String retshow = checkPhonersp.getString("retshow");

				// Code 0000 means success, 0002 means no phone is bound to the account, and any
				// other code shows the server's own retshow text.
				if ("0000".equals(retcode)) {
					// 查询手机信息成功！
					if (!checkPhonersp.isNull("result")) {
						String result = checkPhonersp.getString("result");//00：未 获取到运营商信息 01：移动 02：联通 03：电信

						checkOperator(result,pos);
					}
				} else if ("0002".equals(retcode)) {
					Utils.pwdErrorDialog(
							PopupPaySelectIntegralModeListActivity.this,
							"您的账号暂未绑定手机号，请先绑定！");
					return;
				} else {
					Utils.pwdErrorDialog(PopupPaySelectIntegralModeListActivity.this,
							retshow);
					return;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Compares the carrier code with the tapped account's simpleName. Example: result "03" and a
	 * row whose simpleName contains the carrier name tied to 03 sets the flag and opens the
	 * binding screen; a mismatch clears the flag, shows a dialog and returns. The empty-list
	 * branches cover a reply that arrives while no accounts are loaded.
	 */
	protected void checkOperator(String result,int position) {
		// Code 00 means no carrier was found, so only a dialog is shown and the flag is left
		// untouched.
		if ("00".equals(result)) {
			Utils.pwdErrorDialog(
					PopupPaySelectIntegralModeListActivity.this,
					"暂未获取到您手机号的运营商信息，请联系客服确认！");
			return;
		} else if ("01".equals(result)) {
			// 移动
			if(list!=null&&list.size()>0){
				if(list.get(position).getSimpleName().contains("移动")){
					operator_flag=true;
				}else{
					operator_flag=false;
					Utils.pwdErrorDialog(
							PopupPaySelectIntegralModeListActivity.this,
							"您的手机号不是移动号码，请更换其他商户进行绑定！");
					return;
				}
			}else{
				operator_flag=false;
				Utils.pwdErrorDialog(
						PopupPaySelectIntegralModeListActivity.this,
						"您的手机号不是移动号码，请更换其他商户进行绑定！");
				return;
			}
			
		} else if ("02".equals(result)) {
			// 联通
			if(list!=null&&list.size()>0){
				if(list.get(position).getSimpleName().contains("联通")){
					operator_flag=true;
				}else{
					operator_flag=false;
					Utils.pwdErrorDialog(
							PopupPaySelectIntegralModeListActivity.this,
							"您的手机号不是移动号码，请更换其他商户进行绑定！");
					return;
				}
			}else{
				operator_flag=false;
				Utils.pwdErrorDialog(
						PopupPaySelectIntegralModeListActivity.this,
						"您的手机号不是移动号码，请更换其他商户进行绑定！");
				return;
			}
		} else if ("03".equals(result)) {
			// 电信
			if(list!=null&&list.size()>0){
				if(list.get(position).getSimpleName().contains("电信")){
					operator_flag=true;
				}else{
					operator_flag=false;
					Utils.pwdErrorDialog(
							PopupPaySelectIntegralModeListActivity.this,
							"您的手机号不是移动号码，请更换其他商户进行绑定！");
					return;
				}
			}else{
				operator_flag=false;
				Utils.pwdErrorDialog(
						PopupPaySelectIntegralModeListActivity.this,
						"您的手机号不是移动号码，请更换其他商户进行绑定！");
				return;
			}
		}
		// Only a matching branch can reach here with the flag set.
		if(operator_flag){
			Intent intent = new Intent(PopupPaySelectIntegralModeListActivity.this, PopupPayIntegralAccountBoundActivity.class);
			// 将数据保存到Bundle
			IntegralConvertSelectEntitiy entityIntegral=list.get(position);
			// Written into the shared bundle, so each later successful tap overwrites the previous
			// choice before the next launch.
			bundle.putSerializable("entityIntegral", entityIntegral);
			bundle.putString("bindType", "0");
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
	}

	/**
	 * Called once from onCreate; the bundle parameter is the activity's extras.
	 */
	private void GetQueryUnionPointsReqMsg(Context context,Bundle  bundle){
		DownLoadDialog.showMyProgressDialog(this,"示例支付");
		String entity = GetHeadMsg.GetQueryUnionPointsReqMsg(
				"unionPointReqMsg",bundle, this).toString();
		try {
			client_queryUnionPoints =  AsyncHttpUtils.getHttpClient();
			// Same timeout and retry settings as the phone check.
			client_queryUnionPoints.setTimeout(20000);// 设置链接超时
			client_queryUnionPoints.setMaxRetriesAndTimeout(1,10000);
			AsyncHttpUtils.post(context, entity,QueryUnionPointsHandler,  Common.QUERYUNIONPOINTS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the account-list reply into list entries and shows them.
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
			Log.i("onfailure===="+"解析获取可添加积分账户列表请求报文返回报文"+errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(PopupPaySelectIntegralModeListActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
			return;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
			Utils.ErrorClossDialog(PopupPaySelectIntegralModeListActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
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
			String jsonbody = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "获取可添加积分账户列表请求报文返回报文："+jsonbody);
			try {
				// Closed before parsing for the same reason as in CheckPhoneHandler.
				DownLoadDialog.dismissProgressDialog();
				
				JSONObject jsonobject = new JSONObject(jsonbody)
						.getJSONObject("unionPointRspMsg");
				
				JSONObject unionPointRsp = jsonobject.getJSONObject("msgrsp");
				
				String retcode = unionPointRsp.getString("retcode");
				// The value is unused, but getString still throws JSONException when retshow is
				// missing, which sends control to the catch block and its empty-data toast.
				unionPointRsp.getString("retshow");
				if ("0000".equals(retcode)) {
					// 查询积分账户列表成功！
					String custName=null;
					String balance=null;
					String feesrate=null;
					String custId=null; 
					String custNo=null;
					String logo=null;
					String custType=null;
					String consumeValue=null;
					String pointsType=null;
					String simpleName =null;

					// Several accounts arrive as an array and a single account as a bare object;
					// both are turned into the same kind of entry. Any other value adds nothing,
					// so the empty-data toast appears, and a missing key throws into the catch
					// block.
					Object unionpoints = unionPointRsp.get("unionpoints");
					
					if(unionpoints instanceof JSONArray){
						JSONArray unionpointsArray=unionPointRsp.getJSONArray("unionpoints");
						for (int i = 0; i < unionpointsArray.length(); i++) {
							JSONObject objs = unionpointsArray.getJSONObject(i);
							// reset per account, so one that lacks a field does not keep the one before's
							custName=balance=feesrate=custId=custNo=null;
							logo=custType=consumeValue=pointsType=simpleName=null;

							if(!objs.isNull("custName")){
								custName = objs.getString("custName");
							}
							if(!objs.isNull("balance")){
								balance = objs.getString("balance");
							}
							if(!objs.isNull("feesrate")){
								feesrate = objs.getString("feesrate");
							}
							if(!objs.isNull("custId")){
								custId = objs.getString("custId");
							}
							if(!objs.isNull("custNo")){
								custNo = objs.getString("custNo");
							}
							if(!objs.isNull("logo")){
								logo = objs.getString("logo");
							}
							if(!objs.isNull("custType")){
								custType = objs.getString("custType");
							}
							if(!objs.isNull("consumeValue")){
								consumeValue = objs.getString("consumeValue");
							}
							if(!objs.isNull("pointsType")){
								pointsType = objs.getString("pointsType");
							}
							if(!objs.isNull("simpleName")){
								simpleName = objs.getString("simpleName");
							}
							// The eighth constructor argument is always an empty string here.
							entity = new IntegralConvertSelectEntitiy(custName, balance, feesrate, custId, custNo, logo, custType, "", consumeValue, pointsType, simpleName);
							list.add(entity);
						}
					}else if(unionpoints instanceof JSONObject){
						JSONObject objs=unionPointRsp.getJSONObject("unionpoints");

						// The single-object branch starts from the nulls assigned at declaration,
						// so no reset is needed.
						if(!objs.isNull("custName")){
							custName = objs.getString("custName");
						}
						if(!objs.isNull("balance")){
							balance = objs.getString("balance");
						}
						if(!objs.isNull("feesrate")){
							feesrate = objs.getString("feesrate");
						}
						if(!objs.isNull("custId")){
							custId = objs.getString("custId");
						}
						if(!objs.isNull("custNo")){
							custNo = objs.getString("custNo");
						}
						if(!objs.isNull("logo")){
							logo = objs.getString("logo");
						}
						if(!objs.isNull("custType")){
							custType = objs.getString("custType");
						}
						if(!objs.isNull("consumeValue")){
							consumeValue = objs.getString("consumeValue");
						}
						if(!objs.isNull("pointsType")){
							pointsType = objs.getString("pointsType");
						}
						if(!objs.isNull("simpleName")){
							simpleName = objs.getString("simpleName");
						}
						entity = new IntegralConvertSelectEntitiy(custName, balance, feesrate, custId, custNo, logo, custType, "", consumeValue, pointsType, simpleName);
						list.add(entity);
					}
					// list is created in onCreate before the query is sent, so only the size test
					// matters here.
					if(list!=null&&list.size()>0){
						setDatas();
					}else{
						Utils.ToastCenter(PopupPaySelectIntegralModeListActivity.this.getApplicationContext(), "暂无数据！");
					}
				}else{
					// A non-success code shows only a toast, and only while no accounts are
					// loaded.
					if(list==null||list!=null&&list.size()==0){
						Utils.ToastCenter(PopupPaySelectIntegralModeListActivity.this.getApplicationContext(), "暂无数据！");
					}
				}
			} catch (JSONException e) {
				// If parsing fails partway through the array, the entries already added stay in
				// list but are never shown, because setDatas is not reached.
				if(list==null||list!=null&&list.size()==0){
					Utils.ToastCenter(PopupPaySelectIntegralModeListActivity.this.getApplicationContext(), "暂无数据！");
				}
				e.printStackTrace();
			}
		}
	};
}
