/*
 * Scans a game directory for crash reports, JVM hs_err logs and runtime logs, and matches their
 * text against a fixed table of regex rules, each carrying a title, cause and fix. collectLogs
 * gathers candidate files newest first and caps them at MAX_FILES. analyze reads each file's head,
 * runs every rule, and merges hits per rule id into Problem objects. It then sorts them by
 * severity, hit count and rule order into a Result. Rule text is looked up later by id through
 * byId, so Problem holds only the id.
 */
package net.telvira.pojavlaunch.dolphin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * 诊断引擎：纯本地、零网络。
 *
 * 扫描游戏目录下的崩溃报告和日志（logs/、crash-reports/、hs_err 等），
 * 用「错因 → 原因 → 怎么做」三段规则，告诉小白：到底哪儿不对、该怎么修。
 *
 * 修法文案通过 {@link Problem#rule()} 取得，Problem 本身只记录命中结果。
 */
public final class DiagnoseEngine {

    /** 只取最新的这么多个文件。 */
    public static final int MAX_FILES = 12;
    /** 每个文件只读头部这么多字节，防大文件吃内存。 */
    public static final int MAX_BYTES = 32_000;

    /** 一条错因→原因→怎么做 规则。 */
    public static final class Rule {
        /**
         * Unique key: used for the BY_ID lookup and as the merge key in analyze, so two rules
         * sharing an id would collapse into one Problem.
         */
        public final String id;
        /**
         * Regex compiled case-insensitively on every scan; it is searched anywhere in the text,
         * not anchored to a whole line.
         */
        public final String pattern;
        /**
         * rank maps only "error" and "warn" specially; any other value sorts like "info".
         */
        public final String level;   // error / warn / info
        public final String title;
        public final String why;
        public final String fix;
        Rule(String id, String pattern, String level, String title, String why, String fix) {
            this.id = id; this.pattern = pattern; this.level = level;
            this.title = title; this.why = why; this.fix = fix;
        }
    }

    /**
     * Array order is the final tie-breaker when sorting problems, and one text can hit several
     * rules, e.g. "NoClassDefFoundError: de/x" matches both classnotfound and nosuchmethod.
     */
    private static final Rule[] RULES = {
        new Rule("oom",
            "java\\.lang\\.OutOfMemoryError|Java heap space|GC overhead limit exceeded",
            "error", "内存不够了",
            "游戏要的内存比现在给的多，撑不住了。",
            "把「内存分配」调大一点；模组装太多的话，反而要调小，控制在设备能给的范围内。"),
        new Rule("classver",
            "UnsupportedClassVersionError|has been compiled by a more recent version",
            "error", "Java 版本对不上",
            "模组是更（或更旧）的 Java 编译的，和现在跑的运行时不是一个版本。",
            "1.16 及以下用 Java 8，1.18～1.20.4 用 Java 17，1.20.5 以后要 Java 21。在设置里换一个。"),
        new Rule("classnotfound",
            "ClassNotFoundException|ClassNotFoundError|Error loading class|NoClassDefFoundError: de/",
            "error", "找不到某个类",
            "有个模组缺东西，或者它的文件不完整。",
            "看下面那行日志里提到的模组名，重新下一次，确认它支持这个游戏版本。"),
        new Rule("nosuchmethod",
            "NoSuchMethodError|NoClassDefFoundError",
            "error", "模组之间版本对不上",
            "一个模组调用了另一个模组（或游戏本体）里不存在的方法。",
            "把日志里提到的那几个模组更新到同一版本线，不要一半新一半旧。"),
        new Rule("dupe_mods",
            "Duplicate mod|duplicate mods|DuplicateModsFoundException",
            "error", "同一个模组装了两份",
            "mods 文件夹里有两个一样的模组，游戏不知道听谁的。",
            "删掉重复的那一个，只留一份。"),
        new Rule("mixin",
            "Mixin apply failed|MixinApplyError|MixinTransformerError|mixin\\.MixinException|InvalidMixinException",
            "error", "模组改代码时撞车了",
            "两个模组想改游戏里同一处地方，冲突了。",
            "日志里一般会写是哪个 Mixin 失败，把对应的模组删掉或换版本。"),
        new Rule("missing_dep",
            "Missing or unsupported mandatory dependencies|Missing dependency|ModResolutionException|Incompatible mod set",
            "error", "缺前置模组",
            "有个模组要依赖别的东西才能跑，但那个东西没装。",
            "看日志里 Missing dependency 后面写的名字，去装上它。"),
        new Rule("glfw",
            "GLFW error|Failed to create window|Cannot create window|OpenGL context",
            "error", "开不了游戏窗口",
            "图形这块没起来，可能是渲染器或者驱动。",
            "在设置里换个渲染器（VirGL / gl4es 换着试），先把光影关掉。"),
        new Rule("pixel",
            "Pixel format not accelerated|GL_FRAMEBUFFER|Framebuffer is incomplete|Failed to make context current",
            "error", "显卡不吃这个格式",
            "驱动不支持游戏要的帧缓冲格式。",
            "换渲染器，或者把渲染分辨率降下来再试。"),
        new Rule("access_violation",
            "EXCEPTION_ACCESS_VIOLATION|0xc0000005|-1073741819|INVALID_POINTER_READ",
            "error", "崩在底层了",
            "图形驱动或某个原生库直接崩掉，不是普通的模组报错。",
            "换渲染器；关掉光影和光影类模组；系统里的 GPU 驱动也更新一下。"),
        new Rule("stack_overflow",
            "StackOverflowError|StackOverflow",
            "error", "死循环了",
            "有个模组递归调用太深，把栈用完了。",
            "看日志最后加载的是哪个模组，先把它去掉。"),
        new Rule("port",
            "Address already in use|BindException|Perhaps a server is already running",
            "warn", "端口被占了",
            "已经有一个游戏或服务端在用这个端口。",
            "把后台另一个正在跑的实例关掉再启动。"),
        new Rule("session",
            "Failed to verify username|Authlib|Not authenticated with Minecraft",
            "warn", "登录状态过期了",
            "账号的会话失效，验证没通过。",
            "回到主界面重新登录一次。"),
        new Rule("realms",
            "Invalid session|InvalidCredentialsException|Realms authentication error|Could not authorize you against Realms",
            "info", "Realms 连不上（正常）",
            "离线账号没有 Realms 权限，每次启动都会报这条。",
            "不用管，单机玩不受影响。"),
        new Rule("corrupt",
            "corrupt|ZipException|Invalid level data|Failed to read",
            "warn", "文件读坏了",
            "某个压缩包或存档损坏，读不完整。",
            "如果是存档，从备份恢复；如果是模组，重新下载那个文件。"),
        new Rule("no_java",
            "Could not find java|Unsupported Java|Java .* is not supported|requires at least Java",
            "error", "没找到可用的 Java",
            "运行时没装好，或者这个版本需要的 Java 缺了。",
            "在设置里重新下载一次 Java 运行时。"),
        new Rule("mod_load",
            "Failed to load mod|Error loading mod|Mod file .* is invalid",
            "error", "模组加载失败",
            "某一个 jar 是坏的，或者根本不是模组。",
            "日志里会写是哪个文件，把它从 mods 里删掉。"),
        new Rule("watchdog",
            "Watchdog|singleplayer server takes too long|Timed out",
            "warn", "卡太久被判定超时",
            "某一步执行时间太长，游戏自己把它掐了。",
            "少装几个重模组，或者把内存调大一点。"),
    };

    /**
     * Filled once by the static block below from RULES; a later rule with the same id would
     * replace an earlier one.
     */
    private static final Map<String, Rule> BY_ID = new HashMap<>();
    static { for (Rule r : RULES) BY_ID.put(r.id, r); }

    /**
     * Only static members; never instantiated.
     */
    private DiagnoseEngine() {}

    /** 按 id 取模板（UI 显示「错哪儿来的 / 怎么改」用）。 */
    public static Rule byId(String id) { return BY_ID.get(id); }

    /** 一个待扫描的日志/报告文件。 */
    public static final class LogFile {
        /** "log" = 运行时日志；"debug" = 调试日志；"crash" = 崩溃报告；"hs_err" = JVM 严重错误。 */
        public final String kind;
        /**
         * Absolute path, used to open the file in readHead.
         */
        public final String path;
        /**
         * Bare file name; its ".gz" suffix drives decompression and it becomes Result.latest.
         */
        public final String name;
        /**
         * lastModified value, the only key collectLogs sorts by.
         */
        public final long mtime;
        public final long size;
        LogFile(String kind, String path, String name, long mtime, long size) {
            this.kind = kind; this.path = path; this.name = name; this.mtime = mtime; this.size = size;
        }
    }

    /** 一条命中的规则（同一错误在多个文件命中会合并，count 累加）。 */
    public static final class Problem {
        public final String id;
        public final String level;
        public final String file;
        public final String kind;
        public final String path;
        /**
         * Mutable so a later file can fill it in when the first hit produced no matching line.
         */
        public String sample;     // 命中的第一行原文
        /**
         * Number of files in which the rule hit; scanRules lists a rule at most once per file, so
         * repeats inside one file are not counted.
         */
        public int count;

        /**
         * Records the first file to hit the rule; because logs are scanned newest first, this is
         * the newest such file.
         */
        Problem(Rule rule, LogFile log, String sample) {
            this.id = rule.id; this.level = rule.level;
            this.file = log.name; this.kind = log.kind; this.path = log.path;
            this.sample = sample; this.count = 1;
        }

        /**
         * Looks the rule up through BY_ID each time, returning null if the id is not in the table.
         */
        public Rule rule() { return byId(id); }
    }

    /** 诊断结果。 */
    public static final class Result {
        /** 命中的问题，已按「错误 > 警告 > 提示」排好。空表示暂未发现被识别的问题。 */
        public final List<Problem> problems = new ArrayList<>();
        /** 收集到的文件清单（按新→旧）。 */
        public final List<LogFile> logs = new ArrayList<>();
        /**
         * Counts only files whose head read yielded non-empty text; failed or empty reads are
         * skipped.
         */
        public int scanned = 0;
        /** 最新那个文件的文件名，没有文件时为空串。 */
        public String latest = "";

        /** true = 暂未发现被识别的问题（不代表绝对没问题，只是规则库没命中）。 */
        public boolean isHealthy() {
            // Relies on the sort in analyze putting info-level problems last, so an info problem
            // at index 0 means no error or warn was found.
            return problems.isEmpty() || "info".equals(problems.get(0).level);
        }
        /**
         * Null whenever isHealthy is true; otherwise the top-ranked problem.
         */
        public Problem headline() { return isHealthy() ? null : problems.get(0); }
    }

    /** 找出游戏目录下该扫的日志（新→旧，最多 MAX_FILES 个）。 */
    public static List<LogFile> collectLogs(File gameDir) {
        List<LogFile> out = new ArrayList<>();
        // A null directory gives an empty list rather than an exception.
        if (gameDir == null) return out;

        // 1. 崩溃报告。
        addCrashReports(new File(gameDir, "crash-reports"), out);
        // 2. JVM 严重错误日志。
        addHsErr(gameDir, out);
        // 3. 运行时日志。
        addLogs(new File(gameDir, "logs"), out);

        // 新→旧（mtime 大的在前）。
        out.sort((a, b) -> Long.compare(b.mtime, a.mtime));
        // Trimming happens after sorting, so 20 found files keep the 12 newest; the sublist is
        // copied so the result does not view the larger list.
        return out.size() > MAX_FILES ? new ArrayList<>(out.subList(0, MAX_FILES)) : out;
    }

    private static void addCrashReports(File dir, List<LogFile> out) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing path or a non-directory, so an absent folder just
        // adds nothing.
        if (files == null) return;
        // Extension check is case-insensitive, so "crash.TXT" is included.
        for (File f : files)
            if (f.isFile() && f.getName().toLowerCase().endsWith(".txt"))
                out.add(new LogFile("crash", f.getAbsolutePath(), f.getName(), f.lastModified(), f.length()));
    }

    private static void addHsErr(File gameDir, List<LogFile> out) {
        File[] files = gameDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            // Only direct children of gameDir are checked, and this prefix and suffix test is
            // case-sensitive.
            if (f.isFile() && n.startsWith("hs_err_pid") && n.endsWith(".log"))
                out.add(new LogFile("hs_err", f.getAbsolutePath(), n, f.lastModified(), f.length()));
        }
    }

    private static void addLogs(File dir, List<LogFile> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.isFile()) continue;
            String n = f.getName().toLowerCase();
            String kind = null;
            // Checks use the lowercased name: rotated archives such as "debug-1.log.gz" end in
            // ".log.gz" and are tagged "log", while only an exact "debug.log" becomes "debug";
            // other .log files are ignored.
            if (n.equals("latest.log")) kind = "log";
            else if (n.endsWith(".log.gz")) kind = "log";
            else if (n.equals("debug.log")) kind = "debug";
            if (kind != null) out.add(new LogFile(kind, f.getAbsolutePath(), f.getName(), f.lastModified(), f.length()));
        }
    }

    /** 只读文件头部（最多 MAX_BYTES 字节）。自动识别 gz。 */
    private static String readHead(LogFile log) {
        InputStream in = null;
        try {
            in = new FileInputStream(log.path);
            // The wrapper means MAX_BYTES limits decompressed bytes, not bytes on disk.
            if (log.name.toLowerCase().endsWith(".gz")) in = new GZIPInputStream(in);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0, n;
            // Stops at the cap or when read returns no bytes; with an 8192-byte buffer, three full
            // reads give 24576, and the fourth keeps min(8192, 32000-24576)=7424, ending exactly
            // at 32000.
            while (total < MAX_BYTES && (n = in.read(buf)) > 0) {
                int keep = Math.min(n, MAX_BYTES - total);
                bos.write(buf, 0, keep);
                total += keep;
            }
            // The cut can land inside a multi-byte character; this String constructor turns such a
            // trailing partial sequence into a replacement character.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException ignore) {
            // Any read failure becomes an empty string, which analyze treats as "skip this file".
            return "";
        } finally {
            // Closing the outermost stream also closes the FileInputStream it wraps.
            if (in != null) try { in.close(); } catch (IOException ignore) {}
        }
    }

    private static List<Rule> scanRules(String text) {
        List<Rule> hits = new ArrayList<>();
        for (Rule r : RULES) {
            try {
                // Patterns are recompiled per file; a pattern that fails to compile or match
                // throws a RuntimeException and is skipped, not fatal.
                if (Pattern.compile(r.pattern, Pattern.CASE_INSENSITIVE).matcher(text).find())
                    hits.add(r);
            } catch (RuntimeException ignore) {}
        }
        return hits;
    }

    private static String firstMatchLine(String text, Rule rule) {
        Pattern p; try { p = Pattern.compile(rule.pattern, Pattern.CASE_INSENSITIVE); }
        catch (RuntimeException e) { return ""; }
        // Splits on "\n" only; a trailing "\r" is removed by trim. Returns the first matching line
        // capped at 180 characters, or "" if no single line matches.
        for (String line : text.split("\n")) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                String s = line.trim();
                return s.length() > 180 ? s.substring(0, 180) : s;
            }
        }
        return "";
    }

    /** 扫描 gameDir 下的日志，返回排好序的诊断结果。 */
    public static Result analyze(File gameDir) {
        Result res = new Result();
        res.logs.addAll(collectLogs(gameDir));
        // One Problem per rule id across all files, so later hits only raise count.
        Map<String, Problem> seen = new HashMap<>();
        for (LogFile log : res.logs) {
            String text = readHead(log);
            // Unreadable or empty files neither count as scanned nor contribute hits.
            if (text.isEmpty()) continue;
            res.scanned++;
            for (Rule rule : scanRules(text)) {
                String sample = firstMatchLine(text, rule);
                Problem exist = seen.get(rule.id);
                if (exist != null) {
                    exist.count++;
                    // Keeps the first non-empty sample, taken from the newest file that had one.
                    if (exist.sample == null || exist.sample.isEmpty()) exist.sample = sample;
                } else {
                    Problem p = new Problem(rule, log, sample);
                    seen.put(rule.id, p);
                    res.problems.add(p);
                }
            }
        }
        // 按 严重度 → 命中次数 → 规则顺序 稳定排序，头条永远是最要紧的那个。
        List<String> order = new ArrayList<>();
        // Definition order of ids, used below via indexOf as the last tie-breaker.
        for (Rule r : RULES) order.add(r.id);
        // Example: an error hit once sorts before a warn hit five times; two errors with counts 3
        // and 1 sort 3 first; equal counts fall back to RULES order.
        res.problems.sort(Comparator
                .<Problem>comparingInt(p -> rank(p.level))
                .thenComparingInt(p -> -p.count)
                .thenComparingInt(p -> order.indexOf(p.id)));
        // Name of the newest collected file, since logs are sorted newest first.
        res.latest = res.logs.isEmpty() ? "" : res.logs.get(0).name;
        return res;
    }

    /**
     * Lower rank sorts first: error 0, warn 1, anything else 2.
     */
    private static int rank(String level) {
        if ("error".equals(level)) return 0;
        if ("warn".equals(level)) return 1;
        return 2;
    }

    /** 规则 id 集合（按定义顺序）。 */
    public static LinkedHashSet<String> allRuleIds() {
        // Insertion order follows RULES, and a repeated id would appear only once.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Rule r : RULES) ids.add(r.id);
        return ids;
    }
}
