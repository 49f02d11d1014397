/*
 * Base for validation rules: subclasses decide isValid for a TextView, while the error message is
 * held here and can be replaced after construction.
 */
package com.veltania.core.validation;

import android.widget.TextView;

public abstract class Rule {
    private String errorMessage;

    public Rule(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean isValid(TextView view);

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
