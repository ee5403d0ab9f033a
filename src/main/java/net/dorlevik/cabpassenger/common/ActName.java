package net.dorlevik.cabpassenger.common;

/**
 * The screens, as UiManager knows which one is in front. Each screen sets its own name in
 * onResume.
 */
public enum ActName {
	SPLASH, LOGIN, HOMEPAGE, TERMINAL, ORDER, CANCELREASON, PERSONAL, HISTORY, ABOUT
}
