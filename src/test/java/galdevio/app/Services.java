package galdevio.app;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Each test is a new process for the app: the services GaldevioContextImpl keeps for the process are
 * dropped, so that the next ones are made on this test's Application.
 */
public final class Services {

    public static void reset() {
        try {
            Field fetchers = GaldevioContextImpl.class.getDeclaredField("fetchers");
            fetchers.setAccessible(true);
            for (Object fetcher : ((Map<?, ?>) fetchers.get(null)).values()) {
                Field cached = GaldevioContextImpl.ServiceFetcher.class.getDeclaredField("cachedService");
                cached.setAccessible(true);
                cached.set(fetcher, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
