package app.tree;

/**
 * Lists children for h8.b_2 nodes, passing along the flag given at construction.
 */
class HiddenAwareChildrenProvider implements ia.b_2.c_2 {
    private final boolean hidden;

    public HiddenAwareChildrenProvider(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public Iterable a(Object node) {
        return ChildrenLister.listChildren(hidden, (h8.b_2) node);
    }
}
