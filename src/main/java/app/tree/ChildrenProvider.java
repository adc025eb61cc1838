package app.tree;

import h8.j1_2;

/**
 * Lists children for tree nodes that must be j1_2; any other node type throws ClassCastException.
 */
class ChildrenProvider implements ia.b_2.c_2 {

	public static final ChildrenProvider instance = new ChildrenProvider();

	@Override
	public Iterable a(Object node) {
		return ChildrenLister.listChildren((j1_2) node);
	}

	public ChildrenProvider() {}
}
