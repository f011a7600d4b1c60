package com.velvilio.emulcustom

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent(this, MainActivity::class.java)

        // After 1000 ms MainActivity is started and this screen finishes, unless it was closed
        // before. No layout is set, so only the window theme shows in the meantime.
        lifecycleScope.launch {
            delay(1000)
            startActivity(intent)
            finish()
        }
    }

}
