/*
 * Holds static helpers shared by the payment screens. The activity list and the last click time
 * are process-wide state. Each payment screen adds itself, exitActivity finishes and clears them
 * all, and isFastClick guards buttons across screens. The result dialogs are where the host's
 * PayCashierDeskActivity.mCallback receives "fail", null or a given result before the flow closes.
 */
package com.mirolio.pay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.entity.BankCardEntity;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 支付SDK公用方法：提示、对话框、界面栈、防重复点击、格式化与掩码。
 */
public final class Utils {
	/** 两次点击的最小间隔（毫秒） */
	private static final long CLICK_INTERVAL = 500;
	/**
	 * Starts far in the past so the first call always counts as a new click: elapsedRealtime minus
	 * Long.MIN_VALUE / 2 is a huge positive gap, and halving keeps the subtraction from
	 * overflowing.
	 */
	private static long lastClickTime = Long.MIN_VALUE / 2;
	// 支付界面，支付结束时一起finish
	private static final ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * One shared generator supplies the random suffix for getReqsn.
	 */
	private static final Random random = new Random();

	private Utils() {
	}

	/*************************** 提示 ***************************/

	public static void ToastCenter(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	/** 带成功图标的提示，调用方随即finish，所以是Toast而不是对话框 */
	public static void showToastImg(Activity activity, String msg) {
		// The views are built on the application context, so the toast holds no reference to the
		// activity that is about to finish.
		LinearLayout layout = new LinearLayout(activity.getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView img = new ImageView(activity.getApplicationContext());
		img.setImageResource(android.R.drawable.checkbox_on_background);
		TextView text = new TextView(activity.getApplicationContext());
		text.setText(msg);
		layout.addView(img);
		layout.addView(text);
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/*************************** 对话框 ***************************/

	/** 提示信息，确定后只关闭对话框 */
	public static void pwdErrorDialog(Activity activity, String msg) {
		// A null listener makes the button just dismiss the dialog.
		new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	/** 支付需重新发起：确定后向宿主回调"fail"并关闭所有支付界面 */
	public static void promptDialog(Activity activity, String msg) {
		// Not cancelable, so Back or a touch outside cannot close it; the button is the only way
		// out, and it always reports "fail".
		new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PayCashierDeskActivity.mCallback.payResult("fail");
						exitActivity();
					}
				}).show();
	}

	/** 错误提示，确定后关闭当前界面 */
	public static void ErrorClossDialog(final Activity activity, String msg) {
		new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	/** 网络或处理中的错误，确定后关闭当前界面，回到上一步重新选择 */
	public static void SocketErrorClossDialog(Activity activity, String msg) {
		// Behaves exactly like ErrorClossDialog.
		ErrorClossDialog(activity, msg);
	}

	/**
	 * 支付请求超时，结果未知：确定后向宿主回调null（结果未知，与PayFinishActivity相同），
	 * 关闭所有支付界面，由用户查看订单详情
	 */
	public static void cacelPayDialog(Activity activity, String msg) {
		new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PayCashierDeskActivity.mCallback.payResult(null);
						exitActivity();
					}
				}).show();
	}

	/** 密码锁定：确定后带着同一订单数据回到收银台，选择其他付款方式 */
	public static void pwdErrorReturnDialog(final Activity activity, String msg,
			final Bundle bundle) {
		new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, PayCashierDeskActivity.class);
						intent.putExtras(bundle);
						// With CLEAR_TOP and the default launch mode, the screens above the desk
						// are finished and the desk itself is recreated, so its onCreate reads
						// this bundle again.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
						activity.finish();
					}
				}).show();
	}

	/** 是否退出：确定后把结果回调给宿主并关闭所有支付界面 */
	public static void exitPayDialog(Activity activity, String msg, final String result) {
		// Cancelable and with a "取消" button, so the host is called only when the user confirms.
		new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PayCashierDeskActivity.mCallback.payResult(result);
						exitActivity();
					}
				}).setNegativeButton("取消", null).show();
	}

	/*************************** 界面栈 ***************************/

	public static void addActivity(Activity activity) {
		// Entries are not deduplicated; a screen added twice is still finished once, because an
		// activity that is already finishing is skipped.
		activityList.add(activity);
	}

	/** 关闭所有支付界面；可在任意线程调用，在主线程执行 */
	public static void exitActivity() {
		// Off the main thread the call reposts itself to the main looper, so the list is only read
		// and cleared on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					exitActivity();
				}
			});
			return;
		}
		// finish does not touch activityList, so the loop never sees the list change under it.
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Clearing drops the references, so the next payment flow starts with an empty list.
		activityList.clear();
	}

	/** 距上一次被接受的点击不足CLICK_INTERVAL时返回true */
	public static synchronized boolean isFastClick() {
		long time = SystemClock.elapsedRealtime();
		long passed = time - lastClickTime;
		// Example: clicks at 1000 ms and 1300 ms; the second is rejected and lastClickTime stays
		// 1000, so a click at 1500 ms is accepted. A negative gap also counts as a new click.
		if (passed >= 0 && passed < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/*************************** 格式化 ***************************/

	/** 金额保留两位小数，负数为"0.00"，小数点固定为"." */
	public static String formatMoney(double money) {
		if (money < 0) {
			return "0.00";
		}
		// Example: 1234.5 gives "1234.50" with no grouping separator; the US symbols keep the
		// decimal point from becoming a comma in other locales.
		return new DecimalFormat("######0.00", DecimalFormatSymbols.getInstance(Locale.US))
				.format(money);
	}

	/** 当前时间 yyyyMMddHHmmss */
	public static String GetNowDateTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** 请求流水号：时间到毫秒加4位随机数 */
	public static String getReqsn() {
		// Example: a time whose milliseconds are 007, with random number 42, ends in "0070042";
		// the result is 17 time digits plus 4 random ones.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date())
				+ String.format(Locale.US, "%04d", random.nextInt(10000));
	}

	/** 手机号掩码：138****5678 */
	public static String getMobileString(String phone) {
		if (phone == null) {
			return "";
		}
		// Spaces added by phoneNoAddSpace are removed first, so "138 1234 5678" becomes
		// "138****5678".
		phone = phone.replace(" ", "");
		// Numbers shorter than 11 digits are returned unmasked; longer ones keep everything from
		// the eighth character on.
		if (phone.length() < 11) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/** 账号掩码：保留前3位和后4位 */
	public static String getMobile(String account) {
		// Example: "13812345678" gives "138****5678".
		return account.substring(0, 3) + "****" + account.substring(account.length() - 4);
	}

	/** 银行卡显示为尾号 */
	public static String getBankCard(String cardNo) {
		// Example: "6222021234567890" gives "尾号7890", "12" gives "尾号12" and null gives "尾号".
		if (cardNo == null || cardNo.length() < 4) {
			return "尾号" + (cardNo == null ? "" : cardNo);
		}
		return "尾号" + cardNo.substring(cardNo.length() - 4);
	}

	/** 银行卡号每4位加一个空格 */
	public static void bankCardNumAddSpace(EditText editText) {
		addSpaceWatcher(editText, false);
	}

	/** 手机号按3-4-4加空格，读取时去掉空格 */
	public static void phoneNoAddSpace(EditText editText) {
		addSpaceWatcher(editText, true);
	}

	private static void addSpaceWatcher(EditText editText, final boolean phone) {
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Spaces are stripped before being put back, so an edit in the middle regroups the
				// whole text; for example, card "123456789" becomes "1234 5678 9" and phone
				// "13812345678" becomes "138 1234 5678".
				String text = s.toString().replace(" ", "");
				StringBuilder spaced = new StringBuilder();
				for (int i = 0; i < text.length(); i++) {
					if (phone ? (i == 3 || i == 7) : (i > 0 && i % 4 == 0)) {
						spaced.append(' ');
					}
					spaced.append(text.charAt(i));
				}
				// 替换后会再次回调，这时文字已相同，不再替换
				if (!spaced.toString().equals(s.toString())) {
					s.replace(0, s.length(), spaced);
				}
			}
		});
	}

	/** 异步加载网络图标；行被复用时以tag判断是否还是同一个地址 */
	public static void setLogoUrl(Context context, final String url, final ImageView imageView) {
		// The tag is set before the empty check, so clearing a row's URL also cancels the effect
		// of any download still running for it.
		imageView.setTag(url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					// Runs on a new thread because Android refuses network access on the main
					// thread.
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// The bitmap is applied on the main thread, and only if the view still carries
					// this URL; a failed decode leaves the old image in place.
					handler.post(new Runnable() {
						public void run() {
							if (bitmap != null && url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					Log.i("info", "logo " + url + ": " + e);
				}
			}
		}).start();
	}

	/*************************** 银行卡 ***************************/

	/** 本行储蓄卡（acctype "0"，cardtype "0"），从不返回null */
	public static ArrayList<BankCardEntity> getOneselfSavings(ArrayList<BankCardEntity> list) {
		// Returns a new list and only reads the input.
		ArrayList<BankCardEntity> savings = new ArrayList<BankCardEntity>();
		if (list != null) {
			for (BankCardEntity entity : list) {
				if ("0".equals(entity.getAcctype()) && "0".equals(entity.getCardtype())) {
					savings.add(entity);
				}
			}
		}
		return savings;
	}
}
