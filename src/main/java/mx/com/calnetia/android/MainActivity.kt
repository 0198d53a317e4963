package mx.com.calnetia.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import mx.com.calnetia.android.ui.GuendaApp
import mx.com.calnetia.android.ui.theme.GuendaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as GuendaApplication).container
        setContent { GuendaTheme { GuendaApp(container) } }
    }
}
