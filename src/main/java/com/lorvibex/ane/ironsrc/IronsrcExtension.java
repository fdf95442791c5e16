/*
 * Bridges an AIR native extension to the ironSource mediation SDK for rewarded video and
 * interstitial ads. getFunctions builds a name-to-function table that ActionScript calls by name.
 * "initialize" must run first, because it registers this object as both ad listener and starts the
 * SDK with the app key. Query functions return SDK state directly as FREObjects. Show and load
 * requests are posted to the activity's UI thread, and their outcomes come back later through the
 * listener callbacks, each turned into an asynchronous status event of a code and a level string.
 */
package com.lorvibex.ane.ironsrc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.util.HashMap;
import java.util.Map;

public class IronsrcExtension extends ContextBase implements RewardedVideoListener, InterstitialListener {
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		// Inside the anonymous FREFunction classes `this` is the FREFunction, so the outer context
		// is captured here to be passed as the SDK listener.
		final IronsrcExtension self = this;
		
		functions.put("initialize", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// args[0] is the app key; if it is missing, the access throws, the catch below
					// logs it, and init never runs.
					String appKey = args[0].getAsString();
				
					// Both listeners are registered before init, so any event the SDK raises once
					// started already has a receiver.
					IronSource.setRewardedVideoListener(self);
					IronSource.setInterstitialListener(self);
					IronSource.init(getActivity(), appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
					// "ok" only means init returned without throwing, not that ads are available;
					// availability arrives later as "rewarded_avail" or "interstitial_event"
					// events.
					dispatchStatusEventAsync("init", "ok");
				}
				catch(Throwable e)
				{
					log("exception in initialize: " + Utils.ExceptionToString(e));
				}
				// Returns null whether or not init succeeded; callers learn success only from the
				// "init" event.
				return null;
			}
		});

		functions.put("get_gaid", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// On any exception this logs and falls through to return null, so ActionScript
					// sees null rather than an error.
					return FREObject.newObject(
						IronSource.getAdvertiserId(getActivity())
					);
				}
				catch(Throwable e)
				{
					log("exception in get_gaid: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("is_rewarded_video_capped", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// Passing null names no placement, so the check is not tied to a specific
					// placement.
					return FREObject.newObject(
						IronSource.isRewardedVideoPlacementCapped(null)
					);
				}
				catch(Throwable e)
				{
					log("exception in rewarded_capped: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("is_rewarded_video_available", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					return FREObject.newObject(
						IronSource.isRewardedVideoAvailable()
					);
				}
				catch(Throwable e)
				{
					log("exception in rewarded_available: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("show_rewarded_video", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// The SDK call is queued on the UI thread and this function returns right
					// away, so whether the ad played is reported only through the rewarded_event
					// and rewarded_error callbacks.
					getActivity().runOnUiThread(new Runnable() { 
						public void run() { 
							IronSource.showRewardedVideo();
						} 
					});
				}
				catch(Throwable e)
				{
					log("exception in show_rewarded: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("load_interstitial", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// Queued on the UI thread; completion is reported later by
					// onInterstitialAdReady or onInterstitialAdLoadFailed, not by this function's
					// return value.
					getActivity().runOnUiThread(new Runnable() { 
						public void run() { 
							IronSource.loadInterstitial();
						} 
					});
				}
				catch(Throwable e)
				{
					log("exception in load_interstitial: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("is_interstitial_ready", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					return FREObject.newObject(
						IronSource.isInterstitialReady()
					);
				}
				catch(Throwable e)
				{
					log("exception in is_interstitial_ready: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("is_interstitial_capped", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// As with the rewarded check, null names no placement.
					return FREObject.newObject(
						IronSource.isInterstitialPlacementCapped(null)
					);
				}
				catch(Throwable e)
				{
					log("exception in is_interstitial_capped: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("show_interstitial", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// The result arrives as an "interstitial_event" with "show_success" or as
					// "interstitial_show_failed".
					getActivity().runOnUiThread(new Runnable() { 
						public void run() { 
							IronSource.showInterstitial();
						} 
					});
				}
				catch(Throwable e)
				{
					log("exception in show_interstitial: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("verify", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				// Unlike the other functions, this has no try/catch, so a throwable from the
				// integration check propagates out of call.
				IntegrationHelper.validateIntegration(getActivity());
				return null;
			}
		});

		functions.put("lifecycle", new FREFunction() {
			@Override
			public FREObject call(FREContext context, FREObject[] args) {
				try {
					// Only "pause" and "resume" are acted on; any other string is ignored without
					// a log, and a missing or null argument throws and is logged below.
					String transition = args[0].getAsString();
					if( transition.equals("pause") )
					{
						IronSource.onPause(getActivity());
					}
					else if( transition.equals("resume") )
					{
						IronSource.onResume(getActivity());
					}
				}
				catch(Throwable e)
				{
					log("exception in lifecycle: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});
		
		return functions;
	}

	public void onRewardedVideoAdOpened() {
		dispatchStatusEventAsync("rewarded_event", "ad_opened");
	}

	public void onRewardedVideoAdClosed() {
		dispatchStatusEventAsync("rewarded_event", "ad_closed");
	}

	public void onRewardedVideoAvailabilityChanged(boolean available) {
		// The status level is a string, so the boolean is sent as "true" or "false".
		dispatchStatusEventAsync("rewarded_avail", available ? "true" : "false");
	}

	public void onRewardedVideoAdStarted() {
		dispatchStatusEventAsync("rewarded_event", "ad_started");
	}

	public void onRewardedVideoAdEnded() {
		dispatchStatusEventAsync("rewarded_event", "ad_ended");
	}

	public void onRewardedVideoAdRewarded(Placement placement) {
		// The placement is not forwarded; ActionScript learns only that a reward was granted, not
		// which placement or amount.
		dispatchStatusEventAsync("rewarded_event", "rewarded");
	}

	public void onRewardedVideoAdShowFailed(IronSourceError error) {
		// The error is flattened into "code : message", so code 7 with message "fail" becomes the
		// level "7 : fail".
		dispatchStatusEventAsync("rewarded_error", error.getErrorCode() + " : " + error.getErrorMessage());
	}

	public void onRewardedVideoAdClicked(Placement placement) {
		dispatchStatusEventAsync("rewarded_event", "clicked");
	}

	public void onInterstitialAdReady() {
		dispatchStatusEventAsync("interstitial_event", "ready");
	}

	public void onInterstitialAdLoadFailed(IronSourceError error) {
		// Load failures use their own code, separate from "interstitial_show_failed", so
		// ActionScript can tell the two apart while parsing the same "code : message" form.
		dispatchStatusEventAsync("interstitial_load_failed", error.getErrorCode() + " : " + error.getErrorMessage());
	}

	public void onInterstitialAdOpened() {
		dispatchStatusEventAsync("interstitial_event", "opened");
	}

	public void onInterstitialAdClosed() {
		dispatchStatusEventAsync("interstitial_event", "closed");
	}

	public void onInterstitialAdShowSucceeded() {
		dispatchStatusEventAsync("interstitial_event", "show_success");
	}

	public void onInterstitialAdShowFailed(IronSourceError error) {
		dispatchStatusEventAsync("interstitial_show_failed", error.getErrorCode() + " : " + error.getErrorMessage());
	}

	public void onInterstitialAdClicked() {
		dispatchStatusEventAsync("interstitial_event", "clicked");
	}


	@Override
	public void dispose() {
	}

	@Override
	public String getTag() {
		return "ironsrc";
	}
}
