/*
 * Lists bank cards as checkbox rows and keeps at most one chosen in the static isSelected map and
 * beSelectedData list of PopupSelectorPayWayBaiHeActivity, passing each choice to the activity as
 * handler message 2. A selection happens on a click, or automatically in getView for the row
 * matching the account number given to update while isIntTag is 1. Clicks are allowed or refused
 * by isTag, fixed through setCheck or worked out from the clicked card once setCheckBnakCard(1)
 * has been called.
 */
package com.mirolio.pay.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayBaiHeActivity;
import com.mirolio.pay.entity.BankCardEntity;

import java.util.ArrayList;
import java.util.List;

public class SelecterAddBankCardBaiHeAdapterPopup extends BaseAdapter {

	private ArrayList<BankCardEntity> list;
	private List<Object> mlist = new ArrayList<Object>();
	private BankCardEntity entity;
	/**
	 * Only -1 lets a click select; every other value silently clears the selection and unchecks
	 * the box, with no message shown.
	 */
	private int isTag = -1;
	/**
	 * Left at the default 2, isTag stays whatever setCheck set; at 1 every click recomputes it
	 * from the card's acctype and cardtype.
	 */
	private int isTagStr = 2;
	private String card = "";
	private int p = 0;
	private ViewHolder viewHolder = null;
	private Context context;
	private Handler mHandler;

	public SelecterAddBankCardBaiHeAdapterPopup(Context context,ArrayList<BankCardEntity> list,Handler mHandler) {
		this.context = context;
		this.mHandler = mHandler;
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<BankCardEntity>();
		}
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(context,
					MResource.getIdByName(context, "layout", "selector_bankcard_list_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.bankNameTv = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "selector_bankcard_list_item_tv"));
			viewHolder.bankCk = (CheckBox) convertView.findViewById(MResource.getIdByName(context, "id", "pay_set_pay_pwd_checkBox_cb"));
			viewHolder.checkBnakRl = (RelativeLayout) convertView.findViewById(MResource.getIdByName(context, "id", "select_bankcard_list_popup_add_item_rl1"));
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		entity = list.get(position);
		// Performs one automatic toggle for the matching row, then resets isIntTag so the later
		// redraw from notifyDataSetChanged does not repeat it.
		if(PopupSelectorPayWayBaiHeActivity.isIntTag == 1){
			if(entity.getAccountno().equals(card)){
				// Unboxing requires isSelected to contain this position; an absent key yields null
				// and a NullPointerException.
				boolean checked = PopupSelectorPayWayBaiHeActivity.isSelected.get(position);
				checked = checked ? false : true;

				for (Integer key : PopupSelectorPayWayBaiHeActivity.isSelected.keySet()) {
					PopupSelectorPayWayBaiHeActivity.isSelected.put(key, false);
					viewHolder.bankCk.setChecked(false);
				}
				final BankCardEntity chosenCard = list.get(position);
				System.out.println("-------------------------" + position);
				System.out.println("-------------------------"+ chosenCard.getAccountno().substring(chosenCard.getAccountno().length() - 4));
				PopupSelectorPayWayBaiHeActivity.isSelected.put(position, checked);
				notifyDataSetChanged();
				PopupSelectorPayWayBaiHeActivity.beSelectedData.clear();
				if (checked) {
					PopupSelectorPayWayBaiHeActivity.beSelectedData.add(list.get(position));
				}
				// Because mlist is never emptied here, each selection adds the map and chosen card
				// behind earlier ones before the list goes out as the message's obj.
				mlist.add(PopupSelectorPayWayBaiHeActivity.isSelected);
				mlist.add(chosenCard);
				mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				viewHolder.bankCk.setChecked(PopupSelectorPayWayBaiHeActivity.isSelected.get(position));
				PopupSelectorPayWayBaiHeActivity.isIntTag = 0;
			}
		}
		// A click listener ignores the programmatic setChecked calls made in getView; it is
		// replaced on each call since recycled rows change position.
		viewHolder.bankCk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isTagStr == 1){
					entity = list.get(position);
					final String acctypeStr = entity.getAcctype();
					//信用卡类型（0：借记卡   1：信用卡）
					final String cardType = entity.getCardtype();

					// Example: acctype "0" and cardtype "1" yield isTag 1, so the click is
					// refused; acctype "0" with another cardtype yields -1 and selects; acctype
					// "1" yields 0 and is refused; other acctypes keep the old isTag.
					if("0".equals(acctypeStr)){
						isTag = -1;
						if("1".equals(cardType)){
							isTag = 1;
						}else if("0".equals(cardType)){
							isTag = -1;
						}
					}else if("1".equals(acctypeStr)){
							isTag = 0;
					}
				}
				if(isTag == -1){
					boolean checked = PopupSelectorPayWayBaiHeActivity.isSelected.get(position);
					checked = checked ? false : true;
					for (Integer key : PopupSelectorPayWayBaiHeActivity.isSelected.keySet()) {
						PopupSelectorPayWayBaiHeActivity.isSelected.put(key, false);
					}
					BankCardEntity chosenCard = list.get(position);
					System.out.println("-------------------------" + position);
					System.out.println("-------------------------"+ chosenCard.getAccountno().substring(chosenCard.getAccountno().length() - 4));
					PopupSelectorPayWayBaiHeActivity.isSelected.put(position, checked);
					notifyDataSetChanged();
					PopupSelectorPayWayBaiHeActivity.beSelectedData.clear();
					if (checked) {
						PopupSelectorPayWayBaiHeActivity.beSelectedData.add(list.get(position));
					}
					mlist.add(PopupSelectorPayWayBaiHeActivity.isSelected);
					mlist.add(chosenCard);
					//反回Activity做相应的功能
					mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				}else{
					// The toggle result is discarded, all entries go false, and the box, already
					// toggled by its own click handling, is forced back to unchecked.
					boolean checked = PopupSelectorPayWayBaiHeActivity.isSelected.get(position);
					checked = checked ? false : true;
					for (Integer key : PopupSelectorPayWayBaiHeActivity.isSelected.keySet()) {
						PopupSelectorPayWayBaiHeActivity.isSelected.put(key, false);
					}
					
					((CompoundButton)v).setChecked(false);
				}
			}
		});
		// With any other isTag the recycled box keeps its previous checked state.
		if(isTag == -1){
			viewHolder.bankCk.setChecked(PopupSelectorPayWayBaiHeActivity.isSelected.get(position));
		}
		String str = entity.getBankName() + "  " + entity.getCardName();
		// Takes the last four characters of the account number, so accounts need at least four
		// characters.
		String result = entity.getAccountno().substring(entity.getAccountno().length()-4, entity.getAccountno().length());
		viewHolder.bankNameTv.setText(str + " " + "(尾号" + result + ")");
		return convertView;
	}
	public void setCheck(int tag){
		this.isTag = tag;
	}
	public void setCheckBnakCard(int tagStr){
		this.isTagStr = tagStr;
	}
	/**
	 * 更新列表
	 * 
	 * @param newList
	 */
	public void update(ArrayList<BankCardEntity> newList,String card) {
		// The new list replaces the old one unchecked for null, and invalidation lets getView
		// rerun the auto-select against card.
		this.card = card;
		list = newList;
		notifyDataSetInvalidated();

	}
	class ViewHolder {
		TextView bankNameTv;
		CheckBox bankCk;
		RelativeLayout checkBnakRl;

	}
}
