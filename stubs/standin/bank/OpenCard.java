/*
 * Part of the bank gateway stand-in (see BankGateway): openCardReqMsg on OPENCARDTOKEN (112),
 * the "change phone" of an other-bank (UnionPay token) card in PasswordKeyBoardBank: orderId,
 * accNo, txnTime, txnAmt, memberNo. The reply's html is the bank's page for a new reserved phone
 * (UPPayWebDredgeActivity shows it); the change is begun (BankData.phoneChanges "2") and the
 * page's form sends the new phone to PhoneChange, the page's own interface PAGE_NUMBER.
 *
 * retCode: 0001 no order, no member or not an other-bank card of the member; 0000 with html.
 */
package standin.bank;

import com.google.gson.JsonObject;

class OpenCard implements BankHandler {
	/** The interface number that the page posts {"phoneChangeReqMsg": {"msgreq": {...}}} to. */
	static final int PAGE_NUMBER = 1120;

	@Override
	public JsonObject handle(BankRequest request) {
		BankData.Card card = TokenSms.tokenCard(request);
		if (card == null) {
			return request.reply(TokenSms.msgrsp("0001", "订单或银行卡不存在"));
		}
		request.data.phoneChanges.put(card.accountno, "2");
		String url = request.baseUrl + "/common/" + PAGE_NUMBER;
		String msgreq = "{accNo:'" + card.accountno + "',memberNo:'" + request.get("memberNo")
				+ "',phone:document.getElementById('phone').value}";
		String html = "<html><head><meta charset=\"utf-8\"><title>更换预留手机号</title></head><body>"
				+ "<h3>" + card.bankName + " 尾号" + card.accountno.substring(card.accountno.length() - 4) + "</h3>"
				+ "<form onsubmit=\"return send()\">新的预留手机号 <input id=\"phone\" type=\"tel\" maxlength=\"11\">"
				+ " <button type=\"submit\">提交</button></form>"
				+ "<script>function send(){fetch('" + url + "',{method:'POST',mode:'no-cors',body:JSON.stringify("
				+ "{phoneChangeReqMsg:{msgreq:" + msgreq + "}})});"
				+ "document.body.innerHTML='<p>已提交，请返回</p>';return false;}</script></body></html>";
		JsonObject msgrsp = TokenSms.msgrsp("0000", "成功");
		msgrsp.addProperty("html", html);
		return request.reply(msgrsp);
	}
}
