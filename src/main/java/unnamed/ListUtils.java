/*
 * Tests membership by equals, as List.contains does, while tolerating a null list.
 */
package unnamed;

import java.util.List;

public final class ListUtils {

    /**
     * false for a null list.
     */
    public static boolean contains(String s, List<String> list) {
        return list != null && list.contains(s);
    }
}
