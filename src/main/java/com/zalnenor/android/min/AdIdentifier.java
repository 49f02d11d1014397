package com.zalnenor.android.min;

import androidx.annotation.NonNull;

/**
 * An ad identifier value together with its validity
 */
public interface AdIdentifier {

	/**
	 * Retrieve the value of the ad identifier
	 * @return string representation of the id
	 */
	@NonNull
	String getValue();

	/**
	 * Status of the identifier
	 * @return true, when the identifier is valid
	 */
	boolean isValid();

}
