/*
 * Keeps a registry of shared objects keyed by class name, in ModuleHub, plus an ordered list of
 * helpers that all use that one registry. addHelper wires each helper to the manager's global hub
 * and to the manager itself. Objects put through any helper or the manager are therefore visible
 * to every helper and to the ModuleGetter. Helpers added with a string key can also be fetched by
 * that key.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleHelperManager {
	private static String TAG = "ModuleHelperManager";
	
	static public class ModuleHelperBase
	{
		/**
		 * Null until ModuleHelperManager.addHelper sets it, so a helper must be added before its
		 * putModule or getModule is called.
		 */
		private ModuleHub mModuleHub = null;
		protected ModuleHelperManager mHelpers = null;
		
		public void putModule(Object obj)
		{
			mModuleHub.putModule(obj);
		}
		
		public <T> void putModule(Class<T> clazz, Object obj)
		{
			mModuleHub.putModule(clazz, obj);
		}
		
		public <T> T getModule(Class<T> clazz)
		{
			return (mModuleHub.quickGet(clazz));
		}
	};

	static public class ModuleHub
	{
		/**
		 * Keyed by Class.getName(); a second put under the same name replaces the earlier object.
		 */
		private HashMap<String, Object> mModuleList = new HashMap<String, Object>();
		
		protected <T> T getModule(Class<T> clazz)
		{
			T obj = null; 
			
			if (mModuleList.containsKey(clazz.getName())) {
				// The cast is unchecked, so an object stored under a class it does not belong to
				// is only caught where the caller uses it.
				obj = ((T)mModuleList.get(clazz.getName())); 
			}
			
			return (obj);
		}

		protected <T> T quickGet(Class<T> clazz)
		{
			return (getModule(clazz));
		}

		protected void putModule(Object obj)
		{	
			// Keyed by the runtime class, so an object of a subclass is not found by its base
			// class or interface; putModule(clazz, obj) stores it under a chosen class.
			String name = obj.getClass().getName();
			Log.i(TAG, "putModule(): Object name=" + name);
			
			mModuleList.put(name, obj);
		}
		
		protected <T> void putModule(Class<T> clazz, Object obj)
		{
			String name = clazz.getName();
			Log.i(TAG, "putModule(): Object name=" + name);
			
			mModuleList.put(name, obj);
		}
		
		public <T> boolean hasModule(Class<T> clazz)
		{
			boolean bResult=false;
			
			if (mModuleList.containsKey(clazz.getName())) {
				bResult=true;
			}
			
			return (bResult);
		}
	};

	static public class ModuleGetter
	{
		ModuleHelperManager mManager;
		
		public ModuleGetter(ModuleHelperManager mlManager)
		{
			mManager = mlManager;
		}
		
		public <T> T quickGet(Class<T> clazz)
		{
			return (mManager.mGlobalModuleHub.quickGet(clazz));
		}
	}
	
	public ModuleHub mGlobalModuleHub = new ModuleHub();
	
	public ModuleGetter mGlobalModuleGetter = null;
	
	private HashMap<String, ModuleHelperBase> mHelpersMap = new HashMap<String, ModuleHelperBase>();
	
	private ArrayList<ModuleHelperBase> mHelpersInOrder = new ArrayList<ModuleHelperBase>();
	
	public void addHelper(ModuleHelperBase helper)
	{
		helper.mModuleHub = mGlobalModuleHub;
		helper.mHelpers = this;
		
		mHelpersInOrder.add(helper);
	}

	/**
	 * The key map and the ordered list are filled separately; adding the same helper twice puts it
	 * in the list twice.
	 */
	public void addHelper(String key, ModuleHelperBase helper)
	{
		mHelpersMap.put(key, helper);
		addHelper(helper);
	}
	
	public void putGlobalModule(Object obj)
	{
		mGlobalModuleHub.putModule(obj);
	}
	
	public <T> void putGlobalModule(Class<T> clazz, Object obj)
	{
		mGlobalModuleHub.putModule(clazz, obj);
	}
	
	public int size()
	{
		return (mHelpersInOrder.size());
	}

	public ModuleHelperBase get(int index)
	{
		return (mHelpersInOrder.get(index));
	}
	
	public ModuleHelperBase getHelper(String key)
	{
		return (mHelpersMap.get(key));
	}
	
	public ModuleGetter moduleGetter()
	{
		// Created once on first use and reused on every later call.
		if (mGlobalModuleGetter == null)
		{
			mGlobalModuleGetter = new ModuleGetter(this);
		}
		return (mGlobalModuleGetter);
	}
}
