/*
 * Forwards every GaldevioContext call to the context it wraps. Only getSystemService is left
 * overridable, so subclasses can change service lookup while root status, the Android context and
 * the typed getters always come from the delegate.
 */
package galdevio.app;

import android.content.Context;

import unnamed.AppManagerProxy;
import unnamed.PackageCleaner;
import unnamed.SettingsManager;

public class GaldevioContextWrapper implements GaldevioContext  {

	private GaldevioContext delegate;
	
	public GaldevioContextWrapper(GaldevioContext context) {
		delegate = context;
	}

	
	@Override
	public Object getSystemService(String name) {
		return delegate.getSystemService(name);
	}
	
	@Override
	public final boolean isRooted() {
		return delegate.isRooted();
	}
	
	@Override
	public final Context getAndroidContext() {
		return delegate.getAndroidContext();
	}

	/**
	 * Shorthand for getAndroidContext, returning the delegate's context.
	 */
	public final Context getContext() {
		return getAndroidContext();
	}
	
	@Override
	public final AppManagerProxy getActivityService() {
		return delegate.getActivityService();
	}

	@Override
	public final PackageCleaner getPackageService() {
		return delegate.getPackageService();
	}

	@Override
	public final SettingsManager getSettingsService() {
		return delegate.getSettingsService();
	}
	
}
