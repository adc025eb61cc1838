package app.tasks;

import lc.h0_2;

/**
 * Closes the given resource and returns null, since there is no result to give.
 */
public class ResourceCloser implements ResourceFunction<h0_2, Void> {
	@Override
	public Void apply(h0_2 resource) {
		resource.close();
		return null;
	}
}
