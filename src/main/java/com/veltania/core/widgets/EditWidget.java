/*
 * An edit field that switches between two backgrounds taken from the EditWidget styled attributes:
 * the unvalidated one when it lacks focus and has an error, the validated one otherwise. The rule
 * is applied at init, on each focus change and after each setText, and only when both drawables
 * were given. Focus listeners set from outside are combined with the widget's own through a
 * composite listener instead of replacing it.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltania.core.R;
import com.veltania.core.events.CompositeOnFocusChangeListener;
import com.veltania.core.utilities.CoreHelper;

@SuppressWarnings("unused")
public class EditWidget extends EditText {
    private Drawable validatedBackground;
    private Drawable unvalidatedBackground;

    /**
     * This constructor calls no init, so both backgrounds stay null and background switching is
     * off for views built in code this way.
     */
    public EditWidget(Context context) {
        super(context);
    }

    public EditWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public EditWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditWidget);
        // In the layout editor no backgrounds are read, so switching stays off there.
        if (this.isInEditMode()) {
            return;
        }

        validatedBackground = a.getDrawable(R.styleable.EditWidget_validatedBackground);
        unvalidatedBackground = a.getDrawable(R.styleable.EditWidget_unvalidatedBackground);
        if (validatedBackground != null && unvalidatedBackground != null) {
            // At init only focus decides: a view without focus starts with the unvalidated
            // background whether or not it has an error.
            if (hasFocus()) {
                CoreHelper.setViewBackground(this, validatedBackground);
            } else {
                CoreHelper.setViewBackground(this, unvalidatedBackground);
            }
            // Registered through the override, so it is combined with any focus listener already
            // present.
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && getError() != null) {
                        CoreHelper.setViewBackground(v, unvalidatedBackground);
                    } else {
                        CoreHelper.setViewBackground(v, validatedBackground);
                    }
                }
            });
        }
        a.recycle();
    }

    public String getTextString() {
        Editable text = getText();
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        OnFocusChangeListener onFocusChangeListener = getOnFocusChangeListener();
        if (onFocusChangeListener != null) {
            CompositeOnFocusChangeListener composite;

            if (onFocusChangeListener instanceof CompositeOnFocusChangeListener) {
                composite = (CompositeOnFocusChangeListener) onFocusChangeListener;
            } else {
                composite = new CompositeOnFocusChangeListener();
                composite.addOnFocusChangeListener(onFocusChangeListener);
            }

            composite.addOnFocusChangeListener(l);
            super.setOnFocusChangeListener(composite);
        } else {
            super.setOnFocusChangeListener(l);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (this.isInEditMode()) {
            return;
        }
        // Until init has read both drawables the fields are null and this check skips the update,
        // which covers any setText call made before init runs.
        if (validatedBackground != null && unvalidatedBackground != null) {
            if (!hasFocus() && getError() != null) {
                CoreHelper.setViewBackground(this, unvalidatedBackground);
            } else {
                CoreHelper.setViewBackground(this, validatedBackground);
            }
        }
    }
}
