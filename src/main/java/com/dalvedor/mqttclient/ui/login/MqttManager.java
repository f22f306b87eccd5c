/*
 * Holds one process-wide Paho MQTT client behind a singleton. connect builds and connects a fresh
 * client with an in-memory store and a generated client id; subscribe, publish and disConnect then
 * act on that client, so connect must run first. Each arriving message is turned into one text
 * line and posted on the default EventBus.
 */
package com.dalvedor.mqttclient.ui.login;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

public class MqttManager implements MqttCallback {

    private static final MqttManager instance = new MqttManager();
    private MqttClient client;

    public static MqttManager getInstance() {
        return instance;
    }

    public boolean connect(String brokerUrl) {
        try {
            // Each call replaces the client field, so later subscribe, publish and disConnect
            // calls use the newest client.
            client = new MqttClient(brokerUrl, MqttClient.generateClientId(), new MemoryPersistence());
            client.setCallback(this);
            client.connect();
            return true;
        } catch (MqttException e) {
            Log.d("MqttException", e.toString());
            return false;
        }
    }

    public void subscribe(String topic, int qos) {
        try {
            client.subscribe(topic, qos);
        } catch (MqttException e) {
            Log.d("MqttException", e.toString());
        }
    }

    public void publish(String topic, int qos, byte[] payload, boolean retained) {
        try {
            client.publish(topic, payload, qos, retained);
        } catch (MqttException e) {
            Log.d("MqttException", e.toString());
        }
    }

    public void disConnect() throws MqttException {
        client.disconnect();
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.d("connectionLost", String.valueOf(cause));
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Payload bytes are decoded with the platform default charset; an empty payload leaves
        // nothing after the arrow.
        EventBus.getDefault().post("Receiver: " + topic + " ====> " + new String(message.getPayload()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
