/*
 * Shows a full-screen lock UI for a device held back by an unpaid balance. The screen is built
 * from a ClientLocalState snapshot plus one caller-supplied callback for each action.
 * LockScreenContent keeps only transient UI state: whether a refresh is running, the last network
 * error, dialog visibility and the clock text. It composes a header, an explanation card, action
 * cards and a grid of allowed apps, using LockActionCard and AllowedAppTile for rows and tiles.
 * None of the three composables does I/O itself; they only call the passed lambdas.
 */
package com.dortera.pixelpayclient.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Emergency
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortera.pixelpay.shared.model.AllowedAppInfo
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpay.shared.theme.PixelPayColors
import com.dortera.pixelpay.shared.theme.PixelPayTheme
import com.dortera.pixelpay.shared.theme.PrimaryVioletButton
import com.dortera.pixelpay.shared.theme.WhiteRoundedCard
import com.dortera.pixelpay.shared.util.Formatters
import com.dortera.pixelpayclient.PixelPayClientApp
import com.dortera.pixelpayclient.data.ClientLocalState
import com.dortera.pixelpayclient.service.LockMonitorService

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The lock screen activity: shows LockScreenContent from the repository's state, enters lock-task
 * mode when device owner, and ignores Back. It leaves for MainActivity once the device is no
 * longer effectively locked after a refresh or a service unlock.
 */
class LockActivity : ComponentActivity() {
    private val app: PixelPayClientApp get() = applicationContext as PixelPayClientApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = Unit
        })
        if (app.deviceOwnerManager.isDeviceOwner()) startLockTask()
        setContent {
            PixelPayTheme {
                val state by app.repository.state.collectAsState()
                LockScreenContent(
                    state = state,
                    onRefreshStatus = {
                        app.repository.refreshStatus(true).also { if (it is NetworkResult.Success) leaveIfUnlocked() }
                    },
                    onOpenMobileData = { open(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)) },
                    onLaunchAllowedApp = { pkg -> packageManager.getLaunchIntentForPackage(pkg)?.let { open(it) } },
                    onCallSupport = { number -> open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) },
                    onEmergencyCall = { open(Intent(ACTION_EMERGENCY_DIAL)) },
                    onSaveShopConfig = { url, pin -> app.repository.saveShopConfig(url, pin) },
                    verifyShopPin = { pin -> app.repository.verifyShopPin(pin) },
                    onServiceUnlock = {
                        app.repository.setServiceUnlockMinutes(30)
                        leaveIfUnlocked()
                    },
                    onRemoveDeviceOwner = { app.deviceOwnerManager.removeDeviceOwner() }
                )
            }
        }
    }

    override fun onDestroy() {
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }
    }

    private fun leaveIfUnlocked() {
        if (app.repository.isEffectivelyLocked()) return
        app.deviceOwnerManager.clearLockRestrictions()
        LockMonitorService.stop(this)
        if (app.deviceOwnerManager.isDeviceOwner()) stopLockTask()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        private const val ACTION_EMERGENCY_DIAL = "com.android.phone.EmergencyDialer.DIAL"
        private var current: WeakReference<LockActivity>? = null

        val isRunning: Boolean get() = current?.get()?.isFinishing == false

        fun launch(context: android.content.Context) {
            context.startActivity(
                Intent(context, LockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        fun notifyUnlockedIfRunning() {
            current?.get()?.finish()
        }
    }
}

/**
 * Lays out the lock screen and routes each tap to a callback. It never changes the state it is
 * given, so the shown data changes only when the caller recomposes it with a new state.
 * onRefreshStatus is awaited inside a coroutine, and only a NetworkResult.Error result affects
 * this screen, by showing its message in the error card. verifyShopPin, onSaveShopConfig,
 * onServiceUnlock and onRemoveDeviceOwner are not used here; they are handed straight to
 * HiddenShopConfigDialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LockScreenContent(
    state: ClientLocalState,
    onRefreshStatus: suspend () -> NetworkResult<*>,
    onOpenMobileData: () -> Unit,
    onLaunchAllowedApp: (String) -> Unit,
    onCallSupport: (String) -> Unit,
    onEmergencyCall: () -> Unit,
    onSaveShopConfig: (String, String?) -> Unit,
    verifyShopPin: (String) -> Boolean,
    onServiceUnlock: () -> Unit,
    onRemoveDeviceOwner: () -> Unit
) {
    // The scope is bound to this composition, so a refresh still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Set true while a status request runs. Both refresh buttons check it first, so repeated taps
    // start at most one request at a time.
    var refreshing by remember { mutableStateOf(false) }
    // Holds the message of the last failed refresh, and null hides the error card. It is cleared
    // at the start of each refresh and set again only if that refresh fails.
    var networkError by remember { mutableStateOf<String?>(null) }
    var showShopPinDialog by remember { mutableStateOf(false) }
    // Starts empty, so the first frame shows a blank clock line until the effect below formats the
    // time.
    var currentDateTime by remember { mutableStateOf("") }

    // Refresh the date/time text every 15 seconds
    LaunchedEffect(Unit) {
        // The pattern gives the full weekday name, a two-digit day, the short month name and the
        // four-digit year, then 12-hour time with an AM/PM marker. Locale.ENGLISH keeps the names
        // and the marker in English whatever the device language is, and the formatter is built
        // once and reused on every tick.
        val sdf = SimpleDateFormat("EEEE, dd MMM yyyy • hh:mm a", Locale.ENGLISH)
        // The loop runs until the effect is cancelled when the composable leaves composition. With
        // the 15-second delay, the shown minute can lag the real one by up to 15 seconds.
        while (true) {
            currentDateTime = sdf.format(Date())
            delay(15000L)
        }
    }

    // The dialog is composed alongside the screen while the flag is true and removed once its
    // onDismiss clears the flag.
    if (showShopPinDialog) {
        HiddenShopConfigDialog(
            initialServerUrl = state.serverUrl,
            hasExistingPin = state.hasShopPin,
            verifyPin = verifyShopPin,
            onSaveConfig = onSaveShopConfig,
            onServiceUnlock = onServiceUnlock,
            onRemoveDeviceOwner = onRemoveDeviceOwner,
            onDismiss = { showShopPinDialog = false }
        )
    }

    // The whole screen scrolls as one column, so every card stays reachable on short displays.
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PixelPayColors.BackgroundLavender)
            .verticalScroll(scrollState)
    ) {
        // ── Header Section ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 10.dp, shape = RoundedCornerShape(bottomEnd = 28.dp, bottomStart = 28.dp))
                .clip(RoundedCornerShape(bottomEnd = 28.dp, bottomStart = 28.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(PixelPayColors.VioletPrimary, PixelPayColors.VioletLight)
                    )
                )
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // In the enclosing header, shadow comes before clip, so the shadow is drawn outside
            // the rounded bottom corners instead of being cut off. statusBarsPadding comes after
            // the gradient background, so the gradient extends under the status bar while the text
            // is inset below it.
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Shop indicator; a five-second long press opens the hidden shop config dialog
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .fiveSecondLongPress {
                            // This only raises the flag; any PIN check happens inside
                            // HiddenShopConfigDialog through verifyShopPin. The padding is applied
                            // after the gesture modifier, so the padded area around the icon and
                            // the shop name also receives the press.
                            showShopPinDialog = true
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Lock,
                            contentDescription = "Lock Icon",
                            tint = PixelPayColors.VioletPrimary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = state.shopName,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // "Device locked" title
                Text(
                    text = "Device locked",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(modifier = Modifier.height(6.dp))

                // Customer total due
                if (state.dueAmount > 0.0) {
                    // The amount line appears only when dueAmount is above zero. A zero or
                    // negative amount hides it, and the due-date pill or clock then follows the
                    // title directly.
                    Text(
                        text = Formatters.formatTaka(state.dueAmount),
                        color = Color.White,
                        style = MaterialTheme.typography.displayLarge
                    )
                }

                // A null or blank dueDate skips both the spacer and the pill, so
                // Formatters.formatShortDate is only ever given a non-blank value.
                if (!state.dueDate.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.22f))
                            .padding(horizontal = 14.dp, vertical = 5.dp)
                    ) {
                        // The Bengali label and the formatted due date are joined into one string,
                        // so they wrap together inside the pill.
                        Text(
                            text = "নির্ধারিত তারিখ: " + Formatters.formatShortDate(state.dueDate),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Date and time
                Text(
                    text = currentDateTime,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp
                )
            }
        }

        // ── Main Lock Body cards item list ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The fixed Bengali explanation is always shown; the server-provided message follows
            // it only when that message is not blank.
            WhiteRoundedCard {
                Text(
                    text = "কিস্তির টাকা বাকি থাকায় ডিভাইসটি লক করা হয়েছে। পেমেন্ট সম্পূর্ণ হলে ডিভাইস আনলক হবে।",
                    color = PixelPayColors.TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // A blank message also skips the spacer, so the card gets no trailing gap.
                if (state.message.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(PixelPayColors.VioletSoft)
                            .padding(12.dp)
                    ) {
                        Text(
                            text = state.message,
                            color = PixelPayColors.VioletDeep,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Error notice box if any network issue occurred
            if (networkError != null) {
                // Shown only after a refresh has failed. It disappears as soon as a new refresh
                // starts, because networkError is cleared before the request.
                WhiteRoundedCard {
                    Text(
                        text = "Network connection failed",
                        color = PixelPayColors.DangerRed,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The !! holds because this branch is entered only when networkError was
                    // non-null in the same composition.
                    Text(
                        text = networkError!!,
                        color = PixelPayColors.TextMuted,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    PrimaryVioletButton(
                        text = "Reconnect",
                        onClick = {
                            if (!refreshing) {
                                // This is the same refresh routine as the status card below: check
                                // the flag, clear the old error, await onRefreshStatus, keep only
                                // an Error message, then clear the flag. A change to one copy must
                                // be made to the other.
                                refreshing = true
                                networkError = null
                                scope.launch {
                                    // A non-Error result leaves networkError null and changes
                                    // nothing else here. Any unlock or new data must come from the
                                    // caller recomposing with a new state.
                                    val result = onRefreshStatus()
                                    if (result is NetworkResult.Error) {
                                        networkError = result.message
                                    }
                                    // Reset after the awaited call, so both buttons accept taps
                                    // again and the spinner and busy subtitle revert.
                                    refreshing = false
                                }
                            }
                        }
                    )
                }
            }

            // Refresh device status action
            LockActionCard(
                icon = Icons.Rounded.Refresh,
                iconBackground = PixelPayColors.VioletSoft,
                iconTint = PixelPayColors.VioletPrimary,
                title = "Refresh device status",
                subtitle = if (refreshing) "সার্ভারের সাথে যাচাই করা হচ্ছে..." else "পেমেন্ট সম্পন্ন হলে এখানে ট্যাপ করে আনলক করুন",
                trailingContent = if (refreshing) {
                    { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = PixelPayColors.VioletPrimary) }
                } else null,
                onClick = {
                    if (!refreshing) {
                        // While the flag is set, the subtitle switches to the busy text and a
                        // small spinner is passed as trailingContent. Both revert when the flag is
                        // cleared after the request.
                        refreshing = true
                        networkError = null
                        scope.launch {
                            val result = onRefreshStatus()
                            if (result is NetworkResult.Error) {
                                networkError = result.message
                            }
                            refreshing = false
                        }
                    }
                }
            )

            // Mobile Data settings action
            LockActionCard(
                icon = Icons.Rounded.SignalCellularAlt,
                iconBackground = PixelPayColors.InfoSoft,
                iconTint = PixelPayColors.InfoBlue,
                title = "Mobile Data",
                subtitle = "ইন্টারনেট বা মোবাইল ডাটা সেটিংস খুলুন",
                trailingContent = null,
                onClick = onOpenMobileData
            )

            // Available apps card
            WhiteRoundedCard {
                // The header row of the apps card uses the same icon-square style as the action
                // cards, at a smaller size.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(PixelPayColors.VioletSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Apps,
                            contentDescription = null,
                            tint = PixelPayColors.VioletPrimary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "Available apps",
                        color = PixelPayColors.TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // FlowRow wraps the fixed 88 dp tiles onto as many lines as the width needs. For
                // example, in a row 328 dp wide, three tiles plus two 10 dp gaps take 284 dp; a
                // fourth would need 382 dp, so it moves to the next line.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // An empty allowedApps list leaves the card with only its header. Each tile
                    // passes its app's package name to onLaunchAllowedApp.
                    state.allowedApps.forEach { app ->
                        AllowedAppTile(appInfo = app, onClick = { onLaunchAllowedApp(app.packageName) })
                    }
                }
            }

            // Customer service support details option
            if (state.supportNumber.isNotBlank()) {
                // Shown only when a support number is set. The tap passes that number to
                // onCallSupport, and the subtitle pairs it with the shop name.
                LockActionCard(
                    icon = Icons.Rounded.SupportAgent,
                    iconBackground = PixelPayColors.SuccessSoft,
                    iconTint = PixelPayColors.SuccessGreen,
                    title = "Customer service",
                    subtitle = "${state.shopName} • ${state.supportNumber}",
                    trailingContent = null,
                    onClick = { onCallSupport(state.supportNumber) }
                )
            }

            // Emergency call option
            LockActionCard(
                icon = Icons.Rounded.Emergency,
                iconBackground = PixelPayColors.DangerSoft,
                iconTint = PixelPayColors.DangerRed,
                title = "Emergency call",
                subtitle = "জরুরি প্রয়োজনে কল করুন (সর্বদা সক্রিয়)",
                trailingContent = null,
                onClick = onEmergencyCall
            )

            // Adds extra space below the last (emergency) card, on top of the column's own 16 dp
            // padding.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Draws a tappable card row: a tinted 44 dp icon square, a title and subtitle column, and optional
 * trailing content at the end. The whole card forwards taps to onClick through WhiteRoundedCard,
 * so the title and subtitle cannot be tapped separately.
 */
@Composable
private fun LockActionCard(
    icon: ImageVector,
    iconBackground: Color,
    iconTint: Color,
    title: String,
    subtitle: String,
    trailingContent: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    WhiteRoundedCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(iconBackground),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = iconTint
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the text column all the width left after the icon and spacer. This
            // pushes trailingContent to the right edge and lets long subtitles wrap instead of
            // running under it.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = PixelPayColors.TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = subtitle,
                    color = PixelPayColors.TextMuted,
                    fontSize = 12.sp
                )
            }

            // The 8 dp spacer is added only when trailing content exists, so cards without it keep
            // their text flush to the end.
            if (trailingContent != null) {
                Spacer(modifier = Modifier.width(8.dp))
                trailingContent()
            }
        }
    }
}

/**
 * Draws one allowed-app tile. It picks an icon and colour pair from the app's package name or
 * category, then shows the icon above the app name in a fixed-width clickable column.
 */
@Composable
internal fun AllowedAppTile(appInfo: AllowedAppInfo, onClick: () -> Unit) {
    // Branches are tried in order and the first match wins; the package checks are case-sensitive
    // substring matches. For example, a package containing "dialer" with category "payment" gets
    // the phone icon, because the payment branch is never reached. Anything unmatched falls to the
    // call icon in warning colours.
    val (icon, iconBg, iconTint) = when {
        appInfo.packageName.contains("dialer") || appInfo.category == "phone" -> Triple(
            Icons.Rounded.Phone,
            PixelPayColors.SuccessSoft,
            PixelPayColors.SuccessGreen
        )
        appInfo.packageName.contains("messaging") || appInfo.category == "messages" -> Triple(
            Icons.Rounded.Message,
            PixelPayColors.InfoSoft,
            PixelPayColors.InfoBlue
        )
        appInfo.packageName.contains("contacts") || appInfo.category == "contacts" -> Triple(
            Icons.Rounded.Contacts,
            PixelPayColors.VioletSoft,
            PixelPayColors.VioletPrimary
        )
        appInfo.category == "payment" -> Triple(
            Icons.Rounded.AccountBalanceWallet,
            PixelPayColors.DangerSoft,
            PixelPayColors.DangerRed
        )
        else -> Triple(
            Icons.Rounded.Call,
            PixelPayColors.WarningSoft,
            PixelPayColors.WarningAmber
        )
    }

    // The fixed 88 dp width keeps tiles equal in the FlowRow. clickable comes after clip, so its
    // press indication follows the rounded shape, and before padding, so the padded area is also
    // tappable.
    Column(
        modifier = Modifier
            .width(88.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(PixelPayColors.BackgroundLavender)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(iconBg),
            contentAlignment = Alignment.Center
        ) {
            // The app name doubles as the content description, since the category icon alone does
            // not identify which app it is.
            Icon(
                imageVector = icon,
                contentDescription = appInfo.name,
                tint = iconTint
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Long names are cut to a single line, so every tile keeps the same height within the
        // grid.
        Text(
            text = appInfo.name,
            color = PixelPayColors.TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * LockActionCard's restart lambda: re-runs the card with the captured arguments on the given
 * composer. The card is wrapped in a composable lambda, which compiles to (Composer, Int) -> Unit;
 * the wrapper computes its own changed and default bits, so changed and defaults are not needed.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun lockActivityRestart(
    icon: ImageVector,
    bg: Color,
    tint: Color,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
    onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int
): Any? {
    val card: @Composable () -> Unit = { LockActionCard(icon, bg, tint, title, subtitle, content, onClick) }
    return (card as (Composer, Int) -> Unit)(composer, changedFlags)
}
