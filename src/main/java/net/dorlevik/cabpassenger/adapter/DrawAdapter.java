/*
 * Builds the rows of a menu list: row 0 is a personal header showing the phone, nickname and
 * avatar of the logged-in customer, and each later row pairs a label from items with an icon from
 * ids at the same index. getView uses two view types so header rows and function rows are recycled
 * apart, each caching its child views in a holder stored as the view tag. Phone and name are
 * cached in fields and only refreshed by forceUpdate, which rereads PassengerConst and asks the
 * list to redraw. A click on a row opens an activity, shows a toast or shows a dialog, chosen by
 * the row's position.
 */
package net.dorlevik.cabpassenger.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.activity.AboutActivity;
import net.dorlevik.cabpassenger.activity.HistoryOrderActivity;
import net.dorlevik.cabpassenger.activity.PersonalInformationActivity;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.utils.StringUtil;
import net.dorlevik.cabpassenger.view.RoundImageView;

public class DrawAdapter extends BaseAdapter {

	private  Context context;
	private int currentType;
	private String[] items;
	private int[] ids;
	private String url;
	private LayoutInflater inflater;
	private Bitmap bitmap;
	private static final int QR_WIDTH = 300;
	private static final int QR_HEIGHT = 300;
	public static Handler handler;
	public static boolean updated = false;
	private static int TYPE_COUNT = 2;
	private static int FIRST_TYPE = 0;
	private static int OTHERS_TYPE = 1;
	private String phone = null;
	private String name = null;
	private String signature;

	/**
	 * Reads PassengerConst.customerInfo directly, so customer info must already be set, for
	 * example by a successful login, before the adapter is built. items and ids are parallel
	 * arrays of equal length because getView indexes both with position - 1.
	 */
	public DrawAdapter(Context context) {
		this.context = context;
		items = new String[] { context.getString(R.string.more_mytrip),context.getString(R.string.more_shares),
				context.getString(R.string.more_scan),context.getString(R.string.more_abouts) };
		url = context.getString(R.string.qrcode_urls);
		phone = StringUtil.getSecretPhone(PassengerConst.mobile);
		name = PassengerConst.customerInfo.getNickName();
		
		ids = new int[]{R.drawable.footprint,R.drawable.share,R.drawable.saoyisao,R.drawable.about};
		inflater = LayoutInflater.from(context);

	}
	/**
	 * The cached phone and name are only refreshed here, so callers must invoke this after
	 * PassengerConst changes for the header to show new values.
	 */
	public void forceUpdate(Context context) {
		phone = StringUtil.getSecretPhone(PassengerConst.mobile);
		name = PassengerConst.customerInfo.getNickName();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra row for the header: with the four entries the count is 5. A null or empty
		// items array gives 0, so not even the header is shown.
		return items != null && items.length > 0 ? items.length + 1 : 0;
	}

	@Override
	public Object getItem(int position) {

		return items == null ? null : (position > 0 && position < items.length + 1) ? items[position - 1] : items[position + 1];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		// TYPE_COUNT must equal the number of distinct values returned here (two), because the
		// list keeps one recycle pool per type index.
		return position == 0 ? FIRST_TYPE : OTHERS_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		currentType = getItemViewType(position);
		PersonalHolder personalHolder;
		FunctionHolder functionHolder;
		
		//个人中心
		if (currentType == FIRST_TYPE) {
			// A recycled view always matches this row's type because getItemViewType separates the
			// pools, so the tag cast is to the right holder.
			if (convertView == null) {
				personalHolder = new PersonalHolder();
				convertView = inflater.inflate(R.layout.personalcenter, null);
				personalHolder.rl = (RelativeLayout) convertView.findViewById(R.id.personal_itemLayout);
				personalHolder.phone = (TextView)convertView.findViewById(R.id.personal_phone);
				personalHolder.userName = (TextView)convertView.findViewById(R.id.personal_name);
				personalHolder.image = (RoundImageView)convertView.findViewById(R.id.personal_image);
				personalHolder.view = convertView.findViewById(R.id.personal_line);
				personalHolder.signature = (TextView) convertView.findViewById(R.id.personal_signature);
				convertView.setTag(personalHolder);
			} else {
				personalHolder = (PersonalHolder) convertView.getTag();
			}
			// All header binding is skipped if the inflated layout has no personal_image view.
			if (personalHolder.image != null) {
				if (PassengerConst.customerInfo != null) {
					// A gender value of 1 picks head_man. Any other value, or no customer info at
					// all, picks head_women.
					if (PassengerConst.customerInfo.getGender() == 1) {
						personalHolder.image.setBackgroundResource(R.drawable.head_man);
					} else {
						personalHolder.image.setBackgroundResource(R.drawable.head_women);
					}
				} else {
					personalHolder.image.setBackgroundResource(R.drawable.head_women);
				}

				// A null or empty phone falls back to the unknown_number string. The name check
				// below works the same way with unknown_name.
				if (phone != null && !"".equals(phone)) {
					personalHolder.phone.setText(phone);
				} else {
					personalHolder.phone.setText(context.getString(R.string.unknown_number));
				}
				if (name != null && !"".equals(name)) {
					personalHolder.userName.setText(name);
				} else {
					personalHolder.userName.setText(context.getString(R.string.unknown_name));
				}
				
				//如果有个性签名则设置，否则隐藏
				if (signature != null && !"".equals(signature)) {
					Log.i("LEO", "signature:::" + signature);
					personalHolder.signature.setText(signature);
				} else {
					personalHolder.signature.setVisibility(View.GONE);
				}
				personalHolder.rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, PersonalInformationActivity.class);
						context.startActivity(intent);
					}
				});
			}
			
		//其他功能
		} else if (currentType == OTHERS_TYPE) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.otherfunction, null);
				functionHolder = new FunctionHolder();
				functionHolder.rl = (RelativeLayout) convertView.findViewById(R.id.other_funtion_layout);
				functionHolder.tv = (TextView)convertView.findViewById(R.id.other_function_info);
				functionHolder.image = (ImageView)convertView.findViewById(R.id.other_function_image);
				convertView.setTag(functionHolder);
				
			}else{
				functionHolder = (FunctionHolder) convertView.getTag();
			}
			if (functionHolder.image != null) {
				
				// Row positions start at 1 for entries, so position 3 maps to index 2, which is
				// the scan entry and its icon.
				functionHolder.image.setImageResource(ids[position-1]);
				functionHolder.tv.setText(items[position-1]);
				
				functionHolder.rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The switch keys on the list position, not on the item, so reordering
						// items or ids means updating these cases too.
						switch(position){
						case 1:
							Intent intent = new Intent(context, HistoryOrderActivity.class);
							context.startActivity(intent);
							break;
							
							//待开通
						case 2:
							UiManager.getInstance().showShortToast(context.getString(R.string.mytrip_no));
							break;
						case 3:
							Bitmap scanImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.scan_image);
							if (scanImage == null) {
								UiManager.getInstance().showShortToast(context.getString(R.string.baidu_map_qr_code_exception));
							}
							// show() runs before setContentView so the custom qr_code_dialog
							// layout replaces the content AlertDialog installs when it is shown.
							// findViewById must then search the dialog's window.
							AlertDialog dialog = new AlertDialog.Builder(context).create();
							dialog.show();
							dialog.getWindow().setContentView(R.layout.qr_code_dialog);
							ImageView qrCodeView = (ImageView) dialog.getWindow().findViewById(R.id.qr_code_image);
							qrCodeView.setImageBitmap(scanImage);
							
							break;
						case 4:
							Intent aboutIntent = new Intent(context, AboutActivity.class);
							context.startActivity(aboutIntent);
							break;
						}
					}
				});
			}
		}
		return convertView;
	}
	/**
	 * Encodes url as a 300 by 300 QR code with a UTF-8 hint, then maps each set module to opaque
	 * black and each clear one to opaque white. Pixels are stored row by row, so (x=5, y=2) lands
	 * at 2*300+5 = 605. Returns null when url is null or encoding throws WriterException.
	 */
	private Bitmap getQRBitmap() {
		try {
			if (url == null) {
				return null;
			}
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix result;
			result = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (result.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH,QR_HEIGHT);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Caches the header's child views so a recycled row skips repeated findViewById calls.
	 */
	private class PersonalHolder{
		public RelativeLayout rl;
		public TextView phone;
		public TextView userName;
		public TextView signature;
		public RoundImageView image;
		public View view;
	}
	private class FunctionHolder{
		public RelativeLayout rl;
		public TextView tv;
		public ImageView image;
	}

}
