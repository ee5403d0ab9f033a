/*
 * Collects a bank card number in a popup, checks it locally, asks the server for the card's type
 * and then moves on according to that type. A confirm click runs check(), then CardInfoReqMsg,
 * whose CardInfoHandler passes the returned type to differentCardType. That method either opens a
 * debit or credit card screen, or sends GetOpenAndConsumeReqMsg, whose handler opens
 * UPPayWebActivity with HTML from the server. The intent extras bundle is the shared state: it
 * feeds each request and gains accNo, cardType, validity_flag, bankno and htmlStr before being
 * forwarded. Each response is decrypted with UXUNMSGEncrypt before its JSON is read.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.UPPayWebActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.loopj.android.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加银行卡号
 */
public class PopupAddBankCardNumberActivity extends Activity{

	private ImageView cancel_img;						//关闭按钮
	private EditText bankcard_et;						//银行卡号输入框
	private Button sureBtn;								//确定按钮
	/**
	 * bankcard holds the number with spaces removed, as set by check(); it is sent as accNo and
	 * forwarded as bankno.
	 */
	private String cardStr, bankcard;
	/**
	 * Both clients are kept in fields so that onPause can cancel their requests when the activity
	 * finishes.
	 */
	private AsyncHttpClient client_cardInfo,client_openAndConsume=null;				
	/**
	 * The extras from the starting intent, mutated in place by the click handler and both response
	 * handlers and passed on to whichever screen opens next.
	 */
	private Bundle bundle;
	/**
	 * inputValid is the result of the last check() call; unionFleg comes from the extras and
	 * decides whether card types 2 and 3 go on to the second request.
	 */
	private boolean inputValid, unionFleg, validity_flag;
	public static AddBankcardCallback addCardCallback;
	/**
	 * Set in onCreate, so it points at the most recently created instance of this activity.
	 */
	public static PopupAddBankCardNumberActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(
				MResource.getIdByName(getApplicationContext(), "layout", "activity_popuppay_add_bankcard_number"));
		instance = this;
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		// Bundle.getBoolean yields false when the key is absent, which turns off the branch for
		// card types 2 and 3.
		unionFleg = bundle.getBoolean("unionFleg");
		setViews();
		setListener();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both pending requests are cancelled when the activity is closing, so their handlers do
		// not act on a screen the user has left; a screen only paused keeps them.
		if(client_cardInfo != null && isFinishing()){
			System.out.println("========================client_cardInfo退出成功！");
			client_cardInfo.cancelAllRequests(true);
		}
		if(client_openAndConsume != null && isFinishing()){
			System.out.println("========================client_openAndConsume退出成功！");
			client_openAndConsume.cancelAllRequests(true);
		}
	}
		
	/**
	 * View ids are looked up by resource name through MResource at runtime rather than through
	 * generated constants.
	 */
	private void setViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		bankcard_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_bankcard_et"));
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		// 显示银行卡号每四位添加一个空格
		Utils.bankCardNumAddSpace(bankcard_et);
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		sureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click for which Utils.isFastClick returns true is ignored, so a quick double
				// tap does not start two lookups.
				if(!Utils.isFastClick()){
					check();
					// inputValid is set by check() just above, so a request goes out only when the card
					// number passed both checks.
					if (inputValid) {
						if (bundle == null) {
							Utils.promptDialog(PopupAddBankCardNumberActivity.this, "您的操作已超时，请重新发起支付！");
						} else {
							bundle.putString("accNo", bankcard);
	                        // The progress dialog shown here is dismissed by CardInfoHandler,
	                        // either in a failure callback or at the start of onSuccess.
	                        DownLoadDialog.showMyProgressDialog(PopupAddBankCardNumberActivity.this, "百合易付");
							CardInfoReqMsg(getApplicationContext(), bundle);
						}
					}
				}
			}
		});
		
	}

	/**
	 * Validates the typed number and stores the outcome in inputValid instead of returning it,
	 * showing a centred toast for the first rule that fails.
	 */
	protected void check() {
		// The input field groups digits with spaces, so these are removed first: "6222 0200 1234
		// 5678" becomes the 16-character "6222020012345678", which passes.
		bankcard = bankcard_et.getText().toString().replace(" ", "");
		inputValid = true;
		if (TextUtils.isEmpty(bankcard)) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "银行卡号不能为空！");
		} else if (bankcard.length() < 16) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "请输入正确格式的卡号！");
		}
	}
	
	/**
	 * 请求获取卡类型
	 * @param context
	 * @param bundle
	 */
    private void CardInfoReqMsg(Context context, final Bundle bundle){
        // GetHeadMsg builds the request JSON from the bundle, which at this point carries accNo.
        String json = GetHeadMsg.CardInfoReqMsg("cardInfoReqMsg", bundle, this).toString();
        try {
      	     client_cardInfo = AsyncHttpUtils.getHttpClient(); //获取网络请求对象
      	     // Socket timeout of 20 * 1000 = 20000 ms.
      	     client_cardInfo.setTimeout(20*1000);//设置超时时间，单位毫秒
      	     // With loopj's AsyncHttpClient this allows one retry, waiting 10 * 1000 = 10000 ms
      	     // before it.
      	     client_cardInfo.setMaxRetriesAndTimeout(1, 10*1000);//重复连接次数和时间间隔
             AsyncHttpUtils.post(context, json, CardInfoHandler, Common.QUERYCARDTYPE);
        } catch (Exception e) {
        	e.printStackTrace();
		}
    }
	
    /**
     * 解析卡查询返回报文
     */
    JsonHttpResponseHandler CardInfoHandler = new JsonHttpResponseHandler() {     
        @Override	
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }
        @Override
        public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
    		super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析卡类型识别返回报文" + errorResponse, throwable.toString());
            // Both failure overloads show the same network dialog and close the progress dialog,
            // whichever form of error body arrives.
            Utils.pwdErrorDialog(PopupAddBankCardNumberActivity.this,"连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers,
                String responseString, Throwable throwable) {
        	super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
            Utils.pwdErrorDialog(PopupAddBankCardNumberActivity.this,"连接超时,请检查您的网络。请查看订单详情!");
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
			// The response body is encrypted, so it is decrypted to a JSON string before any field
			// is read.
			String json = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "卡类型识别返回报文：" + json);
			try {
				// Dismissing first inside the try means the progress dialog closes even when a
				// later getJSONObject or getString throws JSONException.
				DownLoadDialog.dismissProgressDialog();
				JSONObject decryptJson = new JSONObject(json);
				JSONObject respJson = decryptJson.getJSONObject("cardInfoRspMsg");
				JSONObject msgrspJson = respJson.getJSONObject("msgrsp");
				String retcode = msgrspJson.getString("retcode");
				String retshow = msgrspJson.getString("retshow");
				// Only retcode "0000" continues to routing; "1001" gets a dialog and any other
				// code shows the server's retshow text as a toast.
				if ("0000".equals(retcode)) {
					String cardType = msgrspJson.getString("cardType");
					// cardType is stored so that the screen opened next receives it among the
					// extras.
					bundle.putString("cardType", cardType);
					differentCardType(cardType,bundle);
				}else if("1001".equalsIgnoreCase(retcode)){
					Utils.pwdErrorDialog(PopupAddBankCardNumberActivity.this,retshow);
				}else {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    };

    /**
     * 不同卡类型跳转
     */
    protected void differentCardType(String cardType, Bundle bundle) {
    	
    	// cardType is parsed to an int; values 0 to 3 each have a branch and any other value
    	// leaves the switch with no action.
    	switch (Integer.valueOf(cardType)) {
    	case 0:
    	{
			// Type 0 opens PopupAddBankCardActivity with validity_flag false and the card number
			// as bankno.
			bundle.putBoolean("validity_flag", false);
			bundle.putString("bankno", bankcard);
			Intent intent = new Intent();
			intent.setClass(PopupAddBankCardNumberActivity.this, PopupAddBankCardActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
        }        	
                	break;
                case 1:
                	// The credit card screen opens only when jfIntent is the string "0"; if the
                	// key is absent getString returns null, the equals check is false and the
                	// toast is shown instead.
                	if("0".equals(bundle.getString("jfIntent"))){
                		// validity_flag true is the only difference in the forwarded flags from
                		// the type 0 path.
                		bundle.putBoolean("validity_flag", true);
                		bundle.putString("bankno", bankcard);
                		Intent intent = new Intent();
                		intent.setClass(PopupAddBankCardNumberActivity.this, PopupAddCreditCardActivity.class);
                		intent.putExtras(bundle);
                		startActivity(intent);
                	}else{
                		Utils.ToastCenter(getApplicationContext(),"暂不支持信用卡绑定！");
                	}
					break;
                case 2:
                // Example: cardType "2" with unionFleg true sets accNo, shows the progress dialog
                // and sends the open-and-consume request; with unionFleg false only a toast
                // appears.
                if(unionFleg){
          			bundle.putString("accNo", bankcard);
          			DownLoadDialog.showMyProgressDialog(PopupAddBankCardNumberActivity.this, "百合易付");
          			GetOpenAndConsumeReqMsg(getApplicationContext(), bundle);
                }else{
                	Utils.ToastCenter(getApplicationContext(),"暂不支持该卡绑定！");
                }
                break;
            	// Type 3 follows exactly the same path as type 2.
            	case 3:
            		if(unionFleg){
            			bundle.putString("accNo", bankcard);
            			DownLoadDialog.showMyProgressDialog(PopupAddBankCardNumberActivity.this, "百合易付");
            			GetOpenAndConsumeReqMsg(getApplicationContext(), bundle);
                	}else{
                    	Utils.ToastCenter(getApplicationContext(),"暂不支持该卡绑定！");
                    }
                break;    
            }
    }
    
    /**
     * 请求开通并支付
     */
    private void GetOpenAndConsumeReqMsg(Context context, Bundle bundle) {
        // The request body is built from the same bundle, now also holding cardType.
        String json = GetHeadMsg.GetOpenAndConsumeReqMsg("openAndConsumeReqMsg", bundle, this).toString();
        try {
      	     client_openAndConsume = AsyncHttpUtils.getHttpClient(); //获取网络请求对象
      	     client_openAndConsume.setTimeout(20*1000);//设置超时时间，单位毫秒
      	     client_openAndConsume.setMaxRetriesAndTimeout(1, 10*1000);//重复连接次数和时间间隔
             AsyncHttpUtils.post(context, json, OpenAndConsumeHandler, Common.OPENANDCONSUMETOKEN);
        } catch (Exception e) {
			e.printStackTrace();
		}
    }		
    
    /**
     * 解析银联跳转返回报文
     */
    JsonHttpResponseHandler OpenAndConsumeHandler = new JsonHttpResponseHandler() {     
                @Override	
                public void onStart() {
                        super.onStart();
                        Log.i("info", "onStart");
                }
                @Override
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
            		super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.i("onfailure====解析获取银联html页面返回报文" + errorResponse, throwable.toString());
                    // Failures on this request use Utils.cacelPayDialog rather than the dialog
                    // used for the card lookup, and also close the progress dialog.
                    Utils.cacelPayDialog(PopupAddBankCardNumberActivity.this,"连接超时,请检查您的网络。请查看订单详情!");
                    DownLoadDialog.dismissProgressDialog();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        String responseString, Throwable throwable) {
                	super.onFailure(statusCode, headers, responseString, throwable);
                    Log.i("info", "onFailure");
                    Utils.cacelPayDialog(PopupAddBankCardNumberActivity.this,"连接超时,请检查您的网络。请查看订单详情!");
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
                                // Decrypted in the same way as the card lookup response.
                                String json = UXUNMSGEncrypt.getInstance().decrypt(response);
                                Log.i("TAG", "获取银联html页面返回报文：" + json);
                                try {
                                	DownLoadDialog.dismissProgressDialog();
                                    JSONObject decryptJson = new JSONObject(json);
                                    JSONObject respJson = decryptJson.getJSONObject("openAndConsumeRspMsg");
                                    JSONObject msgrspJson = respJson.getJSONObject("msgrsp");
                                    String retcode = msgrspJson.getString("retcode");
                					String retshow = msgrspJson.getString("retshow");
                                    if ("0000".equals(retcode)) {
                                        // The HTML returned by the server is passed to
                                        // UPPayWebActivity through the bundle as htmlStr.
                                        String html = msgrspJson.getString("html");
                                        Log.i("info", "======银联无跳转开通并支付返回报文：html="+ html);
                                        // If the bundle is missing, a timeout prompt is shown and
                                        // no web screen is opened.
                                        if(bundle==null){
                        					Utils.promptDialog(PopupAddBankCardNumberActivity.this, "您的操作已超时，请重新发起支付！");
                        				}else{
                        					bundle.putString("htmlStr", html);
                        					Intent intent = new Intent();
                        					intent.setClass(PopupAddBankCardNumberActivity.this, UPPayWebActivity.class);
                        					intent.putExtras(bundle);
                        					startActivity(intent);
                        				}
                                    }else if("0313".equalsIgnoreCase(retcode)){
                                    	Utils.promptDialog(PopupAddBankCardNumberActivity.this, retshow);
                                    }
                                    else{
                    					Toast.makeText(getApplicationContext(), retshow, 1000).show();
                                     }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }
                        }
        };
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the activity; the key event is still handed to the superclass
			// afterwards.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
}
