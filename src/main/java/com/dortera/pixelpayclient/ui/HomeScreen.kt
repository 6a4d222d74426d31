/*
 * Renders the client's home screen, with a violet summary header, a four-tab bottom bar and a
 * scrolling list whose rows change with the chosen tab. All data comes read-only from a
 * ClientLocalState, and every change is sent back through the callback parameters: refresh, shop
 * config save, PIN check, service unlock and device-owner removal. Local Compose state tracks the
 * tab, the paid/unpaid segment, the week offset and whether the shop dialog is open. The private
 * row cards at the end turn one installment, payment or shop contact into a uniform card with an
 * icon badge.
 */
package com.dortera.pixelpayclient.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortera.pixelpay.shared.model.EmiInstallment
import com.dortera.pixelpay.shared.model.PaymentRecord
import com.dortera.pixelpay.shared.theme.BottomNavItem
import com.dortera.pixelpay.shared.theme.PixelPayBottomBar
import com.dortera.pixelpay.shared.theme.PixelPayColors
import com.dortera.pixelpay.shared.theme.VioletGradientHeader
import com.dortera.pixelpay.shared.theme.WhiteRoundedCard
import com.dortera.pixelpay.shared.util.Formatters
import com.dortera.pixelpayclient.data.ClientLocalState

import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Recomposes whenever state changes; the callbacks are only forwarded to the dialog and helper
 * items, never called here directly, except onRefresh, which headerContent and refreshItem launch
 * in scope through a wrapper that sets isRefreshing.
 */
@Composable
fun ClientHomeScreen(
    state: ClientLocalState,
    isDeviceOwner: Boolean,
    onRefresh: suspend () -> Unit,
    onSaveShopConfig: (serverUrl: String, shopPin: String?) -> Unit,
    verifyShopPin: (String) -> Boolean,
    onServiceUnlock: () -> Unit,
    onRemoveDeviceOwner: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds a route key that must match a BottomNavItem key and a branch of the when below; any
    // other value leaves the list with no tab content.
    var selectedBottomTab by remember { mutableStateOf("home") }
    // One segment index serves both the home and emi tabs, so a choice made on one tab still
    // applies after switching to the other.
    var selectedSegment by remember { mutableIntStateOf(0) }
    var isRefreshing by remember { mutableStateOf(false) }
    // The helpers launch this wrapper, so isRefreshing is true while onRefresh runs.
    val refresh: suspend () -> Unit = {
        isRefreshing = true
        try { onRefresh() } finally { isRefreshing = false }
    }
    var showShopDialog by remember { mutableStateOf(false) }
    // Offsets are added to the anchor date in days; dateHeaderItem receives a setter, so it
    // decides how far each step moves.
    var weekOffsetDays by remember { mutableIntStateOf(0) }

    // The dialog opens from two places, a long press on the header and the account item, and it
    // closes only through onDismiss.
    if (showShopDialog) {
        HiddenShopConfigDialog(
            initialServerUrl = state.serverUrl,
            hasExistingPin = state.hasShopPin,
            verifyPin = verifyShopPin,
            onSaveConfig = onSaveShopConfig,
            onServiceUnlock = onServiceUnlock,
            onRemoveDeviceOwner = onRemoveDeviceOwner,
            onDismiss = { showShopDialog = false }
        )
    }
    // The first string of each item is the route key compared against selectedBottomTab.
    val navItems = listOf(
        BottomNavItem("home", "Home", Icons.Rounded.Home),
        BottomNavItem("emi", "কিস্তি", Icons.Rounded.CalendarMonth),
        BottomNavItem("payments", "পেমেন্ট", Icons.Rounded.Payments),
        BottomNavItem("account", "Account", Icons.Rounded.AccountCircle)
    )

    // Recomputed only when the installment list or the segment changes. With statuses overdue,
    // partial and paid, segment 0 keeps overdue and partial, segment 1 keeps paid, and any other
    // index keeps all three; the comparison is exact, so a status differing from "paid" in case
    // counts as unpaid.
    val filteredInstallments = remember(state.installments, selectedSegment) {
        when (selectedSegment) {
            0 -> state.installments.filter { it.status != "paid" }
            1 -> state.installments.filter { it.status == "paid" }
            else -> state.installments
        }
    }

    // When the stored due date is missing or does not parse, the calendar anchors on today
    // instead.
    val dueDate = Formatters.parseDateOrNull(state.dueDate)
    // A due date D with weekOffsetDays of 7 anchors the calendar at D plus seven days; a negative
    // offset moves it earlier.
    val calendarAnchorDate = (dueDate ?: LocalDate.now()).plusDays(weekOffsetDays.toLong())

    // Only the bottom inset is applied so the list clears the bottom bar, while the header draws
    // from the top edge.
    Scaffold(
        bottomBar = {
            PixelPayBottomBar(navItems, selectedBottomTab) { selectedBottomTab = it }
        },
        containerColor = PixelPayColors.BackgroundLavender
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(bottom = padding.calculateBottomPadding())
        ) {
            // Segment tabs appear only on home and emi; other tabs pass an empty list, but
            // selectedSegment keeps its value.
            val segmentLabels = when (selectedBottomTab) {
                "home", "emi" -> listOf("বকেয়া", "পরিশোধ", "সব")
                else -> emptyList()
            }
            // The header always shows the formatted total due, and its status label reads "Service
            // Mode" only while isServiceUnlocked is true.
            VioletGradientHeader(
                headerTitle = "মোট বকেয়া / Total due",
                headerValue = Formatters.formatTaka(state.dueAmount),
                tabLabels = segmentLabels,
                selectedTab = selectedSegment,
                onTabSelected = { selectedSegment = it },
                shopName = state.shopName,
                statusLabel = if (state.isServiceUnlocked) "Service Mode" else "Active",
                onHeaderLongPress = { showShopDialog = true }
            ) {
                // isRefreshing is passed so the header can reflect a refresh in progress.
                headerContent(scope, refresh, isRefreshing)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // A sync error row comes first on every tab, above the tab's own content.
                if (state.lastSyncError != null) {
                    item {
                        lastSyncErrorItem(state)
                    }
                }
                when (selectedBottomTab) {
                    "home" -> {
                        item {
                            dateHeaderItem(calendarAnchorDate, dueDate, { weekOffsetDays = it })
                        }

                        // Shown when the raw due date string is non-null, even if it failed to
                        // parse above.
                        if (state.dueDate != null) {
                            item {
                                refreshItem(scope, refresh, state, refreshing = isRefreshing)
                            }
                        }
                        item {
                            homeFooterItem()
                        }
                        if (filteredInstallments.isEmpty()) {
                            item {
                                noInstallmentsItem(state)
                            }
                        } else {
                            // The home tab previews at most four installments from the filtered
                            // list; the emi tab shows them all.
                            items(filteredInstallments.take(4)) { inst ->
                                InstallmentRowCard(inst)
                            }
                        }
                        // A blank support number hides the contact row entirely.
                        if (state.supportNumber.isNotBlank()) {
                            item {
                                supportItem(state, context)
                            }
                        }
                    }

                    "emi" -> {
                        if (filteredInstallments.isEmpty()) {
                            item { emptyEmiItem() }
                        } else {
                            items(filteredInstallments) { InstallmentRowCard(it) }
                        }
                    }

                    "payments" -> {
                        if (state.payments.isEmpty()) {
                            item { emptyPaymentsItem() }
                        } else {
                            // Payments ignore the segment and are listed exactly as stored.
                            items(state.payments) { PaymentRowCard(it) }
                        }
                    }

                    "account" -> {
                        // The account item gets the same dialog opener as the header long press,
                        // plus the device-owner flag.
                        item { accountItem(state, { showShopDialog = true }, isDeviceOwner) }
                        if (state.supportNumber.isNotBlank()) {
                            item {
                                supportItem(state, context)
                            }
                        }
                        item { accountFooterItem() }
                    }
                }
            }
        }
    }
}

/**
 * The style is chosen by status string, with overdue, partial and paid each getting their own
 * colours, label and icon; every other status, including unknown ones, falls through to the violet
 * upcoming style.
 */
@Composable
private fun InstallmentRowCard(inst: EmiInstallment) {
    val style = when (inst.status) {
        "overdue" -> InstallmentRowStyle(
            PixelPayColors.DangerSoft, PixelPayColors.DangerRed, "বকেয়া মেয়াদোত্তীর্ণ", Icons.Rounded.Warning
        )
        "partial" -> InstallmentRowStyle(
            PixelPayColors.WarningSoft, PixelPayColors.WarningAmber, "আংশিক পরিশোধ", Icons.Rounded.Schedule
        )
        "paid" -> InstallmentRowStyle(
            PixelPayColors.SuccessSoft, PixelPayColors.SuccessGreen, "পরিশোধিত",
            Icons.Rounded.CheckCircle
        )
        else -> InstallmentRowStyle(
            PixelPayColors.VioletSoft, PixelPayColors.VioletPrimary, "আসন্ন কিস্তি", Icons.Rounded.Schedule
        )
    }
    WhiteRoundedCard {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 44 dp badge with 14 dp rounded corners, the same shape used by the payment and
            // contact cards.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(style.bg),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the icon as decorative, so screen readers skip
                // it.
                Icon(style.icon, null, tint = style.tint)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text column take the remaining width and pushes the amount to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text("কিস্তি #${inst.number}", color = PixelPayColors.TextPrimary, fontWeight = FontWeight.Bold)
                Text(
                    "${Formatters.formatShortDate(inst.dueDate)} • ${style.statusBn}",
                    color = PixelPayColors.TextMuted,
                    fontSize = 12.sp
                )
            }
            // Paid rows show the full amount in green, while other rows show what remains; an
            // amount of 5000 with 2000 paid shows 3000.
            Text(
                if (inst.status == "paid") Formatters.formatTaka(inst.amount) else Formatters.formatTaka(inst.amount - inst.paidAmount),
                color = if (inst.status == "paid") PixelPayColors.SuccessGreen else PixelPayColors.TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * Shows one payment record with its method, date, optional note and amount, all in the success
 * colours.
 */
@Composable
private fun PaymentRowCard(pay: PaymentRecord) {
    WhiteRoundedCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(PixelPayColors.SuccessSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.ReceiptLong, null, tint = PixelPayColors.SuccessGreen)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${pay.method} পেমেন্ট", color = PixelPayColors.TextPrimary, fontWeight = FontWeight.Bold)
                Text(
                    Formatters.formatShortDate(pay.date) + if (pay.note.isNotBlank()) " • ${pay.note}" else "",
                    color = PixelPayColors.TextMuted,
                    fontSize = 12.sp
                )
            }
            Text(
                Formatters.formatTaka(pay.amount),
                color = PixelPayColors.SuccessGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * The whole card is clickable through WhiteRoundedCard's onClick, so the trailing call label is
 * text only and has no handler of its own.
 */
@Composable
private fun ShopContactCard(shopName: String, supportNumber: String, onCall: () -> Unit) {
    WhiteRoundedCard(onClick = onCall) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(PixelPayColors.InfoSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Call, null, tint = PixelPayColors.InfoBlue)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(shopName, color = PixelPayColors.TextPrimary, fontWeight = FontWeight.Bold)
                Text("শপ সাপোর্ট: $supportNumber", color = PixelPayColors.TextMuted, fontSize = 12.sp)
            }
            Text(
                "কল করুন",
                color = PixelPayColors.VioletPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** The header's refresh action: onRefresh launched in scope, a spinner while a refresh runs. */
@Composable
private fun headerContent(scope: CoroutineScope, onRefresh: suspend () -> Unit, isRefreshing: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        RefreshAction(scope, onRefresh, isRefreshing, Color.White, "Refresh")
    }
}

/** A spinner while a refresh runs, else a button that launches onRefresh in scope. */
@Composable
private fun RefreshAction(scope: CoroutineScope, onRefresh: suspend () -> Unit, refreshing: Boolean, tint: Color, description: String) {
    if (refreshing) {
        CircularProgressIndicator(Modifier.size(24.dp), color = tint, strokeWidth = 2.dp)
    } else {
        IconButton(onClick = { scope.launch { onRefresh() } }) {
            Icon(Icons.Rounded.Refresh, contentDescription = description, tint = tint)
        }
    }
}

@Composable
private fun lastSyncErrorItem(state: ClientLocalState) {
    WhiteRoundedCard {
        Text("সিঙ্ক ব্যর্থ হয়েছে", color = PixelPayColors.DangerRed, fontWeight = FontWeight.Bold)
        Text(state.lastSyncError.orEmpty(), color = PixelPayColors.TextMuted, fontSize = 12.sp)
    }
}

/**
 * A one-week strip starting at the anchor date; the steps move the offset from the base date (the
 * due date, or today) by seven days. The due date stands out in violet.
 */
@Composable
private fun dateHeaderItem(anchor: LocalDate, dueDate: LocalDate?, setWeekOffset: (Int) -> Unit) {
    val offset = ChronoUnit.DAYS.between(dueDate ?: LocalDate.now(), anchor).toInt()
    WhiteRoundedCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { setWeekOffset(offset - 7) }) {
                Icon(Icons.Rounded.ChevronLeft, contentDescription = "Previous week", tint = PixelPayColors.VioletPrimary)
            }
            Text(
                "${Formatters.formatShortDate(anchor.toString())} – ${Formatters.formatShortDate(anchor.plusDays(6).toString())}",
                Modifier.weight(1f),
                color = PixelPayColors.TextPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            IconButton(onClick = { setWeekOffset(offset + 7) }) {
                Icon(Icons.Rounded.ChevronRight, contentDescription = "Next week", tint = PixelPayColors.VioletPrimary)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            (0L until 7L).map { anchor.plusDays(it) }.forEach { day ->
                val isDue = day == dueDate
                Column(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isDue) PixelPayColors.VioletPrimary else PixelPayColors.BackgroundLavender)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val color = if (isDue) Color.White else PixelPayColors.TextPrimary
                    Text(day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH), color = color, fontSize = 11.sp)
                    Text(day.dayOfMonth.toString(), color = color, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** The next due date with a refresh action. */
@Composable
private fun refreshItem(scope: CoroutineScope, onRefresh: suspend () -> Unit, state: ClientLocalState, refreshing: Boolean) {
    WhiteRoundedCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("পরবর্তী কিস্তির তারিখ", color = PixelPayColors.TextMuted, fontSize = 12.sp)
                Text(Formatters.formatShortDate(state.dueDate), color = PixelPayColors.TextPrimary, fontWeight = FontWeight.Bold)
            }
            RefreshAction(scope, onRefresh, refreshing, PixelPayColors.VioletPrimary, "Refresh status")
        }
    }
}

@Composable
private fun homeFooterItem() {
    Text("কিস্তির তালিকা", color = PixelPayColors.TextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun noInstallmentsItem(state: ClientLocalState) {
    emptyNote(if (state.installments.isEmpty()) "এখনও কোনো কিস্তি নেই" else "এই তালিকায় কোনো কিস্তি নেই")
}

@Composable
private fun emptyEmiItem() = emptyNote("এই তালিকায় কোনো কিস্তি নেই")

@Composable
private fun emptyPaymentsItem() = emptyNote("এখনও কোনো পেমেন্ট হয়নি")

@Composable
private fun emptyNote(text: String) {
    WhiteRoundedCard { Text(text, color = PixelPayColors.TextMuted, fontSize = 13.sp) }
}

/** The shop contact card; a tap opens the dialer with the support number. */
@Composable
private fun supportItem(state: ClientLocalState, context: Context) {
    ShopContactCard(state.shopName, state.supportNumber) {
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:${state.supportNumber}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** The customer's identity card; its logo's five-second press opens the shop settings. */
@Composable
private fun accountItem(state: ClientLocalState, openShopSettings: () -> Unit, isDeviceOwner: Boolean) {
    val showShopDialog = remember { mutableStateOf(false) }
    if (showShopDialog.value) {
        LaunchedEffect(Unit) {
            showShopDialog.value = false
            openShopSettings()
        }
    }
    WhiteRoundedCard { ClientHomeScreenCard(state, showShopDialog, isDeviceOwner) }
}

@Composable
private fun accountFooterItem() {
    val context = LocalContext.current
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    Text(
        "Pixel Pay Client • v$version",
        Modifier.fillMaxWidth().padding(top = 8.dp),
        color = PixelPayColors.TextMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
