/*
 * Part of the bank gateway stand-in (see BankGateway): UnionPay open-and-pay of an other-bank
 * card, openAndConsumeReqMsg on OPENANDCONSUMETOKEN (111), sent by the add-card number screen
 * for card types 2 and 3: msgreq orderId, accNo, txnTime, txnAmt, memberNo.
 *
 * retcode: 0313 no such order, or it is paid (the screen ends the pay); 0003 memberNo is no
 * member; 0012 not an other-bank card by its BIN; 0018 the card is bound to a member; else 0000
 * with html, the bank's page (UPPayWebActivity shows it): the card and amount, then a form for
 * the holder's name, ID and reserved phone. The open is begun (BankData.unionOpens); the form
 * posts to OpenConsumePage (PAGE_NUMBER), and on its success the page hands the result to the
 * app's JavaScript bridge, UnionTokenPayGoBackUrl.backUrl(result).
 */
package standin.bank;

import com.google.gson.JsonObject;

class OpenAndConsume implements BankHandler {
	/** The interface number that the page posts {"openConsumeReqMsg": {"msgreq": {...}}} to. */
	static final int PAGE_NUMBER = 1110;

	@Override
	public JsonObject handle(BankRequest request) {
		BankData data = request.data;
		BankData.Order order = data.order(request.get("orderId"));
		String accNo = request.get("accNo");
		BankData.Bin bin = data.bin(accNo);
		String[] error = null;
		if (order == null || "1".equals(order.status)) {
			error = new String[] { "0313", order == null ? "订单不存在" : "订单已支付" };
		} else if (data.member(request.get("memberNo")) == null) {
			error = new String[] { "0003", "会员不存在" };
		} else if (bin == null || !"1".equals(bin.acctype)) {
			error = new String[] { "0012", "该卡不支持银联在线开通" };
		} else if (data.cardOwner(accNo) != null) {
			error = new String[] { "0018", "该卡已经被绑定了,请核对后在发起此操作!" };
		}
		if (error != null) {
			return request.reply(BankRequest.msgrsp(error[0], error[1]));
		}
		data.unionOpens.put(order.platTransNo + "/" + accNo, request.get("memberNo"));
		String msgreq = "{orderId:'" + order.platTransNo + "',accNo:'" + accNo + "',memberNo:'" + request.get("memberNo")
				+ "',name:v('name'),idNo:v('idNo'),phone:v('phone')}";
		String html = "<html><head><meta charset=\"utf-8\"><title>银联在线支付</title>"
				+ "<style>#form{display:none}#form:target{display:block}</style></head><body>"
				+ "<h3>" + bin.bankName + bin.cardName + " 尾号" + accNo.substring(accNo.length() - 4) + "</h3>"
				+ "<p>开通银联在线支付并支付 " + request.get("txnAmt") + " 元</p><a href=\"#form\">下一步</a>"
				+ "<form id=\"form\" onsubmit=\"return pay()\">持卡人姓名 <input id=\"name\"><br>"
				+ "身份证号 <input id=\"idNo\" maxlength=\"18\"><br>银行预留手机号 <input id=\"phone\" type=\"tel\" maxlength=\"11\"><br>"
				+ "<button type=\"submit\">开通并支付</button><p id=\"msg\"></p></form>"
				+ "<script>function v(id){return document.getElementById(id).value;}"
				+ "function pay(){fetch('" + request.baseUrl + "/common/" + PAGE_NUMBER + "',{method:'POST',body:"
				+ "JSON.stringify({openConsumeReqMsg:{msgreq:" + msgreq + "}})}).then(function(r){return r.json();})"
				+ ".then(function(r){var m=r.openConsumeRspMsg.msgrsp;if(m.retcode=='0000'){"
				+ "UnionTokenPayGoBackUrl.backUrl(m.result);}else{document.getElementById('msg').innerText=m.retshow;}});"
				+ "return false;}</script></body></html>";
		JsonObject msgrsp = BankRequest.msgrsp("0000", "成功");
		msgrsp.addProperty("html", html);
		return request.reply(msgrsp);
	}
}
