/*
 * Shows three switches for message sound, vibration and the zhiTiao setting, and keeps their
 * states as booleans in the private SharedPreferences file settingFile. onCreate finds the
 * switches, restores their saved states through initView, and only then attaches the listeners.
 * From then on each toggle goes through the inner listener class, which commits the matching flag
 * at once.
 */
package com.welvivo.qcxxandroid.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.welvivo.qcxxandroid.R;

public class MsgSettingActivity extends Activity {
    SwitchButton msg_voice_switch;
    SwitchButton msg_vi_switch, zhitiao_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgsetting);


        msg_voice_switch = (SwitchButton) findViewById(R.id.msg_voice_switch);
        msg_vi_switch = (SwitchButton) findViewById(R.id.msg_vi_switch);
        zhitiao_switch = (SwitchButton) findViewById(R.id.zhitiao_switch);

        // Restoring states before the listeners exist keeps setChecked here from triggering them
        // and committing the same values back.
        initView();

        // 设置监听器
        msg_voice_switch.setOnCheckedChangeListener(new myCheckChangListener());
        // Each switch gets its own listener instance; the instances keep no state, so they behave
        // alike.
        msg_vi_switch.setOnCheckedChangeListener(new myCheckChangListener());
        zhitiao_switch.setOnCheckedChangeListener(new myCheckChangListener());

    }

    public void backClick(View v) {
        this.finish();
    }
    /**
     * Defaults apply when a key was never written: sound on, vibration off, zhiTiao on. Each
     * if/else pair only mirrors its flag onto the switch.
     */
    private void initView() {
        SharedPreferences shares = this
                .getSharedPreferences("settingFile", MODE_PRIVATE);
        boolean soundFlag = shares.getBoolean("soundFlag", true);
        boolean vibrateFlag = shares.getBoolean("vibrateFlag", false);
        boolean zhiTiaoFlag = shares.getBoolean("zhiTiaoFlag", true);

        if (soundFlag == true) {
            msg_voice_switch.setChecked(true);
        } else {
            msg_voice_switch.setChecked(false);
        }

        if (vibrateFlag == true) {
            msg_vi_switch.setChecked(true);
        } else {
            msg_vi_switch.setChecked(false);
        }

        if (zhiTiaoFlag == true) {
            zhitiao_switch.setChecked(true);
        } else {
            zhitiao_switch.setChecked(false);
        }

    }

    class myCheckChangListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Each toggle is written at once with a synchronous commit().
            // Ids other than the three switches are ignored.
            SharedPreferences shares = MsgSettingActivity.this
                    .getSharedPreferences("settingFile", MODE_PRIVATE);
            // The keys written here are the same ones initView reads, so a change shows the next
            // time the screen opens.
            switch (buttonView.getId()) {
                case R.id.msg_voice_switch:
                    shares.edit().putBoolean("soundFlag", isChecked).commit();
                    break;
                case R.id.msg_vi_switch:
                    shares.edit().putBoolean("vibrateFlag", isChecked).commit();
                    break;
                case R.id.zhitiao_switch:
                    shares.edit().putBoolean("zhiTiaoFlag", isChecked).commit();
                    break;
                default:
                    break;
            }

        }

    }
}
