/*
 * Contract shared by the application, activities and wrappers: root status, named service lookup,
 * the backing Android context and typed service getters.
 */
package galdevio.app;

import android.content.Context;

import unnamed.AppManagerProxy;
import unnamed.PackageCleaner;
import unnamed.SettingsManager;

public interface GaldevioContext {

	boolean isRooted();

	Object getSystemService(String name);
	
	Context getAndroidContext();

	AppManagerProxy getActivityService();

	PackageCleaner getPackageService();
	
	SettingsManager getSettingsService();

}
