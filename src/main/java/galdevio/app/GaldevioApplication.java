/*
 * Application-wide GaldevioContext: onCreate starts EventLogger, builds the service registry and
 * initializes ConfigManager. isRooted and every typed service getter delegate to that registry.
 * Service lookup asks the registry before the platform. Static helpers expose the shared
 * configuration and log a text error file line by line before deleting it.
 */
package galdevio.app;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.AppConfig;
import unnamed.AppManagerProxy;
import unnamed.ConfigManager;
import unnamed.EventLogger;
import unnamed.FileUtils;
import unnamed.OptimizerException;
import unnamed.PackageCleaner;
import unnamed.SettingsManager;
import unnamed.ShellTerminal;

public class GaldevioApplication extends Application implements GaldevioContext {

	private GaldevioContextImpl serviceRegistry;
	
	@Override
	public void onCreate() {
		super.onCreate();
		EventLogger.init(this);
		EventLogger.start();
		// Service lookup, isRooted and the typed getters all go through this registry, so they
		// need onCreate to have run first.
		if(serviceRegistry == null)
			serviceRegistry = new GaldevioContextImpl(this);
		ConfigManager.init(this);
	}
	
	@Override
	public Object getSystemService(String name) {
		// Galdevio names are tried first, the reverse of GaldevioActivity. Unknown names come back
		// null and fall through to the platform.
		Object systemService = serviceRegistry.getSystemService(name);
		if(systemService == null)
			systemService = super.getSystemService(name);
		return systemService;
	}

	/**
	 * Each line goes to EventLogger under the tag GaldevioApplication with an "Error: " prefix.
	 * The file is deleted only after every line was read, so a read failure leaves it in place.
	 * Closing the BufferedReader also closes the underlying stream.
	 */
	public static void logAndDeleteErrorFile(File errFile) {
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(errFile);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String errInfo = null;
			while((errInfo = reader.readLine()) != null) {
				EventLogger.log("GaldevioApplication", "Error: " + errInfo);
			}
			errFile.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtils.closeQuietly(reader);
		}
	}

	@Override
	public final boolean isRooted() {
		return serviceRegistry.isRooted();
	}

	@Override
	public final SettingsManager getSettingsService() {
		return serviceRegistry.getSettingsService();
	}

	@Override
	public final AppManagerProxy getActivityService() {
		return serviceRegistry.getActivityService();
	}

	@Override
	public final PackageCleaner getPackageService() {
		return serviceRegistry.getPackageService();
	}
	
	/**
	 * Not part of GaldevioContext; returns the shell terminal registered as galdevio_root.
	 */
	public final ShellTerminal getRootService() {
		return serviceRegistry.getRootService();
	}
	
	@Override
	public final Context getAndroidContext() {
		return this;
	}
	
	/**
	 * Returns ConfigManager's config, which onCreate initializes.
	 */
	public static AppConfig getAppConfig() {
		
		return ConfigManager.getConfig();
	}

	public static void destroyConfig() throws OptimizerException {
		ConfigManager.destroy();
	}
	
}
