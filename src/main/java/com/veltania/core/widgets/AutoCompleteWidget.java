/*
 * An autocomplete text field that shows a clear icon at its right edge while it has focus and
 * text, and an error icon in that same slot when setError gets a non-empty message. Focus changes
 * and text changes both drive setClearIconVisible, and onTouch clears the text when the icon area
 * is released. The two icons share the right compound-drawable slot, and whenever one of
 * clearIconShown and hasError becomes true the other is set false. Touch and focus listeners set
 * from outside run alongside the widget's own: touch listeners through the touchListener field,
 * focus listeners through a composite listener.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.veltania.adnow.utilities.Helper;
import com.veltania.core.events.CompositeOnFocusChangeListener;

@SuppressWarnings("unused")
public class AutoCompleteWidget extends AutoCompleteTextView implements View.OnTouchListener {
    /**
     * Outside listener; onTouch forwards to it every event that the clear icon does not consume.
     */
    private OnTouchListener touchListener;
    private Drawable clearIcon;
    private Drawable errorIcon;
    private boolean clearIconShown;
    private boolean hasError;

    public AutoCompleteWidget(Context context) {
        super(context);
        init(context, null);
    }

    public AutoCompleteWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoCompleteWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The focus listener goes through the overridden setOnFocusChangeListener, so listeners set
     * later are combined with it instead of replacing it. The widget registers itself as touch
     * listener with the superclass method, because the override only stores the listener.
     */
    private void init(Context context, AttributeSet attrs) {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setClearIconVisible(!Helper.isNullOrEmpty(getTextString()));
                } else {
                    setClearIconVisible(false);
                }
            }
        });
        super.setOnTouchListener(this);
    }

    /**
     * Acts only when the state changes, and replaces all four compound drawables with just the
     * right one. Showing the icon clears hasError so that a later non-empty setError sees a change
     * and puts the error icon back.
     */
    private void setClearIconVisible(boolean visible) {
        if (clearIconShown != visible) {
            super.setCompoundDrawables(null, null, visible ? clearIcon : null, null);
            clearIconShown = visible;
            if (visible) {
                hasError = false;
            }
        }
    }

    @Override
    public boolean enoughToFilter() {
        // Empty text counts as enough, so filtering also runs with nothing typed.
        if (getTextString().equals("")) {
            return true;
        }
        return super.enoughToFilter();
    }

    public String getTextString() {
        Editable text = getText();
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    public void setClearIcon(Drawable icon) {
        this.clearIcon = icon;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (isFocused()) {
            setClearIconVisible(!Helper.isNullOrEmpty(getTextString()));
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (clearIcon != null && clearIconShown) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The hit area spans from the icon's left edge to the view's right edge over the full
            // height. For example, width 400, right padding 16 and a 48-wide icon accept x from
            // 336 to 400.
            boolean tappedX = (x >= (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) && (x <= getWidth()) && (y >= 0) && (y <= (getBottom() - getTop()));

            if (tappedX) {
                // Both down and up events inside the area are consumed so the touch is not passed
                // on, but the text is cleared only on release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }

                return true;
            }
        }

        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void setError(CharSequence error) {
        // The message is not passed to the superclass; only the icon in the right slot reflects
        // it. Clearing clearIconShown makes the next setClearIconVisible(true) redraw the clear
        // icon.
        boolean hasError = error != null && error.length() > 0;
        if (this.hasError != hasError) {
            super.setCompoundDrawables(null, null, hasError ? errorIcon : null, null);
            this.hasError = hasError;
            if (hasError) {
                clearIconShown = false;
            }
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        OnFocusChangeListener onFocusChangeListener = getOnFocusChangeListener();
        if (onFocusChangeListener != null) {
            CompositeOnFocusChangeListener compositeOnFocusChangeListener;

            if (onFocusChangeListener instanceof CompositeOnFocusChangeListener) {
                compositeOnFocusChangeListener = (CompositeOnFocusChangeListener) onFocusChangeListener;
            } else {
                compositeOnFocusChangeListener = new CompositeOnFocusChangeListener();
                compositeOnFocusChangeListener.addOnFocusChangeListener(onFocusChangeListener);
            }

            compositeOnFocusChangeListener.addOnFocusChangeListener(l);
            super.setOnFocusChangeListener(compositeOnFocusChangeListener);
        } else {
            super.setOnFocusChangeListener(l);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    public void setErrorIcon(Drawable errorIcon) {
        this.errorIcon = errorIcon;
    }
}
