/*
 * Carries order and login events to whichever screen they concern, on the main thread. Each public
 * method wraps its work in onMain. The target screen is looked up through its static getInstance
 * only when the work runs, and an event whose screen is gone is dropped. Events of the order's
 * later stages go to the order screen when curActivityName says it is in front, and to the home
 * screen otherwise. The class also owns the single progress dialog and starts the pay SDK.
 */
package net.dorlevik.cabpassenger.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.UserParam;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.util.CheckMember;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.R;
import net.dorlevik.cabpassenger.activity.CancelReasonActivity;
import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.activity.LoginActivity;
import net.dorlevik.cabpassenger.activity.OrderActivity;
import net.dorlevik.cabpassenger.activity.SplashActivity;
import net.dorlevik.cabpassenger.common.ActName;
import net.dorlevik.cabpassenger.vo.CarInfo;
import net.dorlevik.cabpassenger.vo.DispatchInfo;
import net.dorlevik.cabpassenger.vo.FeeInfo;

/**
 * Routes what OrderManager and the actions report to the screen in front, on the main thread.
 * Each screen sets its name here in onResume.
 */
public class UiManager {
	/**
	 * Made on the first getInstance call and shared by all callers after that.
	 */
	private static UiManager instance;
	/**
	 * Main-looper handler through which onMain posts work from other threads.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each screen sets this in onResume, and only setCurActivityName changes it. It can therefore
	 * name the last screen resumed even after that screen is destroyed.
	 */
	private ActName curActivityName;
	/**
	 * The one progress dialog on screen, or null. showProgress and cancelProgress touch it only on
	 * the main thread.
	 */
	private ProgressDialog progress;

	public static UiManager getInstance() {
		if (instance == null) {
			instance = new UiManager();
		}
		return instance;
	}

	private void onMain(Runnable runnable) {
		// Called on the main thread, the work runs before this returns. From any other thread it
		// runs later, in posting order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	private boolean orderInFront() {
		// Both checks are needed: the name alone may be stale, and the instance alone may exist
		// while another screen is in front.
		return curActivityName == ActName.ORDER && OrderActivity.getInstance() != null;
	}

	public void setCurActivityName(ActName name) {
		curActivityName = name;
	}

	public ActName getCurActivityName() {
		return curActivityName;
	}

	public void showShortToast(final String text) {
		onMain(new Runnable() {
			public void run() {
				Toast.makeText(CustomAppllication.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showLongToast(final String text) {
		onMain(new Runnable() {
			public void run() {
				Toast.makeText(CustomAppllication.getInstance(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showProgress(final Activity activity, final String message) {
		onMain(new Runnable() {
			public void run() {
				// A dialog already showing is closed first, so at most one is open.
				if (progress != null) {
					progress.dismiss();
				}
				// Indeterminate and not cancelable, so it stays until cancelProgress or the next
				// showProgress closes it.
				progress = ProgressDialog.show(activity, null, message, true, false);
			}
		});
	}

	/** Closes the progress dialog, if one shows. */
	public void cancelProgress() {
		onMain(new Runnable() {
			public void run() {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
			}
		});
	}

	public void splashAToLoginA() {
		onMain(new Runnable() {
			public void run() {
				SplashActivity splash = SplashActivity.getInstance();
				if (splash != null) {
					// finish removes the splash from the back stack, so Back from the next screen
					// does not return to it. If there is no splash instance, nothing moves.
					splash.startActivity(new Intent(splash, LoginActivity.class));
					splash.finish();
				}
			}
		});
	}

	public void splashAToHomepageA() {
		onMain(new Runnable() {
			public void run() {
				SplashActivity splash = SplashActivity.getInstance();
				if (splash != null) {
					splash.startActivity(new Intent(splash, HomepageActivity.class));
					splash.finish();
				}
			}
		});
	}

	public void loginAToHomepageA() {
		onMain(new Runnable() {
			public void run() {
				LoginActivity login = LoginActivity.getInstance();
				if (login != null) {
					// Same pattern as the splash moves: the login screen closes once the home
					// screen starts.
					login.startActivity(new Intent(login, HomepageActivity.class));
					login.finish();
				}
			}
		});
	}

	/** The tip settings reach the home screen if it is there yet; it reads them when created. */
	public void initTipParamerers() {
		onMain(new Runnable() {
			public void run() {
				if (HomepageActivity.getInstance() != null) {
					HomepageActivity.getInstance().initTipParamerers();
				}
			}
		});
	}

	/** Runs task with the home screen, if there is one. */
	private void onHomepage(final HomepageTask task) {
		onMain(new Runnable() {
			public void run() {
				// Looked up when the task runs, not when it was queued, so a home screen created
				// or destroyed in between is seen as it is at that moment.
				HomepageActivity homepage = HomepageActivity.getInstance();
				if (homepage != null) {
					task.run(homepage);
				}
			}
		});
	}

	private interface HomepageTask {
		void run(HomepageActivity homepage);
	}

	/** Runs task with the order screen, if there is one. */
	private void onOrder(final OrderTask task) {
		onMain(new Runnable() {
			public void run() {
				OrderActivity order = OrderActivity.getInstance();
				// Without an order screen the update is lost, not kept for later.
				if (order != null) {
					task.run(order);
				}
			}
		});
	}

	private interface OrderTask {
		void run(OrderActivity order);
	}

	public void findingCarsUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.findingCarsUpdate();
			}
		});
	}

	public void dispatchInfoUpdate(final DispatchInfo dispatchInfo) {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.dispatchInfoUpdate(dispatchInfo);
			}
		});
	}

	public void forOrderNo() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.forOrderNo();
			}
		});
	}

	public void cancelOrderSuccessH() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.cancelOrderSuccess();
			}
		});
	}

	/** The cancel-reason screen's cancel went through: it and the order screen close. */
	public void cancelOrderSuccessO() {
		onMain(new Runnable() {
			public void run() {
				// This runnable already runs on the main thread, so the toast shows at once,
				// before the screens close.
				showShortToast(CustomAppllication.getInstance().getString(R.string.homepage_order_canceled));
				if (CancelReasonActivity.getInstance() != null) {
					CancelReasonActivity.getInstance().finish();
				}
				OrderActivity order = OrderActivity.getInstance();
				if (order != null) {
					// Passes result code 1 back to the activity that started the order screen.
					order.setResult(1);
					order.finish();
				}
			}
		});
	}

	public void dispatchedUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.HomepageAToOrderA();
			}
		});
	}

	public void recoveryFindingCarsUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.recoveryFindingCars();
			}
		});
	}

	public void recoverydispatchedUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.recoverydispatched();
			}
		});
	}

	public void recoveryCustomerGotonUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.recoveryCustomerGoton();
			}
		});
	}

	public void recoveryPayingUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.recoveryPayingUpdate();
			}
		});
	}

	public void toGotonUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.toGotonUpdate();
			}
		});
	}

	public void toPayingUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.toPayingUpdate();
			}
		});
	}

	public void toFinishUpdate() {
		onHomepage(new HomepageTask() {
			public void run(HomepageActivity homepage) {
				homepage.toOrderFinish();
			}
		});
	}

	/** On the order screen if it is in front, else the home screen catches up. */
	public void customerGotonUpdate() {
		// The choice is made on the calling thread at call time, before anything is posted. If the
		// order screen is not in front, the home screen's toGotonUpdate runs instead.
		if (orderInFront()) {
			onOrder(new OrderTask() {
				public void run(OrderActivity order) {
					order.customerGotonUpdate();
				}
			});
		} else {
			toGotonUpdate();
		}
	}

	public void payingUpdate(final FeeInfo feeInfo) {
		// Unlike customerGotonUpdate, there is no home-screen fallback: with no order screen, the
		// fee is dropped.
		onOrder(new OrderTask() {
			public void run(OrderActivity order) {
				order.payingUpdate(feeInfo);
			}
		});
	}

	public void finishUpdate() {
		onOrder(new OrderTask() {
			public void run(OrderActivity order) {
				order.finishUpdate();
			}
		});
	}

	/** The order ended on the server's side: on the order screen if in front, else at home. */
	public void orderCanceledUpdate() {
		// Decided at call time like customerGotonUpdate; the fallback is the home screen's
		// cancelOrderSuccess.
		if (orderInFront()) {
			onOrder(new OrderTask() {
				public void run(OrderActivity order) {
					order.orderCanceledUpdate();
				}
			});
		} else {
			cancelOrderSuccessH();
		}
	}

	public void evaluateSuccess() {
		onOrder(new OrderTask() {
			public void run(OrderActivity order) {
				order.evaluateSuccess();
			}
		});
	}

	public void distanceInfoUpdate(final CarInfo carInfo) {
		onOrder(new OrderTask() {
			public void run(OrderActivity order) {
				order.distanceInfoUpdate(carInfo);
			}
		});
	}

	public void feeInfoUpdate(final FeeInfo feeInfo) {
		onOrder(new OrderTask() {
			public void run(OrderActivity order) {
				order.feeInfoUpdate(feeInfo);
			}
		});
	}

	/**
	 * The pay SDK's entry: its settings from param, then the member check from the order screen,
	 * which opens the cashier desk. A "success" result reports the fare to the server; 0 is the
	 * pay type of the bank's own payment (本行, see UserParam.payTypeCode).
	 */
	public void requestLanzhouPay(final UserParam param) {
		onOrder(new OrderTask() {
			public void run(OrderActivity order) {
				// mCallback is a static field of the SDK, so each call replaces the callback of
				// any earlier payment.
				PayCashierDeskActivity.mCallback = new PayCashierDeskActivity.PayCallback() {
					public void payResult(final String result) {
						// Whatever thread the SDK reports on, paySuccess is called on the main
						// thread.
						onMain(new Runnable() {
							public void run() {
								// Any result other than "success" is ignored: no toast and no call
								// to the server.
								if ("success".equals(result)) {
									OrderManager.getInstance().paySuccess(
											OrderManager.getInstance().getMyFeeInfo().getAmount(), 0);
								}
							}
						});
					}
				};
				// The SDK reads its settings from static fields, so they are set before
				// CheckMember starts.
				Common.setUrlState(param.getModeType());
				Common.iv = param.getIv();
				Common.SecretKey = param.getSecretKey();
				// 卡列表属于上一次支付
				Common.list = null;
				Common.oSSList = null;
				AsyncHttpUtils.httpUrl = param.getHttpUrl();
				Bundle bundle = new Bundle();
				// Each key carries the UserParam value of the same name, unchanged, for the SDK.
				bundle.putString("platTransNo", param.getPlatTransNo());
				bundle.putString("phoneNo", param.getPhoneNo());
				bundle.putString("uuid", param.getUuid());
				bundle.putString("memberNo", param.getMemberNo());
				bundle.putString("pointRate", param.getPointRate());
				bundle.putString("bindMemberNo", param.getBindMemberNo());
				bundle.putString("payTypeCode", param.getPayTypeCode());
				bundle.putString("loginTag", param.getLoginTag());
				bundle.putString("tranchannel", param.getTranchannel());
				bundle.putString("notifyTag", param.getNotifyTag());
				bundle.putString("appId", param.getAppId());
				bundle.putString("bankName", param.getBankName());
				// The object is not kept; constructing it starts the member check, with the order
				// screen as context.
				new CheckMember(order, bundle);
			}
		});
	}
}
