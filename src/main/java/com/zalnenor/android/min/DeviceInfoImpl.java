/*
 * Holds user targeting data in atomic fields, so a value written on one thread is seen by readers
 * on another; the defaults are no user id, age 0 and unknown gender.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.UserGender;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceInfoImpl implements DeviceInfo {

    /**
     * Static slot for a shared instance; it stays null until other code assigns it.
     */
    public static DeviceInfoImpl instance = null;

    public final AtomicReference<String> userId = new AtomicReference<>(null);
    public final AtomicInteger age = new AtomicInteger(0);
    public final AtomicReference<UserGender> gender = new AtomicReference<>(UserGender.UserGenderUnknown);

    @Override
    public @Nullable
    String getUserId() {
        return this.userId.get();
    }

    @Override
    public @NonNull
    UserGender getGender() {
        return gender.get();
    }

    @Override
    public int getAge() {
        return age.get();
    }
}
