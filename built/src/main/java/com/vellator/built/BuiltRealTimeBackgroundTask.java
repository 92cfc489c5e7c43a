package com.vellator.built;

import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * <p>
 * Sends realtime requests over the application socket and manages the subscription callbacks.
 * </p>
 * 
 */
class BuiltRealTimeBackgroundTask {

	private static final String TAG = "BuiltSubscribeBackgroundTask";

	/**
	 * Bound to the main looper so every socket callback is delivered on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	protected BuiltRealTimeBackgroundTask() {
	}
	
	/**
	 * <p>
	 * RealTime Constructor performs all socket specific operations.
	 * </p>
	 * 
	 * @param builtClassObj
	 *            Pass the BuiltClass object from where you want to open
	 *            socket otherwise null.
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to
	 *            open socket otherwise null.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or
	 *            broadcast.
	 * @param enableRealTime
	 *            Pass the true or false such as Connect or disconnect socket.
	 * @param callback
	 *            Callback to get response.
	 */
	protected BuiltRealTimeBackgroundTask(BuiltClass builtClassObj, BuiltApplication builtApplicationObj, String controller, JSONObject requestJSON,  String reference, Built.EventType eventsType, boolean enableRealTime, ResultCallBack callback) {
		// check network connectivity
		if (builtApplicationObj.isSocketEnabled && BuiltAppConstants.isNetworkAvailable) {
			// Every entry point except the reconnect constructor passes isReconnect as false;
			// emitONOFF does not read it.
			emitONOFF(builtApplicationObj, false, controller, requestJSON, reference, eventsType, enableRealTime, callback);
		} else {
			// Socket disabled or network down is reported as the 408 error from sendErrorToUser.
			sendErrorToUser(callback);
		}
	}
	
	/**
	 * <p>
	 * RealTime Constructor performs all socket specific operations.
	 * </p>
	 * 
	 * @param builtObjectObj
	 *            Pass the BuiltObject object from where you want to open
	 *            socket otherwise null.
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to
	 *            open socket otherwise null.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or
	 *            broadcast.
	 * @param enableRealTime
	 *            Pass the true or false such as Connect or disconnect socket.
	 * @param callback
	 *            Callback to get response.
	 */
	protected BuiltRealTimeBackgroundTask(BuiltObject builtObjectObj, BuiltApplication builtApplicationObj, String controller, JSONObject requestJSON, String reference, Built.EventType eventsType, boolean enableRealTime, ResultCallBack callback) {
		// check network connectivity
		if (builtApplicationObj.isSocketEnabled && BuiltAppConstants.isNetworkAvailable) {
			emitONOFF(builtApplicationObj, false, controller, requestJSON, reference, eventsType, enableRealTime, callback);
		} else {
			sendErrorToUser(callback);
		}
	}
	
	/**
	 * <p>
	 * RealTime Constructor performs all socket specific operations.
	 * </p>
	 * 
	 * @param builtUpload
	 *            Pass the BuiltUpload object from where you want to open
	 *            socket otherwise null.
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to
	 *            open socket otherwise null.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or
	 *            broadcast.
	 * @param enableRealTime
	 *            Pass the true or false such as Connect or disconnect socket.
	 * @param callback
	 *            Callback to get response.
	 */
	protected BuiltRealTimeBackgroundTask(BuiltUpload builtUpload, BuiltApplication builtApplicationObj, String controller, JSONObject requestJSON, String eventName, Built.EventType eventsType, boolean enableRealTime, ResultCallBack callback) {
		// check network connectivity
		if (builtApplicationObj.isSocketEnabled && BuiltAppConstants.isNetworkAvailable) {
			emitONOFF(builtApplicationObj, false, controller, requestJSON, eventName, eventsType, enableRealTime, callback);
		} else {
			sendErrorToUser(callback);
		}
	}
	/**
	 * <p>
	 * RealTime Constructor performs all socket specific operations.
	 * </p>
	 *
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to
	 *            open socket otherwise null.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or
	 *            broadcast.
	 * @param enableRealTime
	 *            Pass the true or false such as Connect or disconnect socket.
	 * @param callback
	 *            Callback to get response.
	 */
	protected BuiltRealTimeBackgroundTask(BuiltApplication builtApplicationObj, boolean isReconnect, String controller, JSONObject requestJSON,  String reference, Built.EventType eventsType, boolean enableRealTime, ResultCallBack callback) {
		// check network connectivity
		if (builtApplicationObj.isSocketEnabled && BuiltAppConstants.isNetworkAvailable) {
			emitONOFF(builtApplicationObj, isReconnect, controller, requestJSON, reference, eventsType, enableRealTime, callback);
		} else {
			sendErrorToUser(callback);
		}
	}
	
	/**
	 * <p>
	 * RealTime Constructor performs all socket specific operations.
	 * </p>
	 * 
	 * @param builtUserObj
	 *            Pass the BuiltUser object from where you want to open
	 *            socket otherwise null.
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to
	 *            open socket otherwise null.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or
	 *            broadcast.
	 * @param enableRealTime
	 *            Pass the true or false such as Connect or disconnect socket.
	 * @param callback
	 *            Callback to get response.
	 */
	protected BuiltRealTimeBackgroundTask(BuiltUser builtUserObj, BuiltApplication builtApplicationObj, String controller, JSONObject requestJSON, String reference, Built.EventType eventsType, boolean enableRealTime, ResultCallBack callback) {
		// check network connectivity
		if (builtApplicationObj.isSocketEnabled && BuiltAppConstants.isNetworkAvailable) {
			emitONOFF(builtApplicationObj, false, controller, requestJSON, reference, eventsType, enableRealTime, callback);
		} else {
			sendErrorToUser(callback);
		}
	}

	/**
	 * <p>
	 * RealTime Constructor performs all socket specific operations.
	 * </p>
	 *
	 * @param builtPresenceObj
	 *            Pass the BuiltPresence object from where you want to open socket otherwise null.
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to open socket otherwise null.
	 * @param controller
	 *            Controller name.
	 * @param callback
	 *            Callback to get response.
	 */
	protected BuiltRealTimeBackgroundTask(BuiltPresence builtPresenceObj, BuiltApplication builtApplicationObj, String controller, JSONObject requestJSON,  String reference, Built.EventType eventsType, ResultCallBack callback) {
		// check network connectivity
		if (builtApplicationObj.isSocketEnabled && BuiltAppConstants.isNetworkAvailable) {
			// The "presence" reference sets up a listener through emitONOFF with an empty request;
			// any other reference is sent as a presence request.
			if (reference.equalsIgnoreCase("presence")) {
				emitONOFF(builtApplicationObj, false, controller, null, reference, eventsType, true, callback);
			} else {
				sendPresenceRequest(builtPresenceObj, builtApplicationObj, reference, requestJSON, callback);
			}
		} else {
			sendErrorToUser(callback);
		}
	}
	
	/***
	 * <p>
	 * To check if socket exist or not and event is exist or not. Here we will check for controller name which can be subscribe, unsubscribe or broadcast. As per controller name this method will manage all socket related operations. If we find duplicate request then it will cancel the request.
	 * </p>
	 * 
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @param controller
	 *            Pass the controller name like subscribe, unsubscribe or broadcast.
	 * @param requestObj
	 *            It is subscribe or broadcast request JSON.
	 * @param classUidOrUserUid
	 *            uid.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or broadcast.
	 * @param enableRealTime
	 *            Pass the true or false such as Connect or disconnect socket.
	 * @param callback
	 *            Callback to get response.
	 */
	protected void emitONOFF(final BuiltApplication builtApplicationObj, boolean isReconnect, final String controller, JSONObject requestObj, final String classUidOrUserUid, final Built.EventType eventsType, boolean enableRealTime, final ResultCallBack callback) {
		if (builtApplicationObj.socket != null && builtApplicationObj.socket.connected()) {
			// For Subscribe Event
			if (controller.equalsIgnoreCase("subscribe")) {
				// if we find same class and same event then return
				boolean[] isExist = checkForChannelOn(builtApplicationObj, classUidOrUserUid, eventsType.name().toLowerCase(Locale.ENGLISH));
				// An uid already present in the registry skips the server round trip and goes
				// straight to sendResponse with no response object, so the callback is still
				// stored.
				if (!isExist[0]) {
					// socket call for subscribe
					builtApplicationObj.socket.emit("subscribe", requestObj, new Ack() {
						@Override
						public void call(Object... argsResponse) {
							// An empty acknowledgement is treated as success, since sendResponse
							// sees no error when the object is null.
							if (argsResponse != null && argsResponse.length > 0) {
								for (final Object object : argsResponse) {
									if (object != null && object instanceof JSONObject) {
										// Ack runs on the socket thread; responses are posted to
										// the main looper so callbacks run on the UI thread.
										handler.post(new Runnable() {
											@Override
											public void run() {
												sendResponse(builtApplicationObj, "subscribe", false, classUidOrUserUid, object, eventsType, callback);
											}
										});
									}
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										sendResponse(builtApplicationObj, "subscribe", false, classUidOrUserUid, null, eventsType, callback);
									}
								});
							}
						}
					});
				} else {
					// Called directly here rather than posted, so this path runs on the caller's
					// thread.
					sendResponse(builtApplicationObj, "subscribe", false, classUidOrUserUid, null, eventsType, callback);
				}
			} else if (controller.equalsIgnoreCase("unsubscribe") && !enableRealTime) {
				final boolean[] isExist = checkForChannelOFF(builtApplicationObj, classUidOrUserUid, eventsType);
				// The server unsubscribe is sent only when this event is the only one counted on
				// the uid; isExist[1] is therefore always false inside the ack below.
				if (isExist[0] && !isExist[1]) {
					// socket call for unsubscribe
					builtApplicationObj.socket.emit("unsubscribe", requestObj, new Ack() {
						@Override
						public void call(Object... argsResponse) {
							if (argsResponse != null && argsResponse.length > 0) {
								for (final Object object : argsResponse) {
									if (object != null && object instanceof JSONObject) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												sendResponse(builtApplicationObj, "unsubscribe", isExist[1], classUidOrUserUid, object, eventsType, callback);
											}
										});
									}
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										sendResponse(builtApplicationObj, "unsubscribe", isExist[1], classUidOrUserUid, null, eventsType, callback);
									}
								});
							}
						}
					});
				} else if (isExist[0] && isExist[1]) {
					// other event types remain on this channel, so only the local callback is removed
					removeUnsubscribeCallback(builtApplicationObj, classUidOrUserUid, eventsType.name().toLowerCase(Locale.ENGLISH), isExist[1]);
					((BuiltOffEventCallback)callback).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
				} else {
					// Reached when the uid or event is not in the registry, so nothing is sent to
					// the server.
					BuiltError error = new BuiltError();
					error.setErrorMessage("Please use subscribe before unsubscribing object.");
					if (callback != null) {
						callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
					}
				}
			} else if (controller.equalsIgnoreCase("broadcast")) {
				builtApplicationObj.socket.emit("broadcast", requestObj, new Ack() {
					@Override
					public void call(Object... argsResponse) {
						if (argsResponse != null && argsResponse.length > 0) {
							for (final Object object : argsResponse) {
								if (object != null && object instanceof JSONObject) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											sendResponse(builtApplicationObj, "broadcast", false, classUidOrUserUid, object, eventsType, callback);
										}
									});
								}
							}
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									sendResponse(builtApplicationObj, "broadcast", false, classUidOrUserUid, null, eventsType, callback);
								}
							});
						}
					}
				});
			} else if (controller.equalsIgnoreCase("presence")) {
				if (enableRealTime) {
					// It will make listener for first time.
					if (!(BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0)) {
						onListeners(builtApplicationObj, false, (BuiltOnEventCallback)callback);
					}
					// After make listner set callbacks list.
					setCallbacksList(builtApplicationObj, classUidOrUserUid, controller, callback);
				} else {
					boolean[] isExist = checkForChannelOFF(builtApplicationObj, classUidOrUserUid, eventsType);
					// The local callback is removed without any socket request.
					removeUnsubscribeCallback(builtApplicationObj, classUidOrUserUid, eventsType.name().toLowerCase(Locale.ENGLISH), isExist[1]);
					((BuiltOffEventCallback)callback).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
				}
			}
		} else {
			// Covers a missing or disconnected socket; no request is sent.
			BuiltError error = new BuiltError();
			error.setErrorMessage("Please enable realtime.");
			error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
			if (callback != null) {
				callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
			}
		}
	}
	
	/**
	 * <p>
	 * Check Response for all controller. Here we will check for controller name which can be subscribe, unsubscribe or broadcast. As per controller name this method will manage all responses related to socket connect and make change in subscribeCallbacks list.
	 * </p>
	 * 
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @param controller
	 *            Pass the controller name like subscribe, unsubscribe or broadcast.
	 * @param isRemove
	 *            isRemove.
	 * @param classUidOrUserUid
	 *            Pass uid.
	 * @param object
	 *            Pass the socket response object.
	 * @param eventsType
	 *            Pass the EventType such as create, update, delete or broadcast.
	 * @param callback
	 *            Callback to get response.
	 */
	private void sendResponse(BuiltApplication builtApplicationObj, String controller, boolean isRemove, String classUidOrUserUid, Object object, Built.EventType eventsType, ResultCallBack callback) {
		// A null response object means no error, so an empty acknowledgement counts as success.
		BuiltError error = null;
		if (object != null) {
			error = checkError((JSONObject)object);
		}
		// For Subscribe Event
		if (controller.equalsIgnoreCase("subscribe")) {
			if (error == null) {
				// It will make listener for first time.
				if (!(BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0 && checkForApplicationKey(builtApplicationObj))) {
					setCallbacksList(builtApplicationObj, classUidOrUserUid, eventsType.name().toLowerCase(Locale.ENGLISH), callback);
					// The callback is cast to BuiltOnEventCallback, so subscribe callers must pass
					// that type.
					onListeners(builtApplicationObj, false, (BuiltOnEventCallback)callback);
				}
				// After make listner set callbacks list.
				else {
					setCallbacksList(builtApplicationObj, classUidOrUserUid, eventsType.name().toLowerCase(Locale.ENGLISH), callback);
				}
			} else {
				callback.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, error);
			}
			// For Unsubscribe Event
		} else if (controller.equalsIgnoreCase("unsubscribe")) {
			if (error == null) {
				removeUnsubscribeCallback(builtApplicationObj, classUidOrUserUid, eventsType.name().toLowerCase(Locale.ENGLISH), isRemove);
				((BuiltOffEventCallback)callback).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
			} else {
				callback.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, error);
			}
			// For Broadcast Event
		} else if (controller.equalsIgnoreCase("broadcast")) {
			if (error == null) {
				((BuiltBroadCastCallback)callback).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
			} else {
				callback.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, error);
			}
		}
	}
	
	/**
	 * <p>
	 * Registers the create, update, delete, broadcast and presence listeners on the socket.
	 * </p>
	 * 
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @param isFromPresence
	 *            Not used.
	 * @param callback
	 *            Callback to get response.
	 */
	private void onListeners(final BuiltApplication builtApplicationObj, boolean isFromPresence, final BuiltOnEventCallback callback) {
		// For on create
		final BuiltApplication application = builtApplicationObj;
		// Each call adds another listener for the event; emitONOFF and sendResponse call this only
		// while the registry is empty or lacks this application key.
		builtApplicationObj.socket.on(Built.EventType.CREATE.name().toLowerCase(Locale.ENGLISH), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// Each non-null argument becomes its own response, posted to the main thread.
				for (final Object object : args) {
					if (object != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								new BuiltRealTimeResponse(Built.EventType.CREATE.name().toLowerCase(Locale.ENGLISH), application, application.socketDBConnector, object, callback);
							}
						});
					}
				}
			}
		});
		// For on update
		builtApplicationObj.socket.on(Built.EventType.UPDATE.name().toLowerCase(Locale.ENGLISH), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				for (final Object object : args) {
					if (object != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								new BuiltRealTimeResponse(Built.EventType.UPDATE.name().toLowerCase(Locale.ENGLISH), application, application.socketDBConnector, object, callback);
							}
						});
					}
				}
			}
		});
		// For on delete
		builtApplicationObj.socket.on(Built.EventType.DELETE.name().toLowerCase(Locale.ENGLISH), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				for (final Object object : args) {
					if (object != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								new BuiltRealTimeResponse(Built.EventType.DELETE.name().toLowerCase(Locale.ENGLISH), application, application.socketDBConnector, object, callback);
							}
						});
					}
				}
			}
		});
		// For on broadcast
		builtApplicationObj.socket.on(Built.EventType.BROADCAST.name().toLowerCase(Locale.ENGLISH), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				for (final Object object : args) {
					if (object != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Broadcast responses are built without an event name or database
								// connector.
								new BuiltRealTimeResponse(application, object, callback);
							}
						});
					}
				}
			}
		});
		// For on presence
		builtApplicationObj.socket.on("presence".toLowerCase(Locale.ENGLISH), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				for (final Object object : args) {
					if (object != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Every presence event is built with a new BuiltPresence object.
								new BuiltRealTimeResponse(application, new BuiltPresence(), object, callback);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * <p>
	 * To check application key is exist or not.
	 * </p>
	 * 
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @return true if the application key already has an entry in subscribeCallbacks, false otherwise.
	 */
	private boolean checkForApplicationKey(BuiltApplication builtApplicationObj) {
		String applicationkey = null;
		// The application key read from the local headers selects this app's part of the shared
		// registry; without it the method returns false.
		if (builtApplicationObj.headerGroup_local != null && builtApplicationObj.headerGroup_local.containsKey("application_api_key")) {
			applicationkey = (String)builtApplicationObj.headerGroup_local.get("application_api_key");
		}
		if (applicationkey != null && BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0) {
			for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
				JSONObject jsonObjectApplicationKey = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);
				if (jsonObjectApplicationKey != null && jsonObjectApplicationKey.has(applicationkey)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <p>
	 * To check class key event is exist or not.
	 * </p>
	 *
	 *@param builtApplicationObj
	 * Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @param uid
	 *            Pass the uid.
	 * @param nameSpace
	 *            Event type name; not used.
	 * @return an array whose first value is true if the channel is already subscribed.
	 */
	private boolean[] checkForChannelOn(BuiltApplication builtApplicationObj, String uid, String nameSpace) {
		// Only the first value is ever set; the other two stay false.
		boolean[] isOn = { false, false, false };
		JSONObject jsonObjectApplicationKey = null, jsonObjectUid = null;

		JSONArray array = null;
		String appKey = null;
		if (builtApplicationObj.headerGroup_local != null && builtApplicationObj.headerGroup_local.containsKey("application_api_key")) {
			appKey = (String)builtApplicationObj.headerGroup_local.get("application_api_key");
		}
		if (appKey != null && BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0) {
			for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
				jsonObjectApplicationKey = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);
				if (jsonObjectApplicationKey != null && jsonObjectApplicationKey.has(appKey)) {
					array = jsonObjectApplicationKey.optJSONArray(appKey);

				} else {
					array = null;
				}
				if (array != null) {
					for (int l = 0; l < array.length(); l++) {
						jsonObjectUid = array.optJSONObject(l);
						// Only the uid is matched; the event type passed in as nameSpace is not
						// checked.
						if (jsonObjectUid != null && jsonObjectUid.has(uid)) {
							jsonObjectUid = jsonObjectUid.optJSONObject(uid);
						} else {
							jsonObjectUid = null;
						}
						if (jsonObjectUid != null) {
							isOn[0] = true;
						}
					}
				}
			}
		}
		return isOn;
	}

	/**
	 *<p>
	 * To checkForChannelOFF for given data.
	 *</p>
	 * @param builtApplicationObj
	 * Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @param uid
	 *            Pass the uid where user need to apply operation.
	 * @param eventsType
	 *            It will check which event going to off.
	 * 
	 * @return an array whose first value tells if the event is subscribed on the channel and
	 *         whose second value tells if more than one event type is subscribed on it.
	 */
	private boolean[] checkForChannelOFF(BuiltApplication builtApplicationObj, String uid, Built.EventType eventsType) {
		boolean[] isOn = { false, false };
		boolean[] isOnType = { false, false, false, false };
		JSONObject jsonObjectApplicationKey = null, jsonObjectUid = null, jsonObjecteventName = null;
		JSONArray array = null;
		int count = 0;
		String appKey = null;
		if (builtApplicationObj.headerGroup_local != null && builtApplicationObj.headerGroup_local.containsKey("application_api_key")) {
			appKey = (String)builtApplicationObj.headerGroup_local.get("application_api_key");
		}

		// Registry layout: subscribeCallbacks is an array of objects keyed by application key,
		// each holding an array of objects keyed by uid, each mapping an event name to an array of
		// callbacks. A missing application key yields {false, false}.
		if (appKey != null && BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0) {
			for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
				jsonObjectApplicationKey = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);

				if (jsonObjectApplicationKey != null && jsonObjectApplicationKey.has(appKey)) {
					array = jsonObjectApplicationKey.optJSONArray(appKey);
				} else {
					array = null;
				}

				if (array != null && array.length() > 0) {
					for (int j = 0; j < array.length(); j++) {
						jsonObjectUid = array.optJSONObject(j);
						if (jsonObjectUid != null && jsonObjectUid.has(uid)) {
							jsonObjecteventName = jsonObjectUid.optJSONObject(uid);
						} else {
							jsonObjecteventName = null;
						}

						if (jsonObjecteventName != null) {
							// Overwritten on every matching uid entry, so the last matching entry
							// decides isOn[0].
							isOn[0] = jsonObjecteventName.has(eventsType.name().toLowerCase(Locale.ENGLISH));
							for (Built.EventType type : Built.EventType.values()) switch (type) {
								case CREATE:
									isOnType[0] = jsonObjecteventName.has(Built.EventType.CREATE.name().toLowerCase(Locale.ENGLISH));
									break;
								case UPDATE:
									isOnType[1] = jsonObjecteventName.has(Built.EventType.UPDATE.name().toLowerCase(Locale.ENGLISH));
									break;
								case DELETE:
									isOnType[2] = jsonObjecteventName.has(Built.EventType.DELETE.name().toLowerCase(Locale.ENGLISH));
									break;
								case BROADCAST:
									isOnType[3] = jsonObjecteventName.has(Built.EventType.BROADCAST.name().toLowerCase(Locale.ENGLISH));
									break;
								default:
									break;
							}
						}
					}
				}
			}
			for (boolean isAvail : isOnType) {
				count = isAvail ? count + 1 : count;
			}

			// Example: with create and update both found on the uid, count is 2 and isOn[1] is
			// true.
			if (count > 1) {
				isOn[1] = true;
			}
		}
		return isOn;
	}
	
	/**
	 * <p>
	 * Make callback list as per socket connect and add all these callback to
	 * single array.
	 * </p>
	 * 
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to connect socket otherwise null.
	 * @param uid
	 *            uid
	 * @param nameSpace
	 *            Event type name or controller name the callback is stored under.
	 * @param callback BuiltOnEventCallback.
	 */
	private void setCallbacksList(BuiltApplication builtApplicationObj, String uid, String nameSpace, ResultCallBack callback) {
		try {
			JSONArray arrayCallBacks = new JSONArray();
			JSONObject jsonObjectnameSpace = new JSONObject();
			JSONObject jsonObjectUid = new JSONObject();
			JSONObject jsonObjectApplicationKey = null;
			JSONArray arrayUid = new JSONArray();
			boolean isApp = false;
			boolean isUid = false;
			String appKey = null;
			if (builtApplicationObj.headerGroup_local != null && builtApplicationObj.headerGroup_local.containsKey("application_api_key")) {
				appKey = (String)builtApplicationObj.headerGroup_local.get("application_api_key");
			}
			// Three cases follow: the application key already has an entry, the list exists
			// without it, or the list is missing or empty and gets its first entry.
			if (appKey != null && BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0) {
				for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
					jsonObjectApplicationKey = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);
					if (jsonObjectApplicationKey != null && jsonObjectApplicationKey.has(appKey)) {
						isApp = true;
						arrayUid = jsonObjectApplicationKey.optJSONArray(appKey);
						if (arrayUid != null && arrayUid.length() > 0) {
							for (int l = 0; l < arrayUid.length(); l++) {
								jsonObjectUid = arrayUid.optJSONObject(l);
								if (jsonObjectUid != null && jsonObjectUid.has(uid)) {
									isUid = true;
									jsonObjectnameSpace = jsonObjectUid.optJSONObject(uid);
									if (jsonObjectnameSpace != null && jsonObjectnameSpace.has(nameSpace)) {
										arrayCallBacks = jsonObjectnameSpace.optJSONArray(nameSpace);
									} else {
										arrayCallBacks = new JSONArray();
									}
									// Adds to the existing list for this event name, so
									// subscribing twice with the same uid and event stores the
									// callback twice.
									arrayCallBacks.put((BuiltOnEventCallback)callback);
									if (jsonObjectnameSpace != null) {
										jsonObjectnameSpace.put(nameSpace, arrayCallBacks);
									} else {
										jsonObjectnameSpace = new JSONObject();
										jsonObjectnameSpace.put(nameSpace, arrayCallBacks);
									}
								} else {
									// A fresh object is left for the append below when the uid is
									// not found.
									jsonObjectUid = new JSONObject();
								}
							}
						} else {
							arrayUid = new JSONArray();
						}
						// The uid was not found under this application key, so a new uid object
						// holding one callback is appended.
						if (!isUid) {
							arrayCallBacks.put((BuiltOnEventCallback)callback);
							jsonObjectnameSpace.put(nameSpace, arrayCallBacks);
							jsonObjectUid.put(uid, jsonObjectnameSpace);
							arrayUid.put(jsonObjectUid);
							jsonObjectApplicationKey.put(appKey, arrayUid);
						}
					}
				}
				// No entry for this application key existed, so a new one is appended to the list.
				if (!isApp) {
					jsonObjectApplicationKey = new JSONObject();
					arrayCallBacks.put((BuiltOnEventCallback)callback);
					jsonObjectnameSpace.put(nameSpace, arrayCallBacks);
					jsonObjectUid.put(uid, jsonObjectnameSpace);
					arrayUid.put(jsonObjectUid);
					jsonObjectApplicationKey.put(appKey, arrayUid);
					BuiltAppConstants.subscribeCallbacks.put(jsonObjectApplicationKey);
				}
			} else {
				// A missing list is created. If appKey is null, JSONObject.put throws before the
				// list is touched, and the catch below tells the callback.
				if (BuiltAppConstants.subscribeCallbacks == null) {
					BuiltAppConstants.subscribeCallbacks = new JSONArray();
				}
				jsonObjectApplicationKey = new JSONObject();
				arrayCallBacks.put((BuiltOnEventCallback)callback);
				jsonObjectnameSpace.put(nameSpace, arrayCallBacks);
				jsonObjectUid.put(uid, jsonObjectnameSpace);
				arrayUid.put(jsonObjectUid);
				jsonObjectApplicationKey.put(appKey, arrayUid);
				BuiltAppConstants.subscribeCallbacks.put(jsonObjectApplicationKey);
			}
		} catch (Exception e) {
			// Any failure while building the registry leaves the callback not stored, and the
			// callback is told.
			RawAppUtils.showLog(TAG, "---------------------------" + e.toString());
			BuiltError error = new BuiltError();
			error.setErrorMessage(e.toString());
			if (callback != null) {
				callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
			}
		}
	}
	
	/**
	 * <p>
	 * From subscribeCallbacks some uid is remove as per unsubscribe request. This method update subscribeCallbacks list and remove requested uid and its callback.
	 * </p>
	 * 
	 * @param builtApplicationObj
	 *            Pass the BuiltApplication object from where you want to disconnect socket otherwise null.
	 * @param uid
	 *            uid
	 * @param namespace
	 *            Namespace
	 * @param isChannelRemove
	 *            isChannelRemove
	 */
	private void removeUnsubscribeCallback(BuiltApplication builtApplicationObj, String uid, String namespace, boolean isChannelRemove) {
		// Starts empty; only entries that survive the filtering below are copied into it.
		JSONArray arrayUid_temp = new JSONArray();
		JSONArray arrayUid = null;
		JSONObject jsonObjectUid = null, jsonObjectNameSpace = null, jsonObjectApplicationKey = null;
		boolean isRemove = false;
		String appKey = null;
		if (builtApplicationObj.headerGroup_local != null && builtApplicationObj.headerGroup_local.containsKey("application_api_key")) {
			appKey = (String)builtApplicationObj.headerGroup_local.get("application_api_key");
		}
		try {
			if (appKey != null && BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0) {
				for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
					jsonObjectApplicationKey = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);
					if (jsonObjectApplicationKey != null && jsonObjectApplicationKey.has(appKey)) {
						arrayUid = jsonObjectApplicationKey.optJSONArray(appKey);
					} else {
						arrayUid = null;
					}
					if (arrayUid != null) {
						for (int l = 0; l < arrayUid.length(); l++) {
							jsonObjectUid = arrayUid.optJSONObject(l);
							isRemove = jsonObjectUid != null && jsonObjectUid.has(uid);
							if (isRemove) {
								jsonObjectNameSpace = jsonObjectUid.optJSONObject(uid);
								isRemove = jsonObjectNameSpace != null && jsonObjectNameSpace.has(namespace);
								if (isRemove) {
									// When isChannelRemove is false a matching uid entry is
									// neither edited nor copied to arrayUid_temp, so the whole uid
									// entry is dropped from the list.
									if (isChannelRemove) {
										jsonObjectNameSpace.remove(namespace);
										arrayUid_temp.put(jsonObjectUid);
									}
								}
							} else {
								// Entries for other uids, including null ones, are kept as they
								// were.
								arrayUid_temp.put(arrayUid.optJSONObject(l));
							}
						}
						// The rebuilt array replaces the old one under the same application key.
						// It is shared across iterations of the outer loop, so a second entry with
						// this key gets the entries of both.
						jsonObjectApplicationKey.put(appKey, arrayUid_temp);
					}
				}
			}
		} catch (Exception e) {
			RawAppUtils.showLog(TAG, "---------------------------" + e.toString());
		}
	}
	
	/**
	 * <p>
	 * Check the error as per response.
	 * </p>
	 * 
	 * @param jsonObj
	 *            object
	 * @return BuiltError
	 */
	private BuiltError checkError(JSONObject jsonObj) {
		try {
			BuiltError error = null;
			JSONObject bodyJson;
			if (jsonObj.has("statusCode")) {
				int statusCode = jsonObj.optInt("statusCode");
				// Only 200, 201 and 202 count as success; any other status is turned into an error
				// built from the "body" field.
				if (!(statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_OK)) {
					bodyJson = jsonObj.optJSONObject("body");
					error = Built.generateBuiltError(bodyJson);
				}
			} else if (jsonObj.has("error_code")) {
				error = Built.generateBuiltError(jsonObj);
			}
			return error;
		} catch (Exception e) {
			RawAppUtils.showLog(TAG, "------------------------------BuiltSubscribeBackgroundTask");
			return null;
		}
	}
	
	/**
	 * <p>
	 * Send Error to user.
	 * </p>
	 * 
	 * @param callbackObject
	 *            callback.
	 */
	private void sendErrorToUser(ResultCallBack callbackObject) {
		BuiltError error = new BuiltError();
		error.setErrorCode(408);
		error.setErrorMessage("Network not available.");
		if (callbackObject != null) {
			callbackObject.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
		}
	}

	/**
	 *<p>
	 * Process the presence request and create operation.
	 *</p>
	 * @param builtPresenceObj  Pass the BuiltPresence object from where you want to open
	 *            socket otherwise null.
	 * @param builtApplicationObj  Pass the BuiltApplication object from where you want to open
	 *            socket otherwise null.
	 * @param eventName
	 *            presence API name
	 * @param jsonObject
	 *            Request json
	 * @param callback
	 *            ResultCallBack.
	 */
	private void sendPresenceRequest(final BuiltPresence builtPresenceObj, final BuiltApplication builtApplicationObj, final String eventName,
									JSONObject jsonObject, final ResultCallBack callback) {
		try {
			final Ack acknowledgement = new Ack() {
				@Override
				public void call(Object... args) {
					JSONObject responseJson = null;
					// A presence-access request acknowledged with no arguments counts as success
					// for a BuiltResultCallBack. A null args would throw in the loop below.
					if(args != null && args.length == 0) {
						if (eventName.equalsIgnoreCase("requestPresenceAccess")) {
							if (callback != null && callback instanceof BuiltResultCallBack) {
								((BuiltResultCallBack) callback).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
								return;
							}
						}
					}
					for (final Object object : args) {
						if (object != null && object instanceof JSONObject) {
							responseJson = ((JSONObject) object);
							// The error code is read from the "_type" field of the errors object,
							// and the message from the top level of the response.
							if (responseJson.has("errors")) {
								JSONObject errorJsonObject = responseJson.optJSONObject("errors");
								HashMap<String, Object> errors = new HashMap<String, Object>();
								errors.put("errors", errorJsonObject.opt("errors"));
								BuiltError error = new BuiltError();
								error.setErrorCode(errorJsonObject.optInt("_type"));
								error.setErrorMessage(responseJson.optString("error_message"));
								error.setErrors(errors);
								error.setResponseType(BuiltError.BuiltResponseType.NETWORK);
								if (callback != null) {
									callback.onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, error);
								}
							} else {
								// The passed presence object is filled in place before the
								// callback receives it.
								createBuiltPresence(builtPresenceObj, responseJson);
								if (callback != null && callback instanceof BuiltOnEventCallback) {
									((BuiltOnEventCallback) callback).onRequestFinish(builtPresenceObj);
								} else if (callback != null && callback instanceof BuiltResultCallBack) {
									((BuiltResultCallBack) callback).onRequestFinish(BuiltConstant.BuiltResponseType.NETWORK);
								}
							}
						}
					}
				}
			};

			// Only isSocketEnabled is checked here; a null socket throws and is caught below, where
			// the callback is told. The acknowledgement is posted to the main looper so callbacks
			// run on the UI thread.
			if (builtApplicationObj.isSocketEnabled) {
				builtApplicationObj.socket.emit(eventName, jsonObject, new Ack() {
					@Override
					public void call(final Object... args) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								acknowledgement.call(args);
							}
						});
					}
				});
			}
		} catch (Exception e1) {
			RawAppUtils.showLog(TAG, e1.toString());
			RawAppUtils.errorLog(TAG, e1.toString());
			BuiltError error = new BuiltError();
			error.setErrorMessage("Please enable realtime.");
			error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
			if (callback != null) {
				callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
			}
		}
	}
	
	/**
	 * <p>
	 * Add values to BuiltPresenceModel to Presence.
	 * </p>
	 * 
	 * @param builtPresenceObj
	 *            presence object to fill.
	 * @param responseJson
	 *            requested or get presence json.
	 */
	private BuiltPresence createBuiltPresence(BuiltPresence builtPresenceObj, JSONObject responseJson) {
		BuiltPresenceModel builtPresenceModel = new BuiltPresenceModel(responseJson, false);
		builtPresenceObj.isOnline = builtPresenceModel.onlineORoffline;
		builtPresenceObj.lastSeenCalendar = builtPresenceModel.lastSeenCalendar;
		builtPresenceObj.isEnable = builtPresenceModel.isEnable;
		builtPresenceObj.userUid = builtPresenceModel.userUid;
		builtPresenceObj.jsonObject = builtPresenceModel.presenceJson;

		return builtPresenceObj;
	}
}
