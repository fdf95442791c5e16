/*
 * Synchronous FRE call: takes context and arguments, returns an FREObject, may throw.
 */
package com.lorvibex.ane.utils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

public interface IFREFunction {
    FREObject run(FREContext ctx, FREObject[] argv) throws Throwable;
}
