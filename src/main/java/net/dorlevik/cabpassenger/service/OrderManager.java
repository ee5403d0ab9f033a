/*
 * Keeps one passenger order and its lifecycle state in a single shared object. createOrder builds
 * the server request and a local CurrentOrder, and the other request methods reuse that order's id
 * through HttpService. The *Deal callbacks store the latest car, driver and fee data, move
 * appStatus forward and notify UiManager, mostly only when the status actually changes. resetOrder
 * returns the state to DEFAULT after a cancellation, a no-car result or a finished evaluation.
 * Calls that read the order id or car and driver data need an order, and usually a dispatch, to
 * exist first.
 */
package net.dorlevik.cabpassenger.service;

import com.mirolio.pay.entity.UserParam;

import java.util.List;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.http.bean.request.CreateOrderRequest;
import net.dorlevik.cabpassenger.http.interaction.HttpService;
import net.dorlevik.cabpassenger.utils.DateUtil;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.CurrentOrder;
import net.dorlevik.cabpassenger.vo.DispatchInfo;
import net.dorlevik.cabpassenger.vo.DriverInfo;
import net.dorlevik.cabpassenger.vo.FeeInfo;
import net.dorlevik.cabpassenger.vo.FeeStrategy;
import net.dorlevik.cabpassenger.vo.Gps;
import net.dorlevik.cabpassenger.vo.Origin;

public class OrderManager
{
    private static OrderManager instance;

    /**
     * Starts at DEFAULT and goes back there on resetOrder. The callbacks compare against it so
     * that repeated server pushes do not repeat UI updates, and cancelOrder checks it before
     * sending a cancel.
     */
    private AppStatus appStatus = AppStatus.DEFAULT;

    /**
     * Null until createOrder or setCurrentOrder runs, and null again after resetOrder. The request
     * methods read its id inside their try blocks, so with no order the NullPointerException is
     * only printed.
     */
    private CurrentOrder currentOrder;
    private DriverInfo   myDriverInfo;
    private CarInfo      myCarInfo;
    private FeeInfo      myFeeInfo;
    private DispatchInfo myDispatchInfo;

    /**
     * requestFeeStrategies only sends the request, so this stays null until setFeeStrategies
     * stores a list. resetOrder does not clear it.
     */
    private List<FeeStrategy> feeStrategies; //计价策略

    private int defaultTip = 0; // 打赏默认金额
    private int stepTip = 1; // 打赏每次递加金额
    private int maxTip = 0; // 打赏最大金额

    /**
     * Kept apart from createOrder's reward argument: createOrder sends its parameter, not this
     * field, and resetOrder leaves it unchanged.
     */
    private int reward;

    public int getDefaultTip()
    {
        return defaultTip;
    }

    public void setDefaultTip(int defaultTip)
    {
        this.defaultTip = defaultTip;
    }

    public int getStepTip()
    {
        return stepTip;
    }

    public void setStepTip(int stepTip)
    {
        this.stepTip = stepTip;
    }

    public int getMaxTip()
    {
        return maxTip;
    }

    public void setMaxTip(int maxTip)
    {
        this.maxTip = maxTip;
    }

    private OrderManager()
    {
    }

    /**
     * Creates the instance lazily on the first call, and every later call returns that same
     * object.
     */
    public static OrderManager getInstance()
    {
        if (instance == null)
        {
            instance = new OrderManager();
        }

        return instance;
    }

    /**
     * Replaces any earlier currentOrder before the request is sent. Both addresses and
     * PassengerConst.customerInfo must be non-null, because they are read outside the try block.
     */
    public void createOrder(Origin startOrigin, Origin endOrigin, int carType, int reward)
    {
        CreateOrderRequest request = new CreateOrderRequest();

        request.setCarType(carType);
        String destAddrName = endOrigin.getAddress();
        // Removes every space, so "Main Street 5" is sent as "MainStreet5". Only spaces are
        // removed; other whitespace stays.
        destAddrName = destAddrName.replace(" ", "");
        request.setDestAddrName(destAddrName);
        request.setDestLat(endOrigin.getPointLat());
        request.setDestLon(endOrigin.getPointLon());
        request.setMobile(PassengerConst.mobile);
        String orderAddrName = startOrigin.getAddress();
        orderAddrName = orderAddrName.replace(" ", "");
        request.setOrderAddrName(orderAddrName);
        request.setOrderLat(startOrigin.getPointLat());
        request.setOrderLon(startOrigin.getPointLon());
        request.setOrderTime(DateUtil.getTimeLong());
        request.setOrderType(0);
        request.setRemarks("");
        request.setCallCose(0.0);
        request.setIsShared(0);
        request.setTip(reward);

        // Copied from the request before the coordinates are converted below, so the local order
        // keeps the original values while the server receives the converted ones. The order time
        // here comes from System.currentTimeMillis, not from DateUtil.
        currentOrder = new CurrentOrder();
        currentOrder.setCustomerName(PassengerConst.customerInfo.getNickName());
        currentOrder.setDestLat(request.getDestLat());
        currentOrder.setDestLon(request.getDestLon());
        currentOrder.setDestPlace(request.getDestAddrName());
        currentOrder.setOrderLat(request.getOrderLat());
        currentOrder.setOrderLon(request.getOrderLon());
        currentOrder.setOrderTel(request.getMobile());
        currentOrder.setOrderTime(System.currentTimeMillis());
        currentOrder.setOrderType(request.getOrderType());
        currentOrder.setPickupPlace(request.getOrderAddrName());
        currentOrder.setSimpleMsg(request.getRemarks());
        currentOrder.setCarType(request.getCarType());
        // The tip sent to the server is stored on the local order as its service cost.
        currentOrder.setServiceCost(request.getTip());

        // 请求中的坐标由百度坐标转换为WGS84
        Gps desGps = FunUtils.bd09_To_wgs84(request.getDestLat(), request.getDestLon());
        Gps orderGps = FunUtils.bd09_To_wgs84(request.getOrderLat(), request.getOrderLon());
        request.setDestLat(desGps.getLat());
        request.setDestLon(desGps.getLon());
        request.setOrderLat(orderGps.getLat());
        request.setOrderLon(orderGps.getLon());

        // A failed send is only printed. The caller gets no signal, and currentOrder stays set
        // with no server id.
        try
        {
            HttpService.getInstance().createOrder(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void requestFeeStrategies()
    {
        try
        {
            HttpService.getInstance().getFeeStrategies();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void getOrderTracking()
    {
        try
        {
            HttpService.getInstance().getOrderTracking(currentOrder.getOrderId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A cancel is sent only while searching for a car or after a car has bid. In any other status
     * it shows the forbidden-cancel toast and makes no request.
     */
    public void cancelOrder(int reason)
    {
        if (appStatus == AppStatus.COMMON_SEARCHING_FOR_CAR || appStatus == AppStatus.CAR_BIDDED)
        {
            try
            {
                HttpService.getInstance().cancelOrder(currentOrder.getOrderId(), reason);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            UiManager.getInstance()
                    .showShortToast(CustomAppllication.getInstance().getString(R.string.cancle_order_forhibited));
        }
    }

    public void paySuccess(double payment, int payType)
    {
        try
        {
            HttpService.getInstance().paySuccess(currentOrder.getOrderId(), payment, payType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void evaluateOrder(int evaluation)
    {
        try
        {
            // myCarInfo and myDriverInfo come from the dispatch or later callbacks. If either is
            // null, the exception is caught and printed, and nothing is sent.
            HttpService.getInstance().evaluateOrder(currentOrder.getOrderId(), myCarInfo.getCarNo(),
                    myDriverInfo.getDriverNo(), evaluation);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the UI status from a restored order's numeric status: 2 gives searching, 8 gives
     * bidded, 20 gives got on and 24 gives paying. For any other code the refresh thread still
     * starts, but appStatus and the UI are left unchanged.
     */
    public void recovery()
    {
        if (null != currentOrder)
        {
            new RefreshOrderStatusThread().start();
            switch (currentOrder.getOrderStatus())
            {
            case 2:
                appStatus = AppStatus.COMMON_SEARCHING_FOR_CAR;
                UiManager.getInstance().recoveryFindingCarsUpdate();
                break;
            case 8:
                appStatus = AppStatus.CAR_BIDDED;
                UiManager.getInstance().recoverydispatchedUpdate();
                break;
            case 20:
                appStatus = AppStatus.GET_ON;
                UiManager.getInstance().recoveryCustomerGotonUpdate();
                break;
            case 24:
                appStatus = AppStatus.PAYING;
                UiManager.getInstance().recoveryPayingUpdate();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Moves to searching only from NORMAL_READY. In the code shown, NORMAL_READY is set only by
     * passengerCancelSuccessH or by setAppStatus.
     */
    public void lookingCarDeal()
    {
        if (appStatus == AppStatus.NORMAL_READY)
        {
            appStatus = AppStatus.COMMON_SEARCHING_FOR_CAR;
            UiManager.getInstance().findingCarsUpdate();
        }

    }

    /**
     * Acts only while searching. It clears the whole order before the UI is told that no car was
     * found.
     */
    public void forOrderNoDeal()
    {
        if (appStatus == AppStatus.COMMON_SEARCHING_FOR_CAR)
        {
            resetOrder();
            UiManager.getInstance().forOrderNo();
        }
    }

    /**
     * Car and driver data are replaced on every push, but the UI update runs only on the first
     * change to CAR_BIDDED. Later pushes refresh the data without a redraw.
     */
    public void dispatchedDeal(CarInfo carInfo, DriverInfo driverInfo)
    {
        myCarInfo = carInfo;
        myDriverInfo = driverInfo;

        if (appStatus != AppStatus.CAR_BIDDED)
        {
            appStatus = AppStatus.CAR_BIDDED;
            UiManager.getInstance().dispatchedUpdate();
        }
    }

    public void customerGotonDeal(CarInfo carInfo, DriverInfo driverInfo, FeeInfo feeInfo)
    {
        myFeeInfo = feeInfo;
        myCarInfo = carInfo;
        myDriverInfo = driverInfo;
        // Unlike the other callbacks, the UI is updated before the status changes, so the UI
        // callback still sees the previous appStatus.
        if (appStatus != AppStatus.GET_ON)
        {
            UiManager.getInstance().customerGotonUpdate();
            appStatus = AppStatus.GET_ON;
        }
    }

    /**
     * Stores the data and always updates the UI, with no status check, and leaves appStatus
     * unchanged. toPayingDeal and toFinishDeal follow the same pattern.
     */
    public void toGotonDeal(CarInfo carInfo, DriverInfo driverInfo, FeeInfo feeInfo)
    {
        myFeeInfo = feeInfo;
        myCarInfo = carInfo;
        myDriverInfo = driverInfo;
        UiManager.getInstance().toGotonUpdate();
    }

    public void payingDeal(FeeInfo feeInfo)
    {
        myFeeInfo = feeInfo;
        if (appStatus != AppStatus.PAYING)
        {
            appStatus = AppStatus.PAYING;
            // This is the only transition that passes the fee data directly to the UI; the others
            // let the UI read it through the getters.
            UiManager.getInstance().payingUpdate(feeInfo);
        }
    }

    public void toPayingDeal(CarInfo carInfo, DriverInfo driverInfo, FeeInfo feeInfo)
    {
        myFeeInfo = feeInfo;
        myCarInfo = carInfo;
        myDriverInfo = driverInfo;
        UiManager.getInstance().toPayingUpdate();
    }

    public void finishDeal(FeeInfo feeInfo)
    {
        myFeeInfo = feeInfo;
        if (appStatus != AppStatus.FINISH)
        {
            appStatus = AppStatus.FINISH;
            UiManager.getInstance().finishUpdate();
        }
    }

    /**
     * Runs unconditionally in any status, clearing the order before the UI reacts.
     */
    public void orderCanceledDeal()
    {
        resetOrder();
        UiManager.getInstance().orderCanceledUpdate();
    }

    /**
     * From searching it steps back to NORMAL_READY, keeps currentOrder and does not call
     * resetOrder. passengerCancelSuccessO clears everything instead.
     */
    public void passengerCancelSuccessH()
    {
        if (appStatus == AppStatus.COMMON_SEARCHING_FOR_CAR)
        {
            appStatus = AppStatus.NORMAL_READY;
            UiManager.getInstance().cancelOrderSuccessH();
        }
    }

    public void passengerCancelSuccessO()
    {
        resetOrder();
        UiManager.getInstance().cancelOrderSuccessO();

    }

    public void toFinishDeal(CarInfo carInfo, DriverInfo driverInfo, FeeInfo feeInfo)
    {
        myFeeInfo = feeInfo;
        myCarInfo = carInfo;
        myDriverInfo = driverInfo;
        UiManager.getInstance().toFinishUpdate();
    }

    /**
     * The UI is notified before the reset, so the UI can still read the order, car, driver and fee
     * data during that call.
     */
    public void evaluateSuccess()
    {
        UiManager.getInstance().evaluateSuccess();
        resetOrder();
    }

    public void requestLanzhouPay(String prePayId)
    {
        UserParam param = new UserParam();

        // The prepay id becomes the platform transaction number. The IV, key and URL below come
        // from system properties when those are set, or otherwise from the built-in defaults.
        param.setPlatTransNo(prePayId);
        param.setBankName("兰州银行");

        // 注册时获取的会员号码
        param.setBindMemberNo("");

        // 会员号码
        param.setMemberNo("");

        // 注册时使用的手机号码
        param.setPhoneNo(PassengerConst.mobile);

        // 应用端唯一标识
        param.setUuid("");

        // aes的iv向量
        param.setIv(System.getProperty("cab.pay.iv", "YOUR_AES_IV"));

        // aes的密钥
        param.setSecretKey(System.getProperty("cab.pay.key", "YOUR_AES_SECRET_KEY"));

        // 银行APP appid
        param.setAppId("YOUR_APP_ID");

        // 启动银行app的标识
        param.setLoginTag("11");

        // 选择支付模式
        // 00代表正式环境，01代表测试环境
        param.setModeType("00");

        param.setPayTypeCode("");
        param.setNotifyTag("");

        // 根据环境设置支付接口地址
        if ("00".equals(param.getModeType()))
        {
            param.setHttpUrl(System.getProperty("cab.pay.url", "https://epay.lzbank.com/wscommon/ESB/UXUNDBF/UXUNCOMMONFRONT/common"));
        }
        else
        {
            param.setHttpUrl(System.getProperty("cab.pay.url", "http://etest.lzbank.com:18085/wscommon/ESB/UXUNDBF/UXUNCOMMONFRONT/common"));
        }

        // 设置数据接收通道
        param.setTranchannel("012");
        // Only the assembled parameters are handed to UiManager; no payment request is sent from
        // this method.
        UiManager.getInstance().requestLanzhouPay(param);
    }

    /**
     * Clears only the per-order data. Fee strategies, tip settings and reward survive to the next
     * order.
     */
    public void resetOrder()
    {
        appStatus = AppStatus.DEFAULT;
        currentOrder = null;
        myDispatchInfo = null;
        myCarInfo = null;
        myDriverInfo = null;
        myFeeInfo = null;
    }

    public CurrentOrder getCurrentOrder()
    {
        return currentOrder;
    }

    /**
     * recovery reads its status from whatever order is stored here.
     */
    public void setCurrentOrder(CurrentOrder currentOrder)
    {
        this.currentOrder = currentOrder;
    }

    public DriverInfo getMyDriverInfo()
    {
        return myDriverInfo;
    }

    public CarInfo getMyCarInfo()
    {
        return myCarInfo;
    }

    public FeeInfo getMyFeeInfo()
    {
        return myFeeInfo;
    }

    public DispatchInfo getMyDispatchInfo()
    {
        return myDispatchInfo;
    }

    public List<FeeStrategy> getFeeStrategies()
    {
        return feeStrategies;
    }

    public void setFeeStrategies(List<FeeStrategy> feeStrategies)
    {
        this.feeStrategies = feeStrategies;
    }

    public AppStatus getAppStatus()
    {
        return appStatus;
    }

    /**
     * Sets the status directly, with none of the transition checks or UI updates that the
     * callbacks perform.
     */
    public void setAppStatus(AppStatus appStatus)
    {
        this.appStatus = appStatus;
    }

    public void setMyDriverInfo(DriverInfo myDriverInfo)
    {
        this.myDriverInfo = myDriverInfo;
    }

    public void setMyCarInfo(CarInfo myCarInfo)
    {
        this.myCarInfo = myCarInfo;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }
}
