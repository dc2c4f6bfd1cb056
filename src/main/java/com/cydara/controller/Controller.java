package com.cydara.controller;

import java.util.ArrayList;
import java.util.List;

public class Controller<T>
{

	protected List<T> listeners;

	protected Controller()
	{
		listeners = new ArrayList<T>(2);
	}

	public void addListener(T listener)
	{
		listeners.add(listener);
	}

	public void removeListener(T listener)
	{
		listeners.remove(listener);
	}

}
