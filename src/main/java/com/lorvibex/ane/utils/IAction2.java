/*
 * Two-argument callback with no result, counterpart of IAction and IAction0.
 */
package com.lorvibex.ane.utils;

public interface IAction2<T1,T2> {
    void invoke(T1 p1, T2 p2);
}
