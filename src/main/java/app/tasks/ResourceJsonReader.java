package app.tasks;

import lc.h0_2;

import y4.e_2;
import y4.f_2;
import y4.n_2;

/**
 * Reads all text from the resource, parses it as JSON, and closes it in every case.
 */
public class ResourceJsonReader implements ResourceFunction<h0_2, n_2> {

	private static final e_2 gson = new f_2().b();

	@Override
	public n_2 apply(final h0_2 reader) {
		try {
			final String json = reader.v();
			return gson.i(json, n_2.class);
		} finally {
			reader.close();
		}
	}

}
