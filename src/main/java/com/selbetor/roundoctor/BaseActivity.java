/*
 * Base activity that subclasses extend. Each instance registers with AppManager while alive,
 * prepares a non-cancellable loading dialog and the input method service, and pins the font scale
 * at 1.0 whenever resources are read, while helpers hide the keyboard and show modal message
 * dialogs.
 */
package com.selbetor.roundoctor;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.selbetor.roundoctor.view.LoadingDialog;

public class BaseActivity extends AppCompatActivity {
    /**
     * Taken from the runtime class, so each subclass gets its own simple name rather than
     * BaseActivity.
     */
    public String TAG = this.getClass().getSimpleName();
    protected LoadingDialog loaDialog;
    private InputMethodManager manager;

    @Override
    protected  void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        loaDialog=new LoadingDialog(this);
        loaDialog.setCancelable(false);
        // hideKeyboard uses this field, so it must only be called after onCreate has run.
        manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    // Ignore the system font size setting so layouts keep their intended scale.
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            // Updates only when the scale differs: a system scale of 1.3 is reset to 1.0, while a
            // scale of 1.0 leaves the configuration alone.
            if (config != null && config.fontScale != 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    protected  void  hideKeyboard(){
        // Does nothing when the window keeps the keyboard hidden or no view has focus, since the
        // focused view's window token is needed to hide it.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected  void noticeDialog(String message){
        android.app.AlertDialog.Builder builder= new android.app.AlertDialog.Builder(this);
        builder.setTitle("友情提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定",(dialog,which)->{
            dialog.dismiss();
        });
        // Not cancellable, so only the button closes it.
        builder.setCancelable(false);
        builder.show();
    }



    protected  void finishDialog(String message){
        android.app.AlertDialog.Builder builder= new android.app.AlertDialog.Builder(this);
        builder.setTitle("友情提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定",(dialog,which)->{
            dialog.dismiss();
            // Finishes the hosting activity after the user confirms.
            BaseActivity.this.finish();
        });
        builder.setCancelable(false);
        builder.show();
    }


}
