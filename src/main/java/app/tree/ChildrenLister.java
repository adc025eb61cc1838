package app.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ValueParameterDescriptor;

/**
 * Children of tree nodes: the declarations a node overrides.
 */
final class ChildrenLister {

    /**
     * The parameters this parameter overrides, each as its original.
     */
    static Iterable<ValueParameterDescriptor> listChildren(ValueParameterDescriptor node) {
        List<ValueParameterDescriptor> children = new ArrayList<>();
        for (ValueParameterDescriptor overridden : node.getOverriddenDescriptors()) {
            // Each overridden parameter is replaced by its original, so substituted copies appear
            // as the declaration they come from.
            children.add(overridden.getOriginal());
        }
        return children;
    }

    /**
     * The members node overrides; with useOriginal those of its original. A null node has none.
     */
    static Iterable<? extends CallableMemberDescriptor> listChildren(boolean useOriginal, CallableMemberDescriptor node) {
        // node is checked for null before getOriginal, so a null node leaves descriptor null.
        CallableMemberDescriptor descriptor = useOriginal && node != null ? node.getOriginal() : node;
        return descriptor == null ? Collections.<CallableMemberDescriptor>emptyList() : descriptor.getOverriddenDescriptors();
    }
}
