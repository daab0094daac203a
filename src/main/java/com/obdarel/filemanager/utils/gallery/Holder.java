/*
 * Mutable single-value box whose get returns null until set is called.
 */
package com.obdarel.filemanager.utils.gallery;

public class Holder<T> {
    
    private T  mObject;
    
    public void set(T object){
        mObject = object;
    }
    
    public T get (){
        return mObject;
    }

}
