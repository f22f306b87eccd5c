/*
 * Connects the shared MqttManager to the broker named by the broker_url string resource and opens
 * SubscribeActivity only when that succeeds; the login screen finishes in either case.
 */
package com.dalvedor.mqttclient.ui.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvedor.mqttclient.R;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String brokerUrl = getString(R.string.broker_url);
        // Paho's synchronous connect blocks until the broker answers, so it runs on a worker
        // thread instead of the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MqttManager.getInstance().connect(brokerUrl)) {
                    startActivity(new Intent(LoginActivity.this, SubscribeActivity.class));
                }
                finish();
            }
        }).start();
    }
}
