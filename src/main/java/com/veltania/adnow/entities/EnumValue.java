/*
 * Declares the two methods that every numbered enum here implements with its ordinal and values().
 */
package com.veltania.adnow.entities;

/**
 * An enum stored and sent as a number: getValue() is that number and getValues() lists all
 * constants, so Helper.getEnum can map a number back to its constant.
 */
public interface EnumValue<T> {
    int getValue();

    T[] getValues();
}
