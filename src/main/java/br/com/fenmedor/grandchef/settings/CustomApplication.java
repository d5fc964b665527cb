/*
 * Owns the app-wide objects: a ResourceManager, a SyncClient aimed at the stored IP, and a JSON
 * reply cache sized to an eighth of the heap. It also tracks running CustomAsyncTask objects per
 * activity class name. addTask registers a task, detach and attach unbind tasks from a departing
 * activity and rebind them to a new instance of the same class, and removeTask unregisters.
 */
package br.com.fenmedor.grandchef.settings;

import android.app.Activity;
import android.app.Application;
import android.util.LruCache;

import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.sync.SyncClient;
import br.com.fenmedor.grandchef.tasks.CustomAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomApplication extends Application {
	private ResourceManager resources;
	private LruCache<String, JSONObject> mMemoryCache;
	private SyncClient syncClient;
    
    private Map<String, List<CustomAsyncTask<?, ?, ?>>> mActivityTaskMap = new HashMap<>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		resources = new ResourceManager(this);
		// The ResourceManager must exist first because the SyncClient reads its IP through it.
		syncClient = new SyncClient(getResourceManager().getSettings().getIP(), this);

		// maxMemory is in bytes, so this is kilobytes. With a 64 MB heap, memClass is 65536 and
		// cacheSize is 8192.
		final int memClass = (int)(Runtime.getRuntime().maxMemory()/1024);

	    final int cacheSize = memClass / 8;
		
		// The budget is in kilobytes, so each reply counts by its size.
		mMemoryCache = new LruCache<String, JSONObject>(cacheSize) {
			@Override
			protected int sizeOf(String key, JSONObject value) {
				// A 3000-character reply counts as 3000/1024+1 = 3 units; the +1 keeps small
				// replies from counting as zero.
				return value.toString().length() / 1024 + 1;
			}
		};
	}
	
	@Override
	public void onTerminate() {
		syncClient.close();
		
		super.onTerminate();
	}
	
	public LruCache<String, JSONObject> getCache() {
	  return mMemoryCache;
	}
	
	public ResourceManager getResourceManager() {
		return resources;
	}
	
	public void removeTask(CustomAsyncTask<?, ?, ?> task) {
    	
    	for (Map.Entry<String, List<CustomAsyncTask<?, ?, ?>>> entry : mActivityTaskMap.entrySet()) {
    		List<CustomAsyncTask<?, ?, ?>> tasks = entry.getValue();
    		
    		for (int i = 0; i < tasks.size(); i++) {
    			if (tasks.get(i) == task) {
    				tasks.remove(i);
    				break;
    			}
    		}
    		
    		if (tasks.size() == 0) {
    			mActivityTaskMap.remove(entry.getKey());
    			// Removing the key while iterating the entry set is only tolerated because the
    			// loop exits right after.
    			break;
    		}
    	}
	}
	
	public void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task) {
		// Keying by class name rather than instance lets a recreated activity of the same class
		// find the tasks its predecessor started.
		final String canonicalName = activity.getClass().getCanonicalName();
		
		List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(canonicalName);
		
		if (tasks == null) {
			tasks = new ArrayList<>();
			
			mActivityTaskMap.put(canonicalName, tasks);
		}
		
		tasks.add(task);    		
	}
	
	public void detach(Activity activity) {
		final String canonicalName = activity.getClass().getCanonicalName();

		List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(canonicalName);
    	
    	if (tasks != null) {
    		for (CustomAsyncTask<?, ?, ?> task : tasks) {
    			// Each task is handed a null activity while the activity is away; attach later
    			// gives them the new instance.
    			task.setActivity(null);
    		}
    	}
	}
	
	public void attach(Activity activity) {
		final String canonicalName = activity.getClass().getCanonicalName();

		List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(canonicalName);
    	
    	if (tasks != null) {
    		for (CustomAsyncTask<?, ?, ?> task : tasks) {
    			task.setActivity(activity);
    		}
    	}
	}
	
	public SyncClient getSyncClient() {
		return syncClient;
	}
	
	public void reconnect() {
		// The IP is reread from Settings so that a changed server address takes effect before the
		// client opens again.
		syncClient.setIP(getResourceManager().getSettings().getIP());
		
		syncClient.open();
	}
}
