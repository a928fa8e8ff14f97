/*
 * PlayerActivity is started through the companion's intent(), which packs the embed URL and title
 * as extras. onCreate reads them back and shows the title above InlinePlayer on a black screen.
 */
package ru.elterel.app.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elterel.app.ui.InlinePlayer
import ru.elterel.app.ui.Z

/** TV player: the title, then the embed link in InlinePlayer's page over the rest of the screen. Back closes it. */
class PlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        setContent {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                Text(title, Modifier.padding(12.dp), color = Z.text, fontSize = 18.sp)
                // The weight gives the player all the height left below the title.
                InlinePlayer(url, Modifier.weight(1f))
            }
        }
    }

    companion object {
        /**
         * The keys are private, so intent() is the only writer and stays in step with the reads in
         * onCreate.
         */
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun intent(context: Context, url: String, title: String): Intent =
            Intent(context, PlayerActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
    }
}
