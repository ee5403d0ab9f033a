/*
 * Turns the encrypted payload of a server reply into its plain JSON text. One lazily created
 * instance is shared; it holds no state, so decrypt is the only member that does work.
 */
package com.mirolio.pay.dncryp;

import android.util.Base64;
import android.util.Log;

import com.mirolio.pay.common.Common;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 回应报文解密。回应是一个JSON对象，字段encryptData为加密后的报文：
 * Base64(AES/CBC/PKCS5Padding(报文))，密钥和向量为Common.SecretKey和Common.iv的UTF-8字节。
 * 解密失败时返回""，从不返回null。
 */
public class UXUNMSGEncrypt {
	public static final String FIELD = "encryptData";
	private static UXUNMSGEncrypt instance;

	/**
	 * Synchronized, so two threads asking at the same moment still get the same instance.
	 */
	public static synchronized UXUNMSGEncrypt getInstance() {
		if (instance == null) {
			instance = new UXUNMSGEncrypt();
		}
		return instance;
	}

	public String decrypt(JSONObject response) {
		try {
			byte[] encrypted = Base64.decode(response.getString(FIELD), Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(Common.SecretKey.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(Common.iv.getBytes(StandardCharsets.UTF_8)));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("UXUNMSGEncrypt", "decrypt", e);
			return "";
		}
	}
}
