// Stand-in for a Bluebird handheld's barcode scan engine, which apps reach by broadcasts
// (kr.co.bluebird.android.bbapi.action.*). A plain stand-in: it opens with a handle, closes, takes
// the trigger, answering each request with the request's sequence id, and "scans" the code it is given.
package kr.co.bluebird.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluebirdEngine extends BroadcastReceiver {

    private static final String ACTION = "kr.co.bluebird.android.bbapi.action.";

    private final Context context;
    /** 0 while closed. */
    private int handle;

    private BluebirdEngine(Context context) {
        this.context = context;
    }

    /** Puts the engine on this device: from now on it answers the app's broadcasts. */
    public static BluebirdEngine start(Context context) {
        BluebirdEngine engine = new BluebirdEngine(context.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION + "BARCODE_OPEN");
        filter.addAction(ACTION + "BARCODE_CLOSE");
        filter.addAction(ACTION + "BARCODE_SET_TRIGGER");
        engine.context.registerReceiver(engine, filter, Context.RECEIVER_EXPORTED);
        return engine;
    }

    public boolean isOpen() {
        return handle != 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION + "BARCODE_OPEN")) {
            handle = 1;
        } else if (intent.getAction().equals(ACTION + "BARCODE_CLOSE")) {
            handle = 0;
        }
        Intent reply = new Intent(ACTION + "BARCODE_CALLBACK_REQUEST_SUCCESS");
        reply.putExtra("EXTRA_HANDLE", handle);
        reply.putExtra("EXTRA_INT_DATA3", intent.getIntExtra("EXTRA_INT_DATA3", 0));
        context.sendBroadcast(reply);
    }

    /** The trigger over a barcode: an open engine sends the code's bytes. */
    public void scan(String code) {
        if (isOpen()) {
            Intent intent = new Intent(ACTION + "BARCODE_CALLBACK_DECODING_DATA");
            intent.putExtra("EXTRA_HANDLE", handle);
            intent.putExtra("EXTRA_BARCODE_DECODING_DATA", code.getBytes());
            context.sendBroadcast(intent);
        }
    }
}
