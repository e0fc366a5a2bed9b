package androidx.databinding;

/**
 * The component handed to the bindings of this app (normally written by the data-binding
 * compiler). The app's bindings use static binding adapters only, so it has no members.
 */
public interface DataBindingComponent {
}
