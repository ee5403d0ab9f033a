/*
 * Part of the bank gateway stand-in (see BankGateway): getPasswordKeyReqMsg on GETPASSWORDKEYSTR
 * (119). Hands out a new password-control key: msgrsp id and keystr (16 random characters), the
 * PassGuardEdit cipher key. A later request that carries keyId and a PassGuard ciphertext is read
 * with BankData.decryptPassword(keyId, ciphertext).
 */
package standin.bank;

import com.google.gson.JsonObject;

class PasswordKey implements BankHandler {

	@Override
	public JsonObject handle(BankRequest request) {
		String[] key = request.data.newPasswordKey();
		JsonObject msgrsp = BankRequest.msgrsp("0000", "成功");
		msgrsp.addProperty("id", key[0]);
		msgrsp.addProperty("keystr", key[1]);
		return request.reply(msgrsp);
	}
}
