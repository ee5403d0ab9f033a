package net.dorlevik.cabpassenger.http.bean.response;

import java.util.List;

import net.dorlevik.cabpassenger.vo.CarInfo;

/** The GetUsableCars.do reply: the empty cars around a point. */
public class GetUsableCarsResponse extends HttpResponse {
	private List<CarInfo> cars;

	public List<CarInfo> getCars() {
		return cars;
	}
}
