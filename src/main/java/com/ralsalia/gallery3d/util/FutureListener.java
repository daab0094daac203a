/*
 * Callback interface with one method that receives a Future of the same type T.
 */
package com.ralsalia.gallery3d.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
