/*
 * Part of the bank gateway stand-in (see BankGateway): ClientHttpRequest's agreement URLs,
 * interface 11 (the binding agreement, shown by WebLoginTermsActivity) and 12 (the service
 * agreement for adding a card, shown by PopupWebAddBankCardActivity). The reply
 * clientUrlRspMsg.msgrsp.url points to this gateway's page /pages/agreement-<number>.html.
 */
package standin.bank;

import com.google.gson.JsonObject;

import java.util.Map;

class AgreementUrl implements BankHandler {
	static final Map<String, String> PAGES = Map.of(
			"agreement-11.html", page("百合易付绑定协议", "绑定银行卡即表示您同意以该卡支付本平台的订单，并授权银行校验您的身份信息。"),
			"agreement-12.html", page("服务协议", "添加银行卡即表示您同意银行为您开通快捷支付，并以预留手机号接收短信验证码。"));

	@Override
	public JsonObject handle(BankRequest request) {
		JsonObject msgrsp = BankRequest.msgrsp("0000", "成功");
		msgrsp.addProperty("url", request.baseUrl + "/pages/agreement-" + request.number + ".html");
		return request.reply(msgrsp);
	}

	private static String page(String title, String text) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>";
	}
}
