/*
 * Closes an HTTP response body and returns nothing.
 */
package app.tasks;

import okhttp3.ResponseBody;

public class ResourceCloser implements ResourceFunction<ResponseBody, Void> {
	@Override
	public Void apply(ResponseBody resource) {
		resource.close();
		return null;
	}
}
