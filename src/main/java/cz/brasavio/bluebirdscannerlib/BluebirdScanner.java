/*
 * Wraps an external barcode scan engine that is driven only by broadcasts: commands go out as
 * broadcast intents tagged with a sequence number in EXTRA_INT_DATA3, and results come back to the
 * single receiver built in init. The shared instance needs init with enabled true before
 * openBluebird, and the listener, open, close and trigger methods return at once when it is
 * disabled. Opening and closing are reference counted, so the first open registers the receiver
 * and sends the open command, and the matching last close sends close and unregisters. The handle
 * from a successful open reply is stored, sent with later commands and used to match decoded
 * barcodes, which are passed to every registered listener.
 */
package cz.brasavio.bluebirdscannerlib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bitbucket.selmezo.android.utils.KLLogger;

/**
 * Bluebird scanner wrapper for opening, closing, starting and listening to
 * barcode scanner events.
 */
@SuppressWarnings({"WeakerAccess"})
public class BluebirdScanner {

    /**
     * Sequence of all requests, so we can decide whether
     * response is based on our (previous) request.
     */
    private static final int
            SEQ_BARCODE_OPEN = 100,
            SEQ_BARCODE_CLOSE = 200,
            SEQ_BARCODE_GET_STATUS = 300,
            SEQ_BARCODE_SET_TRIGGER_ON = 400,
            SEQ_BARCODE_SET_TRIGGER_OFF = 500,
            SEQ_BARCODE_SET_PARAMETER = 600,
            SEQ_BARCODE_GET_PARAMETER = 700;

    // Created lazily on the first getInstance call and then shared by every caller, so the fields
    // below hold process-wide scanner state.
    private static BluebirdScanner instance;

    private Application context;
    private BroadcastReceiver bluebirdReceiver;
    private KLLogger logger = new KLLogger(BluebirdScanner.class);

    private Set<BluebirdListener> listeners = new CopyOnWriteArraySet<>(); // thread-safe change even when iterating
    // Assigned from the engine's open-success reply. It is 0 before that reply and -1 after close,
    // and decode broadcasts carrying any other handle are logged and ignored.
    private int bluebirdHandle;
    // Count of openBluebird calls not yet matched by closeBluebird.
    private int openCount = 0;
    private boolean enabled = false;

    public interface BluebirdListener{
        void onBarcodeScanned(String barcode);
    }

    private BluebirdScanner(){
    }

    public static BluebirdScanner getInstance(){
        if (instance == null){
            instance = new BluebirdScanner();
        }
        return instance;
    }

    // Stores the context used by the later register, unregister and send calls. When enabled is
    // false no receiver is built.
    public void init(Application context, boolean enabled){
        this.enabled = enabled;
        this.context = context;

        if (!enabled){
            return;
        }

        logger.info("Initializing bluebird scanner...");
        bluebirdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null){
                    return;
                }

                // The sequence number the engine echoes back, compared with the SEQ_ constants to
                // tell which request a reply belongs to. It is 0 when the extra is absent.
                int result = intent.getIntExtra("EXTRA_INT_DATA3", 0);
                logger.debug("Received bluebird broadcast (%s, %d)", action, result);

                if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")){
                    int handle = intent.getIntExtra("EXTRA_HANDLE", 0);
                    if (handle == bluebirdHandle) {
                        intent.getIntExtra("EXTRA_INT_DATA2", -1);
                        byte[] barcodeData = intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA");
                        if (barcodeData != null) {
                            // The String constructor decodes the bytes with the platform default
                            // charset.
                            String barcode = new String(barcodeData);
                            logger.info("Bluebird scanned barcode: %s", barcode);

                            // Iterating the CopyOnWriteArraySet walks a snapshot, so a listener
                            // may add or remove listeners inside its callback without a
                            // ConcurrentModificationException.
                            for (BluebirdListener listener: listeners){
                                listener.onBarcodeScanned(barcode);
                            }
                        }
                    } else {
                        logger.debug("Unknown handle: %d", handle);
                    }
                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS")) {
                    logger.debug("Bluebird request success");
                    // Only the open reply carries a handle worth keeping. Success replies for
                    // other sequence numbers are only logged.
                    if (result == SEQ_BARCODE_OPEN) {
                        // open device
                        bluebirdHandle = intent.getIntExtra("EXTRA_HANDLE", 0);
                        logger.debug("Open success, handle: %d", bluebirdHandle);
                    }
                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED")) {
                    int errorCode = intent.getIntExtra("EXTRA_INT_DATA2", 0);
                    String message;
                    // The failure code is turned into text only for the log, and listeners are not
                    // told about the failure.
                    if (errorCode == -6) {
                        message = "Timeout";
                    }
                    else if (errorCode == -2) {
                        message = "Not supported";
                    }
                    else {
                        message = "Unknown result " + errorCode;
                    }
                    logger.error("Bluebird request failed: %s", message);
                }
            }
        };
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addListener(BluebirdListener listener){
        if (!isEnabled()){
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(BluebirdListener listener){
        if (!isEnabled()){
            return;
        }

        listeners.remove(listener);
    }

    public void openBluebird() {
        if (!isEnabled()){
            return;
        }

        // For example, when two screens each call open, the first call makes the count 1 and
        // registers and broadcasts. The second makes it 2 and returns.
        openCount++;
        if (openCount != 1){
            return;
        }

        logger.info("Opening bluebird scanner...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER");
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_GET_STATUS");
        // the scan engine is another app, so its receiver is exported (required from Android 14)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bluebirdReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(bluebirdReceiver, intentFilter);
        }

        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN");
        intent.putExtra("EXTRA_INT_DATA3", SEQ_BARCODE_OPEN);
        context.sendBroadcast(intent);
    }

    public void closeBluebird() {
        if (!isEnabled()){
            return;
        }

        // Traced from a count of 2: the first close makes it 1 and returns, and the next makes it
        // 0 and carries on to send close. A further unmatched close gives -1, which is reset to 0
        // with nothing sent.
        openCount--;
        if (openCount > 0){
            return;
        }
        // already closed, the receiver is not registered
        if (openCount < 0){
            openCount = 0;
            return;
        }

        openCount = 0;
        logger.info("Closing bluebird scanner...");
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE");
        intent.putExtra("EXTRA_HANDLE", bluebirdHandle);
        intent.putExtra("EXTRA_INT_DATA3", SEQ_BARCODE_CLOSE);
        context.sendBroadcast(intent);

        // The receiver is removed right after the close broadcast, so any reply to that close is
        // not received here.
        context.unregisterReceiver(bluebirdReceiver);

        // Resetting the handle stops decode broadcasts that arrive later from matching it.
        bluebirdHandle = -1;
    }

    // This call is not reference counted and sends whatever handle is stored at the time, which is
    // 0 before the open reply arrives or -1 after close.
    public void setTriggerOn() {
        if (!isEnabled()){
            return;
        }

        logger.info("Starting bluebird trigger...");
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER");
        intent.putExtra("EXTRA_HANDLE", bluebirdHandle);
        intent.putExtra("EXTRA_INT_DATA2", 1);
        intent.putExtra("EXTRA_INT_DATA3", SEQ_BARCODE_SET_TRIGGER_ON);
        context.sendBroadcast(intent);
    }

}
