/*
 * Screen for subscribing to an MQTT topic or publishing to it through the shared MqttManager
 * singleton, with a scrolling log of traffic. The spinner picks the mode: position 0 turns the
 * action button into a receiver that subscribes, and any other position into a sender that
 * publishes the message text along with the checkbox flag. Incoming String events from the default
 * EventBus are wrapped as what 1 and handed to a Handler, which appends them to the log on the
 * thread that built the activity. Registration happens in onCreate and unregistration in
 * onDestroy, and pressing back disconnects.
 */
package com.dalvedor.mqttclient.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvedor.mqttclient.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SubscribeActivity extends AppCompatActivity {

    private Spinner mSpn, mQOS;
    private EditText mMessageText, mTopicText;
    private Button actionBtn, clearBtn;
    private TextView mtextView;
    private CheckBox mcheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe);

        // Pairs with the unregister in onDestroy, so the bus never holds on to a destroyed
        // activity.
        EventBus.getDefault().register(this);

        mSpn = findViewById(R.id.spinner);
        mSpn.setOnItemSelectedListener(spnOnItemSelected);

        mQOS = findViewById(R.id.QOS);
        mMessageText = findViewById(R.id.MessageText);
        mTopicText = findViewById(R.id.TopicText);
        actionBtn = findViewById(R.id.button);
        actionBtn.setOnClickListener(actionBtnListener);

        mtextView = findViewById(R.id.textView);
        mtextView.setMovementMethod(new ScrollingMovementMethod());
        mtextView.setTextIsSelectable(true);

        mcheckBox = findViewById(R.id.checkBox);

        clearBtn = findViewById(R.id.button2);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear button stays disabled until new text is appended, which re-enables it
                // in the sender branch and in the handler.
                clearBtn.setEnabled(false);
                mtextView.setText("");
            }
        });

        // Starts in receiver mode to match spinner position 0, before the spinner listener has
        // fired.
        mMessageText.setEnabled(false);

        AdView banner = findViewById(R.id.adView2);
        AdRequest request = new AdRequest.Builder().build();
        banner.loadAd(request);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first, then the connection is dropped. A failed disconnect is only
        // logged, so the toast is skipped.
        super.onBackPressed();
        try {
            MqttManager.getInstance().disConnect();
            Toast.makeText(this, "MQTT Disconnected", Toast.LENGTH_SHORT).show();
        } catch (MqttException e) {
            Log.d("MqttException", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private AdapterView.OnItemSelectedListener spnOnItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int position, long id) {
            // Position 0 means receive. Every other position means send, with the message field
            // and checkbox unlocked.
            if( position != 0) {
                actionBtn.setText("Sender");
                mMessageText.setEnabled(true);
                mcheckBox.setEnabled(true);
            } else {
                actionBtn.setText("Receiver");
                mMessageText.setEnabled(false);
                mcheckBox.setEnabled(false);
            }
        }

    };

    private View.OnClickListener actionBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The mode is read back from the button label, so these strings must match the ones
            // set in the spinner listener exactly. Any other label does nothing.
            if (actionBtn.getText().equals("Receiver")) {
                if( mTopicText.length() > 0 ) {
                    // The network call runs off the UI thread. The runnable reads the topic and
                    // QoS views only when it runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MqttManager.getInstance().subscribe(mTopicText.getText().toString(), mQOS.getSelectedItemPosition());
                        }
                    }).start();
                }
            } else if (actionBtn.getText().equals("Sender")) {
                if( mTopicText.length() > 0 ) {
                    clearBtn.setEnabled(true);
                    // The line is logged before publish runs and whatever its outcome. For
                    // example, topic a/b and message hi append "Sender: a/b ====> hi".
                    mtextView.setText(mtextView.getText() + "Sender: " + mTopicText.getText() + " ====> " + mMessageText.getText() + "\n");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MqttManager.getInstance().publish(mTopicText.getText().toString(), mQOS.getSelectedItemPosition(), mMessageText.getText().toString().getBytes(), mcheckBox.isChecked());
                        }
                    }).start();
                }
            }
        }
    };

    private Handler doActionHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgId = msg.what;
            String rspText = (String) msg.obj;

            // Only what 1 is handled, and other codes are ignored.
            switch (msgId) {
                case 1:
                    clearBtn.setEnabled(true);
                    mtextView.setText(mtextView.getText() + rspText + "\n");
                    break;
            }
        }
    };

    @Subscribe
    public void onEvent(String message){
        Log.d("onEvent", message);
        // Events may arrive on any thread, so the text is passed through the handler to touch the
        // views.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = message;
        doActionHandler.sendMessage(msg);
    }
}
