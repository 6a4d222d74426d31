/*
 * Holds the shop-wide settings for kotlinx.serialization; every field has a default, so input that
 * leaves a field out still decodes.
 */
package com.dortera.pixelpay.shared.model

import kotlinx.serialization.Serializable

/**
 * Each instance built without allowedApps gets the result of a fresh defaultAllowedApps() call.
 */
@Serializable
data class ShopSettings(
    val shopName: String = "Pixel Pay Shop",
    val supportNumber: String = "",
    val defaultLockMessage: String = "কিস্তির টাকা বাকি থাকায় ডিভাইসটি লক করা হয়েছে। পেমেন্ট সম্পূর্ণ হলে ডিভাইস আনলক হবে।",
    val allowedApps: List<AllowedAppInfo> = defaultAllowedApps()
)
