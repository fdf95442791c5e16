/*
 * Connects an Adobe AIR native extension context to the Yandex Metrica analytics and Yandex Mobile
 * Ads SDKs. declare_functions registers the named functions that the ActionScript side calls, and
 * each reads its arguments by position from freObjects. The ad functions go through one rewarded
 * or interstitial unit per block ID; units are created on first use and cached. Each unit keeps
 * pending AsyncOperations that the SDK listener callbacks resolve later. Impression callbacks feed
 * reportImpression, which turns the raw impression JSON into a Metrica revenue report. User
 * profile values collect in userParams and are sent in batches by reportUserProfile, and purchases
 * are reported through logPurchases, which can defer them until SKU details arrive.
 */
package com.lorvibex.ane.yandex;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;
import com.lorvibex.ane.inapp.ISkuProvider;
import com.lorvibex.ane.utils.AsyncOperation;
import com.lorvibex.ane.utils.IAction;
import com.lorvibex.ane.utils.IFREAsyncFunction;
import com.lorvibex.ane.utils.IFREFunction;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexExtension extends ContextBase
{
	/**
	 * Static handle that each constructor call overwrites, so it holds the most recently
	 * constructed context.
	 */
	public static YandexExtension Instance;

	public YandexExtension()
	{
		Instance = this;
	}

	/**
	 * Creates an instance lazily only when no constructor has run yet; otherwise returns whichever
	 * instance last assigned Instance.
	 */
	public static YandexExtension GetInstance() {
		if (Instance == null) {
			Instance = new YandexExtension();
		}
		return Instance;
	}

	/**
	 * Wraps one rewarded ad block. It has at most one pending load operation and one pending show
	 * operation, and rewardedResult carries the outcome of the current show from onRewarded to
	 * onAdDismissed.
	 */
	class RewardedUnit {
		/**
		 * The ad is built with the activity current when the unit is created, and it is reused for
		 * every later load and show of this block ID.
		 */
		private RewardedAd rewardedAd = new RewardedAd(getActivity());
		/**
		 * Set to false at the start of each show and to true by onRewarded. A show that is
		 * dismissed without a reward therefore resolves success(false), not an error.
		 */
		private boolean rewardedResult;
		private AsyncOperation rewardedLoadOperation;
		private AsyncOperation rewardedShowOperation;

		public RewardedUnit(final String blockID) {
			rewardedAd.setAdUnitId(blockID);
			log("created rewarded block "+blockID);
			rewardedAd.setRewardedAdEventListener(new RewardedAdEventListener() {
				@Override
				public void onImpression(ImpressionData impressionData) {
					reportImpression(impressionData);
				}

				@Override
				public void onAdLoaded() {
					log("rewarded ad loaded");
					// Each operation is resolved at most once and then dropped. A callback that
					// arrives when no load is pending is only logged.
					if (rewardedLoadOperation != null) {
						rewardedLoadOperation.resolve_success(true);
						rewardedLoadOperation = null;
					}
				}

				@Override
				public void onAdFailedToLoad(AdRequestError adRequestError) {
					log("rewarded ad failed to load: "+adRequestError.toString());
					if (rewardedLoadOperation != null) {
						rewardedLoadOperation.resolve_error(adRequestError.toString());
						rewardedLoadOperation = null;
					}
				}

				@Override
				public void onAdShown() {
					log("rewarded ad shown!");
					// Status events carry the event kind and the block ID joined by a colon, such
					// as "shown:" followed by the ID, so one listener can tell blocks apart.
					dispatchStatusEventAsync("rewarded_ad_status", "shown:"+blockID);
				}

				@Override
				public void onAdDismissed() {
					log("rewarded ad dismissed");
					// The show operation settles on dismissal, not when the ad appears. This lets
					// it report whether a reward was granted while the ad was on screen.
					if (rewardedShowOperation != null) {
						rewardedShowOperation.resolve_success(rewardedResult);
						rewardedShowOperation = null;
					}
				}

				@Override
				public void onRewarded(Reward reward) {
					log("rewarded ad reward given");
					dispatchStatusEventAsync("rewarded_ad_status", "rewarded:"+blockID);
					// This callback only records the reward; the pending show operation is
					// resolved later, in onAdDismissed.
					rewardedResult = true;
				}

				@Override
				public void onAdClicked() {
					dispatchStatusEventAsync("rewarded_ad_status", "clicked:"+blockID);
				}

				@Override
				public void onLeftApplication() {
					dispatchStatusEventAsync("rewarded_ad_status", "leftapp:"+blockID);
				}

				@Override
				public void onReturnedToApplication() {
					dispatchStatusEventAsync("rewarded_ad_status", "returned:"+blockID);
				}
			});
		}

		public boolean isLoaded() {
			return rewardedAd.isLoaded();
		}

		/**
		 * A newer load replaces a pending one. The older caller gets the error "overriden" instead
		 * of waiting forever, and the next onAdLoaded or onAdFailedToLoad settles only the new
		 * operation.
		 */
		public void load(AsyncOperation op) {
			if (rewardedLoadOperation != null) {
				rewardedLoadOperation.resolve_error("overriden");
				rewardedLoadOperation = null;
			}
			rewardedLoadOperation = op;
			AdRequest adRequest = new AdRequest.Builder().build();
			log("rewarded ad load requested");
			rewardedAd.loadAd(adRequest);
		}

		/**
		 * Any pending show is failed with "overriden" before the loaded check. If the ad is not
		 * loaded, the new operation fails at once with "not loaded", and no show is left pending.
		 */
		public void show(AsyncOperation op) {
			if (rewardedShowOperation != null) {
				rewardedShowOperation.resolve_error("overriden");
				rewardedShowOperation = null;
			}
			if (rewardedAd.isLoaded()) {
				rewardedResult = false;
				rewardedShowOperation = op;
				log("rewarded ad show requested");
				rewardedAd.show();
			} else {
				op.resolve_error("not loaded");
			}
		}
	}

	/**
	 * Same protocol as RewardedUnit, but an interstitial has no reward. A show resolves
	 * success(true) on dismissal, and impressions are also sent to the ActionScript side as status
	 * events.
	 */
	class InterstitialUnit {
		private InterstitialAd interstitialAd = new InterstitialAd(getActivity());
		private AsyncOperation interstitialLoadOperation;
		private AsyncOperation interstitialShowOperation;

		public InterstitialUnit(final String blockID) {
			interstitialAd.setAdUnitId(blockID);
			log("created interstitial block "+blockID);
			interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
				@Override
				public void onImpression(ImpressionData impressionData) {
					reportImpression(impressionData);
					dispatchStatusEventAsync("inter_ad_status", "impression:"+blockID);
				}

				@Override
				public void onAdLoaded() {
					log("interstitial ad loaded");
					if (interstitialLoadOperation != null) {
						interstitialLoadOperation.resolve_success(true);
						interstitialLoadOperation = null;
					}
				}

				@Override
				public void onAdFailedToLoad(AdRequestError adRequestError) {
					log("interstitial ad failed to load");
					if (interstitialLoadOperation != null) {
						interstitialLoadOperation.resolve_error(adRequestError.toString());
						interstitialLoadOperation = null;
					}
				}

				@Override
				public void onAdShown() {
					log("interstitial ad shown");
					dispatchStatusEventAsync("inter_ad_status", "shown:"+blockID);
				}

				@Override
				public void onAdDismissed() {
					log("interstitial ad dismissed");
					if (interstitialShowOperation != null) {
						interstitialShowOperation.resolve_success(true);
						interstitialShowOperation = null;
					}
				}

				@Override
				public void onAdClicked() {
					dispatchStatusEventAsync("inter_ad_status", "clicked:"+blockID);
				}

				@Override
				public void onLeftApplication() {
					dispatchStatusEventAsync("inter_ad_status", "leftapp:"+blockID);
				}

				@Override
				public void onReturnedToApplication() {
					dispatchStatusEventAsync("inter_ad_status", "returned:"+blockID);
				}
			});
		}

		public boolean isLoaded() {
			return interstitialAd.isLoaded();
		}

		public void load(AsyncOperation op) {
			if (interstitialLoadOperation != null) {
				interstitialLoadOperation.resolve_error("overriden");
				interstitialLoadOperation = null;
			}
			interstitialLoadOperation = op;
			AdRequest adRequest = new AdRequest.Builder().build();
			log("interstitial ad load requested");
			interstitialAd.loadAd(adRequest);
		}

		public void show(AsyncOperation op) {
			if (interstitialShowOperation != null) {
				interstitialShowOperation.resolve_error("overriden");
				interstitialShowOperation = null;
			}
			if (interstitialAd.isLoaded()) {
				interstitialShowOperation = op;
				log("interstitial ad show requested");
				interstitialAd.show();
			} else {
				op.resolve_error("not loaded");
			}
		}
	}

	/**
	 * userParams keeps the last value known for each profile key, with null meaning reset.
	 * updatedParams names the keys changed since the last profile report.
	 */
	private HashMap<String, Object> userParams = new HashMap<>();
	private HashSet<String> updatedParams = new HashSet<>();

	/**
	 * Units cached by block ID, so every call for the same ID reaches the same ad object and the
	 * same pending operations.
	 */
	private Hashtable<String, RewardedUnit> rewardedUnits = new Hashtable<>();
	private Hashtable<String, InterstitialUnit> interstitialUnits = new Hashtable<>();

	/**
	 * Calling this with the same ID twice returns the unit created the first time, so a show
	 * reaches the ad that an earlier load filled.
	 */
	private RewardedUnit getRewardedUnit(String blockID) {
		if (!rewardedUnits.containsKey(blockID)) {
			RewardedUnit unit = new RewardedUnit(blockID);
			rewardedUnits.put(blockID, unit);
			return unit;
		}
		return rewardedUnits.get(blockID);
	}

	private InterstitialUnit getInterstitialUnit(String blockID) {
		if (!interstitialUnits.containsKey(blockID)) {
			InterstitialUnit unit = new InterstitialUnit(blockID);
			interstitialUnits.put(blockID, unit);
			return unit;
		}
		return interstitialUnits.get(blockID);
	}

	@Override
	public void declare_functions() {
		function("initialize_metrica", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				// The first argument is the key string passed to the Metrica config builder.
				YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(freObjects[0].getAsString()).build();
				YandexMetrica.activate(getActivity().getApplicationContext(), config);
				YandexMetrica.enableActivityAutoTracking(getActivity().getApplication());
				return FREObject.newObject(true);
			}
		});

		// Resolves success(true) once MobileAds reports that initialization is complete; no error
		// path resolves this operation.
		async_function("initialize_ads", new IFREAsyncFunction() {
			@Override
			public void run(final AsyncOperation async, FREContext context, FREObject[] freObjects) throws Throwable {
				MobileAds.initialize(getActivity().getApplication(), new InitializationListener() {
					@Override
					public void onInitializationCompleted() {
						async.resolve_success(true);
					}
				});
			}
		});

		function("ads_debug", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				return null;
			}
		});

		function("rewarded_is_loaded", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				// A check for an unseen ID also creates and caches a fresh unit, which reports
				// false until a load finishes.
				return FREObject.newObject(getRewardedUnit(freObjects[0].getAsString()).isLoaded());
			}
		});

		function("interstitial_is_loaded", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				return FREObject.newObject(getInterstitialUnit(freObjects[0].getAsString()).isLoaded());
			}
		});

		async_function("rewarded_load", new IFREAsyncFunction() {
			@Override
			public void run(AsyncOperation async, FREContext context, FREObject[] freObjects) throws Throwable {
				getRewardedUnit(freObjects[0].getAsString()).load(async);
			}
		});

		async_function("interstitial_load", new IFREAsyncFunction() {
			@Override
			public void run(AsyncOperation async, FREContext context, FREObject[] freObjects) throws Throwable {
				getInterstitialUnit(freObjects[0].getAsString()).load(async);
			}
		});

		async_function("rewarded_show", new IFREAsyncFunction() {
			@Override
			public void run(AsyncOperation async, FREContext context, FREObject[] freObjects) throws Throwable {
				getRewardedUnit(freObjects[0].getAsString()).show(async);
			}
		});

		async_function("interstitial_show", new IFREAsyncFunction() {
			@Override
			public void run(AsyncOperation async, FREContext context, FREObject[] freObjects) throws Throwable {
				getInterstitialUnit(freObjects[0].getAsString()).show(async);
			}
		});

		function("metrica_send_event", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				// Changed profile values are flushed before every event, so the profile sent to
				// Metrica is up to date before the event is reported.
				reportUserProfile();
				String signal = freObjects[0].getAsString();
				// The "$identify" signal only triggers the profile flush above and is not reported
				// as an event.
				if (signal.equals("$identify")) {
					return null;
				}
				YandexMetrica.reportEvent(
						signal,
						freObjects[1].getAsString()
				);
				return null;
			}
		});

		function("metrica_update_user", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				String json = freObjects[0].getAsString();
				// Changes are only recorded here. They are sent by the next metrica_send_event
				// call, or by metrica_reset_user when it is given a user ID.
				updateUserParamsFromJsonString(json);
				return null;
			}
		});

		function("metrica_reset_user", new IFREFunction() {
			@Override
			public FREObject run(FREContext context, FREObject[] freObjects) throws Throwable {
				// A null first argument logs the user out. Local params are cleared and the
				// profile ID is set to null, and no profile is sent.
				if (freObjects[0] == null) {
					userParams.clear();
					updatedParams.clear();
					YandexMetrica.setUserProfileID(null);
					return null;
				}

				String uid = freObjects[0].getAsString();
				String json = freObjects[1].getAsString();
				// Both maps are cleared before the JSON is applied, so every key in it counts as
				// changed and the full new profile is reported for the new ID.
				userParams.clear();
				updatedParams.clear();
				updateUserParamsFromJsonString(json);
				YandexMetrica.setUserProfileID(uid);
				reportUserProfile();

				return null;
			}
		});
	}

	/**
	 * Applies each top-level JSON key through updateUserParam. JSONObject.NULL becomes a Java null
	 * so that it means reset, and a key that fails to read is skipped.
	 */
	private void updateUserParamsFromJsonString(String json) throws JSONException {
		JSONObject data = new JSONObject(json);

		Iterator<String> it = data.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				Object val = data.get(key);
				if (val == JSONObject.NULL) {
					val = null;
				}
				updateUserParam(key, val);
			} catch (JSONException e) {
				// ignore
			}
		}
	}

	/**
	 * Does nothing when no key has changed. Otherwise it picks an attribute for each changed key
	 * by the value's runtime type: a String becomes a string attribute, a Double or Integer a
	 * number attribute, a Boolean a boolean attribute, and null a reset. For example,
	 * {"level":3,"name":"x"} gives a number "level" and a string "name". Any other type is logged
	 * and left out of the profile.
	 */
	void reportUserProfile() {
		if (updatedParams.isEmpty()) {
			return;
		}
		UserProfile.Builder builder = UserProfile.newBuilder();
		for (String key : updatedParams) {
			Object value = userParams.get(key);
			if (value instanceof String) {
				builder.apply(Attribute.customString(key).withValue((String) value));
			} else if (value instanceof Double) {
				builder.apply(Attribute.customNumber(key).withValue((Double) value));
			} else if (value instanceof Boolean) {
				builder.apply(Attribute.customBoolean(key).withValue((Boolean) value));
			} else if (value instanceof Integer) {
				builder.apply(Attribute.customNumber(key).withValue((Integer) value));
			} else if (value == null) {
				builder.apply(Attribute.customString(key).withValueReset());
			} else {
				log("don't know how to submit metrica key '"+key+"' with value '"+value.toString()+"'");
			}
		}
		UserProfile profile = builder.build();
		YandexMetrica.reportUserProfile(profile);
		// Clearing only after the report means keys that have not changed are not sent again by
		// the next flush.
		updatedParams.clear();
	}

	/**
	 * Records a key only when its value differs from the stored one. Setting "a" to 1 twice marks
	 * it changed only the first time. A null for a key never seen is stored and marked, so it is
	 * sent as a reset.
	 */
	void updateUserParam(String key, Object value) {
		if (userParams.containsKey(key)) {
			Object oldValue = userParams.get(key);
			if (value == null && oldValue == null) {
				return; // ignore update, values are equal
			}
			if (value != null && value.equals(oldValue)) {
				return; // ignore update, values are equal
			}
		}
		userParams.put(key, value);
		updatedParams.add(key);
	}

	// Flattens nested objects into dotted keys, skipping blockId and revenue
	private void toPayload(JSONObject payload, JSONObject data, String prefix) throws JSONException {
		Iterator<String> it = data.keys();
		while (it.hasNext()) {
			String key = it.next();
			// These keys are skipped at every nesting level because blockId becomes the product ID
			// and revenue gives the amount.
			if ("blockId".equals(key) || "revenue".equals(key)) {
				continue;
			}
			Object val = data.get(key);
			if (val instanceof JSONObject) {
				// Nested objects add their key to the prefix, so {"network":{"name":"x"}} becomes
				// the entry "network.name":"x".
				toPayload(payload, (JSONObject)val, prefix+key+".");
			} else {
				payload.put(prefix+key, val);
			}
		}
	}

	/**
	 * Reads the currency code from the raw impression JSON. When the code is missing or not a
	 * valid ISO code, it falls back to USD and the revenueUSD field. All failures are logged and
	 * never thrown back into the ad SDK callback.
	 */
	public void reportImpression(ImpressionData impressionData) {
		try {
			String rawData = impressionData.getRawData();

			JSONObject data = new JSONObject(rawData);
			Currency currency;
			try {
				currency = Currency.getInstance(data.getString("currency"));
			} catch (IllegalArgumentException | JSONException e) {
				currency = null;
			}
			double rev = data.getDouble("revenue");

			if (currency == null) {
				currency = Currency.getInstance("USD");
				rev = data.getDouble("revenueUSD");
			}

			JSONObject payload = new JSONObject();
			toPayload(payload, data, "");

			// The amount becomes micros by multiplying and truncating, so a revenue of 0.0025 is
			// reported as 2500 micros.
			Revenue revenue = Revenue.newBuilderWithMicros(
					(long)(rev*1000000),
					currency
			)
			.withProductID(data.getString("blockId"))
			.withPayload(payload.toString())
			.build();
			YandexMetrica.reportRevenue(revenue);
		} catch (Exception e) {
			log("Failed to send onImpression revenue data: "+Utils.ExceptionToString(e));
		}
	}

	/**
	 * Only purchases with exactly one SKU are reported. If the provider already has SKU details,
	 * the purchase is reported now; otherwise it waits for one async query covering all missing
	 * SKUs, and the callback matches each waiting purchase to its details again.
	 */
	public void logPurchases(final List<Purchase> list, ISkuProvider provider) {
		final List<Purchase> unresolved_purchases = new ArrayList<>();
		List<String> unresolved_skus = new ArrayList<>();
		for (Purchase purchase : list) {
			if (purchase.getSkus().size() != 1) {
				continue;
			}
			String sku = purchase.getSkus().get(0);
			SkuDetails details = provider.get_sku(sku);

			if (details != null) {
				logPurchase(purchase, details);
			} else {
				log("Delaying purchase with sku "+sku);
				unresolved_purchases.add(purchase);
				// Removes duplicate SKUs from the query. Two waiting purchases of the same SKU add
				// one entry to the query but stay two purchases to report.
				if (unresolved_skus.indexOf(sku) < 0) {
					unresolved_skus.add(sku);
				}
			}
		}

		if (!unresolved_purchases.isEmpty()) {
			provider.query_sku_async(unresolved_skus, new IAction<HashMap<String, SkuDetails>>() {
				@Override
				public void invoke(HashMap<String, SkuDetails> skus) {
					for (Purchase purchase : unresolved_purchases) {
						String sku = purchase.getSkus().get(0);
						SkuDetails details = skus.get(sku);
						if (details != null) {
							log("Delayed purchase with sku "+sku+" now logged");
							logPurchase(purchase, details);
						} else {
							log("Delayed purchase with sku "+sku+" failed to log - no sku data");
						}
					}
				}
			});
		}
	}

	/**
	 * Builds the receipt from the purchase's original JSON and signature. Price and currency come
	 * from SkuDetails, not from the purchase, and any failure is logged instead of thrown.
	 */
	public void logPurchase(Purchase purchase, SkuDetails details) {
		try {
			Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
					.withData(purchase.getOriginalJson())
					.withSignature(purchase.getSignature())
					.build();

			Currency currency = Currency.getInstance(details.getPriceCurrencyCode());

			JSONObject payload = new JSONObject();
			payload.put("source", "Google Play");
			payload.put("OrderID", purchase.getOrderId());

			Revenue revenue = Revenue.newBuilderWithMicros(
					details.getPriceAmountMicros(),
					currency
			)
			.withProductID(details.getSku())
			.withReceipt(receipt)
			.withPayload(payload.toString())
			.build();
			YandexMetrica.reportRevenue(revenue);
			// Micros are turned back into units only for the log, so 990000 micros prints as 0.99.
			log("Logging purchase "+((double) details.getPriceAmountMicros()/1000000)+" "+currency.toString()+" {"+details.getSku()+"}");
		} catch (Exception e) {
			log("Error loggin purchase: "+Utils.ExceptionToString(e));
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public String getTag() {
		return "yandex";
	}
}
