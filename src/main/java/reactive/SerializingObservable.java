/*
 * Base type whose serialized() returns an ObservableHide, passed through PluginHooks, that wraps
 * either this instance or, when this is a SerializedHolder, an ObservableCopy of its source.
 * Subclasses implement subscribeActual.
 */
package reactive;

import io.reactivex.l_2;

import plugins.PluginHooks;
import functions.Consumer;
import disposables.Disposable;
import operators.ObservableCopy;
import operators.ObservableHide;
import operators.SerializedHolder;

@SuppressWarnings({"unused", "unchecked"})
public abstract class SerializingObservable<T> extends l_2<T> {

    private SerializingObservable<T> toSerialized() {
        if (this instanceof SerializedHolder) {
            return PluginHooks.onAssemblyConnectable(new ObservableCopy<T>(((SerializedHolder<T>)this).getSource())) ;
        }
        return this ;
    }

    public l_2<T> serialized() {
        return PluginHooks.onAssembly(new ObservableHide<T>(toSerialized())) ;
    }


    public abstract void subscribeActual(Consumer<? super Disposable> observer) ;

}
