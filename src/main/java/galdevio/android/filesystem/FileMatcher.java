/*
 * Decides whether a given file is accepted, returning true to accept it.
 */
package galdevio.android.filesystem;

import java.io.File;

public interface FileMatcher {
    public boolean accept(File file);
}
