/*
 * Reports a completed payment to the server: decode maps the JSON reply to a response bean with
 * Gson and getUrl names the endpoint, while onSucc only reads the error code and onFail does
 * nothing.
 */
package net.dorlevik.cabpassenger.http.action;

import com.google.gson.Gson;

import net.dorlevik.cabpassenger.http.bean.response.PaySuccessResponse;
import net.dorlevik.cabpassenger.http.interaction.HttpAction;

public class PaySuccessAction extends HttpAction<PaySuccessResponse> {

    public PaySuccessAction() {
    }

    @Override
    public PaySuccessResponse decode(String response) {
        return new Gson().fromJson(response, PaySuccessResponse.class);
    }

    @Override
    public String getUrl() {
        return "PaySuccess.do";
    }

    @Override
    public void onSucc(PaySuccessResponse response) {
        response.getErrCode().intValue();
    }

    @Override
    public void onFail(Exception e) {
    }

}
