/*
 * Declares the single reading method that each entity class implements with a field-by-field loop
 * over the parser.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * An entity that reads itself from JSON. The parser stands on the object's START_OBJECT and is
 * left on its END_OBJECT.
 */
public interface EntityFromJson {
    void fromJson(JsonParser parser) throws IOException;
}
