/*
 * Binds a list of TgBusinessEntity items to rows showing a logo, a short name and, when the
 * constructor's flag is set, a balance. getView inflates a row layout found by resource name
 * through MResource and caches its three views in a ViewHolder stored as the row's tag. It then
 * refills that holder for each position whenever Android hands back a recycled row.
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
import com.mirolio.pay.entity.TgBusinessEntity;
import com.mirolio.pay.util.Utils;

import java.util.List;

/**
 * 积分兑换列表
 * 
 */
public class IntegralExchangeListAdapter extends BaseAdapter {

	private List<TgBusinessEntity> list;
	private final LayoutInflater mLayoutInflater;
	private Activity activity;
	private boolean showBalance;

	public IntegralExchangeListAdapter(Activity activity,List<TgBusinessEntity> list,boolean showBalance) {
		this.activity = activity;
		mLayoutInflater = LayoutInflater.from(activity);
		this.list = list;
		this.showBalance = showBalance;
	}

	@Override
	public int getCount() {
		// A null or empty list gives zero rows, so getView is never called and never reaches
		// list.get for it.
		return list != null && list.size() > 0 ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the entity, so callers must read the entity from
		// their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Layout and view ids are resolved by name at run time; a recycled row skips this and
			// reuses the holder kept in its tag.
			convertView = mLayoutInflater.inflate(MResource.getIdByName(activity, "layout", "activity_popup_pay_select_integral_mode_list_item"), null);
			viewHolder.logoImg = (ImageView) convertView
					.findViewById(MResource.getIdByName(activity,"id","integral_mode_list_item_logo_iv"));
			viewHolder.nameTv = (TextView) convertView
					.findViewById(MResource.getIdByName(activity,"id","integral_mode_list_item_name_tv"));
			viewHolder.balanceTv = (TextView) convertView
					.findViewById(MResource.getIdByName(activity,"id","integral_mode_list_item_balance_tv"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		TgBusinessEntity entity = list.get(position);
		Utils.setLogoUrl(activity,entity.getLogo(),viewHolder.logoImg);
		viewHolder.nameTv.setText(entity.getSimpleName());
		// showBalance is fixed at construction, so every row either shows the balance with the 分 suffix
		// or leaves the layout's own text.
		if(showBalance){
			viewHolder.balanceTv.setText(entity.getBalance() +"分");
		}
		return convertView;
	}

	class ViewHolder {
		ImageView logoImg;
		TextView nameTv;
		TextView balanceTv;
	}
}
