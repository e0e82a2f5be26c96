/*
 * Shows three ways to add a game version and sends each tap to its own flow. The vanilla choice
 * opens the profile editor with no existing profile, and its callback takes this screen off the
 * back stack when the editor is done. The Fabric and modpack choices swap in FabricInstallFragment
 * or ToolboxFragment, with no arguments.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.kdt.mcgui.mcVersionSpinner;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;

/** Picks what kind of version to add: vanilla, Fabric or a modpack. */
public class ProfileTypeSelectFragment extends Fragment {
    public static final String TAG = "ProfileTypeSelectFragment";

    public ProfileTypeSelectFragment() {
        super(R.layout.fragment_profile_type_select);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.profile_type_vanilla).setOnClickListener(v ->
                mcVersionSpinner.openProfileEditor(requireActivity(), null, () -> {
                    // The callback runs later, when this fragment may no longer be added. Without
                    // the isAdded check, getParentFragmentManager would throw.
                    if (isAdded()) getParentFragmentManager().popBackStack();
                }));
        view.findViewById(R.id.profile_type_fabric).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), FabricInstallFragment.class, "FabricInstallFragment", null));
        view.findViewById(R.id.profile_type_modpack).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), ToolboxFragment.class, "ToolboxFragment", null));
    }
}
