/*
 * Persists orders awaiting verification as one serialized list under a single preference key.
 * Every operation reads the whole list, changes it and writes it back inside a lock on the class.
 * This keeps the separate instances created by the manager and by each retry thread from
 * overwriting each other's updates within the process.
 */
package com.valrelia.android.pay.model;

import android.content.Context;

import com.valrelia.android.model.BasePreference;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

public class MyCardPurchaseStore extends BasePreference {
	private static final String DB_NAME = "mycard_pay";
	private static final String PURCHASE_LIST = "MyCard_purchase";

	public MyCardPurchaseStore(Context context) {
		super(context, DB_NAME,false);
	}



	public  void savePurchase(MyCardOrder orderInfo) {
		synchronized (MyCardPurchaseStore.class) {
			// Orders without an order number or facTradeSeq are not stored.
			if(orderInfo==null|| orderInfo.getOrder_no()==null|| orderInfo.getFacTradeSeq() ==null )return;
			LogUtils.e("MyCardPurchasePreference",
					"putPurchaseInfo: -->" + orderInfo.getOrder_no());
			List<MyCardOrder> purchases;

			String purchasesValue = getValue(PURCHASE_LIST);
			purchases = (List<MyCardOrder>) SerializationUtils.deserialize(purchasesValue);
			if (purchases != null) {
				// avoid duplicate
				for (MyCardOrder purchase : purchases) {
					String purchase_order_no = purchase.getOrder_no();
					if (purchase_order_no != null
							&& purchase_order_no
									.equalsIgnoreCase(orderInfo.getOrder_no())){
						return;
					}
				}
			} else {
				purchases = new ArrayList<MyCardOrder>();
			}
			LogUtils.e("MyCardPurchasePreference", "putPurchaseInfo: add"
					+ orderInfo.getOrder_no());
			purchases.add(orderInfo);
			String serialize = SerializationUtils.serialize(purchases);
			// When serialization yields null, the stored list is left unchanged.
			if (serialize != null){
				putValue(PURCHASE_LIST, serialize);
			}
			LogUtils.e("MyCardPurchasePreference", "putPurchaseInfo: added"
					+ orderInfo.getOrder_no());
		}
	}

	public void removePurchase(MyCardOrder purchaseInfo) {
		synchronized (MyCardPurchaseStore.class) {
			LogUtils.e("MyCardPurchasePreference", "removePurchase: -->"
					+ purchaseInfo.getOrder_no());
			String purchasesValue = getValue(PURCHASE_LIST);
			List<MyCardOrder> purchases = (List<MyCardOrder>) SerializationUtils
					.deserialize(purchasesValue);
			// When nothing deserializes from storage, nothing is written.
			if (purchases != null) {
				// Only the first entry with a matching order number is removed; the list is
				// written back even when none matched.
				for (int i = 0; i < purchases.size(); i++) {
					String purchase_order_no = purchases.get(i).getOrder_no();
					if (purchase_order_no != null
							&& purchase_order_no
									.equalsIgnoreCase(purchaseInfo
											.getOrder_no())){
						purchases.remove(i);
						break;
					}
				}
				putValue(PURCHASE_LIST,
						SerializationUtils.serialize(purchases));
			}
		}
	}

	public  List<MyCardOrder> getPurchaseList() {
		synchronized (MyCardPurchaseStore.class) {
			String purchasesValue = getValue(PURCHASE_LIST);
			List<MyCardOrder> purchases = (List<MyCardOrder>) SerializationUtils.deserialize(purchasesValue);
			if (purchases != null) {
				LogUtils.e("MyCardPurchasePreference",
						"getPurchaseList: -->" + purchases.size());
			} else {
				/**
				 * Returns an empty list if there is no list stored
				 */
				purchases = new ArrayList<MyCardOrder>();
			}

			return purchases;
		}
	}
}
