package store;

import definitions.Definition;
import definitions.Filter;
import sessions.Session;
import values.Descriptors;
import values.ValueStore;
import keys.FieldKey;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/** Value bound to a descriptor, whose listeners are told when it is set */
public class ObservableValue {
    /**
     * The descriptor's holder is what listeners receive as the first argument of onChange.
     */
    protected final Descriptors.Descriptor descriptor;
    protected Object value;    // last loaded or saved value

    //  Listeners to call when the value is set
    protected LinkedList<ChangeListener> listeners;

    /**
     * Must be set with setStore before setValue or load, since both call it directly.
     */
    protected ValueStore store;

    public ObservableValue(Descriptors.Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Adds a listener to the value changes. */
    public void addListener(ChangeListener listener) {
        if(listeners == null) listeners = new LinkedList<>();
        listeners.add(listener);
    }

    /**
     * Saves first, so if the store throws, the cached value and the listeners stay as they were.
     */
    public void setValue(Object newValue) throws IOException {
        store.save(descriptor, newValue);        // saves value

        value = newValue;     // updates current value

        // updates listeners; they are dropped after being told once
        Object holder = descriptor.holder;
        AbstractCollection<ChangeListener> list = listeners;
        if(null != list) {
            Iterator<ChangeListener> i = list.iterator();
            // Cleared before any call, so a listener added during onChange goes into a fresh list
            // and waits for the next set instead of joining this pass.
            listeners = null;
            // If one listener throws, the rest of this batch are not called and are no longer
            // held.
            while(i.hasNext())
                i.next().onChange(holder, newValue);
        }
    }

    public Descriptors.Descriptor getDescriptor() {
        return descriptor;
    }

    public boolean hasListeners() {
        AbstractCollection<ChangeListener> list = listeners;
        return null != list && !list.isEmpty();
    }

    /**
     * Returns an empty iterator when nothing is registered, never null.
     */
    public Iterator<ChangeListener> listenerIterator() {
        AbstractCollection<ChangeListener> list = listeners;
        if(list == null) return Collections.<ChangeListener>emptyList().iterator();
        return list.iterator();
    }

    //  Loads value from store. Does not trigger listeners
    public Object load() {
        // Overwrites the cached value with whatever the store returns.
        return value = store.load(descriptor);
    }

    public void setStore(ValueStore store) {
        this.store = store;
    }

    //  Always false here
    public boolean accepts(Filter filter) {
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(descriptor);
    }

    /**
     * Value changed listener.
     */
    public static abstract class ChangeListener {
        private final Session session;
        private final Class<?> lt;

        /**
         * The type comes from the definition once, at construction.
         */
        public ChangeListener(Session session, Definition pack) {
            this.session = session;
            lt = pack.getType();
        }

        public ChangeListener(Session session, Class<?> lt) {
            this.session = session;
            this.lt = lt;
        }

        public Class<?> getType() {
            return lt;
        }

        public FieldKey getKey() {
            return session.getKey();
        }

        /**
         * The target must not be null; its own equals decides the match.
         */
        public boolean matches(Object target) {
            return target.equals(session.getTarget());
        }

        /**
         * Called when the value changes
         * @param holder the descriptor's holder
         * @param value new value
         */
        public abstract void onChange(Object holder, Object value) throws IOException;
    }
}
