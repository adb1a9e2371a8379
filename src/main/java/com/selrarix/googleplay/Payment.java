package com.selrarix.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.selrarix.base.INativeCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment
{
	public static final int
	        /**
		     * Success
		     */
		BILLING_RESPONSE_RESULT_OK = 0,

		            /**
		             * User pressed back or canceled a dialog
		             */
	BILLING_RESPONSE_RESULT_USER_CANCELED = 1,

	            /**
	             * Billing API version is not supported for the type requested
	             */
	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3,

	/**
	 * Requested product is not available for purchase
	 */
	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4,



	BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2,

	/**
	 * Invalid arguments provided to the API.
	 * This error can also indicate that the application was not correctly signed or properly set
	 * up for In-app Billing in Google Play, or does not have the necessary permissions in its
	 * manifest
	 */
	BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5,


	/**
	 * Fatal error during the API action
	 */
	BILLING_RESPONSE_RESULT_ERROR = 6,




	/**
	 * Failure to purchase since item is already owned
	 */
	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7,

	/**
	 * Failure to consume since item is not owned
	 */
	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final char RECEIPT_DELIMITER = '#';

	private boolean m_isPaymentSupported;

	private Activity m_activity;

	private IInAppBillingService m_service;

	private ServiceConnection m_serviceConnection;

	private Handler m_updateHandler;

	private Runnable m_updater;

	private PaymentNative m_native;

	/// Service binding in progress?
	private boolean m_isBinding;
	private boolean m_isActive;

	public Payment(Activity activity, Handler handler, INativeCallback nativeCallback)
	{
		m_activity = activity;
		m_updateHandler = handler;

		m_native = new PaymentNative(nativeCallback);

		m_isBinding = false;
		m_isActive = false;

		Log.d("keen", "[Payment] Payment");

		m_serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("[Payment] onServiceConnected");
				m_service = IInAppBillingService.Stub.asInterface(service);
				m_isBinding = false;

				try
				{
					m_isPaymentSupported = false;

					// Check for in-app billing version 3 support.
					int response = m_service.isBillingSupported(
							   3 /* apiVersion */,
							   m_activity.getPackageName(),
							   "inapp");

					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						m_isPaymentSupported = true;
						logDebug("[Payment] In-app billing version 3 is supported");
					}
					else
					{
						logDebug("[Payment] In-app billing version 3 not supported");
					}

				}
				catch (RemoteException e)
				{
					logDebug("[Payment] IAB RemoteException: " + e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				m_service = null;
				logDebug("[Payment] Connection dropped\n");
			}
		};

		m_updater = new Runnable()
		{
			@Override
			public void run()
			{
				if (m_isActive)
				{
					if (m_service == null && !m_isBinding)
					{
						// Active, but not connected: (re-)bind
						bindService();
					}
					else if (m_service == null)
					{
						logDebug("[Payment] no connection: m_service == null");
					}
					else if (m_isBinding)
					{
						logDebug("[Payment] no connection: m_isBinding");
					}

					m_updateHandler.postDelayed(m_updater, 1000);
				}
			}
		};
	}

	private void bindService()
	{
		m_isBinding = true;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		m_activity.bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);

		logDebug("[Payment] Connecting..." + "\n");
	}

	private static void dumpIntent(Intent i)
	{
		Bundle bundle = i.getExtras();

		if (bundle != null)
		{
			Iterator<String> it = bundle.keySet().iterator();

			Log.e("keen", "Dumping Intent start");

			while (it.hasNext())
			{
				String key = it.next();
				logDebug("[" + key + "=" + bundle.get(key) + "]");
			}

			logDebug("Dumping Intent end");
		}
	}

	private boolean internalAddReceipt(String receiptStr, String signature)
	{
		boolean error = true;

		String item_id;

		try
		{
			JSONObject receipt = new JSONObject(receiptStr);
			item_id = receipt.getString("productId");

		}
		catch (JSONException e)
		{
			logDebug(String.format("[Payment] Failed to extract product id from purchase: %s / %s", receiptStr, signature));
			return(false);
		}

		m_native.addPurchase(item_id);

		return(error);
	}

	private static void logDebug(String message)
	{
		Log.d("keen", message);
	}

	private static float parsePrice(String price)
	{
		// Strip off any currency or other unknown characters from the ending. We still can't properly decide on number format,
		// that is thousand separator and decimal point; so look for a decimal comma/period and autodetect if it is a thousands
		// or decimal point.

		float real = 0.0f;
		float mod = 1.0f;

		char decimal = 0;
		boolean started = false;

		// Scan the string from the end
		for (int i = price.length() - 1; i >= 0; --i)
		{
			char c = price.charAt(i);

			if (c >= '0' && c <= '9')
			{
				started = true;
				real = real + (float)(c - '0') * mod;
				mod *= 10.0f;
			}
			else if (c == '.' || c == ',')
			{
				if (started)
				{
					// Check if this is the first decimal we found (from the end)
					if (decimal == 0)
					{
						// If the modifier is at least 1000.0, assume this is a grouping separator
						if (mod >= 1000.0f)
						{
							// this is a grouping separator: swap it with the other one
							if (c == '.')
							{
								decimal = ',';
							}
							else
							{
								decimal = '.';
							}
						}
						else
						{
							// this is a decimal point
							decimal = c;

							// The digits read so far are the fractional part
							real /= mod;
							mod = 1.0f;    // reset for next digit
						}
					}
					else if (decimal == c)
					{
						return(real);
					}
				}
			}
			else
			{
				if (started)
				{
					break;
				}
			}
		}

		return(real);
	}

	public void finishPurchase(String productId, String receipt)
	{
		if (m_isPaymentSupported && m_activity != null && m_service != null)
		{
			try
			{
				int separator = receipt.indexOf(RECEIPT_DELIMITER);
				String receiptJson = receipt.substring(0, separator).replace("\\\"", "\"");

				JSONObject jsonReceipt = new JSONObject(receiptJson);
				String purchaseToken = jsonReceipt.getString("purchaseToken");

				int consumeResponse = m_service.consumePurchase(3, m_activity.getPackageName(), purchaseToken);

				if (consumeResponse != BILLING_RESPONSE_RESULT_OK)
				{
					// If consuming failed, there is nothing to do except log it
					logDebug(String.format("[Payment] Consuming item '%s' failed with error: %d", productId, consumeResponse));
				}
			}
			catch (JSONException e)
			{
				logDebug(String.format("[Payment] Could not find purchaseToken in receipt '%s'", receipt));
			}
			catch (RemoteException e)
			{
				logDebug("[Payment] IAB RemoteException: " + e);
			}
		}
	}

	public boolean isAvailable()
	{
		return(m_service != null && m_isPaymentSupported);
	}

	public void onActivityResult(int aRequestCode, int aResultCode, Intent data)
	{
		Log.d("keen", "[Payment] onActivityResult " + aResultCode);

		// Result of the buy intent started in startPurchase()
		if (aRequestCode == 42200)
		{
			if (aResultCode == Activity.RESULT_OK)
			{
				// Buy intent complete: read the purchase contents and find the item id
				String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				if (!internalAddReceipt(receipt, signature))
				{
					m_native.failPurchase();
				}
			}
			else if (aResultCode == Activity.RESULT_CANCELED)
			{
				m_native.cancelPurchase();
			}
			else
			{
				if (data != null)
				{
					dumpIntent(data);
				}
				else
				{
					logDebug("\nPayment failed, but no more data about that is available!\n");
				}

				m_native.failPurchase();
			}
		}
	}

	public void onDestroy()
	{
		Log.d("keen", "[Payment] onDestroy");

		if (m_service != null)
		{
			m_activity.unbindService(m_serviceConnection);
		}
	}

	public void onStart()
	{
		Log.d("keen", "[Payment] onStart");

		// The updater will (re-)bind the service as needed
		m_isActive = true;

		// Start the update loop
		m_updateHandler.postDelayed(m_updater, 1000);
	}

	public void onStop()
	{
		Log.d("keen", "[Payment] onStop");

		m_isActive = false;
	}

	public void queryProducts(final String[] itemArray)
	{
		// Query for product details and get prices
		Log.d("keen", "[Payment] queryProducts");

		// If payments are not supported, the request is finished
		if (!m_isPaymentSupported)
		{
			m_native.finishRequest();
		}
		else
		{
			// Fire off a thread to do some work that we shouldn't do directly in the UI thread
			Thread t = new Thread()
			{
				int startIndex = 0;

				@Override

				public void run()
				{
					while (startIndex < itemArray.length)
					{
						// Get 20 items at a time
						final int skuSize = 20;
						ArrayList<String> querySkus = new ArrayList<String>();

						for (int i = startIndex; i < Math.min(startIndex + skuSize, itemArray.length); ++i)
						{
							querySkus.add(itemArray[i]);
						}

						startIndex += querySkus.size();

						Bundle querySkusBundle = new Bundle();
						querySkusBundle.putStringArrayList("ITEM_ID_LIST", querySkus);

						if (m_activity == null || m_service == null)
						{
							// Clear the list (this will cause querySkus.size() == 0)
							querySkus.clear();
							m_native.finishRequest();

							// Cancel to return immediately
							break;
						}

						try
						{
							Bundle skuDetails =
							    m_service.getSkuDetails(3, m_activity.getPackageName(), "inapp", querySkusBundle);

							int response = skuDetails.getInt("RESPONSE_CODE");
							if (response == BILLING_RESPONSE_RESULT_OK)
							{
								ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

								String item_id;
								String sku;
								String price;

								for (int i = 0; i < responseList.size(); ++i)
								{
									JSONObject object = new JSONObject(responseList.get(i));
									item_id = object.getString("productId");
									sku = item_id;
									price = object.getString("price");
									parsePrice(price);

									m_native.addProductInfo(item_id, price);

									// Remove all sku items found
									querySkus.remove(sku);
								}
							}
							else
							{
								logDebug("[Payment] Failed to get sku details. Response code: " + skuDetails.getInt("RESPONSE_CODE"));
							}
						}
						catch (RemoteException e)
						{
							logDebug("[Payment] IAB RemoteException: " + e);
						}
						catch (JSONException e)
						{
							logDebug("[Payment] JSONException: " + e);
						}
						finally
						{
							// We are finished, regardless of what happened
							m_native.finishRequest();
						}
					}
				}
			};

			t.start();
		}
	}

	public void queryPurchases()
	{
		// Query for owned purchases
		Log.d("keen", "[Payment] queryPurchases");

		// If payments are not supported, the request is finished
		if (!m_isPaymentSupported)
		{
			m_native.finishRequest();
		}
		else if (m_activity == null || m_service == null)
		{
			m_native.finishRequest();
		}
		else
		{
			try
			{
				Bundle allPurchases = m_service.getPurchases(3, m_activity.getPackageName(), "inapp", null);

				int response = allPurchases.getInt("RESPONSE_CODE");

				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					ArrayList<String> receipts = allPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = allPurchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					for (int i = 0; i < receipts.size(); ++i)
					{
						String receipt = receipts.get(i);
						String signature = signatures.get(i);

						internalAddReceipt(receipt, signature);
					}
				}
			}
			catch (RemoteException e)
			{
				logDebug("[Payment] IAB RemoteException: " + e);
			}
			finally
			{
				// We are finished, regardless of what happened
				m_native.finishRequest();
			}
		}
	}

	public void startPurchase(final String productId)
	{
		if (m_isPaymentSupported && m_activity != null && m_service != null)
		{
			try
			{
				Bundle buyIntentBundle =
				    m_service.getBuyIntent(3, m_activity.getPackageName(),
				                                         productId, "inapp", "");
				int response = buyIntentBundle.getInt("RESPONSE_CODE");

				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
					m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							42200,
							new Intent(),
							0, 0,
							0);
				}
				else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED)
				{
					logDebug(String.format("[Payment] Purchase of '%s' cancelled: %d", productId, response));
					m_native.cancelPurchase();
				}
				else
				{
					logDebug(String.format("[Payment] Purchase of '%s' failed: %d", productId, response));
					m_native.failPurchase();
				}
			}
			catch (RemoteException e)
			{
				logDebug("[Payment] IAB RemoteException: " + e);
			}
			catch (IntentSender.SendIntentException e)
			{
				logDebug("[Payment] IAB SendIntentException: " + e);
			}
		}
		else
		{
			m_native.failPurchase();
		}
	}
}
