/*
 * Builds the built-in allowlist of phone, messaging, contacts and payment apps as AllowedAppInfo
 * values.
 */
package com.dortera.pixelpay.shared.model

/**
 * Returns a new list on every call, with each entry's category set explicitly rather than using
 * the default.
 */
fun defaultAllowedApps(): List<AllowedAppInfo> = listOf(
    AllowedAppInfo(name = "Phone", packageName = "com.android.dialer", category = "phone"),
    AllowedAppInfo(name = "Messages", packageName = "com.google.android.apps.messaging", category = "messages"),
    AllowedAppInfo(name = "Contacts", packageName = "com.android.contacts", category = "contacts"),
    AllowedAppInfo(name = "bKash", packageName = "com.bKash.customerapp", category = "payment"),
    AllowedAppInfo(name = "Nagad", packageName = "com.konasl.nagad", category = "payment"),
)
