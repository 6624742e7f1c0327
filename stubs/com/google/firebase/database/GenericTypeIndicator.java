// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// subclass it as new GenericTypeIndicator<List<String>>() {} to read a value of a generic type.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {

    Type getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("GenericTypeIndicator must be subclassed with a type argument");
        }
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }
}
