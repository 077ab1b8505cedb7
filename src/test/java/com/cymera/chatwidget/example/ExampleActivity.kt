package com.cymera.chatwidget.example

import android.os.Bundle
import android.util.Base64
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.cymera.chatwidget.CymeraChat
import com.cymera.chatwidget.CymeraConfig
import com.cymera.chatwidget.CymeraSetting

/**
 * A host app's part and no more: initialize the widget with the backend's address (here the
 * stand-in's, passed as the "widgetHost" extra) and attach it to the activity's view.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = intent.getStringExtra("widgetHost").orEmpty()
        val container = FrameLayout(this)
        setContentView(container)
        CymeraChat.initialize(
            this,
            CymeraConfig(
                license = "example",
                setting = CymeraSetting(widgetHost = host, r_o_url = Base64.encodeToString(host.toByteArray(), Base64.NO_WRAP))
            )
        )
        CymeraChat.attach(container)
    }
}
