package reactive;

import io.reactivex.l_2;

@SuppressWarnings({"unused", "unchecked"})
public abstract class KeyedObservable<K,T> extends l_2<T> {
    // The key is fixed at construction and readable within the package.
    final K key ;
    protected KeyedObservable( K key ) {
        this.key = key ;
    }
}
