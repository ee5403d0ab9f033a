/*
 * Part of the bank gateway stand-in (see BankGateway): its state, kept in memory. Orders are put
 * by the merchant (POST /merchant/order, or addOrder in a test); members and their cards by tests
 * (addMember, addCard) and by the handlers that register members or bind cards; the card BINs
 * (what a card number is) and the SMS codes that the gateway has sent.
 */
package standin.bank;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BankData {
	public static class Order {
		public String platTransNo;
		public String totalFee;
		public String outTradeNo;
		public String body;
		/**
		 * The merchant's pay ways, one character a way ("1" open), read by CheckMember: index 0
		 * balance, 1 own-bank card, 5 UnionPay, 6 points, 11 WeChat, 14 UnionPay cards (other-bank
		 * cards listed), 15 Alipay, 18 points code.
		 */
		public String payserviceNo = "110000100000001000000";
		public String pointRate = "100";
		/** "0" open; the pay handlers set "1" when it is paid. */
		public String status = "0";
	}

	public static class Member {
		public int memberNo;
		public String phone;
		public String name;
		public String idNo;
		/** null: not set. */
		public String loginPassword;
		public String payPassword;
		public String balance = "0.00";
		public String points = "0";
		public final List<Card> cards = new CopyOnWriteArrayList<>();
	}

	public static class Card {
		public int seqid;
		public String accountno;
		public String bankName;
		public String cardName;
		/** "0" debit, "1" credit. */
		public String cardtype;
		/** "0" own bank, "1" other bank (UnionPay). */
		public String acctype;
		public String mobile;
		/** "1": the member's default way to pay. */
		public String isdefault = "0";
		public String status = "0";
		public String idtype = "01";
		public String isquickpay = "1";
		public String openbankno = "";
		public String bankcode = "";
		public String expired = "";
		public String cvn2 = "";
	}

	private final Map<String, Order> orders = new ConcurrentHashMap<>();
	private final List<Member> members = new CopyOnWriteArrayList<>();
	private final Map<String, String> passwordKeys = new ConcurrentHashMap<>();
	private final AtomicInteger nextNumber = new AtomicInteger(10001);
	private final SecureRandom random = new SecureRandom();

	/** platTransNo null: a new id is made. */
	public Order addOrder(String platTransNo, String totalFee, String outTradeNo, String body) {
		Order order = new Order();
		order.platTransNo = platTransNo != null ? platTransNo : "P" + nextNumber.getAndIncrement();
		order.totalFee = totalFee;
		order.outTradeNo = outTradeNo;
		order.body = body;
		orders.put(order.platTransNo, order);
		return order;
	}

	public Order order(String platTransNo) {
		return orders.get(platTransNo);
	}

	public Member addMember(String phone, String name, String idNo, String loginPassword, String payPassword) {
		Member member = new Member();
		member.memberNo = nextNumber.getAndIncrement();
		member.phone = phone;
		member.name = name;
		member.idNo = idNo;
		member.loginPassword = loginPassword;
		member.payPassword = payPassword;
		members.add(member);
		return member;
	}

	/** By member number given as text; null when none. */
	public Member member(String memberNo) {
		for (Member member : members) {
			if (String.valueOf(member.memberNo).equals(memberNo)) {
				return member;
			}
		}
		return null;
	}

	public Member memberByPhone(String phone) {
		for (Member member : members) {
			if (member.phone != null && member.phone.equals(phone)) {
				return member;
			}
		}
		return null;
	}

	public Card addCard(Member member, String accountno, String bankName, String cardName, String cardtype,
			String acctype, String mobile) {
		Card card = new Card();
		card.seqid = nextNumber.getAndIncrement();
		card.accountno = accountno;
		card.bankName = bankName;
		card.cardName = cardName;
		card.cardtype = cardtype;
		card.acctype = acctype;
		card.mobile = mobile;
		member.cards.add(card);
		return card;
	}

	/** A new password-control key: {id, keystr}, keystr being 16 random letters and digits. */
	public String[] newPasswordKey() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder keystr = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			keystr.append(chars.charAt(random.nextInt(chars.length())));
		}
		String id = "K" + nextNumber.getAndIncrement();
		passwordKeys.put(id, keystr.toString());
		return new String[] { id, keystr.toString() };
	}

	/**
	 * The password typed into a PassGuardEdit whose cipher key was the keystr handed out under
	 * keyId (its ciphertext is Base64(AES/ECB/PKCS5Padding(text)), the key being the keystr's
	 * UTF-8 bytes); null when the key is unknown or the text does not decrypt.
	 */
	public String decryptPassword(String keyId, String ciphertext) {
		String keystr = passwordKeys.get(keyId);
		if (keystr == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keystr.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	// own-bank card pay (the add-card screens reuse it): the card BIN table, bound-card and
	// ID owners, and the SMS codes sent (a code and the card details it was sent for, by seqid).

	/** A card BIN: the number's prefix tells its bank and kind. */
	public static class Bin {
		public String prefix;
		public String bankName;
		public String cardName;
		/** As in Card: "0" debit, "1" credit. */
		public String cardtype;
		/** As in Card: "0" own bank, "1" other bank. */
		public String acctype;
	}

	public static class SmsCode {
		public String seqid;
		public String seqToken;
		/** The 6 digits "sent" to phone. */
		public String code;
		/** The card holder and card it was sent for. */
		public String name;
		public String idCard;
		public String phone;
		public String cardNo;
		/** Set when a request has used the code. */
		public boolean used;
	}

	private final List<Bin> bins = new CopyOnWriteArrayList<>();
	private final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<>();

	{
		addBin("622452", "兰州银行", "借记卡", "0", "0");
		addBin("628269", "兰州银行", "信用卡", "1", "0");
		addBin("622202", "工商银行", "借记卡", "0", "1");
		addBin("625958", "招商银行", "信用卡", "1", "1");
	}

	public Bin addBin(String prefix, String bankName, String cardName, String cardtype, String acctype) {
		Bin bin = new Bin();
		bin.prefix = prefix;
		bin.bankName = bankName;
		bin.cardName = cardName;
		bin.cardtype = cardtype;
		bin.acctype = acctype;
		bins.add(bin);
		return bin;
	}

	/** The BIN of a card number of 16 to 19 digits (longest prefix); null when none. */
	public Bin bin(String accountno) {
		Bin found = null;
		if (accountno != null && accountno.matches("[0-9]{16,19}")) {
			for (Bin bin : bins) {
				if (accountno.startsWith(bin.prefix) && (found == null || bin.prefix.length() > found.prefix.length())) {
					found = bin;
				}
			}
		}
		return found;
	}

	/** The member that has this card bound; null when none. */
	public Member cardOwner(String accountno) {
		for (Member member : members) {
			for (Card card : member.cards) {
				if (card.accountno.equals(accountno)) {
					return member;
				}
			}
		}
		return null;
	}

	/** The member certified with this ID number; null when none. */
	public Member memberByIdNo(String idNo) {
		for (Member member : members) {
			if (member.idNo != null && member.idNo.equalsIgnoreCase(idNo)) {
				return member;
			}
		}
		return null;
	}

	/** Keeps a new code (random 6 digits, new seqid and seqToken) sent to code.phone. */
	public SmsCode sendSmsCode(SmsCode code) {
		code.seqid = String.valueOf(nextNumber.getAndIncrement());
		code.seqToken = Long.toHexString(random.nextLong());
		code.code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(code.seqid, code);
		return code;
	}

	/**
	 * The unused code under seqid when seqToken and the typed msgCode match it, marked used; null
	 * otherwise.
	 */
	public SmsCode useSmsCode(String seqid, String seqToken, String msgCode) {
		SmsCode code = smsCodes.get(seqid);
		if (code == null || code.used || !code.seqToken.equals(seqToken) || !code.code.equals(msgCode)) {
			return null;
		}
		code.used = true;
		return code;
	}

	/** The last code sent to this phone (what its owner reads); null when none. */
	public String lastSmsCode(String phone) {
		SmsCode last = null;
		for (SmsCode code : smsCodes.values()) {
			if (code.phone.equals(phone) && (last == null || Integer.parseInt(code.seqid) > Integer.parseInt(last.seqid))) {
				last = code;
			}
		}
		return last == null ? null : last.code;
	}

	// other-bank (UnionPay token) cards: the SMS code last sent for an order and card
	// ("platTransNo/accNo" -> code), and reserved-phone changes by card number (the isOpen that
	// queryOpenReqMsg reports: "2" begun on the bank's page, "0" done, "1" failed)
	public final Map<String, String> tokenSmsCodes = new ConcurrentHashMap<>();
	public final Map<String, String> phoneChanges = new ConcurrentHashMap<>();

	// add a card: UnionPay open-and-pay begun on the bank's page, "platTransNo/accNo" ->
	// the member's number, until the page's form opens the card and pays
	public final Map<String, String> unionOpens = new ConcurrentHashMap<>();

	// points: points programmes and the members' accounts in them. PLATFORM is the
	// platform's own points (a member's balance there is Member.points); the others are programmes
	// a member binds to pay with (the carriers') and alliance merchants (scale set), whose points a
	// member authorises and then exchanges into platform points.
	public static final String PLATFORM = "10000";

	public static class PointsProgram {
		public String custId;
		public String custName;
		public String simpleName;
		/** Points that pay 1 yuan. */
		public String consumeValue;
		/** Alliance merchants: "a:b", a of its points give b platform points; least and most at once. */
		public String scale;
		public String minPoint;
		public String maxPoint;
	}

	public static class PointsAccount {
		public int memberNo;
		public String custId;
		public String balance = "0";
		/** Bound to pay with (a programme), or authorised for exchange (an alliance merchant). */
		public boolean bound;
	}

	public final List<PointsProgram> pointsPrograms = new CopyOnWriteArrayList<>();
	public final List<PointsAccount> pointsAccounts = new CopyOnWriteArrayList<>();
	/** The SMS codes sent for binding or authorising: "memberNo/custId" -> code. */
	public final Map<String, String> pointsSmsCodes = new ConcurrentHashMap<>();

	{
		addPointsProgram(PLATFORM, "百合易付", "100", null, null, null);
		addPointsProgram("20001", "中国移动", "200", null, null, null);
		addPointsProgram("20002", "中国联通", "200", null, null, null);
		addPointsProgram("20003", "中国电信", "200", null, null, null);
		addPointsProgram("30001", "万家百货", null, "10:1", "100", "5000");
		addPointsProgram("30002", "飞翔航空", null, "5:2", "50", "2000");
	}

	public PointsProgram addPointsProgram(String custId, String simpleName, String consumeValue, String scale,
			String minPoint, String maxPoint) {
		PointsProgram program = new PointsProgram();
		program.custId = custId;
		program.custName = simpleName + "积分";
		program.simpleName = simpleName;
		program.consumeValue = consumeValue != null ? consumeValue : "100";
		program.scale = scale;
		program.minPoint = minPoint;
		program.maxPoint = maxPoint;
		pointsPrograms.add(program);
		return program;
	}

	public PointsProgram pointsProgram(String custId) {
		for (PointsProgram program : pointsPrograms) {
			if (program.custId.equals(custId)) {
				return program;
			}
		}
		return null;
	}

	/** The member's account in the programme custId, made (balance 0, not bound) when it has none. */
	public PointsAccount pointsAccount(Member member, String custId) {
		for (PointsAccount account : pointsAccounts) {
			if (account.memberNo == member.memberNo && account.custId.equals(custId)) {
				return account;
			}
		}
		PointsAccount account = new PointsAccount();
		account.memberNo = member.memberNo;
		account.custId = custId;
		pointsAccounts.add(account);
		return account;
	}
}
