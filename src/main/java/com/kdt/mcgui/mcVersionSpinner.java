package com.kdt.mcgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Spinner of the launcher profiles. Picking one makes it the current profile
 * (DEFAULT_PREF "currentProfile"); it also hosts the profile editor dialog.
 */
public class mcVersionSpinner extends Spinner {
    /** Profile keys, in the same order as the adapter's labels. */
    private final List<String> mKeys = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /** Runs after a pick or an editor save, so the screen can repaint what shows the current profile. */
    private Runnable mOnProfileChanged;

    public mcVersionSpinner(Context context) {
        super(context);
        init();
    }

    public mcVersionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mAdapter = new ArrayAdapter<>(getContext(), R.layout.item_dcl_text, new ArrayList<>());
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(mAdapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", mKeys.get(position)).apply();
                profileChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    public void setOnProfileChangedListener(Runnable listener) {
        mOnProfileChanged = listener;
    }

    private void profileChanged() {
        if (mOnProfileChanged != null) mOnProfileChanged.run();
    }

    /** Reloads the profiles from disk, refills the list and selects the current profile. */
    public void reloadProfiles() {
        LauncherProfiles.load();
        Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
        mKeys.clear();
        mKeys.addAll(profiles.keySet());
        Collections.sort(mKeys);
        List<String> labels = new ArrayList<>();
        for (String key : mKeys) {
            MinecraftProfile p = profiles.get(key);
            labels.add(p != null && Tools.isValidString(p.name) ? p.name : key);
        }
        mAdapter.clear();
        mAdapter.addAll(labels);
        int index = mKeys.indexOf(LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        if (index >= 0) setSelection(index);
    }

    /** Edits the selected profile, or creates a new one when nothing is selected. */
    public void openProfileEditor(Activity activity) {
        int pos = getSelectedItemPosition();
        String key = pos >= 0 && pos < mKeys.size() ? mKeys.get(pos) : null;
        openProfileEditor(activity, key, () -> { reloadProfiles(); profileChanged(); });
    }

    /**
     * Shows the editor for the profile under {@code key} (null or unknown = a new profile).
     * Saving stores and selects the profile, then runs {@code onSaved} (may be null).
     */
    public static void openProfileEditor(Activity activity, String key, Runnable onSaved) {
        LauncherProfiles.load();
        MinecraftProfile existing = key == null ? null : LauncherProfiles.mainProfileJson.profiles.get(key);
        MinecraftProfile profile = existing != null ? existing : new MinecraftProfile();

        EditText name = field(activity, "名称", profile.name);
        EditText version = field(activity, "版本号，比如 1.20.1", profile.lastVersionId);
        EditText gameDir = field(activity, "游戏目录（留空用默认目录）", profile.gameDir);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 16);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(name);
        box.addView(version);
        box.addView(gameDir);

        new AlertDialog.Builder(activity)
                .setTitle(existing == null ? "新建版本" : "编辑版本")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    profile.name = name.getText().toString().trim();
                    profile.lastVersionId = version.getText().toString().trim();
                    String dir = gameDir.getText().toString().trim();
                    profile.gameDir = dir.isEmpty() ? null : dir;
                    String saveKey = existing != null ? key
                            : uniqueKey(Tools.isValidString(profile.name) ? profile.name : "profile");
                    LauncherProfiles.mainProfileJson.profiles.put(saveKey, profile);
                    LauncherProfiles.write();
                    LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", saveKey).apply();
                    if (onSaved != null) onSaved.run();
                }).show();
    }

    /** {@code base}, or {@code base-2}, {@code base-3}… when that key is already taken in the loaded profiles. */
    public static String uniqueKey(String base) {
        Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
        String key = base;
        for (int n = 2; profiles.containsKey(key); n++) key = base + "-" + n;
        return key;
    }

    private static EditText field(Context ctx, String hint, String value) {
        EditText edit = new EditText(ctx);
        edit.setHint(hint);
        edit.setSingleLine(true);
        if (value != null) edit.setText(value);
        return edit;
    }
}
