/*
 * Generic callback: takes any number of objects and returns an object.
 */
package com.caldavex.erezir;

public interface DoSomething {
	   public Object doSomething(Object... objects);
	}
