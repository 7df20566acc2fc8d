/*
 * Lets the user edit a Wi-Fi SSID and password kept in the private "sf_prefs" preferences.
 * onCreate fills both fields from the stored values, and the save button writes them back and
 * closes the screen.
 */
package com.dorvetro.finder

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val etSsid = findViewById<EditText>(R.id.etSsid)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        // Missing keys fall back to empty strings, so on first launch both fields start blank.
        val prefs = getSharedPreferences("sf_prefs", MODE_PRIVATE)
        etSsid.setText(prefs.getString("ssid", ""))
        etPassword.setText(prefs.getString("password", ""))

        // MainActivity reads these keys when a search finds no device. An empty password means an
        // open network.
        findViewById<Button>(R.id.btnGuardar).setOnClickListener {
            // Both keys go in one edit, so they are saved together; apply() returns before the
            // disk write, so finish() does not wait for it.
            prefs.edit()
                .putString("ssid", etSsid.text.toString())
                .putString("password", etPassword.text.toString())
                .apply()
            finish()
        }
    }
}
