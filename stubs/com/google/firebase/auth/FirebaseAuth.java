/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase is not served by the Maven
 * registry). Only the type is here: PreferencesManager declares a field of it and never calls it.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
}
