/*
 * Handles the reply to the CustomerLogin.do request. On errCode 0 it converts the coordinates of
 * the running order and of the customer's home and company, stores customer, order, car and driver
 * data in PassengerConst and OrderManager, and saves the login mobile and verify code to the
 * database. It then moves to the home page and requests fee strategies. PassengerConst.recovery
 * decides whether the move starts from the splash screen or the login screen. Every path resets
 * recovery to false, so the next login counts as manual.
 */
package net.dorlevik.cabpassenger.http.action;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.Constants;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.dao.DbManager;
import net.dorlevik.cabpassenger.dao.bean.PassengerInfo;
import net.dorlevik.cabpassenger.http.bean.response.CustomerLoginResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.CurrentOrder;
import net.dorlevik.cabpassenger.vo.CustomerInfo;
import net.dorlevik.cabpassenger.vo.DriverInfo;

public class CustomerLoginAction extends HttpAction<CustomerLoginResponse> {

	@Override
	public void onFail(Exception cause) {
		UiManager.getInstance().cancelProgress();
		// During a manual login the user sees a toast and stays on the same screen. During an
		// automatic login there is no toast; the splash screen hands over to the login screen
		// instead.
		if (!PassengerConst.recovery) {
			String tipStr = CustomAppllication.getInstance().getString(R.string.tip_login_fail);
			UiManager.getInstance().showShortToast(tipStr);
		}else {
			UiManager.getInstance().splashAToLoginA();
		}
		PassengerConst.recovery = false;
	}
	
	@Override
	public void onSucc(CustomerLoginResponse customerLoginResponse) {
		UiManager.getInstance().cancelProgress();
		if (customerLoginResponse.getErrCode()==0) {//0表示正确,非0表示错误
			CustomerInfo customerInfo = customerLoginResponse.getCustomerInfo();
			CurrentOrder currentOrder = customerLoginResponse.getCurrentOrder();//正在运营的订单
			CarInfo carInfo = customerLoginResponse.getCarInfo();
			DriverInfo driverInfo = customerLoginResponse.getDriverInfo();
			// currentOrder is null when no order is running, and then only the customer's
			// coordinates are converted.
			if (currentOrder!=null) {
				// The (int) cast drops any fractional part of the service cost.
				OrderManager.getInstance().setReward((int)currentOrder.getServiceCost());
				// 订单坐标也由WGS84转换为百度坐标
				LatLng orderPoint = FunUtils.getBaiduLatLng(currentOrder.getOrderLat(), currentOrder.getOrderLon());
				LatLng destPoint = FunUtils.getBaiduLatLng(currentOrder.getDestLat(), currentOrder.getDestLon());
				currentOrder.setOrderLat(orderPoint.latitude);
				currentOrder.setOrderLon(orderPoint.longitude);
				currentOrder.setDestLat(destPoint.latitude);
				currentOrder.setDestLon(destPoint.longitude);
			}
			
			//百度坐标转换
			LatLng home = FunUtils.getBaiduLatLng(customerInfo.getHomeLat(), customerInfo.getHomeLon());
			LatLng comp = FunUtils.getBaiduLatLng(customerInfo.getCompLat(), customerInfo.getCompLon());
			if (customerInfo.getHomeLat()!=0) customerInfo.setHomeLat(home.latitude);
			if (customerInfo.getHomeLon()!=0) customerInfo.setHomeLon(home.longitude);
			if (customerInfo.getCompLat()!=0) customerInfo.setCompLat(comp.latitude);
			if (customerInfo.getCompLon()!=0) customerInfo.setCompLon(comp.longitude);
			
			
			// Shared state is stored before the screen change below, so the home page can read it
			// as it starts.
			PassengerConst.customerInfo = customerInfo;
			OrderManager.getInstance().setCurrentOrder(currentOrder);//保存正在运营的订单
			OrderManager.getInstance().setMyCarInfo(carInfo);//当前车辆信息
			OrderManager.getInstance().setMyDriverInfo(driverInfo);//当前司机信息
			// Overrides the default notify URL built in Constants with whatever the server sends,
			// even a null value.
			Constants.alpNotifyUrl = customerLoginResponse.getAlpNotifyUrl();//预支付成功后，支付宝回调地址
			//将登录用户信息存储到数据库
			PassengerInfo passengerInfo = new PassengerInfo();
			passengerInfo.mobile = PassengerConst.mobile;
			passengerInfo.verifyCode = PassengerConst.verifyCode;
			DbManager.getInstance().savePassengerInfo(passengerInfo);
			String tipStr = CustomAppllication.getInstance().getString(R.string.tip_login_succ);
			UiManager.getInstance().showShortToast(tipStr);
			Log.i("TAG", "登录成功！");
			if (PassengerConst.recovery) {//自动登录
				UiManager.getInstance().splashAToHomepageA();
				Log.i("TAG", "我是自动登录");
			} else {//手动登录
				UiManager.getInstance().loginAToHomepageA();
				Log.i("TAG", "我是手动登录");
			}
			PassengerConst.recovery = false;
			// Exceptions from the fee request are caught so they cannot undo the completed login
			// and navigation.
			try {
				OrderManager.getInstance().requestFeeStrategies();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {//登录失败
			// On a server-reported error, an automatic login falls back to the login screen, and
			// both kinds of login show the server's message.
			if (PassengerConst.recovery) {//自动登录
				UiManager.getInstance().splashAToLoginA();
			}
			UiManager.getInstance().showShortToast(customerLoginResponse.getErrMsg());
			PassengerConst.recovery = false;
		}
	}

	@Override
	public CustomerLoginResponse decode(String json) {
		return new Gson().fromJson(json, CustomerLoginResponse.class);
	}

	@Override
	public String getUrl() {
		return "CustomerLogin.do";
	}
}
