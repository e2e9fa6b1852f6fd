/*
 * Base type for messages whose JSON carries a msgType field that selects the concrete class when
 * parsing. Constructing a subclass with a name registers that class under the name in one shared
 * RuntimeTypeAdapterFactory. A reply can only be parsed once its class has been registered this
 * way. The same factory feeds KSGsonUtils and the per-call Gson instances used for both
 * directions.
 */
package FendeTix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.util.HashSet;

public class KSNetObject {
	private static final RuntimeTypeAdapterFactory<KSNetObject> typeFactory = RuntimeTypeAdapterFactory
			.of(KSNetObject.class, "msgType");
	private static final HashSet<Class<?>> registeredClasses = new HashSet<Class<?>>();

	static {
		KSGsonUtils.registerType(typeFactory);
	}

	@SerializedName("msgType")
	@Expose
	public String msgType;

	/**
	 * Only the first instance of each class registers, under that instance's msgType. Later
	 * instances of the same class with another name don't change the label.
	 */
	private void registerClass() {
		synchronized (registeredClasses) {
		if (!registeredClasses.contains(this.getClass())) {
			typeFactory.registerSubtype(this.getClass(), msgType);
			registeredClasses.add(this.getClass());
		}
		}
	}

	private void setTypeName(String _msgType) {
		msgType = _msgType;
	}

	public final String getTypeName() {
		return msgType;
	}

	/**
	 * Leaves msgType empty and registers nothing. When Gson builds an instance this way, the field
	 * is then filled from the JSON.
	 */
	public KSNetObject() {
		setTypeName("");
	}

	public KSNetObject(String _msgType) {
		setTypeName(_msgType);
		registerClass();
	}

	/**
	 * Builds a fresh Gson with the type factory on every call, so the label in msgType picks the
	 * subclass to create.
	 */
	public static KSNetObject buildObjectFromJson(String jsonString) {
		String json = new String(jsonString);

		TypeToken<KSNetObject> tt = new TypeToken<KSNetObject>() {
		};
		return new GsonBuilder()
				.registerTypeAdapterFactory(typeFactory).create()
				.fromJson(json, tt.getType());
	}

	public static String buildJsonFromObject(KSNetObject o) {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(typeFactory)
				.create();
		return gson.toJson(o);
	}
}
