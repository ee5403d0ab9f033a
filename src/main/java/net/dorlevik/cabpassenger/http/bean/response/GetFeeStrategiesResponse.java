package net.dorlevik.cabpassenger.http.bean.response;

import java.util.List;

import net.dorlevik.cabpassenger.vo.FeeStrategy;

/** The GetFeeStrategies.do reply: one fee strategy per car type. */
public class GetFeeStrategiesResponse extends HttpResponse {
	private List<FeeStrategy> feeStrategies;

	public List<FeeStrategy> getFeeStrategies() {
		return feeStrategies;
	}
}
