package net.dorlevik.cabpassenger.enums;

/**
 * The app's order state: DEFAULT (no destination yet), NORMAL_READY (ready to order),
 * COMMON_SEARCHING_FOR_CAR, CAR_BIDDED (a car was dispatched), GET_ON, PAYING and FINISH.
 */
public enum AppStatus {
	DEFAULT, NORMAL_READY, COMMON_SEARCHING_FOR_CAR, CAR_BIDDED, GET_ON, PAYING, FINISH
}
