/*
 * Shows a full-window dialog with the fullscreen layout and no title. Creating it adds an ad view
 * and lays out the game, and the back key dismisses it, clears MainActivity's dialog reference,
 * sets mode 7 and returns to the game screen.
 */
package gr.prirorex.anagram;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class FullscreenDialog extends Dialog {

    FullscreenDialog(Activity activity, int themeResId) {
        super(activity, themeResId);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fullscreen);
        final Window window = getWindow();
        // Without a window, the centring and full-size layout are skipped.
        if (window == null)
            return;
        final WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onBackPressed() {
        dismiss();
        MainActivity.instance.dialog = null;
        MainActivity.mode = 7;
        MainActivity.controller.showGameScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        MainActivity.controller.addAdView();

        // The 1 ms delay runs layoutGame on a later pass of this thread's message loop, after
        // onCreate has returned.
        Handler myHandler = new Handler();
        myHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.controller.layoutGame();
                    }
                }, 1);
    }
}
