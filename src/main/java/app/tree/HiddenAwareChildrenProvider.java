package app.tree;

/**
 * Lists children for CallableMemberDescriptor nodes, passing along the flag given at construction.
 */
class HiddenAwareChildrenProvider implements kotlin.reflect.jvm.internal.impl.utils.DFS.Neighbors {
    private final boolean useOriginal;

    public HiddenAwareChildrenProvider(boolean useOriginal) {
        this.useOriginal = useOriginal;
    }

    @Override
    public Iterable getNeighbors(Object node) {
        return ChildrenLister.listChildren(useOriginal, (kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor) node);
    }
}
