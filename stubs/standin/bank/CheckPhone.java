/*
 * Part of the bank gateway stand-in (see BankGateway): checkPhoneReqMsg on VALIDATEPHONENO (189),
 * the carrier of a phone number by its first three digits: result "01" China Mobile, "02" China
 * Unicom, "03" China Telecom, "00" none known.
 *
 * retcode: 0002 no phone number; 0000 with result.
 */
package standin.bank;

import com.google.gson.JsonObject;

class CheckPhone implements BankHandler {
	private static final String[] CARRIERS = {
			"134 135 136 137 138 139 147 150 151 152 157 158 159 178 182 183 184 187 188 198",
			"130 131 132 145 155 156 166 175 176 185 186",
			"133 149 153 173 177 180 181 189 199" };

	@Override
	public JsonObject handle(BankRequest request) {
		String phone = request.get("phoneNo").replace(" ", "");
		if (phone.isEmpty()) {
			return request.reply(BankRequest.msgrsp("0002", "账号未绑定手机号"));
		}
		String result = "00";
		for (int i = 0; i < CARRIERS.length; i++) {
			if (phone.matches("[0-9]{11}") && CARRIERS[i].contains(phone.substring(0, 3))) {
				result = "0" + (i + 1);
			}
		}
		JsonObject msgrsp = BankRequest.msgrsp("0000", "查询成功");
		msgrsp.addProperty("result", result);
		return request.reply(msgrsp);
	}
}
