package com.android.internal.util;

/** The phone's part: a platform interface Fresco 1.3.0 needs and android-all 35 lacks. */
public interface Predicate<T> {
    boolean apply(T t);
}
