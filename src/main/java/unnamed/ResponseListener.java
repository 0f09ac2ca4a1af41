/*
 * Receives the outcome of an HttpTask: onResponse for any HTTP response whatever its status, and
 * onError for an exception raised while executing the request.
 */
package unnamed;

import org.apache.http.HttpResponse;

public interface ResponseListener {
    
    public void onResponse(HttpResponse response);
    
    public void onError(Exception e);

}
