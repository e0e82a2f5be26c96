/*
 * Signs a user in against a Yggdrasil-style auth server and passes the resulting account on to the
 * main menu. The button handler validates the form, normalizes the server address with
 * normalizeRoot and may show a disclaimer before startLogin. startLogin runs authenticate on a
 * worker thread and posts the outcome back to the UI thread. On success it saves the root in
 * private preferences and publishes the account through ExtraCore. It then fetches the
 * authlib-injector jar with ensureInjector.
 */
package net.telvira.pojavlaunch.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.json.JSONObject;

/**
 * Third-party (authlib-injector / Yggdrasil) login.
 * Logs in against the given API root and hands the resulting MinecraftAccount
 * to the main menu.
 */
public class LittleSkinLoginFragment extends Fragment {
    public static final String TAG = "LITTLESKIN_LOGIN_FRAGMENT";
    /**
     * Returned by normalizeRoot for blank input, so every root it produces ends in the
     * /api/yggdrasil path form.
     */
    public static final String DEFAULT_API_ROOT = "https://littleskin.cn/api/yggdrasil";

    /**
     * Preferences file and key that hold the last successful API root between sessions.
     */
    private static final String PREF = "dolphin_auth";
    private static final String PREF_ROOT = "api_root";

    // authlib-injector mirrors, tried in order
    private static final String[] INJECTOR_URLS = {
            "https://authlib-injector.yushi.moe/artifact/56/authlib-injector-1.2.8.jar",
            "https://gh-proxy.com/https://github.com/authlib-injector/authlib-injector/releases/download/v1.2.8/authlib-injector-1.2.8.jar",
            "https://github.com/authlib-injector/authlib-injector/releases/download/v1.2.8/authlib-injector-1.2.8.jar"
    };

    /**
     * Bound in onViewCreated; the click handler and startLogin use them, so they must not run
     * before the view exists.
     */
    private EditText mServerEdit, mEmailEdit, mPasswordEdit;
    private View mLoginButton;

    public LittleSkinLoginFragment() {
        super(R.layout.fragment_littleskin_login);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mServerEdit = view.findViewById(R.id.littleskin_edit_server);
        mEmailEdit = view.findViewById(R.id.littleskin_edit_email);
        mPasswordEdit = view.findViewById(R.id.littleskin_edit_password);
        mLoginButton = view.findViewById(R.id.littleskin_login_button);

        // Pre-fill the last used API root
        try {
            // The default is the empty string, so a first launch leaves the server field as laid
            // out.
            String last = prefs(view.getContext()).getString(PREF_ROOT, "");
            if (last != null && !last.isEmpty()) mServerEdit.setText(last);
        } catch (Exception ignored) { }

        mLoginButton.setOnClickListener(v -> {
            String root = normalizeRoot(mServerEdit.getText().toString());
            String name = mEmailEdit.getText().toString().trim();
            String password = mPasswordEdit.getText().toString();
            // The raw field is checked rather than the normalized root, because normalizeRoot
            // turns blank input into DEFAULT_API_ROOT.
            if (mServerEdit.getText().toString().trim().isEmpty()) {
                Toast.makeText(v.getContext(), R.string.littleskin_server_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            if (name.isEmpty() || password.isEmpty()) {
                Toast.makeText(getContext(), R.string.littleskin_email_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            // Show a disclaimer before logging in to littleskin.cn
            if (root.contains("littleskin.cn")) {
                showDisclaimer(v.getContext(), root, name, password);
            } else {
                startLogin(root, name, password);
            }
        });
    }

    private void showDisclaimer(Context context, String root, String name, String password) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.littleskin_disclaimer_title)
                .setMessage(R.string.littleskin_disclaimer_text)
                .setPositiveButton(android.R.string.ok, (d, w) -> startLogin(root, name, password))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startLogin(String root, String name, String password) {
        Activity activity = requireActivity();
        // The button stays disabled until the UI-thread callback re-enables it, which stops a
        // second request while one is running.
        mLoginButton.setEnabled(false);
        Toast.makeText(activity, R.string.littleskin_logging_in, Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            MinecraftAccount account = null;
            String error = null;
            try {
                account = authenticate(root, name, password);
            } catch (Exception e) {
                // Only the message is kept; a null message becomes "?" in the failure dialog.
                error = e.getMessage();
            }

            final MinecraftAccount result = account;
            final String err = error;
            activity.runOnUiThread(() -> {
                mLoginButton.setEnabled(true);
                if (result == null) {
                    Tools.dialog(activity, activity.getString(R.string.littleskin_fail, ""),
                            activity.getString(R.string.littleskin_fail, err == null ? "?" : err));
                    return;
                }
                try {
                    // The root is saved only after a successful login, so a mistyped server never
                    // replaces the stored value.
                    prefs(activity).edit().putString(PREF_ROOT, root).apply();
                } catch (Exception ignored) { }
                // The account goes to the main menu through ExtraCore under this key, set before
                // the fragment swap.
                ExtraCore.setValue("littleskin_login_todo", result);
                Tools.swapFragment(
                        activity,
                        MainMenuFragment.class,
                        "MainMenuFragment",
                        null);
            });

            // Pre-download authlib-injector (best effort)
            if (result != null) {
                try {
                    ensureInjector(activity);
                } catch (Exception e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, R.string.littleskin_injector_fail, Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static String normalizeRoot(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return DEFAULT_API_ROOT;
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (!s.endsWith("/api/yggdrasil")) {
            if (s.endsWith("/api")) s = s + "/yggdrasil";
            else s = s + "/api/yggdrasil";
        }
        return s;
    }

    static MinecraftAccount authenticate(String root, String email, String password) throws Exception {
        // A Yggdrasil authenticate body with a fresh clientToken, a random UUID without dashes, 32
        // hex characters. requestUser is set to true.
        JSONObject body = new JSONObject()
                .put("agent", new JSONObject().put("name", "Minecraft").put("version", 1))
                .put("username", email)
                .put("password", password)
                .put("clientToken", UUID.randomUUID().toString().replace("-", ""))
                .put("requestUser", true);

        HttpURLConnection conn = (HttpURLConnection) new URL(root + "/authserver/authenticate").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        // readAll follows at once, so both success and error bodies are read; any status other
        // than 200 becomes an exception carrying the server's message.
        int code = conn.getResponseCode();
        String resp = readAll(conn);
        if (code != 200) {
            throw new Exception(describeError(resp, code));
        }

        JSONObject jo = new JSONObject(resp);
        JSONObject profile = jo.optJSONObject("selectedProfile");
        // A response without selectedProfile is rejected, so the returned account always has a
        // profile.
        if (profile == null) throw new Exception("没有可用角色");

        MinecraftAccount acc = new MinecraftAccount();
        acc.username = profile.optString("name", "Player");
        acc.accessToken = jo.optString("accessToken", "0");
        acc.clientToken = jo.optString("clientToken", "0");
        acc.profileId = profile.optString("id", "00000000-0000-0000-0000-000000000000");
        acc.isLittleSkin = true;
        acc.apiRoot = root;
        // Assume the access token stays valid for 7 days
        acc.expiresAt = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 7;
        return acc;
    }

    /** Ensure the authlib-injector jar exists on disk, downloading if necessary. */
    static File ensureInjector(Context ctx) throws Exception {
        File out = new File(Tools.DIR_DATA, "authlib-injector/authlib-injector.jar");
        // A file of 100,000 bytes or less counts as absent, so a partial or error-page download is
        // fetched again.
        if (out.isFile() && out.length() > 100_000) return out;
        out.getParentFile().mkdirs();
        Exception last = null;
        // Mirrors are tried in order, and the first one that leaves a file over the size limit
        // wins. If every attempt fails, the last exception is thrown. If downloads return but each
        // file is too small, a generic exception is thrown.
        for (String u : INJECTOR_URLS) {
            try {
                Tools.downloadFile(u, out.getAbsolutePath());
                if (out.isFile() && out.length() > 100_000) return out;
            } catch (Exception e) { last = e; }
        }
        throw last == null ? new Exception("download failed") : last;
    }

    private static String readAll(HttpURLConnection conn) throws Exception {
        try (Scanner sc = new Scanner(
                conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream one token, and an empty stream gives "".
            sc.useDelimiter("\\A");
            return sc.hasNext() ? sc.next() : "";
        }
    }

    private static String describeError(String body, int code) {
        try {
            JSONObject j = new JSONObject(body);
            // The errorMessage field is tried first, then error, then the raw body. An empty
            // result, or a body that is not JSON, falls through to "HTTP " plus the status code,
            // for example "HTTP 403".
            String msg = j.optString("errorMessage", j.optString("error", body));
            if (!msg.isEmpty()) return msg;
        } catch (Exception ignored) { }
        return "HTTP " + code;
    }
}
