package app.tree;

import kotlin.reflect.jvm.internal.impl.descriptors.ValueParameterDescriptor;

/**
 * Lists children for tree nodes that must be ValueParameterDescriptor; any other node type throws ClassCastException.
 */
class ChildrenProvider implements kotlin.reflect.jvm.internal.impl.utils.DFS.Neighbors {

	public static final ChildrenProvider instance = new ChildrenProvider();

	@Override
	public Iterable getNeighbors(Object node) {
		return ChildrenLister.listChildren((ValueParameterDescriptor) node);
	}

	public ChildrenProvider() {}
}
