/*
 * Shows a modal dialog offering an app update whenever the shared AppUpdates prompt flag is on and
 * a release is known, and drives the download and install flow from its buttons. The dialog reads
 * AppUpdates.state and prompt as lifecycle-aware state, so phase and progress changes written
 * elsewhere re-render it. The state's phase string selects the button label, the status text, the
 * ring arc and the icon. In preview mode every AppUpdates side effect is skipped: dismissal only
 * clears the prompt flag and the download is simulated by writing progress straight into state.
 */
package shop.kvnpanel.vpn

import android.animation.ValueAnimator
import android.content.Context

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import shop.kvnpanel.vpn.data.AppUpdates

@Composable
fun UpdatePrompt(preview: Boolean = false) {
    val state by AppUpdates.state.collectAsStateWithLifecycle()
    val visible by AppUpdates.prompt.collectAsStateWithLifecycle()
    // Returning here draws nothing, which is what makes the later release!! reads hold while the
    // dialog is composed.
    if (!visible || state.release == null) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both the dismiss request and the outlined button route through here, so closing the dialog
    // either way is treated as postponing.
    fun later(preview: Boolean, context: Context) {
        if (preview) {
            AppUpdates.prompt.value = false
        } else {
            AppUpdates.later(context)
        }
    }

    // Keyed on the release code, so the effect runs once per release while the dialog stays
    // composed and runs again only if a different release appears.
    LaunchedEffect(state.release!!.code) {
        if (preview) return@LaunchedEffect
        AppUpdates.markShown(context, state.release!!.code)
    }

    val downloading = state.phase == "downloading"
    val ready = state.phase == "ready"
    // When the system animator duration scale is zero this is false and every tween below gets a
    // zero duration, so values jump straight to their targets.
    val animationsEnabled = ValueAnimator.areAnimatorsEnabled()
    // Progress is a 0 to 100 integer scaled to a fraction, e.g. 40 becomes 0.4 and later a 144
    // degree arc; ready forces 1 so the ring closes even if progress never reached 100.
    val animatedProgress by animateFloatAsState(
        targetValue = if (ready) 1f else state.progress / 100f,
        animationSpec = tween(if (animationsEnabled) 160 else 0, easing = LinearOutSlowInEasing),
        label = "downloadProgress",
    )
    val accent by animateColorAsState(
        targetValue = if (ready) Color(0xFF5BDA82) else LinkBlue,
        animationSpec = tween(if (animationsEnabled) 120 else 0),
        label = "downloadVerified",
    )
    val modalPanel = Color(0xF21C1C1E)
    val modalShape = RoundedCornerShape(24.dp)

    AlertDialog(
        onDismissRequest = { later(preview, context) },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { later(preview, context) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, Color(0xFF48484A)),
                ) { Text("Позже") }
                // While downloading the button is disabled, so a second download cannot be started
                // from here until the phase changes.
                Button(
                    onClick = {
                        scope.launch {
                            // Outside preview the real update calls run and the coroutine ends, so
                            // the simulation below is reached only in preview.
                            if (!preview) {
                                if (ready) {
                                    AppUpdates.install(context)
                                } else {
                                    AppUpdates.startDownload(context)
                                }
                                return@launch
                            }
                            // In preview a ready state has nothing left to simulate, so a press
                            // does nothing.
                            if (ready) return@launch
                            // Preview only: simulate a download without touching the network
                            for (progress in 0..100 step 2) {
                                // Each copy starts from the state captured when the button was
                                // clicked, so only phase and progress change across iterations.
                                AppUpdates.state.value = state.copy(phase = "downloading", progress = progress)
                                delay(45)
                            }
                            // Written after the loop so the final frame shows the ready phase with
                            // a full ring.
                            AppUpdates.state.value = state.copy(phase = "ready", progress = 100)
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    enabled = !downloading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF2C2C2E),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFF2C2C2E),
                        disabledContentColor = Color(0xFFCECED3),
                    ),
                ) {
                    // The label follows the same phase order as the status text: ready first, then
                    // downloading, then the initial offer.
                    Text(
                        when {
                            ready -> "Установить"
                            downloading -> "…"
                            else -> "Скачать"
                        }
                    )
                }
            }
        },
        containerColor = modalPanel,
        shape = modalShape,
        title = { Text("Доступно обновление") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Box(
                    modifier = Modifier.size(76.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The grey full circle is the empty track that the progress arc is drawn
                        // over.
                        drawCircle(
                            color = Color(0xFF38383A),
                            style = Stroke(width = 3.dp.toPx()),
                        )
                        // Before a download starts only the track shows; the arc appears once the
                        // phase is downloading or ready.
                        if (downloading || ready) {
                            // Starting at -90 degrees puts the arc's origin at the top, and the
                            // sweep grows clockwise with the animated fraction.
                            drawArc(
                                color = accent,
                                startAngle = -90f,
                                sweepAngle = animatedProgress * 360,
                                useCenter = false,
                                style = Stroke(
                                    width = 3.dp.toPx(),
                                    cap = StrokeCap.Round,
                                ),
                            )
                        }
                    }
                    // Swaps the download icon for the check mark when ready becomes true, tinted
                    // with the same animated accent as the arc.
                    Crossfade(
                        targetState = ready,
                        label = "updateIcon",
                        animationSpec = tween(if (animationsEnabled) 100 else 0),
                    ) {
                        Icon(
                            imageVector = if (it) Icons.Outlined.Check else Icons.Outlined.Download,
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = accent,
                        )
                    }
                }
                Text(
                    text = "КВН ${state.release!!.version}",
                    color = Color(0xFFF5F5F7),
                    fontSize = 16.sp,
                )
                Text(
                    text = when {
                        ready -> "Обновление скачано"
                        // This shows the raw state.progress, so the percentage can run ahead of
                        // the arc while it is still animating.
                        downloading -> "Скачиваем: ${state.progress}%"
                        else -> "Подписка и настройки сохранятся."
                    },
                    color = Color(0xFFCECED3),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                // The extra line appears only when the message has non-whitespace content; an
                // empty or blank message adds no row.
                if (state.message.isNotBlank()) {
                    Text(
                        text = state.message,
                        color = Color(0xFFFFD277),
                        fontSize = 13.sp,
                    )
                }
            }
        },
    )
}
