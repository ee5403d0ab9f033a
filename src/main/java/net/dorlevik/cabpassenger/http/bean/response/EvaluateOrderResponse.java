package net.dorlevik.cabpassenger.http.bean.response;

/** The EvaluateOrder.do reply: errCode and errMsg only. */
public class EvaluateOrderResponse extends HttpResponse {
}
