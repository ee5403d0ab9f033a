package net.dorlevik.cabpassenger.http.bean.response;

/**
 * Adds prePayId to the fields inherited from HttpResponse.
 */
public class GetEpayPrePayIdResponse extends HttpResponse {

    private String prePayId;

    /**
     * @return the prePayId
     */
    public String getPrePayId() {
        return prePayId;
    }

    /**
     * @param prePayId
     *            the prePayId to set
     */
    public void setPrePayId(String prePayId) {
        this.prePayId = prePayId;
    }

}
