/*
 * Lists bank cards as checkbox rows and keeps at most one chosen in the static isSelected map and
 * beSelectedData list of PopupSelectorPayWayActivity, reporting each choice to the activity
 * through the handler. A click, or an automatic pick in getView, clears every entry, toggles the
 * row's own entry, stores the card if it is now checked, and sends message 2. Whether a click may
 * select is decided by isTag, which comes from setCheck or is worked out per click from the card's
 * types after setCheckBnakCard(1).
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
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** 
 * 选择银行卡列表适配器
 * 
 */
public class SelecterAddBankCardAdapterPopup extends BaseAdapter {

	private ArrayList<BankCardEntity> list;
	private List<Object> mlist = new ArrayList<Object>();
	private BankCardEntity entity;
	/**
	 * A value of -1 lets a click select; 1 and any other value reject the click with a toast and
	 * clear the selection.
	 */
	private int isTag = -1;
	/**
	 * The default 2 keeps isTag as setCheck left it; only 1 makes each click recompute isTag from
	 * the clicked card.
	 */
	private int isTagStr = 2;
	private String card = "";
	private int p = 0;
	private ViewHolder viewHolder = null;
	private Context context;
	private Handler mHandler;

	
	public SelecterAddBankCardAdapterPopup(Context context,ArrayList<BankCardEntity> list,Handler mHandler) {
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
		
		// Auto-select for the account number passed to update: the same toggle as a click, after
		// which isIntTag returns to 0 so the redraw requested by notifyDataSetChanged does not
		// toggle it again.
		if(PopupSelectorPayWayActivity.isIntTag == 1){
			if(entity.getAccountno().equals(card)){
				// isSelected must hold an entry for every position; a missing one unboxes null and
				// throws.
				boolean checked = PopupSelectorPayWayActivity.isSelected.get(position);
				checked = checked ? false : true;

				for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
					PopupSelectorPayWayActivity.isSelected.put(key, false);
					viewHolder.bankCk.setChecked(false);
				}
				final BankCardEntity chosenCard = list.get(position);
				System.out.println("-------------------------" + position);
				System.out.println("-------------------------"+ Utils.getBankCard(chosenCard.getAccountno()));
				PopupSelectorPayWayActivity.isSelected.put(position, checked);
				notifyDataSetChanged();
				PopupSelectorPayWayActivity.beSelectedData.clear();
				if (checked) {
					PopupSelectorPayWayActivity.beSelectedData.add(list.get(position));
				}
				// mlist is a field, so each selection appends the map and card after any earlier
				// entries; the handler receives the whole list as the message's obj.
				mlist.add(PopupSelectorPayWayActivity.isSelected);
				mlist.add(chosenCard);
				mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				viewHolder.bankCk.setChecked(PopupSelectorPayWayActivity.isSelected.get(position));
				PopupSelectorPayWayActivity.isIntTag = 0;
			}
		}

		
		// An OnClickListener, unlike a checked-change listener, does not fire on the setChecked
		// calls in getView; it is set again on every call because a recycled row may show another
		// position.
		viewHolder.bankCk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isTagStr == 1){
					entity = list.get(position);
					final String acctypeStr = entity.getAcctype();
					//信用卡类型（0：借记卡   1：信用卡）
					final String cardType = entity.getCardtype();

					// Example: acctype "0" with cardtype "1" gives isTag 1 and a rejection;
					// acctype "0" with any other cardtype gives -1 and a selection; acctype "1"
					// gives 0, also rejected; any other acctype leaves isTag unchanged.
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
					boolean checked = PopupSelectorPayWayActivity.isSelected.get(position);
					checked = checked ? false : true;
					for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
						PopupSelectorPayWayActivity.isSelected.put(key, false);
					}
					BankCardEntity chosenCard = list.get(position);
					System.out.println("-------------------------" + position);
					System.out.println("-------------------------"+ Utils.getBankCard(chosenCard.getAccountno()));
					PopupSelectorPayWayActivity.isSelected.put(position, checked);
					notifyDataSetChanged();
					PopupSelectorPayWayActivity.beSelectedData.clear();
					if (checked) {
						PopupSelectorPayWayActivity.beSelectedData.add(list.get(position));
					}
					mlist.add(PopupSelectorPayWayActivity.isSelected);
					mlist.add(chosenCard);
					//反回Activity做相应的功能
					mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				}else if(isTag == 1){
					//暂不支持本行信用卡加积分的混合支付方式
					Utils.ToastCenter(context,"暂不支持本行信用卡加积分的混合支付方式！");
					// The toggled value is computed but not stored, every entry is cleared, and
					// the box, which toggled itself before onClick ran, is set back to unchecked.
					boolean checked = PopupSelectorPayWayActivity.isSelected.get(position);
					checked = checked ? false : true;
					for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
						PopupSelectorPayWayActivity.isSelected.put(key, false);
					}
					
					((CompoundButton)v).setChecked(false);
				}else{
					//暂不支持非本行卡加积分的混合支付方式
					Utils.ToastCenter(context,"暂不支持非本行卡加积分的混合支付方式！");
					boolean checked = PopupSelectorPayWayActivity.isSelected.get(position);
					checked = checked ? false : true;
					for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
						PopupSelectorPayWayActivity.isSelected.put(key, false);
					}
					
					((CompoundButton)v).setChecked(false);
				}
			}
		});
		if(isTag == -1){
			viewHolder.bankCk.setChecked(PopupSelectorPayWayActivity.isSelected.get(position));
		}
		String str = entity.getBankName() + "  " + entity.getCardName();
		// Shows the last four characters of the account number; a number shorter than four
		// characters throws here.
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
		// newList is used as given, without the constructor's swap of null for an empty list;
		// invalidating makes getView run again, where the auto-select can match card.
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
