/*
 * Lets a caller receive a Bundle when adding a bank card is done.
 */
package com.mirolio.pay.util;

import android.os.Bundle;

/**
 * 添加银行卡完成后的回调：bundle里有新的卡列表"list"和卡号"card"
 */
public interface AddBankcardCallback {
	void getAddResult(Bundle bundle);
}
