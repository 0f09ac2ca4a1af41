/*
 * Reads an asset index once, on first demand, and answers lookups from it: package names grouped
 * by a numeric type field, and a summary label per package. One shared instance keeps the context
 * used to open the asset. Each getter checks whether its list is still null and, if so, loads the
 * whole index.
 */
package com.galdevio.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DisableServiceInfo;

public final class DisabledServiceManager {
	
	private List<String> zeroTypePackages;
	private List<String> oneTypePackages;
	private List<String> twoTypePackages;
	private List<String> threeTypePackages;
	
	private HashMap<String, DisableServiceInfo> itemsByPackage;

	private static DisabledServiceManager instance = null;
	
	private Context context;

	private DisabledServiceManager(Context ctx) {
		context = ctx;		
	}
	
	/**
	 * Only the first call's context is kept; later contexts are ignored once the instance exists.
	 */
	public synchronized static DisabledServiceManager getInstance(Context ctx) {
		if(instance == null) {
			instance = new DisabledServiceManager(ctx);
		}
		return instance;
	}
	
	// Each index line has three ';'-separated fields: package first, type last.
	private void loadIndex() {
		if(itemsByPackage == null) itemsByPackage = new HashMap<String, DisableServiceInfo>();
		itemsByPackage.clear();
		// Every list is made, empty, before the read, so a type with no lines gives an empty list
		// and the index is read only once.
		zeroTypePackages = new ArrayList<String>();
		oneTypePackages = new ArrayList<String>();
		twoTypePackages = new ArrayList<String>();
		threeTypePackages = new ArrayList<String>();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("disableservice.idx")));  
		    String line = "";
		    String[] arr = new String[1];
		    arr[0] = "";
		    while( (line = reader.readLine()) != null ){
		    	arr = line.split(";");
		    	// Lines without exactly three fields are skipped, so they reach neither the lists
		    	// nor the map.
		    	if(arr.length != 3) continue;
		    	try {
			    	int type = Integer.parseInt(arr[2]);
			    	switch(type) {
			    		case 0:
			    			zeroTypePackages.add(arr[0]);
			    			break;
			    		case 1:
			    			oneTypePackages.add(arr[0]);
			    			break;
			    		case 2:
			    			twoTypePackages.add(arr[0]);
			    			break;
			    		case 3:
			    			threeTypePackages.add(arr[0]);
			    			break;
			    	}
		    	} catch(NumberFormatException e) {
		    		continue;
		    	}
		    	
		    	DisableServiceInfo info = new DisableServiceInfo(line);
		    	// A package listed twice keeps its last line in the map but appears twice in its
		    	// list.
		    	itemsByPackage.put(arr[0], info);
		    }
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} 
	}
	
	public final List<String> getTwoTypePackages() {
		if(twoTypePackages == null) {
			loadIndex();
		}
		// Returns an empty list when no line has type 2.
		return twoTypePackages;
	}
	
	public final List<String> getThreeTypePackages() {
		if(threeTypePackages == null) {
			loadIndex();
		}
		return threeTypePackages;
	}
	
	
	/**
	 * Returns null when the package has no entry; the check on oneTypePackages only triggers the
	 * first load.
	 */
	public final CharSequence getLabel(Context ctx, String pkg) {
		CharSequence result = null;
		if(oneTypePackages == null) {
			loadIndex();
		}
		
		if(itemsByPackage.containsKey(pkg)) {
			result = itemsByPackage.get(pkg).getSummaryText(ctx);
		}
		return result;
	}
}
