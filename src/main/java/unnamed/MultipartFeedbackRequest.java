/*
 * Collects named multipart parts and turns them into a POST to the URL built by BaseHttpRequest.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

public abstract class MultipartFeedbackRequest extends BaseHttpRequest {

    private Map<String, ContentBody> parts;

    public MultipartFeedbackRequest(String serverIp, int port, String path) {
        super(serverIp, port, path);
        this.parts = new HashMap<String, ContentBody>();
    }

    protected final void addPart(String contentName, ContentBody part) {
        this.parts.put(contentName, part);
    }

    @Override
    public final HttpUriRequest createRequest() {
        // Each call builds a new HttpPost from the current parts; the parts come from a HashMap,
        // so their order in the body is not fixed.
        HttpPost post = new HttpPost(buildUrl());
        MultipartEntity entity = new MultipartEntity();
        for (Map.Entry<String, ContentBody> part : parts.entrySet()) {
            entity.addPart(part.getKey(), part.getValue());
        }
        post.setEntity(entity);
        return post;
    }

}
