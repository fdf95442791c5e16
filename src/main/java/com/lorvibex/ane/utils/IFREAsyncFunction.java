/*
 * FRE call that reports its result through an AsyncOperation instead of returning it.
 */
package com.lorvibex.ane.utils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

public interface IFREAsyncFunction {
    void run(AsyncOperation op, FREContext ctx, FREObject[] argv) throws Throwable;
}
