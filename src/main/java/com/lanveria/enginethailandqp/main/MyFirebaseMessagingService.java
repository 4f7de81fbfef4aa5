/*
 * Registers a Firebase messaging service that keeps all default behaviour, adding no overrides.
 */
package com.lanveria.enginethailandqp.main;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
