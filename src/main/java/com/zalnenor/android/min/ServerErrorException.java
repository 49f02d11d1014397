/*
 * Error for server failures that hands 900 to the base error and reports getErrorCode as 1.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class ServerErrorException extends BaseError {

	public ServerErrorException(String placementId, @Nullable Throwable cause, @Nullable String errorLink, String message) {
		super(placementId, cause, errorLink, message, null, null, 900);
	}

	@Override
	public int getErrorCode() {
		return 1;
	}
}
