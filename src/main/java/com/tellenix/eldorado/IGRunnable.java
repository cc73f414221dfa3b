/*
 * Base Runnable whose public fields carry values into anonymous subclasses, such as HttpManager's
 * UI-thread and GL-thread callbacks that read data.
 */
package com.tellenix.eldorado;

public abstract class IGRunnable implements Runnable
{
	public String firstString = null;
	public String secondString = null;
	public Object data = null;
	public Object extra = null;
	public byte[] bytes = null;
	public Object [] objects = null;

	/**
	 * Each constructor fills only its own fields; the rest stay null.
	 */
	public IGRunnable() 
	{
		super();
	}

	public IGRunnable(Object data)
	{
		super();
		
		this.data = data;
	}
	public IGRunnable(String first, String second, Object data)
	{
		super();
		
		this.firstString = first;
		this.secondString = second;
		this.data = data;
	}
	public IGRunnable(String first, String second, Object data, Object extra)
	{
		super();
		
		this.firstString = first;
		this.secondString = second;
		this.data = data;
		this.extra = extra;
	}
	public IGRunnable(Object [] objects)
	{
		super();
				
		this.objects = objects;
	}
}
