/*
 * Holds parameters in a raw LinkedHashMap, which keeps insertion order when iterated.
 */
package com.raltatia;

import java.util.LinkedHashMap;

public final class ParameterMap implements ParameterSource {

    public final LinkedHashMap entries = new LinkedHashMap<>();

}
