/*
 * Turns a View click into a call to MessageView.handleButtonClick, passing the dialog, callback,
 * index and message info that were captured at construction.
 */
package com.veltania.gasnow.views;

import android.app.AlertDialog;
import android.view.View;

import com.veltania.core.entities.MessageInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Forwards clicks to {@link MessageView#handleButtonClick}.
 */
public final class MessageDialogClickListener implements View.OnClickListener {
    /**
     * The fields are public and final, so each listener keeps the references it was built with.
     */
    public final AlertDialog dialog;
    public final MessageView messageView;
    public final Function1<Integer, Unit> callback;
    public final int index;
    public final MessageInfo messageInfo;

    public MessageDialogClickListener(
            final AlertDialog dialog,
            final MessageView messageView,
            final Function1<Integer, Unit> callback,
            final int index,
            final MessageInfo messageInfo) {
        this.dialog = dialog;
        this.messageView = messageView;
        this.callback = callback;
        this.index = index;
        this.messageInfo = messageInfo;
    }

    @Override
    public final void onClick(final View v) {
        // The same messageView is both the receiver and the second argument, and the clicked View
        // v is passed last.
        messageView.handleButtonClick(dialog, messageView, callback, index, messageInfo, v);
    }
}
