/*
 * Describes the crash upload: a multipart POST to the server's root path plus /fb2/sendCrash,
 * carrying the stack-trace zip, the logcat zip, device info and app info as named parts.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public final class FeedbackRequest extends MultipartFeedbackRequest {

    public FeedbackRequest(ServerInfo serverInfo) {
        super(
                serverInfo.getServerIp(),
                serverInfo.getPort(),
                serverInfo.getRootPath() + "/fb2/sendCrash");
    }

    public final void addStackTrace(File file) {
        // Part names are sent exactly as written here, so changing their spelling changes the
        // field names the receiving side sees.
        addPart("statckTace", new FileBody(file));
    }
    
  
    
  
    public final void addLog(File file) {
    	addPart("log", new FileBody(file));
	}
    
    public final void addDeviceInfo(String deviceInfo) throws UnsupportedEncodingException {
    	// Text parts are encoded as UTF-8; adding a part under a name already used replaces the
    	// earlier part.
    	addPart("deviceInfo", new StringBody(deviceInfo, Charset.forName("utf-8")));
	}
    
    public final void addAppInfo(String appInfo) throws UnsupportedEncodingException {
    	addPart("appInfo", new StringBody(appInfo, Charset.forName("utf-8")));
	}

}
