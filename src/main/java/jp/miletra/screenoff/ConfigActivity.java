/*
 * Settings screen that edits the values MainActivity reads from the "MY_DATA" preferences: overlay
 * brightness, the number of taps that dismisses the overlay, and two flags. onCreate loads each
 * stored value and shows it on its widget before attaching that widget's listener, so restoring
 * state writes nothing; after that, every change is committed at once. At the end of onCreate the
 * notification flag is forced off and its checkbox locked, which also leaves the service checkbox
 * disabled. The close button finishes the screen, and a one-second guard ignores quick repeat
 * clicks.
 */
package jp.miletra.screenoff;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConfigActivity extends Activity {

    /**
     * Opened once in onCreate and shared by every listener below. Each listener calls commit, so
     * the value is on disk before MainActivity next reads the same file.
     */
    private SharedPreferences myPref;
    private SharedPreferences.Editor myEditor;

    TextView myTextView_Brightness;
    SeekBar mySeekBar_Brightness;
    CheckBox myCheckBox_Notif;
    CheckBox myCheckBox_Service;

    private SeekBar mySeekBar_FilterRemoveCount;
    private TextView myTextView_FilterRemoveCountTitle;

    int myBrightness;
    int myFilterRemoveCount = 0;
    boolean myNotifFlg;
    boolean myServiceFlg;

    /**
     * Milliseconds of the last close-button click. It starts at 0, so the first click always
     * passes the interval check.
     */
    long myClickTime = 0;        // クリック時間
    /**
     * Minimum gap in milliseconds between close clicks that are acted on.
     */
    long myClickDelayTime = 1000;// クリック間隔

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        setContentView(R.layout.activity_config);

        // SharedPreferences (MODE_PRIVATE)
        myPref = getSharedPreferences("MY_DATA", MODE_PRIVATE);
        // SharedPreferences エディタ
        myEditor = myPref.edit();

        // 輝度
        myBrightness = myPref.getInt("pref_Brightness", 0);
        // フィルター透過クリック
        myFilterRemoveCount = myPref.getInt("pref_FilterRemoveCount", 0);
        // ステータスバー通知フラグ
        myNotifFlg = myPref.getBoolean("pref_NotifFlg", false);
        // ステータスバー常駐フラグ
        myServiceFlg = myPref.getBoolean("pref_ServiceFlg", false);

        // 輝度
        myTextView_Brightness = findViewById(R.id.TextView_Brightness);
        myTextView_Brightness.setText(String.format(getResources().getString(R.string.config_Brightness), myBrightness));

        mySeekBar_Brightness = findViewById(R.id.SeekBar_Brightness);

        // MainActivity scales this 0 to 100 range by 0.005 into a window brightness fraction: 100
        // gives 0.5, and values under 2 are raised to its floor of 0.01.
        mySeekBar_Brightness.setMax(100);
        // This runs before the listener below is attached, so restoring the stored value triggers
        // no commit.
        mySeekBar_Brightness.setProgress(myBrightness);

        mySeekBar_Brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for the one-step increments from the label click below;
                // both paths save the value and refresh the label.
                myBrightness = progress;
                myEditor.putInt("pref_Brightness", myBrightness);
                myEditor.commit();
                myTextView_Brightness.setText(String.format(getResources().getString(R.string.config_Brightness), myBrightness));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // フィルター透過クリック
        myTextView_FilterRemoveCountTitle = findViewById(R.id.TextView_FilterRemoveCountTitle);
        // A count of 0 means taps never dismiss the overlay, so the label shows "OFF" instead of a
        // number.
        if (myFilterRemoveCount > 0) {
            myTextView_FilterRemoveCountTitle.setText(String.format(getResources().getString(R.string.config_FilterRemoveCount), String.valueOf(myFilterRemoveCount)));
        } else {
            myTextView_FilterRemoveCountTitle.setText(String.format(getResources().getString(R.string.config_FilterRemoveCount), "OFF"));
        }

        mySeekBar_FilterRemoveCount = findViewById(R.id.SeekBar_FilterRemoveCount);

        // Allowed tap counts are 0 to 5; MainActivity attaches its tap listener only when the
        // count is above 0.
        mySeekBar_FilterRemoveCount.setMax(5);
        mySeekBar_FilterRemoveCount.setProgress(myFilterRemoveCount);

        mySeekBar_FilterRemoveCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                myFilterRemoveCount = progress;
                myEditor.putInt("pref_FilterRemoveCount", myFilterRemoveCount);
                myEditor.commit();
                if (myFilterRemoveCount > 0) {
                    myTextView_FilterRemoveCountTitle.setText(String.format(getResources().getString(R.string.config_FilterRemoveCount), String.valueOf(myFilterRemoveCount)));
                } else {
                    myTextView_FilterRemoveCountTitle.setText(String.format(getResources().getString(R.string.config_FilterRemoveCount), "OFF"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // ステータスバーの通知設定
        myCheckBox_Notif = findViewById(R.id.CheckBox_Notif);

        // As with the seek bars, the stored state is applied before a listener exists; only the
        // forced reset at the end of onCreate can fire it.
        myCheckBox_Notif.setChecked(myNotifFlg);

        myCheckBox_Notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myNotifFlg = isChecked;
                myEditor.putBoolean("pref_NotifFlg", myNotifFlg);
                myEditor.commit();

                if (myNotifFlg) {
                    // myCheckBox_Service is assigned after this listener is registered; that works
                    // only because the listener does not run until the box changes, and the box is
                    // only unticked at the end of onCreate, after myCheckBox_Service is assigned.
                    myCheckBox_Service.setEnabled(true);
                } else {
                    myCheckBox_Service.setEnabled(false);
                }
            }
        });

        // 常駐設定
        myCheckBox_Service = findViewById(R.id.CheckBox_Service);

        // The stored service flag is shown as it is, but the box ends up disabled at the end of
        // onCreate, so it cannot be toggled from this screen.
        myCheckBox_Service.setChecked(myServiceFlg);

        myCheckBox_Service.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myServiceFlg = isChecked;
                myEditor.putBoolean("pref_ServiceFlg", myServiceFlg);
                myEditor.commit();
            }

        });

        // 輝度TextViewクリックした時
        myTextView_Brightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the brightness label raises the value by one, for example 40 to 41.
                // At 100 the clamp leaves the progress unchanged, so onProgressChanged does not
                // fire and nothing is written.
                int wStart = mySeekBar_Brightness.getProgress();
                int wEnd = wStart + 1;
                if (wEnd > 100) {
                    mySeekBar_Brightness.setProgress(100);
                } else {
                    mySeekBar_Brightness.setProgress(wEnd);
                }
            }
        });

        // 閉じるボタン
        Button closeButton = findViewById(R.id.main_close);

        Animation wAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale_030);

        closeButton.setAnimation(wAnimation);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click at least 1000 ms after the last recorded one calls finish. A
                // quicker repeat, say 600 ms later, just moves the timestamp forward, so the 1000
                // ms wait starts again.
                if ((System.currentTimeMillis() - myClickTime) < myClickDelayTime) {
                    myClickTime = System.currentTimeMillis();
                } else {
                    myClickTime = System.currentTimeMillis();
                    finish();
                }
            }
        });

        // ステータスバーの通知は常時オフ(機能停止中)
        myNotifFlg = false;
        // This runs last so it overrides any stored true value: the notification flag is always
        // reset to false, its checkbox is unticked and locked, and the service checkbox is
        // therefore disabled too.
        myEditor.putBoolean("pref_NotifFlg", myNotifFlg);
        myEditor.commit();
        myCheckBox_Notif.setChecked(myNotifFlg);
        myCheckBox_Notif.setEnabled(false);

        // The notification listener fires only if setChecked changed the box's state. When the
        // stored flag was already false it does not fire, so this explicit step is what disables
        // the service checkbox in that case.
        if (myNotifFlg) {
            myCheckBox_Service.setEnabled(true);
        } else {
            myCheckBox_Service.setEnabled(false);
        }
    }
}
