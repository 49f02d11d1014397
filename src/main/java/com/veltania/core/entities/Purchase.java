/*
 * Collects the fields of one purchase through setters and turns them into a JSON object with
 * toJsonObject. Nothing reads such an object back into this class. Unlike the other entities, its
 * keys are camelCase, each one the field's own name, such as "packageName" and "productId".
 */
package com.veltania.core.entities;

import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a store purchase that goes to the analytics log with the premium extension.
 */
public class Purchase implements EntityToJson {
    private String packageName;
    private String productId;
    private String orderId;
    private String token;
    private String obfuscatedAccountId;
    /**
     * Stored as a long and written with Helper.putLong, so values beyond the int range are kept.
     */
    private long time;
    /**
     * Written as a plain int under "state"; this class gives its values no meaning.
     */
    private int state;

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Each field goes into its own key in declaration order. Unset strings are null and unset
        // numbers are 0; Helper's put methods decide how those appear.
        JSONObject obj = new JSONObject();
        Helper.putString(obj, "packageName", packageName);
        Helper.putString(obj, "productId", productId);
        Helper.putString(obj, "orderId", orderId);
        Helper.putString(obj, "token", token);
        Helper.putString(obj, "obfuscatedAccountId", obfuscatedAccountId);
        Helper.putLong(obj, "time", time);
        Helper.putInt(obj, "state", state);
        return obj;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public void setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
