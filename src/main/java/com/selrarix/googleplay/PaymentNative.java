/*
 * Reports billing events to native code: each public method wraps its matching static native call
 * in a Runnable and hands it to the INativeCallback queue. Payment calls them both from the
 * activity side and from its product-query worker thread.
 */
package com.selrarix.googleplay;

import com.selrarix.base.INativeCallback;

class PaymentNative
{
	private INativeCallback m_nativeCallbacks;

	PaymentNative(INativeCallback nativeCallbacks)
	{
		m_nativeCallbacks = nativeCallbacks;
	}

	/**
	 * Unlike the GooglePlayNative call, these native methods carry no instance handle.
	 */
	private static native void nativeAddProductInfo(String item_id, String price);

	private static native void nativeAddPurchase(String item_id);

	private static native void nativeCancelPurchase();

	private static native void nativeFailPurchase();

	private static native void nativeFinishRequest();

	public void addProductInfo(final String item_id, final String price)
	{
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeAddProductInfo(item_id, price);
			}
		});
	}

	public void addPurchase(final String item_id)
	{
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeAddPurchase(item_id);
			}
		});
	}

	public void cancelPurchase()
	{
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeCancelPurchase();
			}
		});
	}

	public void failPurchase()
	{
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeFailPurchase();
			}
		});
	}

	/**
	 * Payment queues this once per 20-item batch in queryProducts, and also on an early stop, so
	 * native code can get several finish calls for one query.
	 */
	public void finishRequest()
	{
		m_nativeCallbacks.queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				nativeFinishRequest();
			}
		});
	}
}
