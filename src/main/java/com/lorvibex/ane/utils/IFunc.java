/*
 * One-argument function; the result type R comes before the argument type.
 */
package com.lorvibex.ane.utils;

public interface IFunc<R,T> {
    R invoke(T p);
}
