package net.telvira.pojavlaunch;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import net.telvira.pojavlaunch.contracts.OpenDocumentWithExtension;
import net.telvira.pojavlaunch.dolphin.AutoBackup;
import net.telvira.pojavlaunch.dolphin.PlayTime;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.fragments.LittleSkinLoginFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/** The app's start: the account line above the screens, which begin with the main menu. */
public class LauncherActivity extends FragmentActivity {
    private TextView mAccountLine;
    private String mInstallerArgs;

    private final ActivityResultLauncher<Object> mInstallerPicker = registerForActivityResult(
            new OpenDocumentWithExtension("jar"), uri -> {
                if (uri == null) return;
                String args = mInstallerArgs;
                new Thread(() -> {
                    try {
                        Tools.runInstaller(getApplicationContext(), uri, args);
                    } catch (IOException e) {
                        runOnUiThread(() -> Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show());
                    }
                }, "dcl-installer").start();
            });

    private final ExtraCore.ExtraListener mLaunchListener = (key, value) -> Tools.launchGame(this);
    private final ExtraCore.ExtraListener mLoginListener = (key, value) -> onLogin((MinecraftAccount) value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The folders and settings are set before super restores any screen that reads them.
        Tools.initContextConstants(this);
        LauncherPreferences.loadPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mAccountLine = findViewById(R.id.account_line);
        mAccountLine.setOnClickListener(v -> Tools.swapFragment(this,
                LittleSkinLoginFragment.class, LittleSkinLoginFragment.TAG, null));
        showAccount();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_fragment, MainMenuFragment.class, null, MainMenuFragment.TAG)
                    .commit();
        }
        ExtraCore.addExtraListener("launch_game", mLaunchListener);
        ExtraCore.addExtraListener("littleskin_login_todo", mLoginListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayTime.finish(this);
        AutoBackup.tick(this);
    }

    @Override
    protected void onDestroy() {
        ExtraCore.removeExtraListener("launch_game", mLaunchListener);
        ExtraCore.removeExtraListener("littleskin_login_todo", mLoginListener);
        super.onDestroy();
    }

    /** Opens the .jar picker; the installer then runs with these extra arguments (null: none). */
    void pickInstallerJar(String extraArgs) {
        mInstallerArgs = extraArgs;
        mInstallerPicker.launch(null);
    }

    private void onLogin(MinecraftAccount account) {
        try {
            account.save();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        LauncherPreferences.DEFAULT_PREF.edit().putString("selectedAccount", account.username).apply();
        showAccount();
    }

    private void showAccount() {
        MinecraftAccount account = Tools.selectedAccount();
        if (account == null) mAccountLine.setText(R.string.account_none);
        else mAccountLine.setText("账号：" + account.username + (account.isLittleSkin ? "（第三方）" : ""));
    }
}
