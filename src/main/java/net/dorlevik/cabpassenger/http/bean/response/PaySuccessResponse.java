package net.dorlevik.cabpassenger.http.bean.response;

/** The PaySuccess.do reply: errCode and errMsg only. */
public class PaySuccessResponse extends HttpResponse {
}
