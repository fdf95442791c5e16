/*
 * Exposes one "initialize" function to the AIR runtime that does no SDK setup and only dispatches
 * an "init" event with level "ok", giving ActionScript the same init handshake that
 * IronsrcExtension sends.
 */
package com.lorvibex.ane.kochava;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.util.HashMap;
import java.util.Map;

public class KochavaExtension extends ContextBase {
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		
		functions.put("initialize", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					dispatchStatusEventAsync("init", "ok");
				}
				catch(Throwable e)
				{
					log("exception in initialize: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});
		
		return functions;
	}

	
	@Override
	public void dispose() {
	}

	
	@Override
	public String getTag() {
		return "kochava";
	}
}
