/*
 * Holds the client-side preorder: user-picked product ids stored in Settings under PREORDER, ids
 * added by the server, the patient list and chosen patient, the chosen office, temp products and
 * the latest OrderData. addItem and removeItem change the user set, store it and notify the single
 * listener. setOrderData rebuilds both id sets and the product map from server data without
 * notifying. On AfterChangeOfficeEvent from the app bus, it drops items the database reports as
 * inactive. clear resets memory and stored keys but keeps PATIENT_ID.
 */
package ru.galleza.application.services;

import android.database.Cursor;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.Product;
import ru.galleza.application.model.api.OrderData;
import ru.galleza.application.model.api.ProductReason;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.http.events.respond.AfterChangeOfficeEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class TestPreorderService {
	/**
	 * Called after addItem and removeItem only; setOrderData, clear and the office-change cleanup
	 * through removeItem are the only other paths, and only the last one fires it.
	 */
	public interface IOnPreorderListener
	{
		void preorderChanged();
	}

	/**
	 * Settings keys; clear removes PREORDER and both office keys but leaves PATIENT_ID, so the
	 * chosen patient survives a reset.
	 */
	private static final String PREORDER = "PREORDER";
	private static final String PATIENT_ID = "PATIENT_ID";
	private static final String BASKET_OFFICE = "BASKET_OFFICE";
	private static final String BASKET_OFFICE_NAME = "BASKET_OFFICE_NAME";
	private final Settings settings;
	private final Bus eventBus;
	private IOnPreorderListener onPreorderListener;
	/**
	 * Идентификаторы элементов, добавленных пользователем в заказ
	 */
	private Set<String> userSelectedProductIds;
	/**
	 * Идентификаторы обязательных элементов (вычислено алгоритмом)
	 */
	private Set<String> automaticallyaddedProductIds;
	private Map<String, OwnerData> patients;
	private List<Product> deletedProducts;
	private List<Product> addedProducts;
	private OrderData orderData;
	private Map<String, Product> productIdToProductMap;
	/**
	 * Copied from OrderData.getPrice; it is 0 until order data arrives and again after clear.
	 */
	private int price;
	private String orderId;
	private String selectedPatientId;
	private String officeId;
	private String officeName;
	private List<String> tempProducts;
	private List<String> tempProductsIds;
	private boolean agreementChecked;

	private String patient;

	private final UserDataManager userDataManager;

	/**
	 * Restores the user-picked ids saved by an earlier run and falls back to an empty set when
	 * none are stored; automatic ids, patients and the office always start empty.
	 */
	TestPreorderService(UserDataManager userDataManager) {
		automaticallyaddedProductIds = new HashSet<>();
		patients = new HashMap<>();
		addedProducts = new ArrayList<>();
		deletedProducts = new ArrayList<>();
		tempProducts = new ArrayList<>();
		tempProductsIds = new ArrayList<>();
		eventBus = GallezaApp.getEventBus();
		this.userDataManager = userDataManager;
		settings = new Settings(GallezaApp.getContext());
		userSelectedProductIds = settings.getStringSet(PREORDER);
		if (userSelectedProductIds == null) {
			userSelectedProductIds = new HashSet<>();
		}

		eventBus.register(this);
	}

	public void setOnPreorderListener(IOnPreorderListener onPreorderListener) {
		this.onPreorderListener = onPreorderListener;
	}

	@Subscribe
	public void afterChangeOfficeEvent(AfterChangeOfficeEvent afterChangeOfficeEvent) {

		// Resets the cached bucket in TemporaryValues before rechecking the items.
		TemporaryValues.setPreorderBucket(null);

		// Both user and automatic ids are checked; Common.handleItemIdList turns the set into the
		// query argument.
		String allProductsIds = Common.handleItemIdList(getAllItems());
		List<String> inactiveProductsIds = new ArrayList<>();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();

		try {
			Cursor cursor = dbHelper.getCursor(
					new Queries().getInactivePreordersByGuids(allProductsIds));
			if(cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Rows without a guid column are skipped rather than failing.
						int index = cursor.getColumnIndex("guid");
						if (index != -1) {
							inactiveProductsIds.add(cursor.getString(index));
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			// removeItem touches only the user set, so an automatic id reported inactive stays
			// until the next setOrderData. Each removal also rewrites Settings and notifies the
			// listener.
			for (String id: inactiveProductsIds) {
				removeItem(id);
			}
		} finally {
			// The helper is closed even when the query throws.
			dbHelper.close();
		}

	}

	/**
	 * Добавляет пользовательский элемент в заказ
	 */
	public void addItem(String id) {
		if (id != null) {
			// Записываем в аналитику добавление теста в корзину
			Analytics.logEvent("analysis_price_busket");

			// Any change to the user set discards the pending temp products.
			tempProducts = new ArrayList<>();
			tempProductsIds = new ArrayList<>();
			userSelectedProductIds.add(id);
			// The whole set is written on each change, so Settings always mirrors memory.
			settings.storeStringArray(PREORDER, userSelectedProductIds);
			if (onPreorderListener != null) {
				onPreorderListener.preorderChanged();
			}
		}
	}

	/**
	 * Добавляет временный элемент заказа
	 * @param productGuid гуид если он есть
	 */
	public void addTempProduct(String productGuid, String id) {
		// A non-null id goes to tempProducts; otherwise productGuid goes to tempProductsIds. For
		// example, (g1, null) stores g1 in tempProductsIds.
		if (id != null) {
			tempProducts.add(id);
		} else {
			tempProductsIds.add(productGuid);
		}
	}

	/**
	 * Возвращает временные элементы заказа
	 */
	public List<String> getTempProduct() {
		return this.tempProducts;
	}

	/**
	 * Возвращает идентификаторы временных элементов заказа
	 */
	public List<String> getTempProductIds() {
		return this.tempProductsIds;
	}

	/**
	 * Удаляет пользовательский элемент из заказа
	 */
	public void removeItem(String id) {
		// Removing an absent id still rewrites Settings and notifies the listener.
		tempProducts = new ArrayList<>();
		tempProductsIds = new ArrayList<>();
		userSelectedProductIds.remove(id);
		settings.storeStringArray(PREORDER, userSelectedProductIds);
		if (onPreorderListener != null) {
			onPreorderListener.preorderChanged();
		}
	}

	/**
	 * Возвращает идентификаторы всех элементов, добавленных в заказ
	 */
	public Set<String> getAllItems() {
		// Builds a fresh union on each call, so an id in both sets appears once, and changes to
		// the result don't reach the service.
		Set<String> allProducts = new HashSet<>();
		if (userSelectedProductIds != null && userSelectedProductIds.size() > 0) {
			allProducts.addAll(userSelectedProductIds);
		}
		if (automaticallyaddedProductIds != null && automaticallyaddedProductIds.size() > 0) {
			allProducts.addAll(automaticallyaddedProductIds);
		}
		return allProducts;
	}

	/**
	 * Возвращает идентификаторы элементов, добавленных пользователем
	 */
	public Set<String> getUserSelectedItemsIds() {
		// Returns the live set; setOrderData and clear swap in new sets, so an earlier reference
		// stops tracking the basket.
		return userSelectedProductIds;
	}

	/**
	 * Checks only user-picked ids; ids the server added automatically return false.
	 */
	public boolean contained(String id) {
		return userSelectedProductIds.contains(id);
	}

	public void setPatients(Map<String, OwnerData> patients) {
		this.patients = patients;
	}

	/**
	 * Caches the key of the first owner flagged isSelectedOwner. HashMap order decides which one
	 * wins when several are flagged. The cached value is not recomputed after setPatients, only
	 * after clear, and the result is null when no owner is flagged.
	 */
	public String getDefaultLkOwner() {
		if (selectedPatientId == null) {
			if (patients == null) {
				return null;
			}
			for (Map.Entry<String, OwnerData> entry : patients.entrySet()) {
				if (entry.getValue() != null && entry.getValue().isSelectedOwner()) {
					selectedPatientId = entry.getKey();
					break;
				}
			}
		}

		return selectedPatientId;
	}

	public Map<String, OwnerData> getPatients() {
		return patients;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * A null officeId removes both stored keys, whatever officeName is.
	 */
	public void setSelectedOffice(String officeId, String officeName) {
		this.officeId = officeId;
		this.officeName = officeName;
		if (officeId != null) {
			settings.storeString(BASKET_OFFICE, officeId);
			settings.storeString(BASKET_OFFICE_NAME, officeName);
		} else {
			settings.removeData(BASKET_OFFICE);
			settings.removeData(BASKET_OFFICE_NAME);
		}
	}

	/**
	 * Falls back to the favourite office from UserDataManager while none is chosen here.
	 */
	public String getSelectedOffice() {
		if (officeId == null) {
			return userDataManager.getFavouriteOfficeGuid();
		}
		return officeId;
	}

	public String getSelectedOfficeName() {
		return officeName == null ? userDataManager.getFavouriteOfficeName() : officeName;
	}

	/**
	 * patients is the map given to setPatients, so clearing it also empties the caller's map.
	 * patient is not reset, so getPatient keeps its last value.
	 */
	public void clear() {
		userSelectedProductIds.clear();
		addedProducts.clear();
		deletedProducts.clear();
		userSelectedProductIds = new HashSet<>();
		automaticallyaddedProductIds = new HashSet<>();
		if (productIdToProductMap != null) {
			productIdToProductMap.clear();
			productIdToProductMap = null;
		}
		patients.clear();
		orderId = null;
		selectedPatientId = null;
		officeId = null;
		officeName = null;
		price = 0;
		orderData = null;

		settings.removeData(PREORDER);
		settings.removeData(BASKET_OFFICE);
		settings.removeData(BASKET_OFFICE_NAME);

		tempProducts = new ArrayList<>();
		tempProductsIds = new ArrayList<>();
	}

	public void setPatient(String patient) {
		this.patient = patient;
		settings.storeString(PATIENT_ID, patient);
	}

	/**
	 * Computed once and then cached. It uses the stored PATIENT_ID if some owner's ownerId equals
	 * it, otherwise the key of a flagged owner, and the last one iterated wins. Example: stored A
	 * with owners A and B, B flagged, gives A; stored C gives B's key. A null result is recomputed
	 * on the next call.
	 */
	public String getPatient() {
		if (patient == null) {
			boolean contains = false;
			String defaultPatient = null;
			String patientId = settings.getString(PATIENT_ID, null);
			for (Map.Entry<String, OwnerData> entry : patients.entrySet()) {
				OwnerData ownerData = entry.getValue();
				if (ownerData.getOwnerId().equals(patientId)) {
					contains = true;
				}
				if (ownerData.isSelectedOwner()) {
					defaultPatient = entry.getKey();
				}
			}
			patient = contains ? patientId : defaultPatient;
		}
		return patient;
	}

	/**
	 * Looks up the owner by the getPatient key and returns their email or phone, or null if no
	 * owner matches.
	 */
	public String getPatientContact() {
		OwnerData owner = patients.get(getPatient());
		if (owner != null) {
			return owner.getEmailOrPhone();
		}
		return null;
	}

	public Map<String, Product> getProductIdToProductMap() {
		// Returns an immutable empty map until order data arrives or after clear, so callers never
		// get null.
		return productIdToProductMap == null ? Collections.<String, Product>emptyMap() : productIdToProductMap;
	}

	/**
	 * Null input is ignored. Otherwise both id sets are replaced: products with reason
	 * USER_SELECTED go to the user set and every other reason goes to the automatic set. A
	 * repeated product id overwrites its map entry. The user set is saved to Settings, but the
	 * listener is not called.
	 */
	public void setOrderData(OrderData orderData) {
		if (orderData != null) {
			this.orderData = orderData;
			price = orderData.getPrice();
			productIdToProductMap = new HashMap<>();
			userSelectedProductIds = new HashSet<>();
			automaticallyaddedProductIds = new HashSet<>();
			for (Product product : orderData.getProduct()) {
				if (product.getReason() == ProductReason.USER_SELECTED) {
					userSelectedProductIds.add(product.getProductId());
				} else {
					automaticallyaddedProductIds.add(product.getProductId());
				}
				productIdToProductMap.put(product.getProductId(), product);
			}
			addedProducts = orderData.getAddedWithProduct();
			deletedProducts = orderData.getDeletedWithProduct();
			settings.storeStringArray(PREORDER, userSelectedProductIds);
		}
	}

	public int getPrice() {
		return price;
	}

	/**
	 * Linear scan by product id over the added list from the last order data.
	 */
	public boolean containedAdded(String productId) {
		for (Product product : addedProducts) {
			if (product.getProductId().equals(productId)) {
				return true;
			}
		}
		return false;
	}

	public boolean containedDeleted(String productId) {
		for (Product product : deletedProducts) {
			if (product.getProductId().equals(productId)) {
				return true;
			}
		}
		return false;
	}

	public OrderData getOrderData() {
		return orderData;
	}

	/**
	 * Returns null both before any order data and for an id that the order did not contain.
	 */
	public ProductReason getReason(String productId) {
		if (productIdToProductMap != null) {
			Product product = productIdToProductMap.get(productId);
			if (product != null) {
				return product.getReason();
			}
		}

		return null;
	}

	public boolean hasTempProduct() {
		if ((tempProducts != null && !tempProducts.isEmpty()) ||
				(tempProductsIds != null && !tempProductsIds.isEmpty())) {
			return true;
		}
		return false;
	}

	public void clearTempProduct() {
		tempProducts = new ArrayList<>();
		tempProductsIds = new ArrayList<>();
	}

	/**
	 * Prefers the first entry of tempProducts, then the first of tempProductsIds, and returns null
	 * when both are empty.
	 */
	public String getTempProductItem() {
		if (tempProducts != null && !tempProducts.isEmpty()) {
			return tempProducts.get(0);
		} else if (tempProductsIds != null && !tempProductsIds.isEmpty()) {
			return tempProductsIds.get(0);
		} else {
			return null;
		}
	}

	public List<Product> getDeletedProducts() {
		return deletedProducts;
	}

	public List<Product> getAddedProducts() {
		return addedProducts;
	}

	/**
	 * Stores the given list itself and empties tempProductsIds, so only tempProducts is then
	 * pending.
	 */
	public void setTempProducts(List<String> tempItems) {
		tempProducts = tempItems;
		tempProductsIds = new ArrayList<>();
	}

	public boolean isAgreementChecked() {
		return agreementChecked;
	}

	public void setAgreementChecked(boolean agreementChecked) {
		this.agreementChecked = agreementChecked;
	}
}
