package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's message, handed to FirebaseMessagingService's
 * onMessageReceived. The app reads none of its contents, so it holds none.
 */
public class RemoteMessage {
}
