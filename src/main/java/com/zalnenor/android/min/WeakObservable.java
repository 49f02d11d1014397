/*
 * Observable value held only through a weak reference, built on an Observer2 delegate. Subscribers
 * receive the dereferenced value, and map derives a child observable that follows this one through
 * a subscription.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WeakObservable<T> implements Observable<T> {
  public final Observer2<WeakReference<T>> delegate;
  public final Map<Listener<T>, Listener<WeakReference<T>>> listeners;

  public WeakObservable(T initial) {
    this.delegate = new Observer2<WeakReference<T>>(new WeakReference<>(initial)) {
      // Two references match when they are the same object, or when their referents are identical
      // or equal; two cleared references therefore also match.
      @Override
      public boolean isSame(WeakReference<T> first, WeakReference<T> second) {
        if(first == second) {
          return true;
        }
        if(first == null || second == null) {
          return false;
        }
        T firstValue = first.get();
        T secondValue = second.get();
        return firstValue == secondValue || (firstValue != null && firstValue.equals(secondValue));
      }
    };
    this.listeners = new HashMap<>();
  }

  public <U> Observable<U> map(KeyExtractor<T, U> extractor) {
    WeakObservable<U> subObservable = new WeakObservable<>(extractor.extract(get()));
    subscribe(value -> subObservable.set(extractor.extract(value)));
    return subObservable;
  }

  @Nullable
  @Override
  public T get() {
    return WeakRefs.deref(delegate.getState());
  }

  @Override
  public void subscribe(Listener<T> listener) {
    // The adapter is stored under the original listener, so unsubscribe can remove the exact
    // wrapper that was registered.
    Listener<WeakReference<T>> delegateListener = ref -> listener.onChanged(WeakRefs.deref(ref));
    listeners.put(listener, delegateListener);
    delegate.addListener(delegateListener);
  }

  public void set(T value) {
    delegate.setState(new WeakReference<>(value));
  }

  @Override
  public void unsubscribe(Listener<T> listener) {
    Optionals.ifPresent(listeners.remove(listener), delegate::removeListener);
  }
}
