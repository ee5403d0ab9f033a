/*
 * Stand-in for the PassGuard secure-keyboard password field (a vendor widget that no registry
 * serves), with only the members the pay screens call. It is a plain password EditText: the
 * system keyboard types into it, and getAESCiphertext encrypts the typed text with the cipher
 * key (AES/ECB/PKCS5Padding, the key being the UTF-8 bytes of the cipher key, Base64 output),
 * so the same text and key always give the same ciphertext. The licence string is kept as given;
 * nothing here checks it.
 */
package cn.passguard;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PassGuardEdit extends EditText {
	/** Shuffled keys that switch views; the system keyboard has no such mode here. */
	public static final int KEY_CHAOS_SWITCH_VIEW = 1;

	private static String license;

	private boolean encrypt;
	private String cipherKey;
	private int maxLength = Integer.MAX_VALUE;
	private String inputRegex;
	private String matchRegex;

	public PassGuardEdit(Context context) {
		this(context, null);
	}

	public PassGuardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	public static void setLicense(String value) {
		license = value;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public void setCipherKey(String cipherKey) {
		this.cipherKey = cipherKey;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setButtonPress(boolean buttonPress) {
	}

	public void setReorder(int reorder) {
	}

	public void setWatchOutside(boolean watchOutside) {
	}

	public void setInputRegex(String inputRegex) {
		this.inputRegex = inputRegex;
	}

	public void setMatchRegex(String matchRegex) {
		this.matchRegex = matchRegex;
	}

	/** Applies the length limit and the per-character input regex. */
	public void initPassGuardKeyBoard() {
		final Pattern input = inputRegex == null ? null : Pattern.compile(inputRegex);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength), (source, start, end, dest, dstart, dend) -> {
			if (input == null) {
				return null;
			}
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				if (input.matcher(String.valueOf(source.charAt(i))).matches()) {
					kept.append(source.charAt(i));
				}
			}
			return kept.length() == end - start ? null : kept;
		} });
	}

	public boolean checkMatch() {
		return matchRegex == null || Pattern.matches(matchRegex, getText().toString());
	}

	public int getLength() {
		return getText().length();
	}

	public void clear() {
		setText("");
	}

	public String getAESCiphertext() {
		String text = getText().toString();
		if (!encrypt) {
			return text;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Log.e("PassGuardEdit", "encrypt", e);
			return "";
		}
	}
}
