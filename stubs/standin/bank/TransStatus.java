/*
 * Part of the bank gateway stand-in (see BankGateway): the state of a UnionPay open-and-pay,
 * queryTransStatusReqMsg on QUERYTRANSSTATUS (116), which UPPayWebActivity sends when the user
 * leaves the bank's page: msgreq plat_transno.
 *
 * retcode 0001 no such order; else 0000 with transStatus "0" paid, "2" an open-and-pay begun on
 * the bank's page (OpenAndConsume) and left unfinished (the screen reports "cancel"), "1" neither.
 */
package standin.bank;

import com.google.gson.JsonObject;

class TransStatus implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		String platTransNo = request.get("plat_transno");
		BankData.Order order = request.data.order(platTransNo);
		if (order == null) {
			return request.reply(BankRequest.msgrsp("0001", "订单不存在"));
		}
		String status = "1";
		if ("1".equals(order.status)) {
			status = "0";
		} else {
			for (String open : request.data.unionOpens.keySet()) {
				if (open.startsWith(platTransNo + "/")) {
					status = "2";
				}
			}
		}
		JsonObject msgrsp = BankRequest.msgrsp("0000", "成功");
		msgrsp.addProperty("transStatus", status);
		return request.reply(msgrsp);
	}
}
