/*
 * Lets the passenger pick a place in two ways: a nearby search around the given point, listed by
 * name and address, or the home or company point from customer info, turned into an address by
 * reverse geocoding. Both paths end in returnOrigin, which packs the choice into an Origin, sets
 * result code 1 and finishes. The search and geocoder answers arrive in callbacks after the
 * request, so the home or company label is kept in a field until the answer comes.
 */
package net.dorlevik.cabpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.vo.CustomerInfo;
import net.dorlevik.cabpassenger.vo.Origin;

/**
 * Picks the start (extra "code" 1) or the destination (2): places found around the point of the
 * extras "pointLat"/"pointLon", or the customer's home or company. Returns result code 1 with the
 * Origin (BD-09) under "dorlevik".
 */
public class TerminalActivity extends BaseActivity {
	@ViewInject(R.id.terminal_title)
	private TextView terminal_title;
	@ViewInject(R.id.terminal_keyword)
	private EditText terminal_keyword;
	@ViewInject(R.id.terminal_home)
	private TextView terminal_home;
	@ViewInject(R.id.terminal_company)
	private TextView terminal_company;
	@ViewInject(R.id.terminal_list)
	private ListView terminal_list;
	/**
	 * Key of the Origin extra in the result; the caller must read it under the same name.
	 */
	private static final String ORIGIN_EXTRA = "dorlevik";
	private static final int PICKED = 1;
	/**
	 * An extra "code" equal to this shows the start title; any other value shows the destination
	 * title.
	 */
	private static final int STARTCODE = 1;
	private double pointLat;
	private double pointLon;
	private final PoiSearch poiSearch = PoiSearch.newInstance();
	private final GeoCoder geoCoder = GeoCoder.newInstance();
	private ArrayAdapter<PoiInfo> adapter;
	/** The label (home or company) of the point being geocoded. */
	private String pickedName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal);
		ViewUtils.inject(this);
		// Without these extras the nearby search centres on latitude 0, longitude 0.
		pointLat = getIntent().getDoubleExtra("pointLat", 0);
		pointLon = getIntent().getDoubleExtra("pointLon", 0);
		boolean start = getIntent().getIntExtra("code", STARTCODE) == STARTCODE;
		terminal_title.setText(start ? R.string.terminal_start : R.string.terminal_end);
		CustomerInfo customer = PassengerConst.customerInfo;
		// Home and company stay hidden unless customer info has a non-zero latitude for them,
		// which also keeps their click handlers from reaching a null customer.
		terminal_home.setVisibility(customer != null && customer.getHomeLat() != 0 ? View.VISIBLE : View.GONE);
		terminal_company.setVisibility(customer != null && customer.getCompLat() != 0 ? View.VISIBLE : View.GONE);

		// Each row uses the two-line platform layout; getView overwrites line one with the place
		// name and line two with its address, instead of using the item's toString.
		adapter = new ArrayAdapter<PoiInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).name);
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).address);
				return row;
			}
		};
		terminal_list.setAdapter(adapter);
		terminal_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PoiInfo poi = adapter.getItem(position);
				// The place name becomes the Origin's address and its street address becomes the
				// addressName.
				returnOrigin(poi.name, poi.address, poi.location);
			}
		});
		poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
			@Override
			public void onGetPoiResult(PoiResult result) {
				// Old results are cleared before the new ones are added; on a search error a toast
				// says nothing was found.
				adapter.clear();
				adapter.addAll(result.getAllPoi());
				if (result.error != SearchResult.ERRORNO.NO_ERROR) {
					UiManager.getInstance().showShortToast(getString(R.string.terminal_nothing_found));
				}
			}
		});
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// The reverse-geocoded address goes in as the address, and the home or company
				// label set before the request goes in as the addressName.
				returnOrigin(result.getAddress(), pickedName, result.getLocation());
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.terminal_search:
			// Searches around the point from the extras for the typed keyword; the results arrive
			// in onGetPoiResult.
			poiSearch.searchNearby(new LatLng(pointLat, pointLon), terminal_keyword.getText().toString());
			break;
		case R.id.terminal_home:
			pickedName = getString(R.string.terminal_home);
			CustomerInfo home = PassengerConst.customerInfo;
			geoCoder.reverseGeoCode(new LatLng(home.getHomeLat(), home.getHomeLon()));
			break;
		case R.id.terminal_company:
			pickedName = getString(R.string.terminal_company);
			CustomerInfo company = PassengerConst.customerInfo;
			geoCoder.reverseGeoCode(new LatLng(company.getCompLat(), company.getCompLon()));
			break;
		case R.id.terminal_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the latitude and longitude as the map search returned them, sets result code PICKED,
	 * then closes the screen.
	 */
	private void returnOrigin(String address, String addressName, LatLng point) {
		Origin origin = new Origin();
		origin.setAddress(address);
		origin.setAddressName(addressName);
		origin.setPointLat(point.latitude);
		origin.setPointLon(point.longitude);
		Intent data = new Intent();
		data.putExtra(ORIGIN_EXTRA, origin);
		setResult(PICKED, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiManager.getInstance().setCurActivityName(ActName.TERMINAL);
	}

	@Override
	protected void onDestroy() {
		// Releases the search and geocoder objects created with the screen.
		poiSearch.destroy();
		geoCoder.destroy();
		super.onDestroy();
	}
}
