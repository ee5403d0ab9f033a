/*
 * Fetches the empty cars near a point and hands them to the home screen's map. HttpService decodes
 * the JSON reply with Gson off the main thread, then calls onSucc or onFail on the main thread; a
 * failure is only logged.
 */
package net.dorlevik.cabpassenger.http.action;

import android.util.Log;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.http.bean.response.GetUsableCarsResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;

/**
 * The empty cars around the map centre, for the home screen's map (UsableCarsManager sends it).
 */
public class GetUsableCarsAction extends HttpAction<GetUsableCarsResponse> {

	@Override
	public void onFail(Exception cause) {
		Log.i("tag", "获取周边空车失败");
	}

	@Override
	public void onSucc(GetUsableCarsResponse usableCarsResponse) {
		HomepageActivity homepage = HomepageActivity.getInstance();
		// The reply is dropped without a word if its errCode is not 0, if it has no car list, or
		// if no home screen exists.
		if (usableCarsResponse.getErrCode() == 0 && usableCarsResponse.getCars() != null && homepage != null) {
			homepage.loadNearEmpty(usableCarsResponse.getCars());
		}
	}

	@Override
	public GetUsableCarsResponse decode(String json) {
		return new Gson().fromJson(json, GetUsableCarsResponse.class);
	}

	@Override
	public String getUrl() {
		return "GetUsableCars.do";
	}
}
