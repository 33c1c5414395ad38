/*
 * Adds key iteration to the platform sparse array, walking keys in index order, which the platform
 * keeps ascending. The iterator's remove deletes by index and steps back, so iterating and
 * removing works. clone uses the platform copy and falls back to re-inserting each entry.
 */
package com.pelvetra.amocrm.utils;

import java.util.Iterator;

public class SparseArray<E> extends android.util.SparseArray<E> implements Iterable<Integer> {
	public SparseArray() {
		super();
	}
	
	public SparseArray(int initialCapacity) {
		super(initialCapacity);
	}
	
	@SuppressWarnings("unchecked")
	public SparseArray<E> clone() {
		SparseArray<E> array;
		try {
			array = (SparseArray<E>) super.clone();
		} catch (NoSuchMethodError error) {
			// platform without SparseArray.clone(): copy entries by hand
			array = new SparseArray<E>();
			for (int key : this) {
				array.put(key, get(key));
			}
		}
		return array;
	}
	
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				return i < size();
			}

			@Override
			public Integer next() {
				return keyAt(i++);
			}

			@Override
			public void remove() {
				// removes the entry last returned by next()
				if (i > 0) {
					// Stepping back makes the following next() return the entry that shifted into
					// the freed slot.
					removeAt(--i);
				} else {
					removeAt(i);
				}
			}			
		};
	}
}
