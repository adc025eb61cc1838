/*
 * A function over a resource that may throw IOException.
 */
package app.tasks;

public interface ResourceFunction<In, Out> {
	Out apply(In resource) throws java.io.IOException;
}
