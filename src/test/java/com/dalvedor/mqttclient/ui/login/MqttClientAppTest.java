/*
 * Robolectric tests that drive the login and subscribe screens against a broker on localhost.
 * login waits for the background connect to finish the login screen and returns the intent it
 * started; start builds SubscribeActivity from that intent. The tests read EventBus lines back
 * through the log text view.
 */
package com.dalvedor.mqttclient.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.*;

import com.dalvedor.mqttclient.R;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MqttClientAppTest {

    /**
     * Every string lookup returns a port where no broker listens, so connect fails and nothing
     * should be started.
     */
    public static class NoBrokerLoginActivity extends LoginActivity {
        @Override
        public Resources getResources() {
            return new Resources(super.getResources().getAssets(), null, null) {
                @Override
                public String getString(int id) {
                    return "tcp://localhost:1";
                }
            };
        }
    }

    private SubscribeActivity a = Robolectric.setupActivity(SubscribeActivity.class);

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), running pending main-looper tasks
     * each round, then asserts the condition.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent login(Class<? extends LoginActivity> type) throws Exception {
        LoginActivity login = Robolectric.setupActivity(type);
        await(login::isFinishing);
        // Null means the activity finished without starting another.
        return shadowOf(login).getNextStartedActivity();
    }

    private void start() throws Exception {
        Intent next = login(LoginActivity.class);
        assertEquals(SubscribeActivity.class.getName(), next.getComponent().getClassName());
        a = Robolectric.buildActivity(SubscribeActivity.class, next).setup().get();
    }

    private TextView view(int id) {
        return a.findViewById(id);
    }

    private void select(int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        idleMainLooper();
    }

    private String log() {
        return view(R.id.textView).getText().toString();
    }

    @Test
    public void modeSetsButtonAndFieldsAndEmptyTopicDoesNothing() {
        // Position 1 is sender mode and 0 is receiver mode; with the topic empty, a click must
        // leave the log empty.
        for (int mode : new int[] {1, 0}) {
            select(R.id.spinner, mode);
            assertEquals(mode == 0 ? "Receiver" : "Sender", view(R.id.button).getText());
            assertEquals(mode == 1, view(R.id.MessageText).isEnabled());
            assertEquals(mode == 1, view(R.id.checkBox).isEnabled());
            view(R.id.button).performClick();
            assertEquals("", log());
        }
    }

    @Test
    public void clearEmptiesLogAndDisablesItself() {
        EventBus.getDefault().post("line");
        idleMainLooper();
        assertEquals("line\n", log());
        view(R.id.button2).performClick();
        assertEquals("", log());
        assertFalse(view(R.id.button2).isEnabled());
    }

    @Test
    public void senderPublishesRetainedAndReceiverShowsEachMessage() throws Exception {
        MqttClient other = new MqttClient("tcp://localhost:1883", "other", new MemoryPersistence());
        other.connect();
        // Under MQTT, an empty retained publish clears any message already retained on a/b.
        other.publish("a/b", new byte[0], 1, true);
        start();
        select(R.id.spinner, 1);
        select(R.id.QOS, 1);
        view(R.id.TopicText).setText("a/b");
        view(R.id.MessageText).setText("hello");
        ((CheckBox) view(R.id.checkBox)).setChecked(true);
        view(R.id.button).performClick();
        assertEquals("Sender: a/b ====> hello\n", log());
        Thread.sleep(500);
        start();
        view(R.id.TopicText).setText("a/b");
        view(R.id.button).performClick();
        // This first line can only come from the retained message delivered on subscribe.
        await(() -> log().equals("Receiver: a/b ====> hello\n"));
        other.publish("a/b", "again".getBytes(), 1, false);
        await(() -> log().endsWith("hello\nReceiver: a/b ====> again\n"));
        other.disconnect();
    }

    @Test
    public void backDisconnects() throws Exception {
        start();
        a.onBackPressed();
        assertEquals("MQTT Disconnected", ShadowToast.getTextOfLatestToast());
        // A second disconnect must throw, which shows that the back press already closed the
        // client.
        assertThrows(MqttException.class, MqttManager.getInstance()::disConnect);
        // A built and destroyed SubscribeActivity must no longer be registered on the EventBus.
        assertFalse(EventBus.getDefault().isRegistered(Robolectric.buildActivity(SubscribeActivity.class).setup().destroy().get()));
    }

    @Test
    public void loginWithoutBrokerOpensNothing() throws Exception {
        assertNull(login(NoBrokerLoginActivity.class));
    }
}
