/*
 * Contract between request types and HttpTaskManager: a request to execute and the listener that
 * receives its outcome.
 */
package unnamed;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpTask {

    public ResponseListener getResponseListener();

    public HttpUriRequest createRequest();

}
