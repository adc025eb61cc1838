package app.tree;

/**
 * Lists children for CallableMemberDescriptor nodes, passing along the flag given at construction.
 */
class HiddenAwareChildrenProvider implements kotlin.reflect.jvm.internal.impl.utils.DFS.Neighbors {
    private final boolean hidden;

    public HiddenAwareChildrenProvider(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public Iterable getNeighbors(Object node) {
        return ChildrenLister.listChildren(hidden, (kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor) node);
    }
}
