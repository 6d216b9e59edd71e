/*
 * Handles preorder request events from the Otto bus: refreshing the account's patient list,
 * creating or resuming an order and validating its tests, checking an office against the local
 * database, loading and caching order history, cancelling and finishing orders, and adding
 * contacts. Single requests go through Retrofit callbacks that post a result event. Multi-step
 * flows run in RetrofitSyncWorker subclasses: doAsync makes blocking service calls and keeps the
 * results in fields, and onFinish copies them into the shared testPreorder state and posts the
 * result. Database access is wrapped in the shared lock. Repeating, continuing, finishing or
 * cancelling an order posts a GetOrdersEvent that getOrders handles, and every one of these except
 * cancelUnfinishedOrder attaches a follow-up event to it.
 */
package ru.galleza.application.services.http;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.data.DBStoringHelper;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.model.OrderItem;
import ru.galleza.application.model.RespondStatus;
import ru.galleza.application.model.api.CreatePatientBody;
import ru.galleza.application.model.api.OrderData;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.http.events.CancelUnfinishedOrderEvent;
import ru.galleza.application.services.http.events.request.CancelFinishedOrderEvent;
import ru.galleza.application.services.http.events.request.GetLocalOrdersEvent;
import ru.galleza.application.services.http.events.request.GetOrderEvent;
import ru.galleza.application.services.http.events.request.GetOrderPatientsEvent;
import ru.galleza.application.services.http.events.request.GetOrdersEvent;
import ru.galleza.application.services.http.events.request.OnAddContactEvent;
import ru.galleza.application.services.http.events.request.OnCheckOfficeEvent;
import ru.galleza.application.services.http.events.request.OnContinueOrderEvent;
import ru.galleza.application.services.http.events.request.OnCreateContactEvent;
import ru.galleza.application.services.http.events.request.OnFinishOrderEvent;
import ru.galleza.application.services.http.events.request.OnRepeatOrderEvent;
import ru.galleza.application.services.http.events.request.OnSetupOrderEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.AfterAddContactEvent;
import ru.galleza.application.services.http.events.respond.AfterCancelFinishedOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterChangeOfficeEvent;
import ru.galleza.application.services.http.events.respond.AfterCheckOfficeEvent;
import ru.galleza.application.services.http.events.respond.AfterCreateContactEvent;
import ru.galleza.application.services.http.events.respond.AfterFinishOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterGetLocalOrdersEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrderHistoryError;
import ru.galleza.application.services.http.events.respond.AfterGetOrderPatientsEvent;
import ru.galleza.application.services.http.events.respond.AfterGetOrdersEvent;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterRepeatOrderEvent;
import ru.galleza.application.services.http.events.respond.OnErrorCancelFinishedOrderEvent;
import ru.galleza.application.services.http.retrofit.IRetrofitPreorderService;
import ru.galleza.application.services.http.tasks.RetrofitSyncWorker;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

/**
 * Сервис для работы с записью
 * 
 *
 */

public class PreorderService extends AbstractApiGallezaService {
	
	/**
	 * Shared preorder state: patient map, selected patient, order id, selected office and order
	 * data. The handlers below read it, and the worker bodies write to it.
	 */
	private TestPreorderService testPreorder;
	
	public PreorderService(Bus eventBus, TestPreorderService preorderService)
	{
		// restAdapter is read by the service field initializer, which runs right after this super
		// call returns and before the assignments below.
		super(eventBus);
		testPreorder=preorderService;
		lock = new ReentrantLock();
	}
	
	/**
	 * Holds the last worker started; every worker-based handler replaces it just before calling
	 * start().
	 */
	private RetrofitSyncWorker currentWorker = null;

	/**
	 * Held by each worker from its first use of the shared database helper until it closes it, so
	 * one worker's close can't end another's read or transaction.
	 */
	private Lock lock;
	
	
	/**
	 * Single Retrofit proxy used by every handler, both for its callback-style calls and for the
	 * blocking calls made inside workers.
	 */
	private IRetrofitPreorderService service = restAdapter.create(IRetrofitPreorderService.class);
	
	
	public IRetrofitPreorderService getService() {
		return service;
	}

	/**
	 * Получение списка пользователей аккаунта
	 * 
	 * @param event
	 */
	@Subscribe
	public void getOrderPatients(final GetOrderPatientsEvent event)
	{
		// Token and country come from the event here, while setupOrder and the other order flows
		// read the token from the user data manager.
		String token = event.getToken();
		String country = event.getCountry();
		service.getOrderPatients(token, country, new TokenReRegisterApiCallback<Map<String, OwnerData>>(event, eventBus) {

			@Override
			public void handleDataSet(Map<String, OwnerData> dataSet, final RequestEvent event)
			{
				// Gets a fresh map on every response, so patients missing from the server reply
				// don't survive in testPreorder.
				Map<String, OwnerData> returnPatients = new HashMap<String, OwnerData>();
				
				// setupPatients mutates the OwnerData objects in place, so the dataSet posted
				// below also carries the owner ids copied from its keys.
				setupPatients(dataSet, returnPatients);
				
				testPreorder.setPatients(returnPatients);
				eventBus.post(new AfterGetOrderPatientsEvent(event, dataSet));
			}


			// Runs the base error handling first, then posts AfterGetOrderHistoryError so
			// subscribers waiting on the patient list are told it failed.
			public void handleApiError(final List<ApiError> error, final RequestEvent event)
			{
				super.handleApiError(error, event);
				eventBus.post(new AfterGetOrderHistoryError(event));
			}

		});
	}
	
	
	@Subscribe
	public void setupOrder(final OnSetupOrderEvent event)
	{
		final String token = GallezaApp.getUserDataManager().getToken();
		final String country = event.getCountry();
		final String products = event.getProductsIds();
		final boolean changeOffice = event.isChangeOffice();
		
		// doAsync makes the blocking calls, and onFinish publishes what they left in the order
		// field.
		currentWorker = new RetrofitSyncWorker(event, eventBus) {

			// Stays null if createOrder returns nothing or the office change isn't confirmed;
			// onFinish stores and posts whatever it holds, null included.
			private OrderData order;

			@Override
			protected void doAsync(final RequestEvent event) throws RetrofitError
			{
				testPreorder.getPatients();// synch patients
				
				Map<String, OwnerData> returnPatients = new HashMap<String, OwnerData>();
				
				// Read before the patient refresh. A null order id means no order exists yet, so
				// one is created below.
				String orderId = testPreorder.getOrderId();
				String selectedOffice = testPreorder.getSelectedOffice();
				//Обновим список пациентов
				Map<String, OwnerData> serverPatients = service.getOrderPatients(token, country);
				setupPatients(serverPatients, returnPatients);
				testPreorder.setPatients(returnPatients);
				//если выбранного пациента нет в списке, то сбросим его
				if (!returnPatients.containsKey(testPreorder.getPatient()))
				{
					testPreorder.setPatient(null);
				}
				
				if (orderId == null)
				{
					String who = null;
					// Contact choice: a non-empty selected patient wins, then the default owner,
					// and with neither set the order is created without a contactId.
					if (testPreorder.getPatient() != null && testPreorder.getPatient().length() > 0)
					{
						who = testPreorder.getPatient();
					}
					else if (testPreorder.getDefaultLkOwner() != null)
					{
						who = testPreorder.getDefaultLkOwner();
					}
					
					Map<String, String> order = new HashMap<String, String>();
					order.put("officeId", selectedOffice);
					order.put("token", token);
					if (who != null)
					{
						order.put("contactId", who);
					}
					
					Map<String, String> newOrder = service.createOrder(order);
					if (newOrder==null || newOrder.isEmpty())
					{
						return;
					}
					// The response's first key is taken as a status and its value as the new order
					// id. For a one-entry reply {"ok":"A1"}, status is "ok" and orderId is "A1".
					// The status value itself isn't checked.
					String status = newOrder.keySet().toArray()[0].toString();
					orderId = newOrder.get(status);
					// Stored so the next setupOrder reuses this order instead of creating another.
					testPreorder.setOrderId(orderId);
				}
				
				//если офис изменился то обновим ордер
				if (changeOffice)
				{
					// With an office change, the order is validated only after the server confirms
					// the change with status "ok"; otherwise order stays null.
					Map<String, String> status = service.changeOffice(orderId, selectedOffice, token);
					if (status.containsKey("status") && status.get("status").equals("ok"))
					{
						// false is passed here, while finishOrder makes the same call with true.
						order = service.validateOrder(orderId, products, false, token);
					}
				}
				else
				{
					order = service.validateOrder(orderId, products, false, token);
				}
				
			}

			@Override
			protected void onFinish(RequestEvent event) throws RetrofitError
			{
				// The order data goes to GallezaApp's local preorder service, not to testPreorder.
				GallezaApp.getPreorderServiceLocal().setOrderData(order);
				// True whenever a default owner exists, even when a selected patient was used as
				// the contact.
				boolean isDefaultPatient = (testPreorder.getDefaultLkOwner() != null);
				eventBus.post(new AfterInitOrderEvent(event, order, isDefaultPatient));
			}
		};
		
		currentWorker.start();
	}

	/**
	 * Copies each entry, writing the map key into the owner's id. Null owners are kept as null
	 * values. A null serverPatients map throws NullPointerException when the loop starts.
	 */
	private void setupPatients(Map<String, OwnerData> serverPatients, Map<String, OwnerData> returnPatients)
	{
		//Переносим id пользователя из ключа в описание пациента
		for (Map.Entry<String, OwnerData> patients:serverPatients.entrySet())
		{
			OwnerData owner = patients.getValue();
			if (owner != null)
			{
				owner.setOwnerId(patients.getKey());
			}
			
			returnPatients.put(patients.getKey(), owner);
		}
	}

	/**
	 * Повтор заказа с офисом<br/> 
	 * 
	 * 
	 * @param event
	 */
	@Subscribe
	public void repeatOrder(final OnRepeatOrderEvent event)
	{
		// Unlike setupOrder, this flow always creates a new order for the given office and
		// contact, whatever order id testPreorder already holds.
		final String token = GallezaApp.getUserDataManager().getToken();
		final String country = event.getCountry();
		final String contactId =  event.getContactId();
		final String products =  event.getProductsIds();
		final String officeId =  event.getOfficeId();
		final String officeName = event.getOfficeName();

		currentWorker = new RetrofitSyncWorker(event, eventBus) {

			// Filled by doAsync and read by onFinish.
			public Map<String, OwnerData> patients;
			public String orderId;
			private OrderData order;

			@Override
			protected void doAsync(RequestEvent event) throws RetrofitError
			{
				//Обновим список пациентов
				patients = service.getOrderPatients(token, country);
				
				//Создадим новый ордер.
				Map<String, String> order = new HashMap<String, String>();
				order.put("officeId", officeId);
				order.put("contactId", contactId);
				order.put("token", token);
				// On an empty or null reply the method returns early, so orderId and order stay
				// null for onFinish.
				Map<String, String> newOrder = service.createOrder(order);
				if (newOrder==null || newOrder.isEmpty())
				{
					return;
				}
				// Same first-key convention as in setupOrder: the value under the single key is
				// the new order id.
				String status = newOrder.keySet().toArray()[0].toString();
				orderId = newOrder.get(status);
				
				//Получим описание ордера
				this.order = service.validateOrder(orderId, products, false, token);
				
			}

			@Override
			protected void onFinish(RequestEvent event) throws RetrofitError
			{
				// Clears the old preorder state first, so nothing from an earlier order mixes with
				// the values set below.
				testPreorder.clear();
				
				
				//Обновим список пациентов
				Map<String, OwnerData> returnPatients = new HashMap<String, OwnerData>();
				setupPatients(patients, returnPatients);
				testPreorder.setPatients(returnPatients);
				
				testPreorder.setPatient(contactId);
				testPreorder.setOrderId(orderId);
				testPreorder.setSelectedOffice(officeId, officeName);
				testPreorder.setOrderData(order);
				
				// Asks getOrders to refresh the history, with AfterRepeatOrderEvent attached as
				// the payload. The code 123 is a request code, and the country is converted to its
				// loyalty code.
				GetOrdersEvent payloadEvent = new GetOrdersEvent(123, GallezaApp.getUserDataManager().getToken(), 
						Country.getCountry(country).getCountryLoyaltyCode(), new AfterRepeatOrderEvent(event, order));
				eventBus.post(payloadEvent);
			}
		};
		
		currentWorker.start();
	}
	
	/**
	 * Продолжение заказа, если он уже начат и к нему прикреплены анализы<br/>
	 * 
	 * 
	 * @param event
	 */
	@Subscribe
	public void onContinueOrderEvent(final OnContinueOrderEvent event)
	{
		// Resumes an existing order: the order id comes from the event and no order is created.
		final String token = GallezaApp.getUserDataManager().getToken();
		final String country = event.getCountryLoyaltyCode();
		final String contactId =  event.getContactId();
		final String products =  event.getTestsString();
		final String officeId =  event.getOfficeId();
		final String orderId =  event.getOrderId();
		
		final String officeName = event.getOfficeName();
		// Same office-change rule as setupOrder: revalidate only after a confirmed change.
		final boolean changeOffice = event.isOfficeChanged();
		
		
		currentWorker = new RetrofitSyncWorker(event, eventBus) {

			public Map<String, OwnerData> patients;
			private OrderData order;

			@Override
			protected void doAsync(RequestEvent event) throws RetrofitError
			{
				//Обновим список пациентов
				patients = service.getOrderPatients(token, country);
				
				//если офис изменился то обновим ордер
				if (changeOffice)
				{
					Map<String, String> status = service.changeOffice(orderId, officeId, token);
					if (status.containsKey("status") && status.get("status").equals("ok"))
					{
						order = service.validateOrder(orderId, products, false, token);
					}
				}
				else
				{
					order = service.validateOrder(orderId, products, false, token);
				}
			}

			@Override
			protected void onFinish(RequestEvent event) throws RetrofitError
			{
				// Publishes exactly like repeatOrder, including its AfterRepeatOrderEvent payload.
				testPreorder.clear();
				
				
				//Обновим список пациентов
				Map<String, OwnerData> returnPatients = new HashMap<String, OwnerData>();
				setupPatients(patients, returnPatients);
				testPreorder.setPatients(returnPatients);
				
				testPreorder.setPatient(contactId);
				testPreorder.setOrderId(orderId);
				testPreorder.setSelectedOffice(officeId, officeName);
				testPreorder.setOrderData(order);
				
				GetOrdersEvent payloadEvent = new GetOrdersEvent(123, GallezaApp.getUserDataManager().getToken(), 
						Country.getCountry(country).getCountryLoyaltyCode(), new AfterRepeatOrderEvent(event, order));
				eventBus.post(payloadEvent);
			}
		};
		
		currentWorker.start();
	}
	
	/**
	 * Загрузка информации офиса из локальной базы и проверка, является ли он избранным<br/>
	 * 
	 * 
	 * @param event
	 */
	@Subscribe
	public void onCheckOfficeEvent(final OnCheckOfficeEvent event)
	{
		final String officeId =  event.getOfficeId();
		

		currentWorker = new RetrofitSyncWorker(event, eventBus) {

			public String name;
			public String guid;
			// -1 marks that no office row was found; name and guid then stay null.
			public int cityId=-1;
			

			@Override
			protected void doAsync(RequestEvent event) throws RetrofitError
			{
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				// Taken before the query and released in finally, after dbHelper.close().
				lock.lock();
				try {
					Cursor c = dbHelper.getCursor(new Queries().getOfficeByGuid(officeId)); 
					if (c != null) {
						if (c.moveToFirst()) {
							this.name = c.getString(c.getColumnIndex("name"));
							this.guid = c.getString(c.getColumnIndex("guid"));
							this.cityId = c.getInt(c.getColumnIndex("city_id"));
						}
						c.close();
					}
				} catch (SQLiteException e) {
					// Only SQLiteException is logged and swallowed, which leaves the defaults.
					// Other exceptions propagate after the finally block runs.
					LogUtils.e("db_error", "db error " + e.getMessage());
				} finally {
					dbHelper.close();
					lock.unlock();
				}
			}

			@Override
			protected void onFinish(RequestEvent event) throws RetrofitError
			{
				// The office counts as favourite only when a row was found and its guid equals the
				// user's favourite office guid.
				if (guid!=null && guid.equals(GallezaApp.getUserDataManager().getFavouriteOfficeGuid()))
				{
					eventBus.post(new AfterCheckOfficeEvent(event, true, guid, name, cityId));
				}
				else
				{
					eventBus.post(new AfterCheckOfficeEvent(event, false, guid, name, cityId));
				}
			}
		};
		
		currentWorker.start();
	}
	
	
	/**
	 * Ответ на изменение офиса<br/>
	 * 
	 * 
	 * @param event
	 */
	@Subscribe
	public void afterChangeOfficeEvent(AfterChangeOfficeEvent event)
	{
		// Answers only the change whose request code is 11111, turning it into an
		// AfterCheckOfficeEvent flagged as favourite with no city id (-1).
		if (event.getRequestCode() == 11111L)
		{
			eventBus.post(new AfterCheckOfficeEvent(event.getRequestEvent(), true, event.getOfficeId(), event.getOfficeName(), -1));
		}
	}
	

	@Subscribe
	public void getOrders(GetOrdersEvent event) {
		final String token = event.getToken();
        final String country = event.getCountry();

        currentWorker = new RetrofitSyncWorker(event, eventBus) {
			
			public List<OrderHistoryItem> orders;

			@Override
			protected void doAsync(RequestEvent event) throws RetrofitError {
				// Start time used to report the network part of the refresh in the log below.
				long start = System.currentTimeMillis();
				// Создаем запрос и получаем ответ.
				orders = service.getOrders(token, country);

				// Записываем в локальную базу данных.
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				SQLiteDatabase db = null;
				// Held across getWritableDatabase, the transaction and close, so no other worker
				// closes the helper mid-write.
				lock.lock();
				try {
					db = dbHelper.getWritableDatabase();
					long begin_store = System.currentTimeMillis();
					// время запроса
					// start - begin_store

					db.beginTransaction();

					// The whole batch is written inside one transaction. setTransactionSuccessful
					// runs only after storing, so if storing throws, endTransaction rolls
					// everything back.
					DBStoringHelper.storeOrders(db, orders, true);

					// время сохранения в бд
					// begin_store - end
					long end = System.currentTimeMillis();

					// Timings in milliseconds, logged at error level. With start=1000,
					// begin_store=1400 and end=1450, the log shows QUERY=400 and STORING=50.
					LogUtils.e("LOGGER", " QUERY=" + (begin_store - start) + " STORING="
							+ (end - begin_store));
					db.setTransactionSuccessful();
				}
				catch (RetrofitError retEx) {
					// RetrofitError passes through unchanged. Any other throwable is wrapped by
					// unexpectedError so it fits doAsync's declared exception.
					throw retEx;
				} catch (Throwable t) {
					throw RetrofitError.unexpectedError(null, t);
				} finally {
					// The nested finally makes sure the lock is released even if endTransaction or
					// close throws.
					try {
						if (db != null) {
							db.endTransaction();
						}
						dbHelper.close();
					} finally {
						lock.unlock();
					}
				}
			}


            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                // Сохраняем время последнего обновления базы.
                Settings settings = new Settings(GallezaApp.getContext());
                // The last-update time is recorded only in onFinish, after the download and the
                // store.
                settings.setLastHistoryUpdate();

             // Сообщаем интерфейсу, что история заказов обновлена.

				AfterGetOrdersEvent afterGetOrdersEvent = new AfterGetOrdersEvent(event);
				eventBus.post(afterGetOrdersEvent);

            }
		};
		currentWorker.start();
	}
	
	@Subscribe
    public void getOrder(final GetOrderEvent event) {
		
		final String token = event.getToken();
		// Only the order id from the event's order object is sent to the server.
		final String orderId = event.getOrder().getOrderId();
		
		service.getOrder(token, orderId, new TokenReRegisterApiCallback<OrderItem>(event, eventBus) {

			@Override
			public void handleDataSet(final OrderItem orderItem, RequestEvent event)
			{
				AfterGetOrderEvent afterGet = new AfterGetOrderEvent(event); 
				afterGet.setOrderItem(orderItem);
				eventBus.post(afterGet);
			}
			
			public void handleApiError(final List<ApiError> error, final RequestEvent event)
			{
				super.handleApiError(error, event);
				LogUtils.v("tag_info", "");
			}

		});
	}

	/**
	 * Отмена еще не оплаченного заказа. 
	 * 
	 * @param event
	 */
    @Subscribe
	public void cancelUnfinishedOrder(final CancelUnfinishedOrderEvent event) {

        final String token = event.getToken();
        final String orderId = event.getOrderId();

        // Any successful response triggers a history refresh; the result map isn't inspected.
        service.cancelUnfinishedOrder(token, orderId, new TokenReRegisterApiCallback<Map<String, String>>(event, eventBus) {

            @Override
            public void handleDataSet(final Map<String, String> result, final RequestEvent event) {
                LogUtils.v("tag_info", "");

                Settings settings = new Settings(GallezaApp.getContext());

                // Так мы заставляем сервис обновить данные.
                PreorderService.this.eventBus.post(new GetOrdersEvent(123, GallezaApp.getUserDataManager().getToken(),
                        settings.getCountryEnum().getCountryLoyaltyCode()));
            }

            public void handleApiError(final List<ApiError> error, final RequestEvent event) {
                super.handleApiError(error, event);
                LogUtils.v("tag_info", "");
            }

        });
    }


	/**
	 * Отмена оформленного заказа. 
	 * 
	 * @param event
	 */
    @Subscribe
    public void cancelFinishedOrder(final CancelFinishedOrderEvent event) {

        final String token = event.getToken();
        final String orderId = event.getOrderId();

        service.cancelFinishedOrder(token, orderId, new TokenReRegisterApiCallback<RespondStatus>(event, eventBus) {

            @Override
            public void handleDataSet(final RespondStatus status, final RequestEvent event) {
                // Only a non-null status equal to "ok" counts as cancelled; a null response, a
                // null status or any other value posts the error event.
                if (status != null && status.getStatus() != null && status.getStatus().equals("ok")) {

                    AfterCancelFinishedOrderEvent massageCompleted = new AfterCancelFinishedOrderEvent(event);
                    massageCompleted.setMessage("completed");

                    Settings settings = new Settings(GallezaApp.getContext());

                    // Так мы заставляем сервис обновить данные; событие об отмене передается вместе с запросом.
                    PreorderService.this.eventBus.post(new GetOrdersEvent(123, GallezaApp.getUserDataManager().getToken(),
                            settings.getCountryEnum().getCountryLoyaltyCode(), massageCompleted));

                } else {
                    OnErrorCancelFinishedOrderEvent onErrorCancelFinishedOrderEvent = new OnErrorCancelFinishedOrderEvent(event);
                    onErrorCancelFinishedOrderEvent.setErrorMessage("error");
                    PreorderService.this.eventBus.post(onErrorCancelFinishedOrderEvent);
                }

            }


            public void handleApiError(final List<ApiError> error, final RequestEvent event) {
                super.handleApiError(error, event);
                LogUtils.v("tag_info", "");
            }

        });
    }


    /**
	 * Завершить офромление заказа
	 * 
	 * @param event
	 */
    @Subscribe
    public void finishOrder(final OnFinishOrderEvent event) {

        final String token = GallezaApp.getUserDataManager().getToken();
        // The order id and test ids come from testPreorder, not from the event, so setupOrder or a
        // similar flow must have filled it first.
        final String orderId =  testPreorder.getOrderId();
        final ArrayList<String> tests = new ArrayList<String>(testPreorder.getUserSelectedItemsIds());

        // Calls validateOrder with true and a plain ApiCallback instead of
        // TokenReRegisterApiCallback. The returned OrderData is not used; only the refresh with
        // AfterFinishOrderEvent is posted.
        service.validateOrder(orderId, tests, true, token, new ApiCallback<OrderData>(event) {

            public void handleDataSet(final OrderData orderData, final RequestEvent event) {

                Settings settings = new Settings(GallezaApp.getContext());

                // Так мы заставляем сервис обновить данные.
                PreorderService.this.eventBus.post(new GetOrdersEvent(123, GallezaApp.getUserDataManager().getToken(),
                        settings.getCountryEnum().getCountryLoyaltyCode(), new AfterFinishOrderEvent(event)));
            }
        });
    }

    /**
	 * Добавить контакт к заказу
	 * 
	 * @param event
	 */
    @Subscribe
    public void addContact(final OnAddContactEvent event) {

        final String token = GallezaApp.getUserDataManager().getToken();
        final String orderId =  event.getOrderId();
        final String contactId =  event.getContactId();


        // The response content is ignored; any successful reply posts AfterAddContactEvent.
        service.addContact(orderId, contactId, token, new ApiCallback<Map<String, String>>(event) {

            public void handleDataSet(final Map<String, String> content, final RequestEvent event) {
                PreorderService.this.eventBus.post(new AfterAddContactEvent(event));
            }
        });
    }

    /**
	 * Создание нового контакта  и привязка его к заказу
	 * 
	 * @param event
	 */
    @Subscribe
    public void createContact(final OnCreateContactEvent event) {

        // Steps run in order: create the contact, pause, attach it to the order, then reload the
        // patient list so the new contact is included.
        currentWorker = new RetrofitSyncWorker(event, eventBus) {
        	
        	private Map<String,OwnerData> patients;
        	private String patient;

        	@Override
			protected void doAsync(RequestEvent requestEvent)
					throws RetrofitError {

        		// Cast to read the body, order id and country; any other event type throws
        		// ClassCastException.
        		OnCreateContactEvent event = (OnCreateContactEvent)requestEvent;
        		
        		final String token = GallezaApp.getUserDataManager().getToken();
				
				CreatePatientBody patientBody = event.getPatientBody();

				// The id returned by getSuccess is attached to the order below and later becomes
				// the selected patient.
				patient = service.createContact(patientBody, token).getSuccess();
				
				//пауза перед привязкой контакта к заказу
				try
				{
					// One-second pause before attaching the contact. An interrupt only cuts the
					// pause short, and the flow continues.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{}
				
				service.addContact(event.getOrderId(), patient, token);
				
				//Обновим список пациентов
				patients = service.getOrderPatients(token, event.getCountryLoyaltyCode());
			}

			@Override
			protected void onFinish(RequestEvent event) throws RetrofitError
			{
				// The new contact becomes the selected patient in GallezaApp's local preorder
				// service, while the refreshed map goes to testPreorder.
				GallezaApp.getPreorderServiceLocal().setPatient(patient);
				
				HashMap<String, OwnerData> returnPatients = new HashMap<String, OwnerData>();
				setupPatients(patients, returnPatients);
				testPreorder.setPatients(returnPatients);
				
				eventBus.post(new AfterCreateContactEvent(event));
			}

		};
		
		currentWorker.start();
    }

	/**
	 * Получение списка сохраненных ордеров. 
	 * 
	 * @param event
	 */
    @Subscribe
	public void getLocalOrdersEvent(GetLocalOrdersEvent event) {
		event.getCountry();

        currentWorker = new RetrofitSyncWorker(event, eventBus) {
			
			// Starts empty, so an empty list is posted when the table has no rows or the read
			// fails at once.
			public List<OrderHistoryItem> orders = new ArrayList<OrderHistoryItem>();

			@Override
			protected void doAsync(RequestEvent event) throws RetrofitError {
				// Грузим из базы данных историю.
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				lock.lock();
				try {
					// Every row becomes an OrderHistoryItem built from the cursor. The do/while
					// after moveToFirst makes sure the first row is included.
					Cursor c = dbHelper.getCursor(new Queries().getAllOrdersList());
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								OrderHistoryItem order = new OrderHistoryItem(c);
								orders.add(order);
							} while (c.moveToNext());
						}
						c.close();
					}
				}
				catch (Throwable t) {
					// Any failure is only logged; rows read before it stay in the list and are
					// still posted.
					LogUtils.e("db_error", "db error " + t.getMessage());
				}
				finally {
					// The helper is closed and the lock released even after a failure.
					dbHelper.close();
					lock.unlock();
				}
			}

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {

				AfterGetLocalOrdersEvent afterGetOrdersEvent = new AfterGetLocalOrdersEvent(event);
				afterGetOrdersEvent.setOrderHistoryItemList(orders);
				eventBus.post(afterGetOrdersEvent);
            }
		};
		currentWorker.start();
	}

}
