package net.telvira.pojavlaunch;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor of the on-screen controls stored in controlmap/default.json: each control is a button
 * at its x/y (pixels) that can be dragged; 保存 writes the file back.
 */
public class CustomControlsActivity extends Activity {
    /** The file's root object. */
    public static class ControlMap {
        public List<ControlData> controls = new ArrayList<>();
    }

    /** One on-screen key: its name and top-left position in pixels. */
    public static class ControlData {
        public String name;
        public float x, y;

        public ControlData() { }

        ControlData(String name, float x, float y) {
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    private File mFile;
    private ControlMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFile = new File(Tools.DIR_GAME_HOME, "controlmap/default.json");
        if (!mFile.exists()) {
            mMap = defaultMap();
            write();
        } else {
            try {
                mMap = Tools.GLOBAL_GSON.fromJson(Tools.read(new FileInputStream(mFile)), ControlMap.class);
            } catch (IOException e) {
                mMap = defaultMap();
            }
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.dcl_bg));
        int size = dp(56);
        for (ControlData control : mMap.controls) {
            root.addView(controlButton(control), new FrameLayout.LayoutParams(size, size));
        }

        Button save = new Button(this);
        save.setText("保存");
        save.setBackgroundResource(R.drawable.dcl_play);
        save.setTextColor(getColor(R.color.dcl_bg));
        save.setOnClickListener(v -> Toast.makeText(this, write() ? "已保存" : "保存失败", Toast.LENGTH_SHORT).show());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(save, lp);
        setContentView(root);
    }

    /** A button placed at the control's x/y; dragging it moves the control. */
    private Button controlButton(ControlData control) {
        Button b = new Button(this);
        b.setText(control.name);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setBackgroundResource(R.drawable.dcl_btn);
        b.setTextColor(getColor(R.color.dcl_text));
        b.setTranslationX(control.x);
        b.setTranslationY(control.y);
        float[] offset = new float[2];
        b.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    offset[0] = control.x - e.getRawX();
                    offset[1] = control.y - e.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    control.x = e.getRawX() + offset[0];
                    control.y = e.getRawY() + offset[1];
                    v.setTranslationX(control.x);
                    v.setTranslationY(control.y);
                    return true;
                default:
                    return false;
            }
        });
        return b;
    }

    /** Writes the map to the file; false on an I/O error. */
    private boolean write() {
        mFile.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(mFile), StandardCharsets.UTF_8)) {
            Tools.GLOBAL_GSON.toJson(mMap, w);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Movement keys bottom-left, jump and inventory bottom-right, ESC top-left. */
    private ControlMap defaultMap() {
        ControlMap map = new ControlMap();
        map.controls.add(new ControlData("W", dp(76), dp(150)));
        map.controls.add(new ControlData("A", dp(16), dp(210)));
        map.controls.add(new ControlData("S", dp(76), dp(210)));
        map.controls.add(new ControlData("D", dp(136), dp(210)));
        map.controls.add(new ControlData("SHIFT", dp(76), dp(270)));
        map.controls.add(new ControlData("SPACE", dp(560), dp(210)));
        map.controls.add(new ControlData("E", dp(560), dp(150)));
        map.controls.add(new ControlData("ESC", dp(16), dp(16)));
        return map;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
