package com.mellador.inappsdk.util;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.mellador.paysdk.R;

public class LoadingDialog {

    private AlertDialog dialog;

    /**
     * The holder class creates the instance lazily and thread-safely on first getInstance().
     */
    private static final class InstanceHolder {
        private static final LoadingDialog instance = new LoadingDialog();
    }

    public static LoadingDialog getInstance() {
        return InstanceHolder.instance;
    }

    public void show() {
        showDialog(true);
    }

    public void dismiss() {
        // This does nothing before the first successful show.
        if (dialog != null) dialog.dismiss();
    }

    private LoadingDialog() {

    }

    public void showDialog(boolean cancelable) {
        // Without a current activity there is no window to attach to, so nothing is shown.
        if (GameContext.getCurrentActivity() == null) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // The dialog is built once, with the activity and cancelable flag of the first call. Later
        // calls reuse it and ignore a new activity or flag.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(GameContext.getCurrentActivity())
                    .setView(LayoutInflater.from(GameContext.getCurrentActivity()).inflate(R.layout.loading,null))
                    .setCancelable(cancelable)
                    .create();
            // Colour 0 is fully transparent, so only the inflated loading layout is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();
    }
}
