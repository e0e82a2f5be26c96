/*
 * Shows a tabbed toolbox screen for one game directory, with a row of tab buttons, a row of action
 * buttons and a list of rows that each tab rebuilds. switchTab clears the actions and the list,
 * then calls one loader. Each loader adds its buttons and passes a runnable to runBg, which does
 * the file or profile work on a new thread. Rows and status text come back through view posts in
 * applyRows and setStatus, and worker results are dropped when their starting tab, kept per thread
 * in mBgTab, is no longer shown. mGameDir is resolved in onViewCreated and used by every tab but
 * import and ask; actions that change files refresh by posting switchTab or loadServers.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * 工具箱：导入、放文件、存档、服务器、截图、空间、诊断、模组等页签。
 */
public class ToolboxFragment extends Fragment {
    public static final String TAG = "ToolboxFragment";

    /**
     * TAB_KEYS and TAB_NAMES are parallel arrays: index i of one labels index i of the other.
     * buildTabs loops over the length of TAB_KEYS, so a key added without a name at the same index
     * throws. Each key must also match a case in switchTab, or its tab shows nothing.
     */
    private static final String[] TAB_KEYS = {
            "import", "files", "saves", "servers", "ask", "shots", "space", "diag", "mods"
    };
    private static final String[] TAB_NAMES = {
            "导入", "放文件", "存档", "服务器", "问一句", "截图", "空间", "诊断", "模组"
    };

    /**
     * These views are filled in onViewCreated and are only touched on the main thread; worker code
     * reaches them through view posts.
     */
    private LinearLayout mTabs;
    private LinearLayout mActions;
    private RecyclerView mList;
    private TextView mEmpty;
    private TextView mStatus;
    private TextView mDirLabel;
    private TextView mSub;

    /**
     * One adapter is reused by all tabs: switchTab empties it and applyRows refills it.
     */
    private RowAdapter mAdapter;
    /**
     * Both launchers take no real input, hence the Object type and launch(null).
     */
    private ActivityResultLauncher<Object> mPickModpack;
    private ActivityResultLauncher<Object> mPickAnyFile;

    /**
     * Key of the tab on screen. runBg captures it when a thread starts, and applyRows, setStatus
     * and the diagnosis headline compare against it to drop late results.
     */
    private String mTab = "import";
    /**
     * Set once per view; tabs build their paths under it, such as mods, saves and screenshots.
     */
    private File mGameDir;
    private boolean mLoading;
    /** The tab that was shown when the current background thread was started; see runBg. */
    private final ThreadLocal<String> mBgTab = new ThreadLocal<>();

    public ToolboxFragment() {
        super(R.layout.fragment_toolbox);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launchers are registered here because the Activity Result API accepts registration
        // only before the fragment is started; registering in a click handler throws
        // IllegalStateException.
        super.onCreate(savedInstanceState);

        // 整合包
        mPickModpack = registerForActivityResult(
                new net.telvira.pojavlaunch.contracts.OpenDocumentWithExtension("zip"),
                uri -> {
                    // A null uri means the picker was closed without a choice.
                    if (uri == null) return;
                    // This runs on the main thread, where mBgTab holds nothing, so the status is
                    // shown whatever tab is current.
                    setStatus("正在导入整合包，别退出…");
                    net.telvira.pojavlaunch.dolphin.ModpackImportTask.start(this, uri);
                });

        // 任意文件，识别后放到对应目录
        mPickAnyFile = registerForActivityResult(
                new net.telvira.pojavlaunch.contracts.OpenDocumentWithExtension("dclanyfile"),
                uri -> {
                    if (uri == null) return;
                    setStatus("正在识别并放到对应目录…");
                    // mGameDir is passed as it stands when the result arrives, which is the
                    // directory resolved for the current view.
                    net.telvira.pojavlaunch.dolphin.FilePlaceTask.start(this, uri, mGameDir);
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mTabs = view.findViewById(R.id.dcl_tb_tabs);
        mActions = view.findViewById(R.id.dcl_tb_actions);
        mList = view.findViewById(R.id.dcl_tb_list);
        mEmpty = view.findViewById(R.id.dcl_tb_empty);
        mStatus = view.findViewById(R.id.dcl_tb_status);
        mDirLabel = view.findViewById(R.id.dcl_tb_dir);
        mSub = view.findViewById(R.id.dcl_tb_sub);

        mAdapter = new RowAdapter();
        mList.setLayoutManager(new LinearLayoutManager(requireContext()));
        mList.setAdapter(mAdapter);
        mList.setHasFixedSize(true);

        mGameDir = resolveGameDir();
        // A path whose last name is empty, such as "/", falls back to the full path so the label
        // isn't blank.
        mDirLabel.setText(mGameDir.getName().isEmpty()
                ? mGameDir.getAbsolutePath() : mGameDir.getName());

        buildTabs();
        // Each new view starts on the import tab; the tab shown before isn't restored.
        switchTab("import");
    }

    /**
     * Reads the currentProfile preference and returns that profile's game directory. If the key is
     * blank, the profile map is missing, the key has no profile, or anything throws, it falls back
     * to Tools.DIR_GAME_NEW.
     */
    private File resolveGameDir() {
        try {
            LauncherProfiles.load();
            String cur = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
            if (Tools.isValidString(cur) && LauncherProfiles.mainProfileJson != null
                    && LauncherProfiles.mainProfileJson.profiles != null) {
                MinecraftProfile prof = LauncherProfiles.mainProfileJson.profiles.get(cur);
                if (prof != null) return Tools.getGameDirPath(prof);
            }
        } catch (Throwable ignored) {
        }
        return new File(Tools.DIR_GAME_NEW);
    }

    // ---------------- 页签 ----------------

    private void buildTabs() {
        // Removing old children first lets buildTabs run again without leaving duplicate tabs.
        mTabs.removeAllViews();
        for (int i = 0; i < TAB_KEYS.length; i++) {
            final String key = TAB_KEYS[i];
            TextView tv = new TextView(requireContext());
            tv.setText(TAB_NAMES[i]);
            tv.setTextSize(13);
            tv.setPadding(dp(16), dp(7), dp(16), dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(6));
            tv.setLayoutParams(lp);
            // Each listener captures its own key, so tapping a tab switches to that tab and not to
            // the one the loop reached last.
            tv.setOnClickListener(v -> { tap(v); switchTab(key); });
            mTabs.addView(tv);
            tv.setTag(key);   // 以 key 为 tag，paintTabs 靠它判断选中
        }
        paintTabs();
    }

    /**
     * The tab whose tag equals mTab gets the selected background, color and bold face; every other
     * tab is reset to the plain look. Calling it after each change of mTab keeps only the current
     * tab highlighted.
     */
    private void paintTabs() {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tv = (TextView) mTabs.getChildAt(i);
            boolean on = mTab.equals(tv.getTag());
            tv.setTextColor(requireContext().getColor(on ? R.color.dcl_bg : R.color.dcl_muted));
            tv.setBackgroundResource(on ? R.drawable.dcl_play : R.drawable.dcl_btn);
            tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void switchTab(String key) {
        if (mLoading) return;
        // mTab must be set before the loader runs, because runBg captures mTab when its thread
        // starts; setting it later would make the new tab's own results look stale, and they would
        // be dropped.
        mTab = key;
        paintTabs();
        // Clearing the actions, the rows and the empty message first lets each loader start from a
        // blank screen and add only its own buttons and rows.
        mActions.removeAllViews();
        mAdapter.clear();
        mEmpty.setVisibility(View.GONE);

        switch (key) {
            case "import": loadImport(); break;
            case "mods":   loadMods();   break;
            case "files":  loadFiles();  break;
            case "saves":  loadSaves();  break;
            case "shots":  loadShots();  break;
            case "space":  loadSpace();  break;
            case "servers": loadServers(); break;
            // The ask tab only opens a dialog and adds no rows, so the list stays empty behind it.
            case "ask":    showAsk();    break;
            case "diag":   loadDiag();   break;
            default: break;
        }
    }

    // ---------------- 放文件 / 管理 ----------------

    private void loadFiles() {
        addAction("选择文件", () -> {
            try {
                // launch can throw ActivityNotFoundException when no app handles the picker, so a
                // failure becomes a toast instead of a crash.
                mPickAnyFile.launch(null);
            } catch (Throwable t) {
                toast("打不开文件选择器");
            }
        });
        addAction("模组目录", () -> openDir(new File(mGameDir, "mods")));
        addAction("资源包", () -> openDir(new File(mGameDir, "resourcepacks")));
        addAction("光影", () -> openDir(new File(mGameDir, "shaderpacks")));
        mSub.setText("选中文件，自动认类型：模组→mods，资源包→resourcepacks，光影→shaderpacks，存档→saves");

        setStatus("正在数文件…");
        // A directory that doesn't exist still gets a row, showing "0 个 · 0 B", because listFiles
        // then returns null and nothing is counted.
        runBg(() -> {
            List<Row> rows = new ArrayList<>();
            rows.add(countRow("模组", new File(mGameDir, "mods"), "jar"));
            rows.add(countRow("资源包", new File(mGameDir, "resourcepacks"), "zip"));
            rows.add(countRow("光影", new File(mGameDir, "shaderpacks"), "zip"));
            rows.add(countRow("存档", new File(mGameDir, "saves"), null));
            applyRows(rows, "这个版本还没有任何文件");
            setStatus("点一行打开对应目录");
        });
    }

    /**
     * With an ext, only plain files whose lower-cased name ends in "." plus ext are counted and
     * sized, so "Mod.JAR" counts for "jar" and subdirectories are skipped. With a null ext every
     * entry counts, but only plain files add bytes: two world folders and one 3-byte file give "3
     * 个 · 3 B".
     */
    private Row countRow(String label, File dir, String ext) {
        Row r = new Row();
        r.title = label;
        int count = 0;
        long bytes = 0;
        File[] arr = dir.listFiles();
        if (arr != null) {
            for (File f : arr) {
                if (f.isDirectory() && ext != null) continue;   // 存档是目录
                if (f.isFile()) {
                    // Locale.ROOT keeps lower-casing independent of the device language, so
                    // extensions compare the same on every device.
                    if (ext == null || f.getName().toLowerCase(Locale.ROOT).endsWith("." + ext)) {
                        count++;
                        bytes += f.length();
                    }
                } else {
                    count++;
                }
            }
        }
        r.sub = count + " 个 · " + sizeText(bytes);
        r.right = "打开";
        // The row keeps the same File it counted, so a tap opens exactly that directory.
        r.onClick = () -> openDir(dir);
        return r;
    }

    // ---------------- 导入整合包 ----------------

    private void loadImport() {
        addAction("选择整合包", () -> {
            try {
                mPickModpack.launch(null);
            } catch (Throwable t) {
                toast("打不开文件选择器");
            }
        });
        // Instances live under the launcher home, not under mGameDir, so this tab lists the same
        // folders whatever profile is selected.
        addAction("打开实例目录", () -> openDir(new File(Tools.DIR_GAME_HOME, "custom_instances")));
        mSub.setText("支持 .mrpack 和 CurseForge 的 .zip，装成独立实例，不动你现在的存档");

        setStatus("正在读取实例列表…");
        // The context is taken on the main thread; on the worker it only supplies colors, and
        // requireContext there would throw if the fragment had been detached meanwhile.
        Context ctx = requireContext();
        runBg(() -> {
            File root = new File(Tools.DIR_GAME_HOME, "custom_instances");
            List<Row> rows = new ArrayList<>();
            File[] arr = root.listFiles(File::isDirectory);
            if (arr != null) {
                // Newest first: the comparator swaps a and b, so larger lastModified values sort
                // earlier.
                java.util.Arrays.sort(arr, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File d : arr) {
                    Row r = new Row();
                    r.title = d.getName();
                    r.sub = sizeText(dirSize(d));
                    boolean isCurrent = isCurrentInstance(d.getName());
                    r.right = isCurrent ? "当前" : "切换";
                    // A rightColor of 0 tells onBindViewHolder to use the default text color, so
                    // only the current instance is tinted.
                    r.rightColor = isCurrent ? ctx.getColor(R.color.dcl_teal) : 0;
                    // Tapping the current instance does nothing; only other instances switch.
                    r.onClick = () -> { if (!isCurrent) switchToInstance(d.getName()); };
                    r.onLong = () -> confirmDeleteInstance(d);
                    rows.add(r);
                }
            }
            applyRows(rows, "还没导入过整合包，点上面的「选择整合包」开始");
            setStatus(rows.isEmpty() ? "" : "共 " + rows.size() + " 个实例，点一下切换，长按删除");
        });
    }

    /**
     * Returns the selected profile key, or an empty string if reading the preference throws;
     * loadSpace uses it as the key for this version's play time.
     */
    private String currentProfileKey() {
        try {
            return LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        } catch (Throwable t) { return ""; }
    }

    /**
     * True only when the currentProfile preference is non-blank and equal to key. Loading the
     * profiles here does not affect the result, which comes from the preference alone.
     */
    private boolean isCurrentInstance(String key) {
        try {
            if (LauncherProfiles.mainProfileJson == null) LauncherProfiles.load();
            String cur = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
            return Tools.isValidString(cur) && cur.equals(key);
        } catch (Throwable t) { return false; }
    }

    /** 切换实例：把 currentProfile 指向它，下次回到主界面或重启就是它。 */
    private void switchToInstance(String key) {
        try {
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // switchTab below already sees the new key when it rebuilds the list.
            LauncherPreferences.DEFAULT_PREF.edit()
                    .putString("currentProfile", key).apply();
            toast("已切到 " + key + "，返回主界面就能看到");
            switchTab("import");   // 刷新高亮
        } catch (Throwable t) {
            toast("切换失败");
        }
    }

    /**
     * Deletes the folder on a worker, then removes the profile entry whose key equals the folder
     * name and writes the profiles back, whether or not deleteTree removed everything. Finally it
     * posts a rebuild of the import tab.
     */
    private void confirmDeleteInstance(File dir) {
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("删除实例？")
                .setMessage(dir.getName() + "\n这个实例里的存档和模组会一起删掉，删了找不回来。")
                .setNegativeButton("算了", null)
                .setPositiveButton("删掉", (d, w) -> runBg(() -> {
                    boolean ok = deleteTree(dir);
                    // 同步从 launcher_profiles 里摘掉，不然启动器还以为有这么一个版本
                    try {
                        if (LauncherProfiles.mainProfileJson != null
                                && LauncherProfiles.mainProfileJson.profiles != null) {
                            LauncherProfiles.mainProfileJson.profiles.remove(dir.getName());
                            LauncherProfiles.write();
                        }
                    } catch (Throwable ignored) {}
                    toastMain(ok ? "删掉了" : "没删干净，可能还有文件被占着");
                    View v = getView();
                    // The refresh goes through post because switchTab touches views and must run
                    // on the main thread; isAdded covers the fragment going away during the
                    // delete.
                    if (v != null) v.post(() -> { if (isAdded()) switchTab("import"); });
                })).show();
    }

    // ---------------- 存档 ----------------

    private void loadSaves() {
        addAction("全部备份", () -> backupAll());
        addAction("打开目录", () -> openDir(new File(mGameDir, "saves")));
        mSub.setText("长按存档可以备份、删除或单独备份");

        setStatus("正在读取存档…");
        runBg(() -> {
            File dir = new File(mGameDir, "saves");
            List<Row> rows = new ArrayList<>();
            File[] arr = dir.listFiles();
            if (arr != null) {
                java.util.Arrays.sort(arr, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File f : arr) {
                    // Only visible directories count as saves; plain files and names starting with
                    // a dot are skipped.
                    if (!f.isDirectory() || f.getName().startsWith(".")) continue;
                    Row r = new Row();
                    r.title = f.getName();
                    r.sub = "最近改动 " + fmtTime(f.lastModified()) + " · " + sizeText(dirSize(f));
                    r.right = "看";
                    r.onClick = () -> saveMenu(f);
                    r.onLong = () -> confirmDeleteSave(f);
                    rows.add(r);
                }
            }
            applyRows(rows, "还没有存档，先在游戏里存一次");
            setStatus("存档目录  " + dir.getAbsolutePath());
        });
    }

    private void saveMenu(File save) {
        String[] items = {"看种子和坐标", "备份这个存档", "用文件管理器打开", "删掉这个存档"};
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle(save.getName())
                .setItems(items, (d, which) -> {
                    // which is the position in items, so reordering items means reordering these
                    // cases too.
                    switch (which) {
                        case 0: showSeed(save); break;
                        case 1: backupOne(save); break;
                        case 2: openDir(save); break;
                        case 3: confirmDeleteSave(save); break;
                    }
                }).show();
    }

    // ---------------- 问一句 ----------------

    /** 关键词表：中文说法对应到模组市场的搜索词。 */
    private static final String[][] SITE_MAP = {
            {"钠", "sodium"},
            {"优化", "optimization"},
            {"性能", "performance"},
            {"锂", "lithium"},
            {"铱", "iris"},
            {"光影", "shaders"},
            {"着色器", "shaders"},
            {"小地图", "xaero"},
            {"地图", "map"},
            {"jei", "jei"},
            {"物品管理", "jei"},
            {"苹果皮", "apple skin"},
            {"饥饿", "hunger"},
            {"暮色", "twilight"},
            {"星辉", "stellar"},
            {"机械", "create"},
            {"动力", "create"},
            {"科技", "tech"},
            {"魔法", "magic"},
            {"枪", "gun"},
            {"皮肤", "skin"},
            {"披风", "cape"},
            {"地形", "terrain"},
            {"建筑", "building"},
            {"家具", "furniture"},
            {"农业", "farming"},
            {"战斗", "combat"},
            {"附魔", "enchant"},
            {"背包", "inventory"},
            {"汉化", "translation"},
            {"中文", "chinese"},
            {"语音", "voice"},
    };

    /**
     * Trims and lower-cases the input, then returns the search word of the first SITE_MAP entry
     * whose phrase it contains, so table order settles overlaps: "有没有小地图" hits the "小地图" entry
     * before the shorter "地图" one, and "JEI" matches "jei" after lower-casing. Null or blank input
     * gives "", and input with no match is returned trimmed with its case kept.
     */
    private static String modKeyword(String raw) {
        String q = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return "";
        for (String[] pair : SITE_MAP) {
            if (q.contains(pair[0])) return pair[1];
        }
        // 什么都没命中，直接把用户打的原话拿去搜
        return raw.trim();
    }

    private void showAsk() {
        // A detached fragment has no context for the dialog, so the method returns instead of
        // letting requireContext throw.
        if (getContext() == null) return;
        EditText input = new EditText(requireContext());
        input.setHint("比如：装个钠、找个光影、有没有小地图");
        input.setTextSize(15);
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);

        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("问一句")
                .setMessage("说人话就行，我去模组市场里找，找到你自己挑。")
                .setView(box)
                .setNegativeButton("算了", null)
                .setPositiveButton("去找", (d, w) -> {
                    String kw = modKeyword(input.getText().toString());
                    // An empty keyword just closes the dialog without opening a search.
                    if (kw.isEmpty()) return;
                    Bundle args = new Bundle();
                    // The search screen receives the keyword under the "query" key.
                    args.putString("query", kw);
                    Tools.swapFragment(requireActivity(),
                            SearchModFragment.class, "SearchModFragment", args);
                }).show();
    }

    // ---------------- 种子 ----------------

    private void showSeed(File save) {
        // SeedInfo.read runs on the main thread here; a null result means nothing could be read,
        // and only a toast is shown.
        net.telvira.pojavlaunch.dolphin.SeedInfo info =
                net.telvira.pojavlaunch.dolphin.SeedInfo.read(save);
        if (info == null) {
            toast("这个存档读不出 level.dat");
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Without a seed the dialog keeps only its dismiss button; the copy and map buttons below
        // are added only when a seed exists.
        if (info.seed == null) {
            sb.append("这个存档没存种子。\n");
            sb.append("较新的版本会把种子单独存着，或者玩家关掉了记录。\n");
            sb.append("可以进游戏按 F3 看一眼，或者自己另开一个同种子的世界。");
        } else {
            sb.append("种子：").append(info.seedText()).append("\n\n");
            if (info.spawn != null) {
                sb.append("出生点：").append(info.spawnText()).append("\n");
            }
            if (!info.version.isEmpty()) {
                sb.append("存档版本：").append(info.version).append("\n");
            }
            sb.append("\n点下面的按钮复制种子，或者直接去查地图。");
        }

        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(requireContext())
                .setTitle(save.getName())
                .setMessage(sb.toString())
                .setNegativeButton("知道了", null);

        if (info.seed != null) {
            // The seed text is taken once so both buttons use the same string.
            final String seed = info.seedText();
            b.setNeutralButton("复制种子", (d, w) -> copyText("种子", seed));
            b.setPositiveButton("查地图", (d, w) -> {
                try {
                    // startActivity throws ActivityNotFoundException when nothing handles
                    // ACTION_VIEW for the link; the catch turns that into a toast.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse(net.telvira.pojavlaunch.dolphin.SeedInfo.chunkbaseUrl(seed)));
                    requireContext().startActivity(i);
                } catch (Throwable t) {
                    toast("这台机器上没有浏览器");
                }
            });
        }
        b.show();
    }

    private void copyText(String label, String text) {
        try {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) requireContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService may return null, which is reported instead of dereferenced.
            if (cm == null) { toast("这台机器没有剪贴板"); return; }
            cm.setPrimaryClip(android.content.ClipData.newPlainText(label, text));
            toast("已复制：" + text);
        } catch (Throwable t) {
            toast("复制失败");
        }
    }

    /**
     * Copies one save to mGameDir/dcl_backups/saves/<name>_<stamp>, the stamp being
     * yyyyMMdd_HHmmss, so repeated backups of a world land in separate folders unless two start
     * within the same second.
     */
    private void backupOne(File save) {
        toast("正在备份 " + save.getName() + " …");
        runBg(() -> {
            File dest = new File(new File(mGameDir, "dcl_backups/saves"),
                    save.getName() + "_" + stamp());
            boolean ok = copyDir(save, dest);
            toastMain(ok ? "已备份到 dcl_backups/saves/" + dest.getName() : "备份失败");
        });
    }

    private void backupAll() {
        File dir = new File(mGameDir, "saves");
        // The listing happens on the main thread to decide whether to start. The first toast
        // counts every entry, the loop below copies only visible directories, and the last toast
        // counts only copies that fully succeeded.
        File[] arr = dir.listFiles();
        if (arr == null || arr.length == 0) { toast("没有存档可以备份"); return; }
        toast("正在备份 " + arr.length + " 个存档…");
        runBg(() -> {
            int ok = 0;
            // One stamp for the whole run, so all copies made by one run share a suffix.
            String stamp = stamp();
            for (File f : arr) {
                if (!f.isDirectory() || f.getName().startsWith(".")) continue;
                if (copyDir(f, new File(new File(mGameDir, "dcl_backups/saves"),
                        f.getName() + "_" + stamp))) ok++;
            }
            toastMain("已备份 " + ok + " 个存档");
        });
    }

    private void confirmDeleteSave(File save) {
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("删除存档？")
                .setMessage(save.getName() + "\n删了就找不回来了，建议先备份。")
                .setPositiveButton("删除", (d, w) -> runBg(() -> {
                    // deleteTree returns false if anything under the save stayed behind.
                    boolean ok = deleteTree(save);
                    toastMain(ok ? "已删除" : "删除失败");
                    View v = getView();
                    if (v != null) v.post(() -> { if (isAdded()) switchTab("saves"); });
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    // ---------------- 截图 ----------------

    private void loadShots() {
        addAction("打开目录", () -> openDir(new File(mGameDir, "screenshots")));
        mSub.setText("点一下看大图，长按删除");

        setStatus("正在读取截图…");
        runBg(() -> {
            File dir = new File(mGameDir, "screenshots");
            List<Row> rows = new ArrayList<>();
            File[] arr = dir.listFiles();
            if (arr != null) {
                java.util.Arrays.sort(arr, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File f : arr) {
                    if (!f.isFile()) continue;
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    // The check uses the lower-cased name, so ".PNG" and ".Jpeg" files are listed
                    // too.
                    if (!n.endsWith(".png") && !n.endsWith(".jpg") && !n.endsWith(".jpeg")) continue;
                    Row r = new Row();
                    r.title = f.getName();
                    r.sub = fmtTime(f.lastModified()) + " · " + sizeText(f.length());
                    r.right = "查看";
                    r.onClick = () -> openFile(f);
                    r.onLong = () -> new android.app.AlertDialog.Builder(requireContext())
                            .setTitle("删除截图？").setMessage(f.getName())
                            .setPositiveButton("删除", (d, w) -> runBg(() -> {
                                // The delete runs on a worker, and the list is then rebuilt
                                // through post.
                                toastMain(f.delete() ? "已删除" : "删除失败");
                                View v = getView();
                                if (v != null) v.post(() -> { if (isAdded()) switchTab("shots"); });
                            })).setNegativeButton("取消", null).show();
                    rows.add(r);
                }
            }
            applyRows(rows, "还没有截图");
            setStatus("截图目录  " + dir.getAbsolutePath());
        });
    }

    // ---------------- 空间 ----------------

    private void loadSpace() {
        // loadSpace clears the actions itself because its own refresh button calls it directly,
        // not through switchTab; without this each refresh would add another pair of buttons. The
        // old rows stay until applyRows replaces them.
        mActions.removeAllViews();
        addAction("刷新", this::loadSpace);
        addAction("打开游戏目录", () -> openDir(mGameDir));
        mSub.setText("看看哪些东西最占地方");

        setStatus("正在统计…");
        Context ctx = requireContext();
        runBg(() -> {
            String[] subs = {"mods", "saves", "resourcepacks", "shaderpacks",
                    "versions", "logs", "screenshots", "config"};
            List<Row> rows = new ArrayList<>();
            long total = 0;

            // 游戏时长摘要：总时长 + 当前版本
            long totalPlay = net.telvira.pojavlaunch.dolphin.PlayTime.totalSec(ctx);
            long verPlay = net.telvira.pojavlaunch.dolphin.PlayTime.versionSec(
                    ctx, currentProfileKey());
            // The play-time row appears only when one of the two totals is positive; its sub line
            // holds this profile's time and the right column the time across all versions.
            if (totalPlay > 0 || verPlay > 0) {
                Row pt = new Row();
                pt.title = "游戏时长";
                pt.sub = "这个版本 " + net.telvira.pojavlaunch.dolphin.PlayTime.human(verPlay);
                pt.right = net.telvira.pojavlaunch.dolphin.PlayTime.human(totalPlay);
                pt.rightColor = ctx.getColor(R.color.dcl_teal);
                rows.add(pt);
            }

            for (String name : subs) {
                File f = new File(mGameDir, name);
                // Missing subdirectories are left out rather than shown as zero.
                if (!f.exists()) continue;
                long sz = dirSize(f);
                // total adds up only the listed subdirectories, so other folders under mGameDir
                // aren't in the sum row.
                total += sz;
                Row r = new Row();
                r.title = name;
                r.sub = f.getAbsolutePath();
                r.right = sizeText(sz);
                r.onClick = () -> openDir(f);
                rows.add(r);
            }
            Row all = new Row();
            all.title = "游戏目录合计";
            all.sub = mGameDir.getAbsolutePath();
            all.right = sizeText(total);
            all.onClick = () -> openDir(mGameDir);
            // The sum row goes in at index 0 after the loop because the total is only known then,
            // which puts it above the play-time row. The status count includes both summary rows:
            // play time plus three existing subdirectories gives "统计完成 · 5 项".
            rows.add(0, all);
            applyRows(rows, "目录还是空的");
            setStatus("统计完成 · " + rows.size() + " 项");
        });
    }

    // ---------------- 诊断 ----------------
    //
    // 扫描日志后说人话：
    // 出了什么事、大概率是哪个模组、该怎么办。

    private void loadDiag() {
        // Cleared here for the same reason as in loadSpace: the rescan button calls this method
        // directly.
        mActions.removeAllViews();
        addAction("重新扫描", this::loadDiag);
        mSub.setText("扫描日志，直接告诉你是哪个模组/哪个环节出的问题");

        setStatus("正在扫描日志…");
        Context ctx = requireContext();
        runBg(() -> {
            List<Row> rows = new ArrayList<>();
            net.telvira.pojavlaunch.dolphin.DiagnoseEngine.Result res;
            try {
                res = net.telvira.pojavlaunch.dolphin.DiagnoseEngine.analyze(mGameDir);
            } catch (Throwable t) {
                applyRows(rows, "诊断出错：" + t.getMessage());
                return;
            }

            for (net.telvira.pojavlaunch.dolphin.DiagnoseEngine.Problem p : res.problems) {
                net.telvira.pojavlaunch.dolphin.DiagnoseEngine.Rule rule = p.rule();
                Row r = new Row();
                // Falls back to the problem's id when it has no rule.
                r.title = rule != null ? rule.title : p.id;

                StringBuilder sub = new StringBuilder();
                if (p.file != null) sub.append(p.file);
                // The count is shown only above 1: file "a.log" seen 3 times gives "a.log · 出现 3
                // 次", followed by two spaces and the rule's reason if there is one.
                if (p.count > 1) sub.append(" · 出现 ").append(p.count).append(" 次");
                if (rule != null && rule.why != null) {
                    if (sub.length() > 0) sub.append("  ");
                    sub.append(rule.why);
                }
                r.sub = sub.toString();
                r.right = levelText(p.level);
                r.rightColor = levelColor(ctx, p.level);
                r.onClick = () -> showProblem(p);
                rows.add(r);
            }

            applyRows(rows, res.isHealthy()
                    ? "没发现问题，日志很干净" : "没匹配到已知问题，可能得看日志原文");
            setStatus("扫了 " + res.scanned + " 个日志文件"
                    + (res.isHealthy() ? "" : " · 发现 " + res.problems.size() + " 个问题"));

            // 如果有最严重的那个，在副标题里直接点出来，不用用户挨个看
            if (!res.isHealthy() && !res.problems.isEmpty()) {
                // The headline writes straight to mSub rather than through setStatus, so it checks
                // on its own that the diag tab is still shown when the post runs.
                net.telvira.pojavlaunch.dolphin.DiagnoseEngine.Problem head = res.headline();
                if (head != null && head.rule() != null) {
                    String headline = "最可能是：" + head.rule().title;
                    View v = getView();
                    if (v != null) v.post(() -> { if (isAdded() && "diag".equals(mTab)) mSub.setText(headline); });
                }
            }
        });
    }

    /**
     * The message holds the cause and the fix when a rule exists and the log sample when one is
     * non-empty; with neither, the dialog shows only a title.
     */
    private void showProblem(net.telvira.pojavlaunch.dolphin.DiagnoseEngine.Problem p) {
        net.telvira.pojavlaunch.dolphin.DiagnoseEngine.Rule rule = p.rule();
        StringBuilder msg = new StringBuilder();
        if (rule != null) {
            msg.append("原因：").append(rule.why).append("\n\n");
            msg.append("怎么修：").append(rule.fix).append("\n\n");
        }
        if (p.sample != null && !p.sample.isEmpty()) {
            msg.append("日志片段：\n").append(p.sample);
        }
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle(rule != null ? rule.title : p.id)
                .setMessage(msg.toString())
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Constant-first equals makes a null level safe: anything but fatal, error or warn, null
     * included, reads as 提示. levelColor uses the same three-way split, so the two must change
     * together.
     */
    private static String levelText(String level) {
        if ("fatal".equals(level) || "error".equals(level)) return "严重";
        if ("warn".equals(level)) return "注意";
        return "提示";
    }

    private int levelColor(Context c, String level) {
        if ("fatal".equals(level) || "error".equals(level)) return c.getColor(R.color.dcl_red);
        if ("warn".equals(level)) return c.getColor(R.color.dcl_yellow);
        return c.getColor(R.color.dcl_teal);
    }

    // ---------------- 服务器 ----------------

    private void loadServers() {
        // Cleared here because the refresh button and commitServers call this method directly, not
        // through switchTab.
        mActions.removeAllViews();
        addAction("加一个", this::addServer);
        addAction("刷新", this::loadServers);
        mSub.setText("多人游戏列表，改完进游戏就能看见");

        runBg(() -> {
            List<net.telvira.pojavlaunch.dolphin.ServerList.Server> servers =
                    net.telvira.pojavlaunch.dolphin.ServerList.load(mGameDir);
            List<Row> rows = new ArrayList<>();
            for (int i = 0; i < servers.size(); i++) {
                net.telvira.pojavlaunch.dolphin.ServerList.Server s = servers.get(i);
                final int idx = i;
                Row r = new Row();
                r.title = s.name;
                r.sub = net.telvira.pojavlaunch.dolphin.ServerList.prettyIp(s.ip);
                // The right column shows the 1-based position in the list.
                r.right = String.valueOf(i + 1);
                // Rows keep the index, not the Server; editServer and serverMenu reload the file
                // and look the index up again, returning without a word if it is now out of range.
                r.onClick = () -> editServer(idx);
                r.onLong = () -> serverMenu(idx);
                rows.add(r);
            }
            applyRows(rows, "还没有服务器\n点上面的「加一个」，写个地址就行");
            setStatus(servers.isEmpty()
                    ? "servers.dat 里是空的"
                    : "共 " + servers.size() + " 个 · 点一行改，长按能置顶或删掉");
        });
    }

    private void addServer() {
        // An index of -1 tells showServerDialog that this is a new entry.
        showServerDialog(-1, new net.telvira.pojavlaunch.dolphin.ServerList.Server());
    }

    private void editServer(int index) {
        List<net.telvira.pojavlaunch.dolphin.ServerList.Server> list =
                net.telvira.pojavlaunch.dolphin.ServerList.load(mGameDir);
        if (index < 0 || index >= list.size()) return;
        showServerDialog(index, list.get(index));
    }

    /**
     * One dialog serves both adding (index < 0) and editing. On save the list is reloaded from
     * disk and the change is applied to that copy; an index that is now out of range is treated as
     * an add, appending a new entry.
     */
    private void showServerDialog(int index, net.telvira.pojavlaunch.dolphin.ServerList.Server s) {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        box.setPadding(pad, dp(6), pad, 0);

        EditText nameInput = new EditText(requireContext());
        nameInput.setHint("名字，随便写");
        nameInput.setText(s.name == null ? "" : s.name);
        nameInput.setSingleLine(true);
        box.addView(nameInput);

        EditText ipInput = new EditText(requireContext());
        ipInput.setHint("地址，比如 mc.example.com");
        ipInput.setText(s.ip != null ? s.ip : "");
        ipInput.setSingleLine(true);
        box.addView(ipInput);

        new android.app.AlertDialog.Builder(requireContext())
                .setTitle(index < 0 ? "加个服务器" : "改服务器")
                .setView(box)
                .setNegativeButton("算了", null)
                .setPositiveButton("存下来", (d, w) -> {
                    String ip = net.telvira.pojavlaunch.dolphin.ServerList
                            .normalizeIp(ipInput.getText().toString());
                    String name = nameInput.getText().toString().trim();
                    // The address is checked after normalizeIp, so input that normalizes to empty
                    // is rejected; an empty name falls back to prettyIp of the address.
                    if (ip.isEmpty()) { toast("地址不能空着"); return; }
                    if (name.isEmpty()) {
                        name = net.telvira.pojavlaunch.dolphin.ServerList.prettyIp(ip);
                    }
                    List<net.telvira.pojavlaunch.dolphin.ServerList.Server> list =
                            net.telvira.pojavlaunch.dolphin.ServerList.load(mGameDir);
                    net.telvira.pojavlaunch.dolphin.ServerList.Server target;
                    if (index < 0 || index >= list.size()) {
                        target = new net.telvira.pojavlaunch.dolphin.ServerList.Server();
                        list.add(target);
                    } else {
                        target = list.get(index);
                    }
                    target.name = name;
                    target.ip = ip;
                    commitServers(list, (index < 0 ? "加好了：" : "改好了：") + name);
                }).show();
    }

    /**
     * The list is loaded when the menu opens, and the chosen action edits and saves that same
     * copy.
     */
    private void serverMenu(int index) {
        List<net.telvira.pojavlaunch.dolphin.ServerList.Server> list =
                net.telvira.pojavlaunch.dolphin.ServerList.load(mGameDir);
        if (index < 0 || index >= list.size()) return;
        net.telvira.pojavlaunch.dolphin.ServerList.Server s = list.get(index);
        String[] items = {"挪到最上面", "删掉这个"};
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle(s.name)
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        // Moving to the top removes then re-inserts at 0: [A, B, C] with index 2
                        // becomes [C, A, B]. Index 0 is refused with a toast since nothing would
                        // move.
                        if (index == 0) { toast("已经在最上面了"); return; }
                        list.remove(index);
                        list.add(0, s);
                        commitServers(list, "挪到最上面了");
                    } else {
                        list.remove(index);
                        commitServers(list, "删掉了：" + s.name);
                    }
                }).show();
    }

    /**
     * Saves on a worker; on success it toasts and posts a reload of the server tab, while a failed
     * save shows the exception message and leaves the current list on screen.
     */
    private void commitServers(List<net.telvira.pojavlaunch.dolphin.ServerList.Server> list,
                               String okMsg) {
        runBg(() -> {
            try {
                net.telvira.pojavlaunch.dolphin.ServerList.save(mGameDir, list);
                toastMain(okMsg);
                View v = getView();
                if (v != null) v.post(() -> { if (isAdded()) loadServers(); });
            } catch (Throwable t) {
                toastMain("写不进去：" + t.getMessage());
            }
        });
    }

    // ---------------- 模组 ----------------

    private void loadMods() {
        addAction("全部启用", () -> bulkMods(true));
        addAction("全部禁用", () -> bulkMods(false));
        addAction("打开目录", () -> openDir(new File(mGameDir, "mods")));
        mSub.setText("点一下切换启用/禁用，长按删除");

        setStatus("正在读取模组…");
        Context ctx = requireContext();
        runBg(() -> {
            File dir = new File(mGameDir, "mods");
            List<Row> rows = new ArrayList<>();
            File[] arr = dir.listFiles();
            int enabled = 0, disabled = 0;
            if (arr != null) {
                // Sorting by name, ignoring case, keeps the listing stable across renames, since
                // toggling only adds or removes a trailing suffix.
                java.util.Arrays.sort(arr, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File f : arr) {
                    if (!f.isFile()) continue;
                    String n = f.getName();
                    // Any file ending in ".disabled" counts as a disabled mod, whatever precedes
                    // the suffix; an enabled mod must end in ".jar", case-sensitive. Other files
                    // are skipped and left out of the counts.
                    boolean off = n.endsWith(".disabled");
                    if (!n.endsWith(".jar") && !off) continue;
                    if (off) disabled++; else enabled++;
                    Row r = new Row();
                    // The title drops the 9-character ".disabled" suffix, so "foo.jar.disabled"
                    // shows as "foo.jar".
                    r.title = off ? n.substring(0, n.length() - ".disabled".length()) : n;
                    r.sub = sizeText(f.length()) + (off ? " · 已禁用" : " · 已启用");
                    r.right = off ? "启用" : "禁用";
                    r.rightColor = off ? ctx.getColor(R.color.dcl_teal)
                            : ctx.getColor(R.color.dcl_muted);
                    r.onClick = () -> toggleMod(f, off);
                    r.onLong = () -> new android.app.AlertDialog.Builder(requireContext())
                            .setTitle("删除模组？").setMessage(f.getName())
                            .setPositiveButton("删除", (d, w) -> runBg(() -> {
                                toastMain(f.delete() ? "已删除" : "删除失败");
                                View v = getView();
                                if (v != null) v.post(() -> { if (isAdded()) switchTab("mods"); });
                            })).setNegativeButton("取消", null).show();
                    rows.add(r);
                }
            }
            applyRows(rows, "mods 目录是空的");
            setStatus("共 " + (enabled + disabled) + " 个模组 · 启用 " + enabled + " · 禁用 " + disabled);
        });
    }

    /**
     * Renames between "x.jar" and "x.jar.disabled": enabling cuts the last 9 characters off the
     * absolute path, disabling appends the suffix. renameTo returns false instead of throwing,
     * which becomes a toast, and the mods tab is rebuilt either way.
     */
    private void toggleMod(File file, boolean currentlyDisabled) {
        runBg(() -> {
            File dest = currentlyDisabled
                    ? new File(file.getAbsolutePath()
                            .substring(0, file.getAbsolutePath().length() - ".disabled".length()))
                    : new File(file.getAbsolutePath() + ".disabled");
            boolean ok = file.renameTo(dest);
            toastMain(ok
                    ? (currentlyDisabled ? "已启用" : "已禁用，下次启动不加载")
                    : "改名失败，检查存储权限");
            View v = getView();
            if (v != null) v.post(() -> { if (isAdded()) switchTab("mods"); });
        });
    }

    /**
     * Enabling renames every ".disabled" entry; disabling renames every name ending in ".jar",
     * case-sensitive like loadMods. n counts only renames that succeeded, and the tab is rebuilt
     * afterwards.
     */
    private void bulkMods(boolean enable) {
        runBg(() -> {
            File dir = new File(mGameDir, "mods");
            File[] arr = dir.listFiles();
            int n = 0;
            if (arr != null) for (File f : arr) {
                String name = f.getName();
                boolean off = name.endsWith(".disabled");
                if (enable && off) {
                    File dest = new File(f.getAbsolutePath()
                            .substring(0, f.getAbsolutePath().length() - ".disabled".length()));
                    if (f.renameTo(dest)) n++;
                } else if (!enable && name.endsWith(".jar")) {
                    if (f.renameTo(new File(f.getAbsolutePath() + ".disabled"))) n++;
                }
            }
            toastMain((enable ? "启用了 " : "禁用了 ") + n + " 个");
            View v = getView();
            if (v != null) v.post(() -> { if (isAdded()) switchTab("mods"); });
        });
    }

    // ---------------- 列表公共 ----------------

    private void addAction(String text, Runnable on) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTextColor(requireContext().getColor(R.color.dcl_text));
        tv.setBackgroundResource(R.drawable.dcl_btn);
        tv.setPadding(dp(14), dp(6), dp(14), dp(6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(6));
        tv.setLayoutParams(lp);
        tv.setOnClickListener(v -> { tap(v); on.run(); });
        mActions.addView(tv);
    }

    /**
     * Works only from a runBg thread: on any other thread mBgTab holds nothing, mTab.equals(null)
     * is false, and the rows are dropped.
     */
    private void applyRows(List<Row> rows, String emptyText) {
        // The rows are copied before posting, so the caller's list can change without touching the
        // adapter. If the view is already gone, or another tab is shown by now, the result is
        // dropped without a message.
        final List<Row> copy = new ArrayList<>(rows);
        final String tab = mBgTab.get();
        View v = getView();
        if (v == null) return;
        v.post(() -> {
            if (!isAdded() || !mTab.equals(tab)) return;
            mAdapter.setRows(copy);
            if (copy.isEmpty()) {
                mEmpty.setText(emptyText);
                mEmpty.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
            } else {
                mEmpty.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * On the main thread mBgTab holds nothing, so status text set there is always shown.
     */
    private void setStatus(String s) {
        // From a background thread, the status is only shown while that thread's tab is.
        String tab = mBgTab.get();
        View v = getView();
        if (v == null) return;
        v.post(() -> { if (isAdded() && (tab == null || tab.equals(mTab))) mStatus.setText(s); });
    }

    private void runBg(Runnable r) {
        // Each call starts its own thread, and nothing orders these threads against each other.
        // Any UI work must go back through the view's post, as applyRows, setStatus and toast do.
        // Each thread remembers its tab, so a late result is not shown on another tab.
        String tab = mTab;
        // mBgTab is set before r runs, so applyRows and setStatus calls inside r see the tab this
        // thread was started for.
        new Thread(() -> { mBgTab.set(tab); r.run(); }, "dcl-toolbox").start();
    }

    /**
     * Posting lets this be called from any thread. It doesn't check the tab, so a toast from an
     * older worker still shows on another tab; it is dropped only when the view is gone or the
     * fragment is no longer added.
     */
    private void toast(String s) {
        View v = getView();
        if (v == null) return;
        v.post(() -> {
            if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Only forwards to toast, which already posts to the main thread.
     */
    private void toastMain(String s) { toast(s); }

    private void openDir(File dir) {
        try {
            // A missing folder is created first so the file manager has something to open; any
            // exception from opening ends in a toast with the path.
            if (!dir.exists()) dir.mkdirs();
            Tools.openPath(requireContext(), dir, false);
        } catch (Throwable t) {
            toast("打不开文件管理器，路径：" + dir.getAbsolutePath());
        }
    }

    private void openFile(File file) {
        try {
            Tools.openPath(requireContext(), file, false);
        } catch (Throwable t) {
            toast("没有能打开这个文件的应用");
        }
    }

    private void tap(View v) {
        // Haptic feedback is best effort; a failure is ignored so the tap's action still runs.
        try { v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP); }
        catch (Throwable ignored) {}
    }

    /**
     * The +0.5 rounds instead of truncating: with density 1.5, dp(7) is 7 × 1.5 + 0.5 = 11, giving
     * 11 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---------------- 工具 ----------------

    private static String stamp() {
        // SimpleDateFormat is not thread-safe and these run on toolbox workers, so each call
        // builds its own instance. Locale.ROOT keeps the digits plain.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }

    private static String fmtTime(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(new Date(ms));
    }

    /**
     * Uses 1024-based units: 1023 gives "1023 B", 1536 gives "2 KB" with no decimals, 5,242,880
     * gives "5.0 MB", and sizes from 1 GiB up get two decimals in GB.
     */
    private static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Recursively sums file lengths. A null or missing path gives 0, and so does a directory that
     * listFiles can't read. It is package-private and static, so it needs no fragment instance.
     */
    static long dirSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0;
        File[] arr = f.listFiles();
        if (arr == null) return 0;
        for (File c : arr) s += dirSize(c);
        return s;
    }

    /**
     * Recursive copy that stops at the first failing child and returns false, leaving whatever was
     * already copied. Parent folders are created as needed, existing target files are overwritten,
     * and any Throwable becomes false.
     */
    private static boolean copyDir(File src, File dst) {
        try {
            if (src.isDirectory()) {
                if (!dst.exists() && !dst.mkdirs()) return false;
                File[] arr = src.listFiles();
                if (arr != null) for (File c : arr) {
                    if (!copyDir(c, new File(dst, c.getName()))) return false;
                }
                return true;
            }
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            try (java.io.InputStream in = new java.io.FileInputStream(src);
                 java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Deletes children first, ignoring their results, then returns whether f itself was deleted.
     * That is false when f is null or missing, or when anything inside could not be removed.
     */
    private static boolean deleteTree(File f) {
        if (f == null || !f.exists()) return false;
        if (f.isDirectory()) {
            File[] arr = f.listFiles();
            if (arr != null) for (File c : arr) deleteTree(c);
        }
        return f.delete();
    }

    // ---------------- 适配器 ----------------

    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.VH> {
        /**
         * The adapter owns this list; setRows copies the given rows into it instead of keeping the
         * caller's list.
         */
        private final List<Row> rows = new ArrayList<>();

        void setRows(List<Row> r) {
            rows.clear();
            rows.addAll(r);
            // A full refresh fits here because every update replaces the whole list.
            notifyDataSetChanged();
        }

        void clear() {
            rows.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_toolbox_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            Row r = rows.get(position);
            h.title.setText(r.title);
            h.sub.setText(r.sub);
            h.right.setText(r.right);
            // A rightColor of 0 means no color was set, so the default dcl_text color is used.
            h.right.setTextColor(r.rightColor != 0 ? r.rightColor
                    : requireContext().getColor(R.color.dcl_text));
            // Listeners are set again on every bind because view holders are reused for other
            // rows.
            h.itemView.setOnClickListener(v -> { tap(v); if (r.onClick != null) r.onClick.run(); });
            h.itemView.setOnLongClickListener(v -> {
                // With no long action the method returns false, so the long press is left
                // unconsumed.
                if (r.onLong != null) { r.onLong.run(); return true; }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class VH extends RecyclerView.ViewHolder {
            /**
             * Holds the three text views of item_toolbox_row so each bind skips the findViewById
             * lookups.
             */
            final TextView title, sub, right;
            VH(@NonNull View v) {
                super(v);
                title = v.findViewById(R.id.dcl_row_title);
                sub = v.findViewById(R.id.dcl_row_sub);
                right = v.findViewById(R.id.dcl_row_right);
            }
        }
    }

    /** 一行 */
    static class Row {
        /**
         * Rows are built on worker threads and reach the adapter only through the copy made in
         * applyRows; null onClick or onLong means the gesture does nothing.
         */
        String title, sub, right;
        int rightColor = 0;
        Runnable onClick, onLong;
    }
}
