/*
 * Declares the writing method that each entity implements by building a new org.json object.
 */
package com.veltania.adnow.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entity that writes itself as a JSON object.
 */
public interface EntityToJson {
    JSONObject toJsonObject() throws JSONException;
}
