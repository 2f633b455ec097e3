/*
 * Loads a named class from the file at jarPath with DexClassLoader, which writes its optimized
 * output into that file's folder. It then creates an instance through the no-argument constructor
 * and calls the class's first declared method with arg. Any exception is logged and null is
 * returned.
 */
package com.aldetro.drasticdemo.data;

import android.annotation.SuppressLint;

import com.aldetro.drasticdemo.ui.DebugLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public class SCL
{	
	@SuppressLint("NewApi")
	@SuppressWarnings("rawtypes")
	public Object getData(Object arg, String jarPath, String className)
	{
		Object val = null;
		try
		{
			File myF = new File(jarPath);
			DexClassLoader loader =	new DexClassLoader(jarPath, myF.getParent(), null, this.getClass().getClassLoader());
			Class loadedClass =	loader.loadClass(className);
			// getDeclaredMethods returns methods in no particular order, so the loaded class
			// should declare exactly one method.
			Method meth = loadedClass.getDeclaredMethods()[0];
			Object instance = loadedClass.newInstance();
			val = (Object)meth.invoke(instance, arg);					
		}
		catch (Exception ex)
		{
			DebugLog.log(ex.getMessage());
		}
		return val;
	}
}
