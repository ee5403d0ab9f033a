package net.dorlevik.cabpassenger.enums;

/**
 * The server's order status codes. valueOf(int) gives UNKNOWN for a code not listed here.
 */
public enum OrderStatus {
	UNKNOWN(-1), WAITINGCARS(2), NOCAR_FOUND(4), DISPATCHED(8), CANCELLING(12), CANCEL_CONFIRMED(14),
	FREEED(16), CUSTOMER_GOTON(20), PAYING(24), COMPLATED(28);

	private final int code;

	private OrderStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static OrderStatus valueOf(int code) {
		for (OrderStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return UNKNOWN;
	}
}
