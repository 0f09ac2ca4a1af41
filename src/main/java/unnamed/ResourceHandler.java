/*
 * Contract for a path-based resource that can be opened, read, written, started, stopped and
 * reset, reporting a ResourceTask progress state.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

public interface ResourceHandler {
	
	String getPath();
	
	boolean exists();
	
	Context getContext();
	
	ResourceTask.ProgressState getState();
	
	void start();
	
	boolean isReadable();
	
	void ensureOpen() throws IOException;
	
	boolean isWritable();
	
	void stop();
	
	String readContent() throws IOException;
	
	void write(String content) throws IOException;
	
	void reset();
}
