/*
 * Plays a video source inside a WebView embedded in Compose. The WebView loads a small generated
 * HTML page whose only content is a full-page iframe pointing at src. When the page asks for
 * fullscreen, the chrome client puts the page's custom view over the activity's decor view, locks
 * landscape and hides the system bars. It records the view and its callback in shared state.
 * exitFullscreen undoes all of that. It runs when the page hides the view, when the user presses
 * back while fullscreen, or on disposal, which then destroys the WebView. Navigations of the top
 * frame are sent to external apps instead of loading in place.
 */
package ru.elterel.app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Встроенный плеер: страница с iframe источника внутри WebView. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun InlinePlayer(src: String, modifier: Modifier = Modifier) {
    // The cast requires the composition's context to be an Activity; any other context throws
    // ClassCastException.
    val activity = LocalContext.current as Activity
    // Полноэкранное видео: показываем custom view поверх приложения.
    val fullscreen = remember { mutableStateOf<Pair<View, WebChromeClient.CustomViewCallback>?>(null) }
    // remember has no keys, so the WebView and its page are built once, from the src seen on the
    // first composition.
    val view = remember {
        WebView(activity).apply {
            @SuppressLint("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // This lets the iframe start playback without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            // Чёрный фон под плеером.
            setBackgroundColor(android.graphics.Color.BLACK)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(wv: WebView, req: WebResourceRequest): Boolean {
                    // Subframe navigations, such as those inside the iframe, return false and load
                    // normally in the WebView.
                    if (!req.isForMainFrame) return false
                    // Переходы основного фрейма открываем во внешнем приложении.
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, req.url)) }
                    // Returning true cancels the load in the WebView even when startActivity
                    // failed, because runCatching swallows the error.
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(v: View, cb: CustomViewCallback) {
                    // If a custom view is already shown, the new one is refused at once through
                    // its callback, so at most one overlay exists.
                    if (fullscreen.value != null) { cb.onCustomViewHidden(); return }
                    (activity.window.decorView as FrameLayout).addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    // Storing the pair turns on the BackHandler below on recomposition. It also
                    // gives exitFullscreen the view to remove and the callback to call.
                    fullscreen.value = v to cb
                    // Landscape follows the sensor, so either landscape direction is allowed.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                        hide(WindowInsetsCompat.Type.systemBars())
                        // A swipe shows the bars only temporarily; they hide again afterwards.
                        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
                // This handles an exit that the page starts itself, for example from its own
                // controls.
                override fun onHideCustomView() { exitFullscreen(activity, fullscreen) }
            }
            // Quotes in src become &quot; so src cannot close the double-quoted attribute.
            val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n" +
                "                <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "                <style>html,body{margin:0;height:100%;background:#000;overflow:hidden}\n" +
                "                iframe{position:fixed;inset:0;width:100%;height:100%;border:0}</style></head>\n" +
                "                <body><iframe src=\"${src.replace("\"", "&quot;")}\" allow=\"autoplay; fullscreen; encrypted-media; picture-in-picture\" allowfullscreen></iframe></body></html>"
            // The fixed https base URL gives the generated page that origin instead of a data URL.
            // The last argument leaves the history URL unset.
            loadDataWithBaseURL("https://app.zona.show/", html, "text/html", "utf-8", null)
        }
    }
    // Back is taken over only while fullscreen; otherwise it passes to normal handling.
    BackHandler(enabled = fullscreen.value != null) { exitFullscreen(activity, fullscreen) }
    // При уходе из композиции выходим из полноэкранного режима и уничтожаем WebView.
    DisposableEffect(Unit) {
        onDispose {
            // This runs before destroy, so the custom view is detached and orientation and bars
            // are restored while the WebView still exists.
            exitFullscreen(activity, fullscreen)
            view.destroy()
        }
    }
    // The factory returns the remembered instance. The player sits in a full-width 4:3 box with
    // rounded corners.
    AndroidView(
        factory = { view },
        modifier = modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(8.dp)),
    )
}

/** Возврат из полноэкранного видео: убираем custom view, снимаем фиксацию ориентации и показываем системные бары. */
private fun exitFullscreen(activity: Activity, state: MutableState<Pair<View, WebChromeClient.CustomViewCallback>?>) {
    // With no fullscreen state this returns at once, so repeated calls from back, the page and
    // disposal are harmless.
    val (v, cb) = state.value ?: return
    (activity.window.decorView as FrameLayout).removeView(v)
    // State is cleared before calling the callback, so any re-entrant call to this function finds
    // null and returns.
    state.value = null
    cb.onCustomViewHidden()
    // Orientation goes back to unspecified, letting the system choose.
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // Bars hidden on entry are shown again.
    WindowInsetsControllerCompat(activity.window, activity.window.decorView).show(WindowInsetsCompat.Type.systemBars())
}
