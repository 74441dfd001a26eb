/*
 * Looks up a scanned barcode against a remote product endpoint and reports the outcome through one
 * listener. searchBarcode shows a progress dialog, checks connectivity, then runs an SSRequest
 * whose finish callback either opens a ProductsDialog for the returned list or routes to the
 * not-found or error callbacks. A searching flag blocks overlapping searches, and close cancels a
 * pending request.
 */
package com.weldevex.missions.ui.scanner;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;
import com.weldevex.missions.SSError;
import com.weldevex.missions.SSRequest;
import com.weldevex.missions.model.UpcProduct;
import com.weldevex.missions.utils.MyAlertDialog;
import com.weldevex.missions.utils.MyProgressDialog;
import com.weldevex.missions.utils.MyUtils;
import com.weldevex.missions.utils.ProductsDialog;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

public class BarcodeSearcher {
    private Context context;
    private SSRequest searchRequest;
    /**
     * Set at the start of searchBarcode and cleared when the network check fails or the request
     * callback finishes.
     */
    private boolean searching = false;
    private OnSearchFinishedListener onSearchFinishedListener;

    public void setOnSearchFinishedListener(OnSearchFinishedListener onSearchFinishedListener) {
        this.onSearchFinishedListener = onSearchFinishedListener;
    }

    public BarcodeSearcher(Context context) {
        this.context = context;
    }

    public void searchBarcode(String code) {
        // Calls made while a search is pending return here with no feedback to the user.
        if (searching) return;
        searching = true;
        MyProgressDialog.show(context, context.getString(R.string.searching));
        if (!MyUtils.isNetworkAvailable(context)) {
            MyProgressDialog.hide();
            searching = false;
            if (onSearchFinishedListener != null) onSearchFinishedListener.onNoConnection();
            return;
        }

        // Closes a previous request before the field is overwritten, since close() can only reach
        // the request held here.
        if (searchRequest != null) searchRequest.close();

        // For example, code "0123" gives the path "products/upc/0123?multiple=true"; the code is
        // inserted as given.
        searchRequest = new SSRequest("products/upc/" + code + "?multiple=true");
        // The anonymous TypeReference subclass keeps the generic list type for parsing, which the
        // ArrayList cast in the callback relies on.
        searchRequest.setObjectTypeReference(new TypeReference<ArrayList<UpcProduct>>() {});
        searchRequest.setFinishMainListener(new SSRequest.SSRequestFinishListener() {
            @Override
            public void onFinish(SSRequest ssrequest, String method, Object data) {
                MyProgressDialog.hide();
                if (ssrequest.isOk()) {
                    final ArrayList<UpcProduct> upcProducts = (ArrayList<UpcProduct>) data;
                    // A successful response with a null or empty list is reported exactly like a
                    // 404.
                    if (upcProducts != null && upcProducts.size() > 0) {
                        handleMultipleFound(upcProducts);
                    } else {
                        if (onSearchFinishedListener != null) onSearchFinishedListener.onNotFound();
                    }
                } else {
                    // Only 404 counts as not found; any other failure shows an error dialog, and
                    // onError fires only after the user taps its button.
                    if (ssrequest.getResultCode() == 404) {
                        if (onSearchFinishedListener != null) onSearchFinishedListener.onNotFound();
                    } else {
                        MyAlertDialog.showError(context, new SSError(ssrequest), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onSearchFinishedListener != null) onSearchFinishedListener.onError();
                            }
                        });
                    }
                }
                // Reset as soon as the response is handled, even while the products dialog is
                // still open.
                searching = false;
            }
        });
        searchRequest.exec();
    }

    public void close() {
        if (searchRequest != null) searchRequest.close();
    }

    private void handleMultipleFound(final ArrayList<UpcProduct> upcProducts) {
        final ProductsDialog dialog = new ProductsDialog(context, upcProducts);
        dialog.setListener(new ProductsDialog.ProductsDialogListener() {
            @Override
            public void onSelect() {
                Integer selected_position = dialog.getSelected_position();
                // A negative position means nothing was picked, so the dialog stays open and a
                // toast prompts the user instead.
                if (selected_position >= 0) {
                    dialog.dismiss();
                    if (onSearchFinishedListener != null)
                        onSearchFinishedListener.onFound(upcProducts.get(selected_position));
                } else {
                    Toast.makeText(Config.getApplicationContext(), context.getString(R.string.no_product_choosed), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onNone() {
                dialog.dismiss();
                if (onSearchFinishedListener != null) onSearchFinishedListener.onNoneSelected();
            }
        });
        // Cancelling the dialog reports onCancel, separate from onNone, which is the explicit
        // choice of no product.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onSearchFinishedListener != null) onSearchFinishedListener.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Every search that gets past the busy check ends in one of these callbacks, or in a products
     * dialog that leads to onFound, onNoneSelected or onCancel.
     */
    public interface OnSearchFinishedListener {
        void onNoConnection();
        void onNotFound();
        void onNoneSelected();
        void onFound(UpcProduct upc);
        void onError();
        void onCancel();
    }
}
