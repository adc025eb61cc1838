/*
 * Reads an HTTP response body as text, parses it with Gson into a JsonObject, and always closes
 * the body, even when reading fails.
 */
package app.tasks;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class ResourceJsonReader implements ResourceFunction<ResponseBody, JsonObject> {

	private static final Gson gson = new GsonBuilder().create();

	@Override
	public JsonObject apply(final ResponseBody resource) throws java.io.IOException {
		try {
			final String json = resource.string();
			// The text is read before parsing, and the finally block closes the body on every
			// outcome.
			return gson.fromJson(json, JsonObject.class);
		} finally {
			resource.close();
		}
	}

}
