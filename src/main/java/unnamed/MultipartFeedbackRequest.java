package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds a multipart POST from named parts; each createRequest call makes a new request.
 */
public abstract class MultipartFeedbackRequest extends BaseHttpRequest {

    private Map<String, ContentPart> parts;

    public MultipartFeedbackRequest(String serverIp, int port, String path) {
        super(serverIp, port, path);
        this.parts = new HashMap<String, ContentPart>();
    }

    /**
     * Reusing a name replaces the earlier part. The body's part order follows the HashMap, not the
     * order of adding.
     */
    protected final void addPart(String contentName, ContentPart part) {
        this.parts.put(contentName, part);
    }

    @Override
    public final HttpUriRequest createRequest() {
        HttpPost post = new HttpPost(buildUrl());
        dt entity = new dt();
        for (Map.Entry<String, ContentPart> part : parts.entrySet()) {
            entity.a(part.getKey(), part.getValue());
        }
        post.setEntity(entity);
        return post;
    }

}
