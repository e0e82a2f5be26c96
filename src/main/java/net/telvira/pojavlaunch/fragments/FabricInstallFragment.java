package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kdt.mcgui.mcVersionSpinner;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.modloaders.modpacks.api.ModLoader;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Registers a Fabric profile for the given game and loader versions and selects it.
 * Nothing is downloaded here; the game fetches its files at launch.
 */
public class FabricInstallFragment extends Fragment {
    public static final String TAG = "FabricInstallFragment";

    public FabricInstallFragment() {
        super(R.layout.fragment_fabric_install);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText mcEdit = view.findViewById(R.id.fabric_mc_version);
        EditText loaderEdit = view.findViewById(R.id.fabric_loader_version);
        view.findViewById(R.id.fabric_install_button).setOnClickListener(v -> {
            String mc = mcEdit.getText().toString().trim();
            String loader = loaderEdit.getText().toString().trim();
            if (mc.isEmpty() || loader.isEmpty()) {
                Toast.makeText(requireContext(), "游戏版本和 Fabric 版本都要填", Toast.LENGTH_SHORT).show();
                return;
            }
            String versionId = new ModLoader(1, loader, mc).getVersionId();
            MinecraftProfile profile = new MinecraftProfile();
            profile.name = "Fabric " + mc;
            profile.lastVersionId = versionId;
            profile.gameDir = null;
            LauncherProfiles.load();
            String key = mcVersionSpinner.uniqueKey(versionId);
            LauncherProfiles.mainProfileJson.profiles.put(key, profile);
            LauncherProfiles.write();
            LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", key).apply();
            Toast.makeText(requireContext(), "已添加 " + profile.name + "，启动时会下载所需文件", Toast.LENGTH_LONG).show();
            getParentFragmentManager().popBackStack();
        });
    }
}
