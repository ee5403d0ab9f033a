package net.dorlevik.cabpassenger.http.bean.response;

/**
 * What every reply of the server carries: errCode (0 means success) and errMsg.
 */
public class HttpResponse {
	private Integer errCode;
	private String errMsg;

	public Integer getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
