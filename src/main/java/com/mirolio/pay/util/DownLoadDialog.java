/*
 * Provides loading dialogs for the pay screens. The static pair showMyProgressDialog and
 * dismissProgressDialog manage a single plain Dialog held in a static field, inflated from
 * "ui_dialog_view1" with a caller message. The themed DownLoadDialog constructors instead inflate
 * "pay_downloadpro" with a spinning image, and setMsg changes their text afterwards. Every layout,
 * id, style and animation is looked up by name through MResource.
 */
package com.mirolio.pay.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;

public class DownLoadDialog extends Dialog {
	/**
	 * The dialog that dismissProgressDialog closes, the most recently created one.
	 */
	private static Dialog dialog = null;
	private Context context = null;
	private TextView tv_msg;
	/**
	 * This field is static and is assigned only by the cancelable constructor, so every instance
	 * sees the last value set.
	 */
	public static LinearLayout.LayoutParams params;

	public DownLoadDialog(Context context) {
		super(context);
		this.context = context;
	}

	public DownLoadDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}

	/**
	 * strid is a string resource id, resolved through setText(int).
	 */
	public DownLoadDialog(Context context, int theme, int strid) {
		super(context, theme);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(MResource.getIdByName(context, "layout",
				"pay_downloadpro"), null);
		ImageView img_loading = (ImageView) v.findViewById(MResource
				.getIdByName(context, "id", "pay_img_loading"));
		ImageView img_close = (ImageView) v.findViewById(MResource
				.getIdByName(context, "id", "pay_img_close"));
		tv_msg = (TextView) v.findViewById(MResource.getIdByName(context, "id",
				"pay_tv_msg"));

		tv_msg.setText(strid);

		final RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, MResource.getIdByName(context, "anim",
						"pay_animdown"));
		// The rotation loaded from "pay_animdown" is attached to the loading image.
		img_loading.setAnimation(rotateAnimation);
		setContentView(v);
	}

	public DownLoadDialog(Context context, int theme, String msg) {
		super(context, theme);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(MResource.getIdByName(context, "layout",
				"pay_downloadpro"), null);
		ImageView img_loading = (ImageView) v.findViewById(MResource
				.getIdByName(context, "id", "pay_img_loading"));
		ImageView img_close = (ImageView) v.findViewById(MResource
				.getIdByName(context, "id", "pay_img_close"));
		tv_msg = (TextView) v.findViewById(MResource.getIdByName(context, "id",
				"pay_tv_msg"));

		tv_msg.setText(msg);

		final RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, MResource.getIdByName(context, "anim",
						"pay_animdown"));
		img_loading.setAnimation(rotateAnimation);
		setContentView(v);
	}

	/**
	 * Each call closes the dialog still showing and creates a new Dialog in the static reference.
	 * It is cancelable, so the back key can close it without going through dismissProgressDialog.
	 */
	public static void showMyProgressDialog(Context context, String tipStr) {
		dismissProgressDialog();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(MResource.getIdByName(context, "layout",
				"ui_dialog_view1"), null);
		RelativeLayout progressLayout = (RelativeLayout) view
				.findViewById(MResource.getIdByName(context, "id",
						"progressdialog_view"));
		TextView tipTextView = (TextView) view.findViewById(MResource
				.getIdByName(context, "id", "tv_dialog_text"));

		tipTextView.setText(tipStr);// 设置加载信息
		dialog = new Dialog(context, MResource.getIdByName(context, "style",
				"progressloading_dialog"));
		dialog.setCancelable(true);// 可以用“返回键”取消
		dialog.setContentView(view);
		if (dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	/**
	 * The reference is cleared only when the dialog is still showing. A dialog closed by the back
	 * key stays referenced until the next show call replaces it.
	 */
	public static void dismissProgressDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	/**
	 * Does nothing for the two constructors that don't inflate a layout, because tv_msg is null
	 * there.
	 */
	public void setMsg(String msg) {
		if (tv_msg != null) {
			tv_msg.setText(msg);
		}
	}

	public void setMsg(int resId) {
		if (tv_msg != null) {
			tv_msg.setText(context.getString(resId));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

}
