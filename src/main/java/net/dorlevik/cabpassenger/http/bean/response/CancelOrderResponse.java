package net.dorlevik.cabpassenger.http.bean.response;

/** The CancelOrder.do reply: errCode and errMsg only. */
public class CancelOrderResponse extends HttpResponse {
}
