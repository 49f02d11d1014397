/*
 * Mirrors another Observable's value: bind subscribes to the source and pushes each emitted value
 * through the superclass setter, while the public setValue does nothing, so outside writes never
 * change it.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class BindableValue<T> extends Observer2<T>{

	public Observable<T> source;

	public BindableValue(T value){
		super(value);
	}

	public void bind(@Nullable Observable<T> source){
		unbind();
		if (source != null){
			this.source = source;
			super.setValue(source.getValue());
			listener = this::dispatchValue;
			((Observer2<T>) source).addListener(listener);
		}
	}

	public Listener<T> listener;

	@Override
	public void setValue(T value) {
		//don't use super method
	}

	private void dispatchValue(T i) {
		super.setValue(i);
	}

	public void unbind(){
		if (source != null){
			source.removeListener(listener);
		}
	}
}
