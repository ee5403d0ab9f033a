/*
 * Fills the profile screen from PassengerConst: a picture chosen by gender, the nickname, and the
 * phone number formatted by StringUtil.getSecretPhone, with fallback texts when either is missing.
 */
package net.dorlevik.cabpassenger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.utils.StringUtil;
import net.dorlevik.cabpassenger.view.RoundImageView;

/** The logged-in customer (from the drawer's header): picture by gender, name and phone as the drawer shows them. */
public class PersonalInformationActivity extends BaseActivity {
	@ViewInject(R.id.personal_info_image)
	private RoundImageView image;
	@ViewInject(R.id.personal_info_name)
	private TextView name;
	@ViewInject(R.id.personal_info_phone)
	private TextView phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_information);
		ViewUtils.inject(this);
		// Guards against customer info that is not loaded yet; in that case the nickname counts as
		// missing.
		String nickName = PassengerConst.customerInfo == null ? null : PassengerConst.customerInfo.getNickName();
		String mobile = StringUtil.getSecretPhone(PassengerConst.mobile);
		// Gender 1 selects the male picture; any other gender, or no customer info at all, selects
		// the female one.
		image.setBackgroundResource(PassengerConst.customerInfo != null && PassengerConst.customerInfo.getGender() == 1
				? R.drawable.head_man : R.drawable.head_women);
		// A null or empty value shows the unknown-name or unknown-number string instead.
		name.setText(nickName != null && !"".equals(nickName) ? nickName : getString(R.string.unknown_name));
		phone.setText(mobile != null && !"".equals(mobile) ? mobile : getString(R.string.unknown_number));
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.PERSONAL);
	}
}
