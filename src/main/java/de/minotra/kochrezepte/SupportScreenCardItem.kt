/*
 * Shows the support screen with a single donation card. SupportScreen reads the stored PayPal link
 * once, keeps a nullable status message in remembered state, and hands both, with the Context, to
 * SupportScreenCardItem. That item draws the card inside the LazyColumn. Its button opens the link
 * through an ACTION_VIEW intent and writes any failure into the shared status, which the card then
 * shows under the button. A blank link disables the button and adds a hint line instead.
 */
package de.minotra.kochrezepte

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bundles what the card needs so it can be drawn as a LazyItemScope extension. The status state
 * belongs to SupportScreen, so a message written here outlives the item instance, which is rebuilt
 * on each recomposition.
 */
private class SupportScreenCardItem(
    private val supportPayPalUrl: String,
    private val context: Context,
    private val status: MutableState<String?>,
) {
    /**
     * Member extension: it can only be called where both a SupportScreenCardItem and a
     * LazyItemScope are receivers, as in the with(card) call inside item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = AppPanelSurface,
                contentColor = AppText
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "DD-Kochen ist kostenlos und ohne Werbung.",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Wenn dir die App gefällt und du die Weiterentwicklung freiwillig unterstützen möchtest, freue ich mich über eine kleine Spende per PayPal. " +
                            "Natürlich nur, wenn du magst – jede Unterstützung hilft.",
                    color = AppTextSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )

                Spacer(Modifier.height(14.dp))

                // isNotBlank treats an empty link and one of only spaces alike as missing. The
                // same flag drives both the button's enabled state and the hint below it.
                val isPayPalLinkConfigured = supportPayPalUrl.isNotBlank()

                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isPayPalLinkConfigured,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppAccent,
                        contentColor = Color.White
                    ),
                    onClick = {

                        if (supportPayPalUrl.isBlank()) {
                            // Repeats the blank check inside the click handler. Because the button
                            // is disabled for a blank link, this branch only sets a message if a
                            // click still arrives.
                            status.value = "PayPal-Link ist noch nicht eingerichtet."
                        } else {
                            // runCatching turns any exception thrown by startActivity into a
                            // failed Result, for example when no installed app handles the URI.
                            // The click then yields a message rather than an uncaught throw.
                            val openResult = runCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(supportPayPalUrl)
                                    )
                                )
                            }

                            // Only a failure writes status. A later successful open does not clear
                            // it: a failed tap followed by a working one still shows the failure
                            // text.
                            if (openResult.isFailure) {
                                status.value = "PayPal-Link konnte nicht geöffnet werden."
                            }
                        }
                    },
                    content = {
                        Text("Projekt per PayPal unterstützen")
                    }
                )

                // The hint appears only while no link is configured, matching the disabled button.
                if (!isPayPalLinkConfigured) {
                    Spacer(Modifier.height(8.dp))

                    Text(
                        text = "Der Spenden-Link wurde noch nicht hinterlegt.",
                        color = AppTextSecondary,
                        fontSize = 12.sp
                    )
                }

                // status starts as null, so this line is absent until some click sets a message.
                status.value?.let { message ->
                    Spacer(Modifier.height(8.dp))

                    Text(
                        text = message,
                        color = AppTextSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * The support screen: the donation card with the stored PayPal link, under a top bar like Info &
 * Kontakt's.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(onBack: () -> Unit) {
    // Routes the system back gesture to the same onBack the top bar icon calls.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // remember has no keys, so the link is read once while the screen stays composed. A link
    // changed elsewhere shows up only after the screen is composed again.
    val supportPayPalUrl = remember { AppSettingsStore(context.applicationContext).loadSupportPayPalUrl() }
    // Kept in remember here so the message survives recomposition of both the screen and the card.
    val status = remember { mutableStateOf<String?>(null) }
    val card = SupportScreenCardItem(supportPayPalUrl, context, status)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = AppText,
                    titleContentColor = AppText
                )
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 36.dp)
        ) {
            // with(card) supplies the dispatch receiver, while the item lambda supplies
            // LazyItemScope. Both are needed to reach invoke.
            item { with(card) { invoke() } }
        }
    }
}
