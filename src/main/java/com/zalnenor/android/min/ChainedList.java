/*
 * Wraps a list and offers map, filter and sort steps that each build a new ArrayList, plus
 * terminal reads over the wrapped items. of copies its input. ofNullable and the constructor wrap
 * the given list as is, so later changes to that list show through.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * List operations, all chaining operations return a new resulting list at each step
 * @param <T> type of item handled in this list
 */
public class ChainedList<T> {

	public final List<T> items;

	public ChainedList(@NonNull final List<T> items) {
		this.items = items;
	}

	// All static constructors

	public static <T> ChainedList<T> of(@NonNull Collection<T> items) {
		return new ChainedList<>(new ArrayList<>(items));
	}

	public static <T> ChainedList<T> ofNullable(@Nullable List<T> items) {
		// A null list becomes a new empty one, so later steps never iterate null.
		return new ChainedList<>(items == null ? new ArrayList<>() : items);
	}

	/**
	 * Concatenates the collections in the map's value iteration order.
	 */
	public static <T> ChainedList<T> flatten(Map<?,? extends Collection<T>> items) {

		ArrayList<T> result = new ArrayList<>();

		for (final Collection<T> c : items.values()) {
			result.addAll(c);
		}

		return new ChainedList<>(result);
	}

	// All chaining modifiers

	public <U> ChainedList<U> map(@NonNull KeyExtractor<T, U> action) {

		final ArrayList<U> result = new ArrayList<>(items.size());

		for (final T o : items) {
			result.add(action.extract(o));
		}

		return new ChainedList<>(result);
	}

	public ChainedList<T> filter(@NonNull Predicate2<T> filter) {

		final ArrayList<T> result = new ArrayList<>();

		for (final T o : items) {
			if (filter.test(o)) {
				result.add(o);
			}
		}

		return new ChainedList<>(result);
	}

	@SafeVarargs
	public final ChainedList<T> sorted(final Comparator<T> ...sort) {

		final ArrayList<T> result = new ArrayList<>(items);

		// Comparators are tried in turn and the first non-zero result decides. Collections.sort is
		// stable, so items tied under every comparator keep their order, as do all items when none
		// are given.
		Collections.sort(result, (o1, o2) -> {

			for (final Comparator<T> c : sort) {

				final int compare = c.compare(o1, o2);

				if (compare != 0) {
					return compare;
				}
			}

			return 0;
		});

		return new ChainedList<>(result);
	}

	// All terminal operations

	@Nullable
	public T first() {
		// An empty list gives null, which cannot be told apart from a null first item.
		return items.isEmpty() ? null : items.get(0);
	}

	public <M> M reduce(@NonNull Reducer<M,T,M> reducer, @Nullable M init) {

		// An empty list returns init unchanged.
		M memo = init;

		for (final T t : items) {
			memo = reducer.apply(memo, t);
		}

		return memo;
	}

	public List<T> toList() {
		// Returns the wrapped list itself, not a copy.
		return items;
	}

	public boolean anyMatch(@NonNull Predicate2<T> predicate) {
		// Every item is tested before reducing, so the predicate runs on all items even after a
		// match; an empty list gives false.
		return map(predicate::test).reduce((memo, matched) -> matched || memo, Boolean.FALSE);
	}
}
