package net.telvira.pojavlaunch.fragments;

import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;

/** Short beginner's guide (string newbie_guide) in a scrolling text. */
public class NewbieFragment extends Fragment {
    public static final String TAG = "NewbieFragment";

    public NewbieFragment() {
        super(R.layout.fragment_newbie);
    }
}
