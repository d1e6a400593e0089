package com.mellador.inappsdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.mellador.paysdk.R;

public class LoadingDialog {

    private AlertDialog dialog;

    /**
     * The activity the dialog was built with.
     */
    private Activity activity;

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

        // The dialog is built with the current activity and the cancelable flag of the call that
        // builds it. Later calls with the same activity reuse it and ignore a new flag.
        if (dialog == null || activity != GameContext.getCurrentActivity()) {
            activity = GameContext.getCurrentActivity();
            dialog = new AlertDialog.Builder(GameContext.getCurrentActivity())
                    .setView(LayoutInflater.from(GameContext.getCurrentActivity()).inflate(R.layout.loading,null))
                    .setCancelable(cancelable)
                    .create();
            // A transparent window background leaves only the inflated loading layout visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }
}
