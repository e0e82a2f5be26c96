/*
 * Lets the user change the game's memory allocation. The field starts with the cached
 * PREF_RAM_ALLOCATION. Save checks the text, stores it under "allocation" and reloads the cached
 * preferences, so the new value is in use at once.
 */
package net.telvira.pojavlaunch.prefs.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** Settings screen: the RAM allocation (MB) given to the game. */
public class LauncherPreferenceFragment extends Fragment {
    public LauncherPreferenceFragment() {
        super(R.layout.fragment_launcher_preference);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText ramEdit = view.findViewById(R.id.settings_ram_edit);
        ramEdit.setText(String.valueOf(LauncherPreferences.PREF_RAM_ALLOCATION));
        view.findViewById(R.id.settings_save_button).setOnClickListener(v -> {
            int ram;
            try {
                // The text is trimmed, so " 4096 " parses. Anything that isn't a number, or that
                // overflows int, becomes 0 and is rejected below, like negative values.
                ram = Integer.parseInt(ramEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                ram = 0;
            }
            if (ram <= 0) {
                Toast.makeText(requireContext(), "内存要填一个正整数（MB）", Toast.LENGTH_SHORT).show();
                return;
            }
            // This needs DEFAULT_PREF to be set by an earlier loadPreferences. commit writes
            // before the reload below reads PREF_RAM_ALLOCATION back.
            LauncherPreferences.DEFAULT_PREF.edit().putInt("allocation", ram).commit();
            LauncherPreferences.loadPreferences(requireContext());
            Toast.makeText(requireContext(), "已保存：" + ram + " MB", Toast.LENGTH_SHORT).show();
        });
    }
}
