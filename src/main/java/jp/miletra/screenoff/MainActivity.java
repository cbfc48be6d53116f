/*
 * Full-screen blanking activity: on launch it hides the system bars, checks that the app may draw
 * overlays, sends three fixed broadcasts, reads brightness and tap count from "MY_DATA", and
 * attaches a black full-screen overlay window with a low requested brightness. Without overlay
 * permission, a dialog points to the system setting, and the activity ends when that dialog
 * closes. Overlay and activity end together through MyEnd plus finishAndRemoveTask. This happens
 * on a tap on the main text, on reaching the tap count on the overlay, on a second resume, or one
 * second after any pause.
 */
package jp.miletra.screenoff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    int myBrightness;
    /**
     * Window brightness fraction worked out in onCreate and applied in MyFilterSet; it never drops
     * below 0.01.
     */
    float myBrightnessFloat;
    int myFilterRemoveCount = 0;

    /**
     * False until the first onResume; any later onResume finds it true and ends the activity.
     */
    private boolean myOnResumeFlg = false;

    // AlertDialog
    static private AlertDialog myAlertDialog_Info;

    // オーバーレイ
    private WindowManager myWindowManager = null;
    /**
     * myWindowManager and myView are set together in MyFilterSet and nulled together on every
     * removal path, so a non-null manager means myView is attached.
     */
    private View myView;

    // フィルター透過クリック
    private int myFilterTapCount = 0;
    /**
     * Taps counted toward myFilterRemoveCount; this timer clears the count 1000 ms after the
     * latest tap.
     */
    private Timer myFilterTapCountResetTimer = null;
    // 1秒後の終了
    private Timer myEndTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myFilterTapCount = 0;
        myOnResumeFlg = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Android Pie、ノッチ対策
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, short-edges cutout mode lets the activity draw into display
            // cutout areas along the short edges.
            WindowManager.LayoutParams wLayoutParams = getWindow().getAttributes();
            wLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(wLayoutParams);
        }

        setContentView(R.layout.activity_main);
        // API 30 and later hide the bars through WindowInsetsController, and a swipe shows them
        // briefly; older versions use the immersive sticky flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController wInsetsController = getWindow().getInsetsController();
            if (wInsetsController != null) {
                wInsetsController.hide(WindowInsets.Type.systemBars());
                wInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            // Hide nav bar
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

        // オーバーレイ権限のチェック
        if (!MyOverlayPermissionCheck()) {
            // No overlay can be added without the permission, so onCreate stops here and the
            // dialog decides what follows. The broadcasts, preference reads and overlay below are
            // skipped.
            MyOverlayPermissionDialog();
            return;
        }

        /* ******************************************** */
        // 常駐系へ通知を送る
        /* ******************************************** */
        //  スクリーン点灯維持
        Intent wKeepIntent = new Intent();
        // All three broadcasts carry the same message_id extra and differ only in their action
        // string; they are implicit broadcasts, delivered to any receivers registered for those
        // actions.
        wKeepIntent.putExtra("message_id", 999991);
        wKeepIntent.setAction("jpkazupinkladyscreenkeep");
        getApplicationContext().sendBroadcast(wKeepIntent);
        //  スクリーン点灯維持(plus)
        Intent wKeepPlusIntent = new Intent();
        wKeepPlusIntent.putExtra("message_id", 999991);
        wKeepPlusIntent.setAction("jpkazupinkladyscreenkeepplus");
        getApplicationContext().sendBroadcast(wKeepPlusIntent);
        //  近接センサー連動
        Intent wProximityIntent = new Intent();
        wProximityIntent.putExtra("message_id", 999991);
        wProximityIntent.setAction("jpkazupinkladyscreenoffproximity");
        getApplicationContext().sendBroadcast(wProximityIntent);

        // テキスト押下時は終了する
        TextView clickTextView = findViewById(R.id.main_TextView);
        // A tap on the main text detaches the overlay first, then finishes the activity and
        // removes its task.
        clickTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEnd();
                finishAndRemoveTask();
            }
        });

        /* ******************************************** */
        // SharedPreferences処理
        /* ******************************************** */
        SharedPreferences wPref = getSharedPreferences("MY_DATA", MODE_PRIVATE);
        // 輝度
        myBrightness = wPref.getInt("pref_Brightness", 0);
        // フィルター透過クリック
        myFilterRemoveCount = wPref.getInt("pref_FilterRemoveCount", 0);

        /* ******************************************** */
        // Windowの設定
        /* ******************************************** */
        myBrightnessFloat = 0.01f;
        // Maps the stored 0 to 100 value at 0.005 per step: 60 gives 0.3 and 100 gives 0.5. A
        // stored 0 keeps the default of 0.01.
        if (myBrightness > 0) {
            myBrightnessFloat = myBrightness * 0.005f;
        }
        // Floor for small values: a stored 1 gives 0.005, which is raised to 0.01.
        if (myBrightnessFloat < 0.01f) {
            myBrightnessFloat = 0.01f;
        }

        /* ******************************************** */
        // オーバーレイ、画面の黒化処理
        /* ******************************************** */
        // 一旦削除する(背景色用のオーバーレイ)
        if (myWindowManager != null) {
            myWindowManager.removeView(myView);
            myWindowManager = null;
            myView = null;
        }

        // Runs last because MyFilterSet reads both myBrightnessFloat and myFilterRemoveCount,
        // which are set just above.
        MyFilterSet();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 再表示時は終了する
        if (myOnResumeFlg) {
            // Coming back to this activity after it has left the foreground ends it instead of
            // showing it again; the first onResume after onCreate only sets the flag.
            MyEnd();
            finishAndRemoveTask();
        }
        myOnResumeFlg = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // AlertDialogのクローズ処理
        if (myAlertDialog_Info != null) {
            // Dismissing the permission dialog here also fires its dismiss listener, which
            // finishes the activity.
            if (myAlertDialog_Info.isShowing()) {
                myAlertDialog_Info.dismiss();
            }
            myAlertDialog_Info = null;
        }
        // AlertDialogのクローズ処理(エンド)

        // 1秒後に終了する
        if (myEndTimer != null) {
            myEndTimer.cancel();
            myEndTimer = null;
        }
        // Every pause schedules an end 1000 ms later on a daemon timer. The task posts back to the
        // UI thread because MyEnd and finishAndRemoveTask work on windows and views. A resume
        // before then runs MyEnd, which cancels this timer.
        myEndTimer = new Timer(true);
        TimerTask wTimerEnd = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyEnd();
                        finishAndRemoveTask();
                    }
                });
            }
        };
        myEndTimer.schedule(wTimerEnd, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If an earlier path has already cleared the timers and the overlay, this call finds only
        // nulls and does nothing.
        MyEnd();

        //OS11、ナビバーを復活させる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Restores the bars on the activity's own window; MyEnd restores them on the overlay
            // view.
            final WindowInsetsController wInsetsController = getWindow().getInsetsController();
            if (wInsetsController != null) {
                wInsetsController.show(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_VISIBLE
            );
        }
    }

    /* ******************************************** */
    // 終了時処理
    /* ******************************************** */
    public void MyEnd() {
        // フィルター透過クリック
        if (myFilterTapCountResetTimer != null) {
            // Both timers are cancelled first, so no pending tap reset or delayed end runs after
            // teardown.
            myFilterTapCountResetTimer.cancel();
            myFilterTapCountResetTimer = null;
        }
        if (myEndTimer != null) {
            myEndTimer.cancel();
            myEndTimer = null;
        }

        // The overlay is detached only while the permission check passes, and its bars are shown
        // again before removeView.
        if (MyOverlayPermissionCheck()) {
            if (myWindowManager != null) {
                //OS11、ナビバーを復活させる
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final WindowInsetsController wInsetsController = myView.getWindowInsetsController();
                    if (wInsetsController != null) {
                        wInsetsController.show(WindowInsets.Type.systemBars());
                    }
                } else {
                    myView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_VISIBLE
                    );
                }

                myWindowManager.removeView(myView);
                myWindowManager = null;
                myView = null;
            }
        }
    }

    /* ******************************************** */
    // 黒画面呼び出し
    /* ******************************************** */
    public void MyFilterSet() {
        // 一旦削除する(背景色用のオーバーレイ)
        if (myWindowManager != null) {
            // Removing any overlay already attached means at most one overlay window is held in
            // myView.
            myWindowManager.removeView(myView);
            myWindowManager = null;
            myView = null;
        }

        int wWindowFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wWindowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            wWindowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        }

        final LayoutInflater wInflater = LayoutInflater.from(getApplicationContext());

        // Full-screen TYPE_APPLICATION_OVERLAY window, which needs the overlay permission checked
        // in onCreate.
        final WindowManager.LayoutParams wLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                wWindowFlags,
                PixelFormat.TRANSLUCENT);

        // screenBrightness is the window's requested brightness as a fraction from 0 to 1; here it
        // lies between 0.01 and 0.5.
        wLayoutParams.screenBrightness = myBrightnessFloat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        myWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Inflated with a null parent because the window manager hosts this view, not an existing
        // view hierarchy.
        myView = wInflater.inflate(R.layout.overlay, null);

        final TextView wTextView = myView.findViewById(R.id.overlay_TextView);
        wTextView.setBackgroundColor(Color.BLACK);

        Animation wAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_overlay_open);

        wTextView.setAnimation(wAnimation);

        // The view is clickable whatever the tap setting. With myFilterRemoveCount at 0 no
        // listener is attached, so taps on the overlay never end it.
        wTextView.setClickable(true);

        // フィルター透過クリック
        if (myFilterRemoveCount > 0) {
            wTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example with a count of 3: taps at 0, 0.5 and 1.2 seconds end the activity
                    // on the third tap, because each tap restarts the 1000 ms reset. Taps at 0 and
                    // 1.5 seconds leave the count at 1, since it was reset at 1.0 seconds.
                    myFilterTapCount++;

                    if (myFilterTapCountResetTimer != null) {
                        myFilterTapCountResetTimer.cancel();
                        myFilterTapCountResetTimer = null;
                    }
                    myFilterTapCountResetTimer = new Timer(true);

                    TimerTask wTimerFilterTapCountReset = new TimerTask() {
                        @Override
                        public void run() {
                            myFilterTapCount = 0;
                        }
                    };
                    myFilterTapCountResetTimer.schedule(wTimerFilterTapCountReset, 1000);

                    if (myFilterTapCount >= myFilterRemoveCount) {
                        MyEnd();
                        finishAndRemoveTask();
                    }
                }
            });
        }

        // Bar hiding follows addView so the overlay is already in a window when its insets
        // controller is asked for; the null check covers a missing controller.
        myWindowManager.addView(myView, wLayoutParams);

        // OS11、ナビバーを非表示にする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController wInsetsController = myView.getWindowInsetsController();
            if (wInsetsController != null) {
                wInsetsController.hide(WindowInsets.Type.systemBars());
                wInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            myView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            // Hide nav bar
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /* ******************************************** */
    // オーバーレイ権限のチェック
    /* ******************************************** */
    public boolean MyOverlayPermissionCheck() {
        // Reports whether the user has granted this app the permission to draw over other apps.
        return Settings.canDrawOverlays(getApplicationContext());
    }

    /* ******************************************** */
    // オーバーレイ権限のダイアログ表示
    /* ******************************************** */
    public void MyOverlayPermissionDialog() {

        //==== AlertDialog  =====
        // AlertDialogのクローズ処理
        if (myAlertDialog_Info != null) {
            // Any earlier dialog is closed first, so the static field holds only the one built
            // below.
            if (myAlertDialog_Info.isShowing()) {
                myAlertDialog_Info.dismiss();
            }
            myAlertDialog_Info = null;
        }
        // AlertDialogのクローズ処理(エンド)

        // AlertDialogの初期化
        TextView wTextView = new TextView(this);
        wTextView.setTextColor(Color.rgb(50, 50, 50));
        wTextView.setText(getString(R.string.common_permission_SYSTEM_ALERT_WINDOW));

        LinearLayout wLinearLayout = new LinearLayout(this);
        wLinearLayout.setBackgroundColor(Color.rgb(240, 240, 240));
        wLinearLayout.setOrientation(LinearLayout.VERTICAL);
        wLinearLayout.addView(wTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView wScrollView = new ScrollView(this);
        wScrollView.setBackgroundColor(Color.rgb(240, 240, 240));
        wScrollView.setPadding(15, 15, 15, 15);
        wScrollView.addView(wLinearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // AlertDialogをつくる
        myAlertDialog_Info = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.app_name))
                .setView(wScrollView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // OKの処理
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 権限設定画面をだす
                        Intent wIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        // FLAG_ACTIVITY_NEW_TASK opens the settings page in its own task, and the
                        // package URI goes straight to this app's entry. An AlertDialog closes
                        // after a button click, so the dismiss listener also finishes this
                        // activity once settings opens, and the app must be started again after
                        // granting.
                        wIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(wIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // キャンセル時の処理
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // 閉じた時の処理
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cancel, OK and a back press all close the dialog, so every path out of
                        // it ends in finishAndRemoveTask.
                        finishAndRemoveTask();
                    }
                })
                .create();
        myAlertDialog_Info.show();
        // AlertDialogの初期化(エンド)

    }
}
