// Stand-in for the Play Store's billing service: billing v3 for "inapp", its own price list;
// it takes no payment (buying ends as cancelled), so nothing is owned unless a test fills m_owned.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	/** Price by product id. */
	private static final Map<String, String> PRICES = new HashMap<>();

	static {
		PRICES.put("coins_small", "\u20ac1,99");
		PRICES.put("coins_large", "$4.99");
	}

	/** Owned product ids; a purchase's token is its product id. Nothing here fills it. */
	final Set<String> m_owned = new LinkedHashSet<>();

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = answer(isBillingSupported(apiVersion, packageName, type));
		ArrayList<String> details = new ArrayList<>();

		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (PRICES.containsKey(id)) {
				details.add("{\"productId\":" + JSONObject.quote(id) + ",\"price\":" + JSONObject.quote(PRICES.get(id)) + "}");
			}
		}

		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		int response = isBillingSupported(apiVersion, packageName, type);
		// The Play Store answers RESULT_OK with a BUY_INTENT for the purchase flow; this stub
		// never gives a BUY_INTENT, only a cancelled or already-owned code.
		return answer(response != RESULT_OK ? response
				: m_owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(isBillingSupported(apiVersion, packageName, type));
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();

		for (String id : m_owned) {
			data.add("{\"productId\":" + JSONObject.quote(id) + ",\"purchaseToken\":" + JSONObject.quote(id) + "}");
			// Signatures are empty strings here, where the Play Store signs each purchase's data.
			signatures.add("");
		}

		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int response = isBillingSupported(apiVersion, packageName, "inapp");
		return response == RESULT_OK && !m_owned.remove(purchaseToken) ? RESULT_ITEM_NOT_OWNED : response;
	}

	private static Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}
}
