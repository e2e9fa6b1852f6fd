/*
 * Names the two HTTP request methods, GET and POST.
 */
package com.caldavex.erezir;

public enum RequestMethod {
	GET, POST
}
