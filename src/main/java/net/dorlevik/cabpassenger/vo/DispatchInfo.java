package net.dorlevik.cabpassenger.vo;

/** The state of the search: cars notified and the search radius in metres. */
public class DispatchInfo {
	private int carsFound;
	private int searchRadius;

	public int getCarsFound() {
		return carsFound;
	}

	public int getSearchRadius() {
		return searchRadius;
	}
}
