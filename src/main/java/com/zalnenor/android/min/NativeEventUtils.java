/*
 * Fills native events with error details and event names. reportError records the error type, one
 * cause entry per throwable in the cause chain, and the joined cause messages. eventName builds
 * the names that the OM event classes write.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.ErrorType;
import com.zalnenor.proto.Models$ErrorCause;
import com.zalnenor.proto.Models$NativeEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeEventUtils {

	public static void reportError(@NonNull Models$NativeEvent.Builder event, @NonNull Throwable error, @NonNull ErrorType type) {

		event.setErrorType(type);

		final List<Models$ErrorCause> causes = new ArrayList<>();

		collectCauses(causes, error);

		event.addAllErrorCauses(causes);

		// All cause messages joined by ":"
		final Iterator<String> messages = ChainedList.of(causes).map(Models$ErrorCause::getMessage).items.iterator();

		final StringBuilder builder = new StringBuilder();

		while (messages.hasNext()) {

			builder.append(messages.next());

			if (messages.hasNext()) {
				builder.append(":");
			}
		}

		event.setErrorMessage(builder.toString());
	}

	@NonNull
	public static String eventName(@NonNull VastEvent vastEvent) {

		// Two events are reported with their plain name, all others with the "vast_" prefix
		final int ordinal = vastEvent.ordinal();

		// Ordinals 16 and 18 keep the bare name; any other event named X becomes "vast_X".
		if (ordinal != 16 && ordinal != 18) {

			return String.format("vast_%s", vastEvent.name());
		}

		return vastEvent.name();
	}

	public static void collectCauses(final List<Models$ErrorCause> errors, final Throwable error) {

		final StringWriter stringWriter = new StringWriter();

		error.printStackTrace(new PrintWriter(stringWriter));

		errors.add(Models$ErrorCause.newBuilder()
			.setMessage(error.getMessage() != null ? error.getMessage() : "")
			.setStackTrace(stringWriter.toString())
			.build()
		);

		final Throwable cause = error.getCause();

		// Recursion stops at a missing cause or a cause that points to itself. Each entry's stack
		// trace also prints its nested causes.
		if (cause != null && cause != error) {
			collectCauses(errors, cause);
		}
	}
}
