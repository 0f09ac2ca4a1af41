/*
 * Resolves Galdevio service names through a static table of fetchers filled when the class loads.
 * Each fetcher creates its service on first request, using the context passed then, and caches it.
 * Each name therefore maps to one instance per process, shared by every GaldevioContextImpl. Typed
 * getters look up fixed names and cast the result.
 */
package galdevio.app;

import android.content.Context;

import java.util.HashMap;

import unnamed.AppManagerProxy;
import unnamed.PackageCleaner;
import unnamed.RootChecker;
import unnamed.SettingsManager;
import unnamed.ShellTerminal;
import unnamed.StatusBarController;

public final class GaldevioContextImpl implements GaldevioContext {

	private static final HashMap<String, ServiceFetcher> fetchers;
	static {
		fetchers = new HashMap<String, ServiceFetcher>();
		register("galdevio_settings", new ServiceFetcher() {

			@Override
			public final Object createService(Context context) {
				return new SettingsManager(context);
			}
			
		});
		register("galdevio_activity", new ServiceFetcher() {

			@Override
			public final Object createService(Context context) {
				return new AppManagerProxy(context);
			}
			
		});
		register("galdevio_package", new ServiceFetcher() {

			@Override
			public final Object createService(Context context) {
				return new RootChecker(context);
			}
			
		});
		register("galdevio_statusbar", new ServiceFetcher() {

			@Override
			public final Object createService(Context context) {
				return new StatusBarController(context);
			}
			
		});
		register("galdevio_root", new ServiceFetcher() {

			@Override
			public final Object createService(Context context) {
				return new ShellTerminal(context);
			}
			
		});
    }
    
    /**
     * A repeated key replaces the earlier fetcher.
     */
    private static void register(String key, ServiceFetcher serviceFetcher) {
    	fetchers.put(key, serviceFetcher);
    }
    
	/** 延迟创建并缓存服务实例 */
	static abstract class ServiceFetcher {
		private Object cachedService = null;
		/**
		 * A null from createService is not cached, so creation is tried again on the next request.
		 */
		public final Object getService(Context context) {
			if(cachedService == null)
				cachedService = createService(context);
			return cachedService;
		}
		public abstract Object createService(Context context);
	}
	
	/**
	 * Used only when a fetcher creates its service for the first time; services already cached
	 * keep the context they were built with.
	 */
	private Context context;
	
	public GaldevioContextImpl(Context context) {
		this.context = context;
	}
	
	@Override
	public final Object getSystemService(String name) {
		// Unknown names give null, which GaldevioApplication and GaldevioActivity treat as the cue
		// to ask the platform.
		ServiceFetcher fetcher = fetchers.get(name);
		Object service = null;
		
		if(fetcher != null)
			service = fetcher.getService(context);
		
		return service;
	}
	
	@Override
	public final boolean isRooted() {
		// The first call creates the galdevio_root service.
		return getRootService().isRooted();
	}
	
	@Override
	public final Context getAndroidContext() {
		return context;
	}
	
	@Override
	public final AppManagerProxy getActivityService() {
		return (AppManagerProxy)getSystemService("galdevio_activity");
	}

	@Override
	public final PackageCleaner getPackageService() {
		return (PackageCleaner)getSystemService("galdevio_package");
	}

	public final ShellTerminal getRootService() {
		return (ShellTerminal)getSystemService("galdevio_root");
	}
	
	@Override
	public final SettingsManager getSettingsService() {
		return (SettingsManager)getSystemService("galdevio_settings");
	}

}
