package galdevio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import unnamed.AppManagerProxy;
import unnamed.PackageCleaner;
import unnamed.SettingsManager;

public class GaldevioActivity extends Activity implements GaldevioContext {

    /**
     * This is the Application seen as a GaldevioContext, set lazily.
     */
    private GaldevioContext galdevioApp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initApplication();
    }
    
    @Override
   	public Object getSystemService(String name) {
       	// getSystemService can be called before onCreate, so the Application is looked up here as
       	// well.
       	initApplication();
       	Object obj;
    	if(galdevioApp == null) {
    		obj = super.getSystemService(name);
    	} else {
    		// Platform services come first. Galdevio names are tried only when the platform returns
    		// null.
    		obj = super.getSystemService(name);
       		if(obj == null) {
       			obj = galdevioApp.getSystemService(name);
       		}
    	}
       	return obj;
    }
    
    private void initApplication() {
    	if(galdevioApp == null) {
    		try {
    			Application application = getApplication();
    			// While getApplication is null, galdevioApp stays null and the lookup is retried on
    			// the next call.
    			if(application != null)
    				galdevioApp = (GaldevioContext)application;
    		} catch(ClassCastException e) {
    			// Thrown when the manifest's Application class does not implement GaldevioContext.
    			throw new GaldevioException("Are you sure that your application is implemented GaldevioApplication and configured in AndroidManifest.xml.", e);
    		}
    	}
    }
    
	@Override
	public final boolean isRooted() {
		// Needs galdevioApp to be set; this and the service getters do not retry initialization.
		return galdevioApp.isRooted();
	}
	
	@Override
	public final Context getAndroidContext() {
		return this;
	}

	public final Context getContext() {
		return getAndroidContext();
	}
	
	public final GaldevioContext getGaldevioApp() {
		return galdevioApp;
	}

	@Override
	public final AppManagerProxy getActivityService() {
		return galdevioApp.getActivityService();
	}
	
	@Override
	public final PackageCleaner getPackageService() {
		return galdevioApp.getPackageService();
	}
	
	@Override
	public final SettingsManager getSettingsService() {
		return galdevioApp.getSettingsService();
	}
}
