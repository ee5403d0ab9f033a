/*
 * Requests the tracking state of the current order and hands each reported status to the order and
 * UI singletons. decode turns the JSON body into a response bean with Gson, getUrl gives the
 * endpoint, and onSucc branches on the order status. Cancellation is handled according to which
 * screen is current. Boarding, paying and completion take a catch-up path when the home screen is
 * showing and the app is still searching for a car. A nonzero error code only shows the server
 * message, and a failed request is only logged.
 */
package net.dorlevik.cabpassenger.http.action;

import android.util.Log;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.activity.OrderActivity;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.enums.OrderStatus;
import net.dorlevik.cabpassenger.http.bean.response.GetOrderTrackingResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.UiManager;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.DispatchInfo;
import net.dorlevik.cabpassenger.vo.DriverInfo;
import net.dorlevik.cabpassenger.vo.FeeInfo;
import net.dorlevik.cabpassenger.vo.OrderStatusInfo;

public class GetOrderTrackingAction extends HttpAction<GetOrderTrackingResponse> {

    public GetOrderTrackingAction() {
    }

    @Override
    public GetOrderTrackingResponse decode(String response) {
        // Gson fills the bean's fields from the JSON by field name, with a new Gson built for each
        // response.
        return new Gson().fromJson(response, GetOrderTrackingResponse.class);
    }

    @Override
    public String getUrl() {
        // Relative endpoint name, with no host or leading slash.
        return "GetOrderTracking.do";
    }

    @Override
    public void onSucc(GetOrderTrackingResponse response) {
        // Only code 0 leads into status handling; any other value skips it and shows the server's
        // message instead.
        int errCode = response.getErrCode();
        if (errCode == 0) {
            // All five parts are read up front, but each branch uses only some of them; dispatch,
            // for example, is used only while waiting for cars.
            OrderStatusInfo status = response.getOrderStatus();
            DispatchInfo dispatch = response.getDispatchInfo();
            CarInfo car = response.getCarInfo();
            DriverInfo driver = response.getDriverInfo();
            FeeInfo fee = response.getFeeInfo();
            OrderStatus orderStatus = OrderStatus.valueOf(status.getOrderStatus());
            Log.i("orderStatus", orderStatus.name());
            // Both cancel states share one path, and the handler depends on the screen: home,
            // cancel reason or order. Any other screen does nothing.
            if (OrderStatus.CANCEL_CONFIRMED == orderStatus || OrderStatus.CANCELLING == orderStatus) {
                // 判断当前位于哪个Activity
                if (UiManager.getInstance().getCurActivityName() == ActName.HOMEPAGE) {
                    OrderManager.getInstance().passengerCancelSuccessH();
                } else if (UiManager.getInstance().getCurActivityName() == ActName.CANCELREASON) {
                    OrderManager.getInstance().passengerCancelSuccessO();
                } else if (UiManager.getInstance().getCurActivityName() == ActName.ORDER) {
                    OrderManager.getInstance().orderCanceledDeal();
                }
            } else if (OrderStatus.FREEED == orderStatus) {
                // FREEED takes the order-screen cancel path whatever screen is current.
                OrderManager.getInstance().orderCanceledDeal();
            } else if (orderStatus == OrderStatus.WAITINGCARS) {
                UiManager.getInstance().dispatchInfoUpdate(dispatch);
            } else if (OrderStatus.NOCAR_FOUND == orderStatus) {
                OrderManager.getInstance().forOrderNoDeal();
            } else if (OrderStatus.DISPATCHED == orderStatus) {
                // dispatchedDeal runs before the overlay and distance updates, which read the same
                // car. On the first dispatch the order screen is only being started.
                OrderManager.getInstance().dispatchedDeal(car, driver);
                // The order screen instance can be null, so the overlay is skipped while the
                // distance update below still runs.
                if (OrderActivity.getInstance() != null) {
                    OrderActivity.getInstance().addCarUserOverlay(car);
                }
                UiManager.getInstance().distanceInfoUpdate(car);
            } else if (OrderStatus.CUSTOMER_GOTON == orderStatus) {
                // If the server already reports boarding while the home screen is still searching,
                // toGotonDeal gets car, driver and fee to jump ahead. Otherwise the order state is
                // advanced and the fee panel refreshed.
                if (UiManager.getInstance().getCurActivityName() == ActName.HOMEPAGE && OrderManager.getInstance().getAppStatus() == AppStatus.COMMON_SEARCHING_FOR_CAR) {
                    OrderManager.getInstance().toGotonDeal(car, driver, fee);
                } else {
                    OrderManager.getInstance().customerGotonDeal(car, driver, fee);
                    UiManager.getInstance().feeInfoUpdate(fee);
                }
                if (OrderActivity.getInstance() != null) {
                    OrderActivity.getInstance().addUserOverlay();
                }
            } else if (OrderStatus.PAYING == orderStatus) {
                // Same catch-up rule as boarding, applied to the paying state.
                if (UiManager.getInstance().getCurActivityName() == ActName.HOMEPAGE && OrderManager.getInstance().getAppStatus() == AppStatus.COMMON_SEARCHING_FOR_CAR) {
                    OrderManager.getInstance().toPayingDeal(car, driver, fee);
                } else {
                    OrderManager.getInstance().payingDeal(fee);
                    UiManager.getInstance().feeInfoUpdate(fee);
                }
            } else if (OrderStatus.COMPLATED == orderStatus) {
                if (UiManager.getInstance().getCurActivityName() == ActName.HOMEPAGE && OrderManager.getInstance().getAppStatus() == AppStatus.COMMON_SEARCHING_FOR_CAR) {
                    OrderManager.getInstance().toFinishDeal(car, driver, fee);
                } else {
                    // Unlike the two states above, no separate fee panel refresh follows here.
                    OrderManager.getInstance().finishDeal(fee);
                }
            }
        } else {
            UiManager.getInstance().showShortToast(response.getErrMsg());
        }

    }

    @Override
    public void onFail(Exception e) {
        // Failure is only logged; this handler neither retries nor shows anything to the user.
        Log.i("tag", "订单跟踪失败");
    }

}
