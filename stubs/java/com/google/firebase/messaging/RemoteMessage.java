// Stand-in for Firebase Cloud Messaging's RemoteMessage: the app reads nothing from it.
package com.google.firebase.messaging;

public class RemoteMessage {
}
