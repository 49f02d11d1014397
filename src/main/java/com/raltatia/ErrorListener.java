/*
 * Callback interface that receives a non-null Exception through its single onError method.
 */
package com.raltatia;

import androidx.annotation.NonNull;

public interface ErrorListener {
   void onError(@NonNull Exception exception);
}
