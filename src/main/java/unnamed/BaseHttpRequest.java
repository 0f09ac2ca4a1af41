/*
 * Holds the host, port and path of an HTTP task, plus the listener that HttpTaskManager hands the
 * outcome to; subclasses supply createRequest and use buildUrl for the target address.
 */
package unnamed;

public abstract class BaseHttpRequest implements HttpTask {

    private String serverIp;
    private int port;
    private String path;
    private String uriSuffix;
    private ResponseListener responseListener;

    public BaseHttpRequest(String serverIp, int port, String path) {
        this.serverIp = serverIp;
        this.port = port;
        this.path = path;
    }

    public final void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    public final ResponseListener getResponseListener() {
        return responseListener;
    }

    protected final String buildUrl() {
        String retStr = "http://" + serverIp + ":" + port + "/" + path;
        if (uriSuffix != null) {
            retStr += uriSuffix;
        }
        return retStr;
    }

}
