package net.dorlevik.cabpassenger.vo;

/** A reverse-geocoded address: the address line and the area name under it. */
public class SerchAddress {
	private String address;
	private String addressName;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}
}
