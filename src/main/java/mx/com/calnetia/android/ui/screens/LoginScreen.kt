/*
 * Renders the login form that collects an email, a password and a "remember" choice, and hands
 * them to the caller's onLogin callback. LoginScreen owns the editable field state, seeded from
 * the initial values, while the caller owns loading, error and demo availability. LoginScreen
 * picks a layout from the available width: only the form on narrow screens, or the form beside a
 * static promo panel on wide ones. LoginForm holds no state; it draws whatever values it receives
 * and reports each edit back through callbacks.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.R

/**
 * The caller supplies loading, error and demoEnabled on every recomposition and decides what a
 * login or demo request does. Only the three field values travel back, read when the login button
 * is pressed.
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    error: String?,
    demoEnabled: Boolean,
    initialEmail: String,
    initialPassword: String,
    initialRemember: Boolean,
    onLogin: (String, String, Boolean) -> Unit,
    onDemo: () -> Unit,
    onClearError: () -> Unit
) {
    // Keying on the initial value means a new initialEmail from the caller replaces whatever the
    // user typed. The same holds for the two lines below.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    var password by remember(initialPassword) { mutableStateOf(initialPassword) }
    var rememberPassword by remember(initialRemember) { mutableStateOf(initialRemember) }
    // Not keyed, so the password starts masked and stays as toggled until the screen leaves
    // composition.
    var visible by remember { mutableStateOf(false) }

    // Clear a shown error as soon as the credentials are edited; entering the screen edits nothing
    var entered by remember { mutableStateOf(false) }
    // The effect first runs with the initial keys, and the flag swallows that run. error is not a
    // key, so a new error alone never relaunches it. Resetting a field from a new initial value
    // counts as an edit and also clears the error.
    LaunchedEffect(email, password) { if (!entered) entered = true else if (error != null) onClearError() }

    // maxWidth inside is measured after the 20dp padding, so a window 800dp wide gives 760dp and
    // takes the wide layout.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFFF9FCFA), Color(0xFFEAF7EF), Color(0xFFF8FBF9))))
            .imePadding()
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // Narrow screens show only the form; wide ones add the promo panel beside it
        val compact = maxWidth < 760.dp
        // The compact card may shrink below 680dp and scrolls its content. The wide card has a
        // 610dp height where the window allows it, and its form scrolls where it does not.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 1120.dp)
                .then(if (compact) Modifier.heightIn(max = 680.dp) else Modifier.height(610.dp)),
            shape = RoundedCornerShape(28.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
        ) {
            if (compact) {
                // Remembered only inside this branch, so switching between layouts starts the form
                // scrolled to the top.
                val scrollState = rememberScrollState()
                // The onLogin lambda reads email, password and rememberPassword when it is
                // clicked, not when it is built, so it always sends the latest values.
                LoginForm(
                    modifier = Modifier.fillMaxWidth().verticalScroll(scrollState).padding(24.dp, 28.dp),
                    email = email,
                    password = password,
                    visible = visible,
                    loading = loading,
                    error = error,
                    demoEnabled = demoEnabled,
                    rememberPassword = rememberPassword,
                    onRememberChange = { rememberPassword = it },
                    onEmailChange = { email = it },
                    onPasswordChange = { password = it },
                    onVisible = { visible = !visible },
                    onLogin = { onLogin(email, password, rememberPassword) },
                    onDemo = onDemo
                )
            } else {
                // Both children fill the card's fixed 610dp height, and the weights split the
                // width between them.
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
                    // Weights 1 and 1.03 give the form 1/2.03 of the row. On a 1015dp card that is
                    // 500dp for the form and 515dp for the panel.
                    LoginForm(
                        modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(42.dp, 34.dp),
                        email = email,
                        password = password,
                        visible = visible,
                        loading = loading,
                        error = error,
                        demoEnabled = demoEnabled,
                        rememberPassword = rememberPassword,
                        onRememberChange = { rememberPassword = it },
                        onEmailChange = { email = it },
                        onPasswordChange = { password = it },
                        onVisible = { visible = !visible },
                        onLogin = { onLogin(email, password, rememberPassword) },
                        onDemo = onDemo
                    )
                    // Purely decorative; it takes no state and no callbacks.
                    PromoPanel(Modifier.weight(1.03f).fillMaxHeight())
                }
            }
        }
    }
}

/**
 * Each edit goes out through a callback and only comes back as a new parameter value. Without the
 * parent updating its state, the fields would not change.
 */
@Composable
private fun LoginForm(
    email: String,
    password: String,
    visible: Boolean,
    loading: Boolean,
    error: String?,
    demoEnabled: Boolean,
    rememberPassword: Boolean,
    onRememberChange: (Boolean) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onVisible: () -> Unit,
    onLogin: () -> Unit,
    onDemo: () -> Unit,
    modifier: Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Center) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The logo and the app name beside it are fixed resources.
            Image(painter = painterResource(R.drawable.guenda_logo), contentDescription = "Vendalia", modifier = Modifier.size(56.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(12.dp))
            Text("Vendalia", color = MaterialTheme.colorScheme.primary, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(28.dp))
        Text("Inicia sesión", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Text("Accede a tu punto de venta nativo.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // singleLine keeps Enter from adding a newline. The field takes no keyboard action, so
        // submitting needs the button.
        OutlinedTextField(email, onEmailChange, modifier = Modifier.fillMaxWidth(), label = { Text("Correo") }, leadingIcon = { Icon(Icons.Default.Email, null) }, singleLine = true)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contraseña") },
            leadingIcon = { Icon(Icons.Default.Lock, null) },
            singleLine = true,
            trailingIcon = { IconButton(onClick = onVisible) { Icon(if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility, null) } },
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation()
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The checkbox state is only read when onLogin fires; toggling it does nothing by
            // itself.
            Checkbox(checked = rememberPassword, onCheckedChange = onRememberChange)
            Text("Guardar contraseña en este dispositivo", fontSize = 13.sp)
        }
        // Both null and whitespace-only errors hide the message and its spacer, so the layout does
        // not shift for a blank string.
        if (!error.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        // Disabled while loading to block repeated submissions. The label is replaced by a 22dp
        // spinner, so the button keeps its 52dp height.
        Button(onClick = onLogin, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !loading, shape = RoundedCornerShape(14.dp)) {
            if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp) else Text("Entrar", fontWeight = FontWeight.Bold)
        }
        // The demo button is left out entirely rather than disabled when demo is off. While
        // present, it locks with the login button during loading.
        if (demoEnabled) {
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = onDemo, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !loading, shape = RoundedCornerShape(14.dp)) { Text("Demo") }
        }
    }
}

/**
 * Only drawn in the wide layout. The caller's modifier sets the weight and height, and the
 * gradient and padding are added on top.
 */
@Composable
private fun PromoPanel(modifier: Modifier) {
    Column(
        modifier = modifier.background(Brush.verticalGradient(listOf(Color(0xFF0AA454), Color(0xFF087A43), Color(0xFF045A31)))).padding(48.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("Vendalia Android", color = Color(0xFFBFF2D1), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        Text("Vende incluso cuando\nno tengas internet", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 45.sp)
        Spacer(Modifier.height(18.dp))
        Text("Catálogo local, caja, ventas, clientes, escáner y sincronización automática con tu Vendalia web.", color = Color.White.copy(alpha = .82f), fontSize = 17.sp, lineHeight = 25.sp)
        Spacer(Modifier.height(28.dp))
        // Each feature line is followed by a 14dp spacer, including the last one, so the block
        // ends with trailing space.
        listOf("Ventas guardadas localmente", "Sincronización en segundo plano", "Interfaz optimizada para tablet y celular").forEach {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // RoundedCornerShape(50) rounds the corners by 50 percent, turning the 10dp box
                // into a circular bullet.
                Box(Modifier.size(10.dp).background(Color(0xFFBFF2D1), RoundedCornerShape(50)))
                Spacer(Modifier.width(12.dp))
                Text(it, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(14.dp))
        }
    }
}
