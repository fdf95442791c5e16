/*
 * Two-argument function with the result type R first, then the argument types.
 */
package com.lorvibex.ane.utils;

public interface IFunc2<R,T1,T2> {
    R invoke(T1 p1, T2 p2);
}
