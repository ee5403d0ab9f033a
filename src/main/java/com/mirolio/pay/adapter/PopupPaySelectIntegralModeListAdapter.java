/*
 * Binds each points account entry to a row showing its logo, short name and balance in points.
 * Rows are reused through a ViewHolder kept in the row's tag, and logos load in the background
 * through Utils.setLogoUrl.
 */
package com.mirolio.pay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.util.Utils;

import java.util.List;

/**
 * 可绑定的积分账户列表
 */
public class PopupPaySelectIntegralModeListAdapter extends BaseAdapter {

	private List<IntegralConvertSelectEntitiy> list;
	private final LayoutInflater mLayoutInflater;
	private Activity activity;

	public PopupPaySelectIntegralModeListAdapter(Activity activity, List<IntegralConvertSelectEntitiy> list) {
		this.activity = activity;
		mLayoutInflater = LayoutInflater.from(activity);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks getItem and getView for no position.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, since entries have no ID of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when no reused view is passed in; reused rows take the views
		// found once and stored in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null parent drops the layout params declared on the item layout's
			// root.
			convertView = mLayoutInflater.inflate(MResource.getIdByName(activity, "layout", "activity_popup_pay_select_integral_mode_list_item"), null);
			viewHolder.logoImg = (ImageView) convertView
					.findViewById(MResource.getIdByName(activity, "id", "integral_mode_list_item_logo_iv"));
			viewHolder.nameTv = (TextView) convertView
					.findViewById(MResource.getIdByName(activity, "id", "integral_mode_list_item_name_tv"));
			viewHolder.balanceTv = (TextView) convertView
					.findViewById(MResource.getIdByName(activity, "id", "integral_mode_list_item_balance_tv"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		IntegralConvertSelectEntitiy entity = list.get(position);
		// setLogoUrl tags the image with this URL, so a download started for an earlier row does
		// not land on this reused one.
		Utils.setLogoUrl(activity, entity.getLogo(), viewHolder.logoImg);
		viewHolder.nameTv.setText(entity.getSimpleName());
		// Example: a balance of "1200" shows as "1200分".
		viewHolder.balanceTv.setText(entity.getBalance() + "分");
		return convertView;
	}

	class ViewHolder {
		ImageView logoImg;
		TextView nameTv;
		TextView balanceTv;
	}
}
