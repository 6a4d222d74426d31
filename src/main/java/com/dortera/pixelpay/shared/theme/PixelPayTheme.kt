/*
 * The app's look: its colours, a MaterialTheme built from them, and the shared pieces the screens
 * are made of (white rounded cards, violet and white buttons, the violet gradient header with its
 * segment tabs, and the bottom navigation bar).
 */
package com.dortera.pixelpay.shared.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed palette shared by the theme and the components below. Only the violet colours,
 * BackgroundLavender, TextPrimary, TextMuted and DangerRed are used in this file. VioletSoft is
 * the selected-item indicator in PixelPayBottomBar. The other status colours and their Soft
 * partners are left to callers.
 */
object PixelPayColors {
    val VioletPrimary = Color(0xFF6A3DE8)
    val VioletLight = Color(0xFF9B7BF7)
    val VioletDeep = Color(0xFF3E1F9E)
    val VioletSoft = Color(0xFFEDE7FF)
    val BackgroundLavender = Color(0xFFF5F2FF)
    val TextPrimary = Color(0xFF1D1B2F)
    val TextMuted = Color(0xFF6E6A85)
    val SuccessGreen = Color(0xFF1E8E50)
    val SuccessSoft = Color(0xFFE3F6EC)
    val DangerRed = Color(0xFFD32F2F)
    val DangerSoft = Color(0xFFFDE8E8)
    val WarningAmber = Color(0xFFC77800)
    val WarningSoft = Color(0xFFFFF3DC)
    val InfoBlue = Color(0xFF2F6FD0)
    val InfoSoft = Color(0xFFE4EFFD)
}

/**
 * Wraps content in a light MaterialTheme that sets only the six listed colour roles. Every other
 * colour role keeps the lightColorScheme default, and typography and shapes stay at MaterialTheme
 * defaults. VioletGradientHeader reads headlineMedium from that default typography.
 */
@Composable
fun PixelPayTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = PixelPayColors.VioletPrimary,
            secondary = PixelPayColors.VioletLight,
            background = PixelPayColors.BackgroundLavender,
            surface = Color.White,
            onSurface = PixelPayColors.TextPrimary,
            error = PixelPayColors.DangerRed
        ),
        content = content
    )
}

/** With onClick the whole card is tappable; its content stacks as a column. */
@Composable
fun WhiteRoundedCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters. clip comes before background so the white fill takes the 20 dp
    // corners, and before clickable so the ripple stays inside them. padding comes last so the 16
    // dp inset lies inside the tappable area. When onClick is null the empty Modifier adds
    // nothing, so the card does not react to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = content
    )
}

@Composable
fun PrimaryVioletButton(text: String, onClick: () -> Unit) {
    // Full width at a fixed 50 dp height. The violet fill and white text are set explicitly here
    // rather than taken from the theme, although they match its primary colour.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PixelPayColors.VioletPrimary, contentColor = Color.White)
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun SecondaryWhiteCardButton(text: String, onClick: () -> Unit) {
    // The outlined partner of PrimaryVioletButton: 2 dp shorter at 48 dp, with a white fill, a 1
    // dp violet border and violet text, so it reads as the lesser choice when the two are stacked.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, PixelPayColors.VioletPrimary),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = PixelPayColors.VioletPrimary)
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/**
 * key decides selection in PixelPayBottomBar by equality, so duplicate keys in one list would mark
 * every matching item selected. The icon is drawn with no content description, which leaves the
 * label as the only text for the item.
 */
data class BottomNavItem(val key: String, val label: String, val icon: ImageVector)

/** onSelect gets the tapped item's key. */
@Composable
fun PixelPayBottomBar(items: List<BottomNavItem>, selectedKey: String, onSelect: (String) -> Unit) {
    /**
     * Items are drawn in list order, and an item is selected only when its key equals selectedKey;
     * a selectedKey that matches no item highlights none. The bar keeps no selection of its own,
     * so the highlight moves only when the caller passes the key from onSelect back as
     * selectedKey.
     */
    NavigationBar(containerColor = Color.White) {
        items.forEach { item ->
            NavigationBarItem(
                selected = item.key == selectedKey,
                onClick = { onSelect(item.key) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = PixelPayColors.VioletPrimary,
                    selectedTextColor = PixelPayColors.VioletPrimary,
                    indicatorColor = PixelPayColors.VioletSoft,
                    unselectedIconColor = PixelPayColors.TextMuted,
                    unselectedTextColor = PixelPayColors.TextMuted
                )
            )
        }
    }
}

/**
 * Shop name and status label, the title over the big value, the segment tabs (none when
 * tabLabels is empty), then content. A long press anywhere on the header calls onHeaderLongPress.
 */
@Composable
fun VioletGradientHeader(
    headerTitle: String,
    headerValue: String,
    tabLabels: List<String>,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    shopName: String,
    statusLabel: String,
    onHeaderLongPress: () -> Unit,
    content: @Composable () -> Unit
) {
    // clip comes before background so the gradient is cut to the rounded bottom corners.
    // pointerInput sits before statusBarsPadding and padding, so a long press also registers over
    // the status-bar inset and the padded edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(Brush.verticalGradient(listOf(PixelPayColors.VioletPrimary, PixelPayColors.VioletLight)))
            .pointerInput(Unit) { detectTapGestures(onLongPress = { onHeaderLongPress() }) }
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        // weight(1f) gives the shop name all the remaining width and pushes the status pill to the
        // end of the row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(shopName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // RoundedCornerShape(50) means corners of 50 percent of the size, which makes a pill;
            // the translucent white shows as a lighter violet over the gradient.
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.22f))
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            ) { Text(statusLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(14.dp))
        // The title is faded white above the value, which uses the theme's headlineMedium size
        // with an extra-bold weight.
        Text(headerTitle, color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp)
        Text(headerValue, color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        // An empty list skips the whole strip, including its top spacer. selectedTab is not
        // checked against the list, so a value outside 0 until size simply leaves no tab
        // highlighted.
        if (tabLabels.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.18f)).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each tab takes weight(1f), so all tabs share the strip width equally whatever
                // their label length. A tap reports the tab's index, and the highlight follows
                // only when the caller passes that index back as selectedTab.
                tabLabels.forEachIndexed { index, label ->
                    val selected = index == selectedTab
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(50))
                            .background(if (selected) Color.White else Color.Transparent)
                            .clickable { onTabSelected(index) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Colours invert with selection: violet text on a white pill for the
                        // selected tab, and white text on transparent for the others.
                        Text(
                            label,
                            color = if (selected) PixelPayColors.VioletPrimary else Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        // Caller content is drawn inside the gradient column below the tabs, so it inherits the
        // violet background, the 20 dp horizontal padding and the rounded bottom.
        content()
    }
}
