/*
 * Collects type adapter factories on one shared builder and hands out Gson instances built with
 * every factory registered so far.
 */
package FendeTix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

public class KSGsonUtils {
	private static final GsonBuilder gsonBuilder = new GsonBuilder();
	
	public static void registerType(RuntimeTypeAdapterFactory<?> factory)
	{
		gsonBuilder.registerTypeAdapterFactory(factory);
	}
	
	public static Gson getGson()
	{
		return gsonBuilder.create();
	}
}
