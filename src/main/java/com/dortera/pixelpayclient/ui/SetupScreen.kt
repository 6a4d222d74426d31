/*
 * Builds the client app's first-run setup screen. The caller supplies the stored ClientLocalState,
 * the device-owner and device-admin flags, and every action as a callback. The screen itself keeps
 * only form input and short-lived UI flags in remembered state. A header with a hidden long-press
 * target opens the shop configuration dialog. Below it, cards show the provisioning status, the
 * device ID with a copy button, and whether a server URL is stored. The registration form checks
 * its input locally, calls the suspend onRegisterDevice in a coroutine, and then either hands
 * control back through onRegisteredSuccess or shows the error message from the result.
 */
package com.dortera.pixelpayclient.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpay.shared.theme.PixelPayColors
import com.dortera.pixelpay.shared.theme.PrimaryVioletButton
import com.dortera.pixelpay.shared.theme.SecondaryWhiteCardButton
import com.dortera.pixelpay.shared.theme.WhiteRoundedCard
import com.dortera.pixelpayclient.data.ClientLocalState
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(
    state: ClientLocalState,
    isDeviceOwner: Boolean,
    isAdminActive: Boolean,
    onRequestDeviceAdmin: () -> Unit,
    onSaveShopConfig: (String, String?) -> Unit,
    verifyShopPin: (String) -> Boolean,
    onServiceUnlock: () -> Unit,
    onRemoveDeviceOwner: () -> Unit,
    onRegisterDevice: suspend (String, String, String, String) -> NetworkResult<*>,
    onRegisteredSuccess: () -> Unit
) {
    // The context is read from the composition so the copy button can reach the clipboard system
    // service.
    val context = LocalContext.current
    // This scope belongs to the composition, so a registration request that is still running is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // These values live in remember, so they survive recomposition but reset when the screen
    // leaves composition and is composed again.
    var showHiddenConfig by remember { mutableStateOf(false) }
    var pairingCode by remember { mutableStateOf("") }
    var customerName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The initial value is computed once. It uses the stored model if that has non-whitespace
    // text, otherwise Build.MODEL, and falls back to a literal if that is null. Because remember
    // has no key, later changes to state.model do not reach this field.
    var model by remember { mutableStateOf(state.model.ifBlank { Build.MODEL ?: "Android Phone" }) }
    var isLoading by remember { mutableStateOf(false) }
    // Null means no error is shown. Each failed check or failed request replaces the message, and
    // a submit that passes the checks clears it.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Only the copy button sets this, and nothing here resets it, so the confirmation stays
    // visible while this remembered state lives.
    var copiedNotice by remember { mutableStateOf(false) }

    // The dialog is composed only while this flag is true. Its last argument clears the flag,
    // which is the only way it closes from here.
    if (showHiddenConfig) {
        // Passes the stored server URL and whether a shop PIN exists, then the PIN check, save,
        // service unlock and owner-removal callbacks unchanged.
        HiddenShopConfigDialog(
            state.serverUrl,
            state.hasShopPin,
            verifyShopPin,
            onSaveShopConfig,
            onServiceUnlock,
            onRemoveDeviceOwner,
            { showHiddenConfig = false }
        )
    }

    // The whole page scrolls vertically, so the form stays reachable when the cards are taller
    // than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PixelPayColors.BackgroundLavender)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Background and clip come before statusBarsPadding, so the gradient fills behind the
        // status bar while the header content is pushed below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            PixelPayColors.VioletPrimary,
                            PixelPayColors.VioletLight
                        )
                    )
                )
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The white logo circle below is the only entry to the hidden shop config.
            // fiveSecondLongPress sets showHiddenConfig, and the dialog appears on the next
            // recomposition.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top logo secret long press zone for hidden shop config
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .fiveSecondLongPress { showHiddenConfig = true },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no click handler of its own; the gesture belongs to the
                    // surrounding 64 dp circle.
                    Icon(
                        imageVector = Icons.Rounded.Lock,
                        contentDescription = "Pixel Pay Logo",
                        modifier = Modifier.size(32.dp),
                        tint = PixelPayColors.VioletPrimary
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Pixel Pay Client Setup",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(modifier = Modifier.height(4.dp))
                // This subtitle is the only on-screen pointer to the long-press gesture on the
                // logo.
                Text(
                    text = "শপ সেটিংস খুলতে উপরের লোগোটি ৫ সেকেন্ড চেপে ধরুন",
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 12.sp
                )
            }
        }

        // The arrangement spaces the body cards 14 dp apart, so the Spacer calls inside each card
        // only set gaps within that card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Permissions / Provisioning Status Card
            WhiteRoundedCard {
                // A single Boolean, isDeviceOwner, chooses the circle background, icon and tint
                // together. Green with a check mark means device owner; amber with a warning means
                // anything less.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(if (isDeviceOwner) PixelPayColors.SuccessSoft else PixelPayColors.WarningSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isDeviceOwner) Icons.Rounded.CheckCircle else Icons.Rounded.Warning,
                            contentDescription = null,
                            tint = if (isDeviceOwner) PixelPayColors.SuccessGreen else PixelPayColors.WarningAmber
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = if (isDeviceOwner) "Device Owner সক্রিয় আছে" else "Device Owner সক্রিয় নয়",
                            color = PixelPayColors.TextPrimary,
                            fontWeight = FontWeight.Bold
                        )
                        // The three cases are checked in priority order. Device owner wins even
                        // when admin is also active, admin without owner gets the
                        // partial-protection message, and neither gets setup instructions.
                        Text(
                            text = if (isDeviceOwner) {
                                "পূর্ণ EMI লক ও Factory Reset সুরক্ষা চালু আছে"
                            } else if (isAdminActive) {
                                "Device Admin চালু আছে, তবে পূর্ণ সুরক্ষার জন্য Device Owner সেট করুন"
                            } else {
                                "QR কোড বা ADB দিয়ে Device Owner সেটআপ করুন"
                            },
                            color = PixelPayColors.TextMuted,
                            fontSize = 12.sp
                        )
                    }
                }

                // The provisioning steps and the ADB command appear only while the app is not
                // device owner. Once the caller passes true, they drop out on recomposition.
                if (!isDeviceOwner) {
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        text = "১. QR পদ্ধতি: নতুন বা রিসেট করা ফোনের Welcome স্ক্রিনে ৬ বার ট্যাপ করে QR স্ক্যানার খুলে দোকানের Provisioning QR স্ক্যান করুন।\n২. ADB পদ্ধতি: ফোনে USB Debugging চালু করে নিচের কমান্ড চালান:",
                        color = PixelPayColors.TextPrimary,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(PixelPayColors.BackgroundLavender)
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The command names this app's package and admin receiver component. It is
                        // shown as monospace text for reading only, with no copy action.
                        Text(
                            text = "adb shell dpm set-device-owner com.dortera.pixelpayclient/.admin.PixelPayDeviceAdminReceiver",
                            color = PixelPayColors.VioletDeep,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // The fallback button shows only when neither device owner nor device admin is
                    // active, so onRequestDeviceAdmin is no longer offered once admin is granted.
                    if (!isAdminActive) {
                        Spacer(modifier = Modifier.height(12.dp))
                        SecondaryWhiteCardButton("Fallback: Device Admin অনুমতি দিন", onRequestDeviceAdmin)
                    }
                }
            }

            // Device ID Display Card
            WhiteRoundedCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the ID column the remaining width, so a long ID wraps
                    // instead of pushing the copy button out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Unique Device ID", color = PixelPayColors.TextMuted, fontSize = 12.sp)
                        Text(
                            text = state.deviceId,
                            color = PixelPayColors.VioletDeep,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    // Puts state.deviceId on the system clipboard as plain text labelled "Device
                    // ID", then turns on the confirmation line below.
                    IconButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", state.deviceId))
                        copiedNotice = true
                    }) {
                        Icon(imageVector = Icons.Rounded.Lock, contentDescription = null)
                    }
                }
                if (copiedNotice) {
                    Text("Device ID কপি হয়েছে", color = PixelPayColors.SuccessGreen, fontSize = 11.sp)
                }

                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon is green or red depending on whether the stored server URL is
                    // non-blank; a URL made only of spaces counts as blank. The text and its
                    // colour beside it use the same test.
                    Icon(
                        imageVector = Icons.Rounded.AdminPanelSettings,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (state.serverUrl.isNotBlank()) PixelPayColors.SuccessGreen else PixelPayColors.DangerRed
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = if (state.serverUrl.isNotBlank()) {
                            "সার্ভার সংযুক্ত আছে (লোগো ৫ সেকেন্ড চেপে পরিবর্তন করুন)"
                        } else {
                            "সার্ভার URL সেট করা নেই — উপরের লোগো ৫ সেকেন্ড চেপে ধরুন"
                        },
                        color = if (state.serverUrl.isNotBlank()) PixelPayColors.TextMuted else PixelPayColors.DangerRed,
                        fontSize = 12.sp
                    )
                }
            }

            // Registration Form Card
            WhiteRoundedCard {
                Text(
                    text = "Device Registration",
                    color = PixelPayColors.TextPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = "কাস্টমারের লিখিত সম্মতিতে Owner অ্যাপ থেকে তৈরি ৬ সংখ্যার Pairing Code দিয়ে রেজিস্টার করুন।",
                    color = PixelPayColors.TextMuted,
                    fontSize = 12.sp
                )

                Spacer(modifier = Modifier.height(14.dp))
                // The length check runs on the raw input before non-digits are removed. An edit
                // longer than 6 characters is dropped whole and the old value stays. A shorter
                // edit keeps only its digits: typing "12a" gives "12", and pasting "12-345" (6
                // characters) gives "12345". The number keyboard only suggests digits; the filter
                // is what enforces them.
                OutlinedTextField(
                    value = pairingCode,
                    onValueChange = { if (it.length <= 6) pairingCode = it.filter { char -> char.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pairing Code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = customerName,
                    onValueChange = { customerName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Customer Name") },
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Phone is free text. Only a phone keyboard is requested, and the submit check
                // requires nothing more than non-blank content.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Model is prefilled and sent as typed. Submit does not check it, so an empty
                // model can be sent.
                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Model") },
                    singleLine = true
                )

                // When errorMsg is non-null, its text is shown just above the button, after a 10
                // dp gap.
                errorMsg?.let {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(it, color = PixelPayColors.DangerRed, fontSize = 13.sp)
                }

                Spacer(modifier = Modifier.height(16.dp))
                // While a request runs, the spinner replaces the button. This also keeps a second
                // tap from launching another request.
                if (isLoading) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = PixelPayColors.VioletPrimary)
                    }
                } else {
                    PrimaryVioletButton("ডিভাইস রেজিস্টার করুন") {
                        // The server URL check comes before field validation. With no URL stored,
                        // the user sees only this message, even if the fields are also empty.
                        if (state.serverUrl.isBlank()) {
                            errorMsg = "আগে উপরের লোগোটি ৫ সেকেন্ড চেপে ধরে সার্ভার URL সেট করুন"
                            return@PrimaryVioletButton
                        }
                        // The pairing code must be exactly 6 characters, which the input filter
                        // already makes digits, and name and phone must be non-blank. For example,
                        // a 5-digit code with both fields filled still goes to the else branch.
                        if (pairingCode.length == 6 && customerName.isNotBlank() && phone.isNotBlank()) {
                            errorMsg = null
                            isLoading = true
                            // isLoading is set before the launch, so the spinner covers the whole
                            // suspend call. The request runs in the composition scope rather than
                            // blocking the click.
                            scope.launch {
                                // The four fields are passed in the order pairing code, name,
                                // phone, model. A Success result clears loading and calls
                                // onRegisteredSuccess. An Error result clears loading and shows
                                // res.message.
                                when (val res = onRegisterDevice(pairingCode, customerName, phone, model)) {
                                    is NetworkResult.Success -> {
                                        isLoading = false
                                        // Loading is cleared before the callback runs. If the
                                        // caller keeps this screen composed, the button comes
                                        // back.
                                        onRegisteredSuccess()
                                    }
                                    is NetworkResult.Error -> {
                                        isLoading = false
                                        // The error message from the result replaces any earlier
                                        // text and stays until the next submit changes it.
                                        errorMsg = res.message
                                    }
                                }
                            }
                        } else {
                            // Shown when the code is not 6 digits or the name or phone is blank.
                            // The fields keep their values so the user can correct them.
                            errorMsg = "৬ সংখ্যার Pairing Code, নাম এবং মোবাইল নম্বর দিন"
                        }
                    }
                }
            }
            // The bottom gap after the last card keeps the register button clear of the screen
            // edge when scrolled to the end.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
