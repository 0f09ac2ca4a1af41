/*
 * A lazily made singleton whose one DefaultHttpClient is created with it and handed to every
 * caller.
 */
package unnamed;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The one HTTP client that the upload tasks share.
 */
public final class HttpClientFactory {

    private static HttpClientFactory instance;
    private final HttpClient client = new DefaultHttpClient();

    public synchronized static HttpClientFactory getInstance() {
        if (instance == null) {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    public final HttpClient getClient() {
        return client;
    }
}
