/*
 * Keeps items in an ArrayList ordered by the comparator applied to keys from keyMapper. The head
 * item is published through an internal Observer2, whose listeners are this set's listeners. add,
 * addAll, remove and clear each push the new head after a change, so listeners follow the
 * highest-priority item, or null when the set is empty.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class SortedObservableSet extends AbstractSet<Object> implements Observable<Object> {

	public final ArrayList<Object> items;
	public final Observer2<Object> firstObservable;
	@NonNull public final KeyExtractor<Object, Object> keyMapper;
	@NonNull public final Comparator<Object> comparator;

	public SortedObservableSet(KeyExtractor<Object, Object> keyMapper, Comparator<Object> comparator) {
		this.keyMapper = keyMapper;
		this.comparator = comparator;

		this.items = new ArrayList<>();
		this.firstObservable = new Observer2<>(null);
	}

	@Override
	public @Nullable
    Object getFirst() {
		return firstObservable.getFirst();
	}

	@Override
	public void addListener(Listener<Object> listener) {
		firstObservable.addListener(listener);
	}

	@Override
	public void removeListener(Listener<Object> listener) {
		firstObservable.removeListener(listener);
	}

	@Override
	public boolean addAll(@NonNull Collection<? extends Object> c) {
		// AbstractSet's addAll calls add for each element, which already pushes the head; this
		// final push repeats the last one.
		boolean success = super.addAll(c);
		if (success){
			firstObservable.setValue(computeFirst());
		}
		return success;
	}

	@Override
	public boolean add(@NonNull Object newItem) {
		Object newImprUrl = keyMapper.apply(newItem);

		// Removing first makes a re-added item move to its sorted position instead of appearing
		// twice; identity is by equals, not by key.
		items.remove(newItem);

		if (isEmpty()) {
			items.add(newItem);
		} else {
			for (int i = 0; i < items.size(); i++) {
				Object existingItem = items.get(i);
				Object existingImprUrl = keyMapper.apply(existingItem);

				// new item has a higher (or equal) priority
				if (comparator.compare(newImprUrl, existingImprUrl) <= 0) {
					items.add(i, newItem);
					break;
				}
				// or a lower priority than all the elements
				else if (i == items.size() - 1) {
					items.add(newItem);
					break;
				}
			}
		}

		firstObservable.setValue(computeFirst());
		return true;
	}

	@Nullable
	public final Object computeFirst() {
		return (isEmpty() || isEmpty()) ? null : items.get(0);
	}

	@Override
	public Iterator<Object> iterator() {
		return items.listIterator();
	}

	@Override
	public void clear() {
		// AbstractSet's clear empties items through the iterator, then null is published as the
		// head.
		super.clear();
		firstObservable.setValue(null);
	}

	@Override
	public boolean remove(Object o) {
		boolean remove = super.remove(o);
		if (remove){
			firstObservable.setValue(computeFirst());
		}
		return remove;
	}

	@Override
	public int size() {
		return items.size();
	}
}
