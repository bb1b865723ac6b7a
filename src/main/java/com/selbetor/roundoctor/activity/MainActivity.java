/*
 * Main screen with three bottom tabs, a location fix, chat-connection handling and in-app updates.
 * The tabs share selecType: onClick changes it, then switchImgColor and showFragment redraw the
 * tab bar and swap the matching fragment into the frame. onStart starts a location request, and
 * the listener saves the first usable fix and then stops it. A chat disconnect caused by a login
 * conflict sends the user back to the login screen. At startup, a background thread asks the
 * server for a newer version; if there is one, it posts UPDATA_VERSION to handler, which shows the
 * update dialog that leads to the download and then to installApk.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.model.AppVersion;
import com.selbetor.model.interfaces.inter_other.SelbetorTokenFree;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.AppManager;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.fragment.FileFragment;
import com.selbetor.roundoctor.fragment.HomeFragment;
import com.selbetor.roundoctor.fragment.MyInfoFragment;
import com.selbetor.roundoctor.interfa.AppInstallResult;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.LocationService;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;
import com.selbetor.roundoctor.utils.UpdateInfoService;

import java.io.File;

public class MainActivity extends BaseActivity implements View.OnClickListener, AppInstallResult {
    private ImageView fileImg, homeImg, myImg;
    private RelativeLayout fileLyt, homeLyt, myLyt;
    private TextView fileTV, homeTV, myTV;
    /**
     * Only the values 1, 2 and 3 are handled by showFragment and switchImgColor, so any other
     * value would leave the frame and tab bar unchanged.
     */
    private int selecType = 2; // 1档案，2首页，3个人
    private ProgressDialog progressDialog;
    /**
     * Message code shared by the background thread in checkVersion, which sends it, and handler,
     * which reacts to it.
     */
    private final int UPDATA_VERSION = 110;
    private UpdateInfoService updateInfoService;
    /**
     * Filled in by the checkVersion thread and read on the main thread by showUpdateDialog and its
     * button, so it stays null until the server returns a version.
     */
    private AppVersion appVersion = null;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Other message codes are ignored.
            if (msg.what == UPDATA_VERSION) {
                // The network call can finish after the user has left this screen, and building a
                // dialog for a finishing activity would fail, so the message is dropped in that
                // case.
                if (isFinishing()){
                    return;
                }
                showUpdateDialog();
            }
        }

        ;
    };
    private MyConnectionListener connectionListener;
    private String apkFilePath;
    private LocationService locationService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // The listener is created before it is registered below, and the same instance is later
        // removed in onDestroy and onBackPressed.
        connectionListener = new MyConnectionListener();
        initView();
        updateInfoService = new UpdateInfoService(this, this);
        // The icon colours and the fragment are set up from the initial selecType of 2, so the
        // screen always opens on the home tab.
        switchImgColor();
        showFragment();

        EMChatManager.getInstance().addConnectionListener(connectionListener);
        //检查网络
        if (CommUtils.isNetWorkConnected(this)){
            checkVersion();
        }
    }

    //初始化view
    private void initView() {
        fileImg = (ImageView) findViewById(R.id.main_file_img);
        homeImg = (ImageView) findViewById(R.id.main_home_img);
        myImg = (ImageView) findViewById(R.id.main_myinfo_img);
        fileLyt = (RelativeLayout) findViewById(R.id.main_file_btn);
        homeLyt = (RelativeLayout) findViewById(R.id.main_home_btn);
        myLyt = (RelativeLayout) findViewById(R.id.main_my_btn);

        fileTV = (TextView) findViewById(R.id.main_file_tv);
        homeTV = (TextView) findViewById(R.id.main_home_tv);
        myTV = (TextView) findViewById(R.id.main_my_tv);
        fileLyt.setOnClickListener(this);
        homeLyt.setOnClickListener(this);
        myLyt.setOnClickListener(this);

    }

    /**
     * Each call commits a new fragment instance with replace, so the previous tab's fragment is
     * removed and its state is not kept.
     */
    private void showFragment() {
        if (selecType == 2)
            this.getSupportFragmentManager().beginTransaction().replace(R.id.main_framelayout, new HomeFragment()).commit();
        if (selecType == 1)
            this.getSupportFragmentManager().beginTransaction().replace(R.id.main_framelayout, new FileFragment()).commit();
        if (selecType == 3)
            this.getSupportFragmentManager().beginTransaction().replace(R.id.main_framelayout, new MyInfoFragment()).commit();
    }

    @Override
    public void onClick(View view) {
        if (view == homeLyt) {
            // Tapping the tab that is already selected returns early, so the current fragment is
            // not rebuilt.
            if (selecType == 2) return;
            selecType = 2;
            switchImgColor();
            showFragment();
        }
        if (view == fileLyt) {
            if (selecType == 1) return;
            selecType = 1;
            switchImgColor();
            showFragment();
        }
        if (view == myLyt) {
            if (selecType == 3) return;
            selecType = 3;
            switchImgColor();
            showFragment();
        }
    }

    //切换图标颜色
    private void switchImgColor() {
        // Each branch highlights exactly one tab: the selected one gets its btn_h_ icon and
        // color_333333 text, and the other two get btn_d_ icons and color_666666 text.
        if (selecType == 2) {
            homeImg.setImageResource(R.drawable.btn_h_sy);
            fileImg.setImageResource(R.drawable.btn_d_da);
            myImg.setImageResource(R.drawable.btn_d_wd);
            homeTV.setTextColor(getResources().getColor(R.color.color_333333));
            fileTV.setTextColor(getResources().getColor(R.color.color_666666));
            myTV.setTextColor(getResources().getColor(R.color.color_666666));
        }
        if (selecType == 1) {
            homeImg.setImageResource(R.drawable.btn_d_sy);
            fileImg.setImageResource(R.drawable.btn_h_da);
            myImg.setImageResource(R.drawable.btn_d_wd);
            homeTV.setTextColor(getResources().getColor(R.color.color_666666));
            fileTV.setTextColor(getResources().getColor(R.color.color_333333));
            myTV.setTextColor(getResources().getColor(R.color.color_666666));
        }
        if (selecType == 3) {
            homeImg.setImageResource(R.drawable.btn_d_sy);
            fileImg.setImageResource(R.drawable.btn_d_da);
            myImg.setImageResource(R.drawable.btn_h_wd);
            homeTV.setTextColor(getResources().getColor(R.color.color_666666));
            fileTV.setTextColor(getResources().getColor(R.color.color_666666));
            myTV.setTextColor(getResources().getColor(R.color.color_333333));
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The service is taken from the application object each time the activity starts, so every
        // MainActivity instance uses the same location client.
        locationService = ((RounDoctorApplication) getApplication()).locationService;
        locationService.registerListener(mListener);
        // The "from" extra picks the option set: a missing extra reads as 0 and uses the default
        // option, 1 uses getOption, and any other value calls no setLocationOption, so the service
        // keeps its previous option.
        int tag = getIntent().getIntExtra("from", 0);
        if (tag == 0) {
            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        } else if (tag == 1) {
            locationService.setLocationOption(locationService.getOption());
        }
        locationService.start();
    }

    /*****
     * 定位监听，收到有效位置后保存位置信息并停止定位
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Server-error fixes are ignored and the service keeps running, so a later callback
            // can still deliver a valid location.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                RounDoctorApplication.getInstance().setLastLocation(location);
                // The saved address is overwritten only when the fix carries a non-empty address
                // string, while latitude and longitude are always written as decimal strings.
                if (!TextUtils.isEmpty(location.getAddrStr())) {
                    PreferUtils.getIntance().setAddress(location.getAddrStr());
                }
                PreferUtils.getIntance().setLatitude(String.valueOf(location.getLatitude()));
                PreferUtils.getIntance().setLongitude(String.valueOf(location.getLongitude()));
                // Stopping after the first good fix makes this a one-shot lookup per onStart.
                locationService.stop();
            }
        }

    };

    @Override
    protected void onStop() {
        super.onStop();
        // This is the counterpart of the registration in onStart; without it, the shared service
        // would keep calling back into a stopped activity.
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
    }

    private class MyConnectionListener implements ConnectionListener {

        @Override
        public void onConnected() {

            if (isFinishing()) return;
        }

        @Override
        public void onReConnected() {
            if (isFinishing()) return;
        }

        @Override
        public void onReConnecting() {

        }

        @Override
        public void onConnecting(String progress) {

        }

        @Override
        public void onDisConnected(String error) {
            if (isFinishing()) return;
            // Only an error text containing "conflict" is treated as a login from another device;
            // any other error, or a null error, just shows a toast that depends on whether the
            // network is up.
            if (error != null && error.contains("conflict")) {
                // The conflict flag is saved before any screens close, so it outlasts this
                // activity.
                PreferUtils.getIntance().setConflict(true);
                ToastUtil.showShort(MainActivity.this, "您的账号再别的设备上登录了，请注意安全");
                // Every activity is closed first, then the chat session is logged out and the
                // database is closed, and only then does the login screen start, so none of the
                // old screens stay on the back stack.
                AppManager.getAppManager().finishAllActivity();
                EMChatManager.getInstance().logout();
                RounDoctorApplication.getInstance().closeDB();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (CommUtils.isNetWorkConnected(MainActivity.this)) {
                    ToastUtil.showShort(MainActivity.this, "连接不到消息服务器");
                } else {
                    ToastUtil.showShort(MainActivity.this, "当前网络不可用，请检查网络设置");
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; after that, the connection listener
        // is removed early and every other activity tracked by AppManager is closed as well, so
        // back exits the whole app.
        super.onBackPressed();
        try {
            EMChatManager.getInstance().removeConnectionListener(connectionListener);
        } catch (Exception e) {
        }
        AppManager.getAppManager().finishAllActivity();
        finish();
    }

    @Override
    public void installApk(String path) {
        // installApkMethed takes no argument and reads the path from this field, so it must be set
        // first.
        apkFilePath = path;
        installApkMethed();
    }

    // 通知用户更新版本的对话框
    private void showUpdateDialog() {
        if (appVersion == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本更新提示");
        builder.setMessage(appVersion.getNote());
        // The dialog cannot be dismissed with back or by tapping outside it, so it closes only
        // when the single button is pressed.
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //判断手机是否有可用的存储
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    downFile(appVersion);
                } else {
                    ToastUtil.showShort(MainActivity.this, "手机存储不能用，无法下载");
                }

            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    // 下载apk
    private void downFile(AppVersion info) {
        // A new non-cancelable horizontal progress dialog is created for each download and passed
        // to downLoadFile together with the version info.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载最新的版本");
        progressDialog.setMessage("下载过程中，为了尽快下载完成，请不要操作");
        progressDialog.setProgress(0);
        progressDialog.show();
        updateInfoService.downLoadFile(info, progressDialog);
    }

    //检查版本更新
    private void checkVersion() {
        // onCreate already checks the network, but this repeats the check so the method returns
        // early if it is called from elsewhere while offline.
        if (!CommUtils.isNetWorkConnected(this)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager manager = MainActivity.this.getPackageManager();
                PackageInfo info = null;
                try {
                    // The installed versionCode is sent to the server as part of the request,
                    // presumably so it can decide whether a newer build exists.
                    info = manager.getPackageInfo(MainActivity.this.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (info == null) return;

                try {
                    // A network or parsing failure returns quietly, so an update check that fails
                    // never shows an error to the user.
                    appVersion = NetWorkService.createApi(SelbetorTokenFree.class, PreferUtils.getIntance().getServerUrl()).
                            getNewVersion(AppType.anYYVideoDoctor, info.versionCode);
                } catch (Exception e) {
                    return;
                }
                if (appVersion == null) return;
                // The dialog cannot be shown from this worker thread, so a message is posted to
                // handler, whose handleMessage runs on the main thread.
                handler.sendEmptyMessage(UPDATA_VERSION);

            }
        }).start();
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void installApkMethed() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(MainActivity.this, "com.selbetor.roundoctor.provider", new File(apkFilePath));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                ToastUtil.showShort(MainActivity.this, "没有安装权限，安装失败。");
                startInstallPermissionSettingActivity();
                return;
            } else {
                Uri apkUri = FileProvider.getUriForFile(MainActivity.this, "com.selbetor.roundoctor.provider", new File(apkFilePath));
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                it.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }
        } else {
            // Older versions accept a plain file URI to the downloaded APK.
            it.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
        }
        startActivity(it);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // This opens the system screen where the user allows this app to install packages;
        // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


}
