/*
 * Samples CPU time of this process's threads, and of other processes under the same package, on a
 * background thread every three seconds. It also gathers timing, counter and per-host request
 * figures that instrumentation calls push in, and renders everything into one multi-line text
 * report. start() resets the diff baselines and launches the sampler. Each pass reads /proc, folds
 * positive deltas into lifetime maps and a ring of recent windows, polls an optional JavaScript
 * probe, and every tenth pass logs report(). stop() interrupts the sampler and logs a final
 * report. /proc diff state is guarded by PROC_LOCK, the recent ring by RECENT_LOCK, and each
 * hot-path or host accumulator by its own monitor.
 */
package io.github.galretor.tavernium;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 只读采样：定时读自身 /proc 各线程 utime+stime 差值，除以总 jiffies，得到
 * 每个线程的 CPU 占比。不改变线程调度，不开 hook，只观察。
 *
 * 输出整串由 PerfLog.block 成块，便于分享。
 */
public final class PerfMonitor {
    /**
     * All state and entry points are static, so there is nothing to instantiate.
     */
    private PerfMonitor() {}

    // ---- 热路径累积（由埋点调用，synchronized(Stat)）----
    /**
     * 直方图桶边界（纳秒，升序）。桶 i 覆盖 [EDGES[i-1], EDGES[i])，最后一格为 ≥ EDGES 末值。
     * ms 边界：0.05 / 0.1 / 0.25 / 0.5 / 1 / 2.5 / 5 / 10 / 25 / 50 / 100 / 250 / 500 / 1s / 5s，
     * 覆盖 <50ms…5s+ 共 16 桶。
     */
    private static final long[] HIST_EDGES = {
            50_000L, 100_000L, 250_000L, 500_000L, 1_000_000L, 2_500_000L,
            5_000_000L, 10_000_000L, 25_000_000L, 50_000_000L, 100_000_000L,
            250_000_000L, 500_000_000L, 1_000_000_000L, 5_000_000_000L };
    /**
     * With 15 edges this gives 16 buckets, so bucketOf can always return a valid index, and
     * anything past the last edge gets index 15.
     */
    private static final int HIST_BUCKETS = HIST_EDGES.length + 1; // 末格 [5s,∞)
    /**
     * 单路径累积。count/totalNs/maxNs 给均值与峰值；hist 给分位（p50/p99）。
     */
    public static final class Stat {
        /**
         * Number of samples; count() moves only this field.
         */
        public long count;
        /**
         * Sum of recorded values. Keys ending in .bytes reuse it for byte counts, and report()
         * treats zero here as a count-only entry.
         */
        public long totalNs;
        /**
         * Largest single value seen, starting from 0.
         */
        public long maxNs;
        /**
         * Per-bucket counts indexed by bucketOf; their sum equals count only when the key is fed
         * exclusively through mark().
         */
        public final long[] hist = new long[HIST_BUCKETS];
    }
    // ---- 最近窗口：环形保留最近 RECENT_WINDOWS 窗（每窗=一个采样周期的线程差值
    // 及该窗总 jiffies），报告据此给出近窗口均值与峰值；终生累计仍保留在 THREAD_JIFFIES 里。----
    /** 保留窗口数 = RECENT_WINDOWS × INTERVAL_MS（3s）≈ 30s。 */
    private static final int RECENT_WINDOWS = 10;

    /** 一个采样周期的快照：各线程 utime+stime 增量（jiffies）+ 该窗总 jiffies（占比基数）。 */
    private static final class Window {
        final Map<String, Long> threads; // 线程名 → 该窗 jiffies
        final long totalJiffies;         // 该窗本进程总 jiffies
        Window(Map<String, Long> t, long tot) { threads = t; totalJiffies = tot; }
    }

    /**
     * Oldest window sits at the head and the newest at the tail; sampleSelf appends and trims,
     * recentStats iterates, and both do so only under RECENT_LOCK.
     */
    private static final ArrayDeque<Window> RECENT = new ArrayDeque<>();
    private static final Object RECENT_LOCK = new Object();
    /**
     * Entries are created on first use and never removed, so report() lists every key ever used.
     */
    private static final Map<String, Stat> STATS = new ConcurrentHashMap<>();

    /** 计时：纳秒时长，累计到该路径，同时落入直方图。 */
    public static void mark(String key, long ns) {
        Stat s = STATS.get(key);
        // Fetch, then putIfAbsent, so two threads racing on a new key share whichever Stat won the
        // insert; the loser's fresh object is dropped.
        if (s == null) { s = new Stat(); Stat old = STATS.putIfAbsent(key, s); if (old != null) s = old; }
        // Locking the Stat keeps the four updates consistent with percentileMs, which reads under
        // the same monitor.
        synchronized (s) {
            s.count++;
            s.totalNs += ns;
            if (ns > s.maxNs) s.maxNs = ns;
            // Example: 3 ms (3_000_000 ns) is not below 2_500_000 but is below 5_000_000, so it
            // lands in bucket 6.
            s.hist[bucketOf(ns)]++;
        }
    }

    /** 计数：不计时的事件，只累计次数。 */
    public static void count(String key) {
        Stat s = STATS.get(key);
        if (s == null) { s = new Stat(); Stat old = STATS.putIfAbsent(key, s); if (old != null) s = old; }
        // totalNs stays zero, which report() uses to print the key as a count-only line; mixing
        // count() and mark() on one key makes count exceed the histogram total.
        synchronized (s) { s.count++; }
    }

    /** 按主机累计请求耗时与失败次数，要能看出是哪个地址在卡。 */
    public static void markHost(String host, long ns, boolean ok) {
        // Null or empty host names are dropped without recording anything.
        if (host == null || host.isEmpty()) return;
        HostStat h = HOSTS.get(host);
        if (h == null) {
            // Hosts already in the map keep being updated after the cap; only unseen hosts are
            // ignored.
            if (HOSTS.size() >= MAX_HOSTS) return; // 主机数已达上限，新主机不再记录
            h = new HostStat();
            HostStat old = HOSTS.putIfAbsent(host, h);
            if (old != null) h = old;
        }
        synchronized (h) {
            // A failed request still adds its duration to totalNs, so slow failures raise the
            // host's total.
            h.count++; if (!ok) h.fails++;
            h.totalNs += ns;
            h.lastNs = ns;
            if (ns > h.maxNs) h.maxNs = ns;
        }
    }

    /** 按 HIST_EDGES 映射桶下标（升序线性查，16 格不值得二分）。 */
    private static int bucketOf(long ns) {
        for (int i = 0; i < HIST_EDGES.length; i++) {
            // Buckets are half-open: 1_000_000 ns is not below edge 4, so it returns 5. Zero or
            // negative values go to bucket 0.
            if (ns < HIST_EDGES[i]) return i;
        }
        // Values of 5_000_000_000 ns or more fall through to index 15.
        return HIST_BUCKETS - 1;
    }

    /** 选中分位对应桶的上边界（ms）；末格无上界用 5000（表"≥5s"）。 */
    private static double edgeMs(int bucket) {
        if (bucket >= HIST_EDGES.length) return 5000;
        // Bucket i is reported as its upper edge converted from ns to ms, e.g. bucket 6 gives 5.0.
        return HIST_EDGES[bucket] / 1e6;
    }

    /** 分位 pct（0-100）对应的直方图桶上边界（ms），样本<1 返回 -1。 */
    static double percentileMs(Stat s, int pct) {
        synchronized (s) {
            if (s.count <= 0) return -1;
            // Integer rank of the wanted sample, truncated: count 150 at pct 99 gives 14850 / 100
            // = 148.
            long target = s.count * pct / 100;
            // Clamped to 1 because a target of 0 (e.g. count 1, pct 50) would match bucket 0 even
            // when it is empty.
            if (target < 1) target = 1;
            long acc = 0;
            for (int i = 0; i < HIST_BUCKETS; i++) {
                acc += s.hist[i];
                // Returns the first bucket whose running total reaches the rank. Example: hist
                // {0,0,5,5,…} with count 10 gives a p50 target of 5, which stops at bucket 2, i.e.
                // 0.25 ms.
                if (acc >= target) return edgeMs(i);
            }
            // Reached only when the histogram holds fewer samples than count, as happens when
            // count() was also used on the key.
            return edgeMs(HIST_BUCKETS - 1);
        }
    }

    /**
     * Set through setJsProbe and called on the sampler thread by probeJs; its JSON result goes to
     * applyJsMetrics.
     */
    public interface JsProbe {
        /** 返回含 fps/ms/dom/lt/ltMax/heap 的 JSON；失败返回 null。 */
        String probe();
    }

    /**
     * Target length of one sampler pass; loop subtracts the pass's own run time from it before
     * sleeping.
     */
    private static final long INTERVAL_MS = 3000;
    /**
     * Only appendPct uses it, to turn jiffies into a share of wall time; thread shares in the
     * report are ratios of jiffies and do not depend on it.
     */
    private static final long JIFFY_NS = 1_000_000_000L / 100; // CLK_TCK 常为 100 → 10ms
    /** 枚举其他应用进程的间隔：每 10 次采样一次（~30s）。 */
    private static final long SNAPSHOT_EVERY_SAMPLES = 10;
    // 按主机聚合的主机数上限。
    private static final int MAX_HOSTS = 24;

    /**
     * Exit flag for loop(). start and stop change it under the class monitor while the sampler
     * reads it without locking, hence volatile.
     */
    private static volatile boolean running = false;
    /**
     * Kept only so stop() can interrupt the sampler.
     */
    private static volatile Thread sampler;

    // 线程名 → 累计 jiffies（utime+stime）。
    private static final Map<String, Long> THREAD_JIFFIES = new ConcurrentHashMap<>();
    // 本应用的其他进程 → 累计 jiffies，按进程名区分。差值状态由 PROC_LOCK 保护。
    private static final Map<String, Long> OTHER_PROC_JIFFIES = new ConcurrentHashMap<>();
    /**
     * One lock covers all diff baselines, procTotalJiffies and the read-modify-write updates into
     * THREAD_JIFFIES and OTHER_PROC_JIFFIES.
     */
    private static final Object PROC_LOCK = new Object();
    /**
     * Keyed by tid rather than by name, so deltas stay per thread even when several threads share
     * a name.
     */
    private static final Map<Integer, ProcStat> PREV_THREADS = new HashMap<>(); // 由 PROC_LOCK 保护
    /**
     * Keyed by process name, so a process restarted under a new pid is diffed against the old
     * name's readings; a lower reading gives a non-positive delta, which is skipped.
     */
    private static final Map<String, long[]> PREV_OTHER_PROCS = new HashMap<>(); // 进程名 → {utime, stime}
    /**
     * Lifetime sum of positive per-pass deltas for the whole process; report() divides thread
     * totals by it.
     */
    private static long procTotalJiffies;   // 本进程累计 jiffies
    /**
     * Both zero means no baseline yet, so sampleSelf only records the reading.
     */
    private static long prevProcUt, prevProcSt;

    /**
     * Incremented only by the sampler thread; stop() and report() read it for display.
     */
    private static volatile long samples;
    private static volatile long startWall;
    /** Set by stop(), so start() can carry the earlier runs' wall time over like the jiffies. */
    private static volatile long stopWall;

    private static volatile JsProbe jsProbe;
    /**
     * Reset to 0 by start, so the first pass after starting probes at once.
     */
    private static volatile long lastJsProbeAt;
    // 报告用：帧率(=时长内帧数*1000/时长)、DOM 节点数、长任务数
    private static volatile int jsFps, jsLongTasks, jsDomNodes;
    /**
     * Raw byte count from the probe; the report and the warning divide it by 1048576 to get MB.
     */
    private static volatile long jsHeap;
    /**
     * setWebViewInfo keeps this non-null, so report() can call isEmpty on it.
     */
    private static volatile String webViewInfo = "";
    /**
     * setFrameRateLimit stores 0 for any non-positive input, and report() prints 0 as the system
     * default.
     */
    private static volatile int frameRateLimit = 0;

    /** WebView 引擎信息，写入报告便于判断是否需升级 WebView。 */
    public static void setWebViewInfo(String info) { webViewInfo = info == null ? "" : info; }

    // 页面加载开始/完成次数（3+ 次在报告中提示循环重载）
    private static volatile int pageStarts, pageFinishes;
    /**
     * Stored only for the report; three or more starts add a reload hint there.
     */
    public static void setPageCounts(int starts, int finishes) { pageStarts = starts; pageFinishes = finishes; }

    /**
     * Set by start, preferring the application context, and read only by sampleOtherProcesses.
     */
    private static volatile Context appCtx; // 供枚举本应用其他进程
    /**
     * markHost caps this at MAX_HOSTS distinct keys; entries are never removed.
     */
    private static final Map<String, HostStat> HOSTS = new ConcurrentHashMap<>(); // 按主机聚合请求耗时

    /** 单主机粗账：次数 / 总耗时 / 失败次数 / 最高耗时 / 最近耗时。 */
    static final class HostStat { int count, fails; long totalNs, maxNs, lastNs; }

    /**
     * Requires a non-null ctx. The method is synchronized on the class, like stop(), and a second
     * call while running does nothing. Only baselines, the ring and the sample counter are reset;
     * lifetime totals such as THREAD_JIFFIES, procTotalJiffies, STATS and HOSTS carry over, and
     * startWall is moved back by the earlier runs' length so the wall time carries over with them.
     */
    public static synchronized void start(Context ctx) {
        if (running) return;
        appCtx = (ctx.getApplicationContext() != null) ? ctx.getApplicationContext() : ctx;
        synchronized (PROC_LOCK) {
            // With the baselines cleared, the first pass after a restart only records readings, so
            // CPU used while stopped is not counted as one large delta.
            PREV_THREADS.clear(); PREV_OTHER_PROCS.clear();
            prevProcUt = 0; prevProcSt = 0;
        }
        synchronized (RECENT_LOCK) { RECENT.clear(); } // 每次会话从空窗口开始
        // Set before the thread starts so loop() does not exit on its first check.
        running = true;
        samples = 0;
        lastJsProbeAt = 0;
        startWall = SystemClock.elapsedRealtime() - (stopWall - startWall);
        Thread t = new Thread(new Runnable() { public void run() { loop(); } }, "tk-perfmon");
        // As a daemon the sampler never keeps the VM alive; priority 2 is below the normal
        // priority of 5.
        t.setDaemon(true);
        t.setPriority(2);
        sampler = t;
        t.start();
        PerfLog.i("PerfMonitor", "started");
    }

    public static synchronized void stop() {
        if (!running) return;
        // Cleared before the interrupt so the loop exits whether it is asleep or mid-pass.
        running = false;
        stopWall = SystemClock.elapsedRealtime();
        Thread t = sampler; sampler = null;
        if (t != null) t.interrupt();
        // Dropping the probe means a pass still in flight will not call it again.
        jsProbe = null;
        // The final report is built on the caller's thread; any exception from building or logging
        // it is swallowed.
        try { PerfLog.block("PerfSnapshot", report()); } catch (Exception ignored) {}
        PerfLog.i("PerfMonitor", "stopped after " + samples + " samples");
    }

    public static boolean isRunning() { return running; }

    public static void setJsProbe(JsProbe p) { jsProbe = p; }

    /** 登记 rAF hook 是否已注入，写入报告。 */
    public static void setRafHook(boolean installed) { rafHooked = installed; }
    private static volatile boolean rafHooked = false;
    /**
     * 登记当前生效的帧率上限（fps）。>0=限帧中，<=0=未限帧（按系统默认刷新率跑）。
     * 报告里带出便于事后回看。
     */
    public static void setFrameRateLimit(int fps) { frameRateLimit = fps > 0 ? fps : 0; }

    /**
     * Runs on the tk-perfmon thread until running is false or the sleep is interrupted.
     */
    private static void loop() {
        while (running) {
            long tick0 = SystemClock.elapsedRealtime();
            sampleSelf();
            sampleOtherProcesses();
            probeJs();
            samples++;
            // samples is bumped after the pass, so the periodic report fires after passes 10, 20,
            // and so on, about every 30 s.
            if (samples % 10 == 0) {
                try { PerfLog.block("PerfSnapshot", report()); } catch (Exception ignored) {}
            }
            // Sleeps only the rest of the period: a 400 ms pass sleeps 2600 ms, and a pass over
            // 3000 ms starts the next one at once.
            long rest = INTERVAL_MS - (SystemClock.elapsedRealtime() - tick0);
            if (rest > 0) {
                try { Thread.sleep(rest); } catch (InterruptedException e) {
                    // The interrupt flag is restored before leaving, as is customary when catching
                    // InterruptedException.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * 本进程采样：读 /proc/self/stat 得进程总增量，读 /proc/self/task/* 得各线程增量，
     * 累计到 THREAD_JIFFIES 并把本窗写入环形 RECENT。
     */
    private static void sampleSelf() {
        // Stays 0 when there is no baseline or no positive delta, and a zero here later suppresses
        // the window.
        long windowTotal = 0L;
        ProcStat self = parseProcStat(readFirstLine(new File("/proc/self/stat")));
        if (self != null) {
            synchronized (PROC_LOCK) {
                if (prevProcUt != 0 || prevProcSt != 0) {
                    // Example: utime 1200→1350 and stime 300→320 give d = 150 + 20 = 170 jiffies
                    // for this pass.
                    long d = (self.utime - prevProcUt) + (self.stime - prevProcSt);
                    if (d > 0) { procTotalJiffies += d; windowTotal = d; }
                }
                prevProcUt = self.utime; prevProcSt = self.stime;
            }
        }

        File[] tasks = new File("/proc/self/task").listFiles();
        // If the task directory cannot be listed, the pass ends here with the process totals
        // updated but no thread data or window.
        if (tasks == null) return;

        // 本窗各线程 jiffies（供累计 THREAD_JIFFIES，及入环形 RECENT）。
        Map<Integer, ProcStat> cur = new HashMap<>();
        for (File t : tasks) {
            int tid;
            // Task entries are named by tid; anything non-numeric is skipped.
            try { tid = Integer.parseInt(t.getName()); } catch (NumberFormatException e) { continue; }
            ProcStat ps = parseProcStat(readFirstLine(new File(t, "stat")));
            if (ps != null) cur.put(tid, ps);
        }
        Map<String, Long> window = new HashMap<>();
        synchronized (PROC_LOCK) {
            for (Map.Entry<Integer, ProcStat> e : cur.entrySet()) {
                // A thread seen for the first time only sets its baseline, so CPU it used before
                // discovery is never counted.
                ProcStat prev = PREV_THREADS.get(e.getKey());
                if (prev != null) {
                    long d = (e.getValue().utime - prev.utime) + (e.getValue().stime - prev.stime);
                    if (d > 0) {
                        accumulate(THREAD_JIFFIES, e.getValue().comm, d);
                        accumulate(window, e.getValue().comm, d); // 同名线程多个时该窗合并计
                    }
                }
                // The baseline is replaced every pass, including when the delta was not positive.
                PREV_THREADS.put(e.getKey(), e.getValue());
            }
            // 清理已消失的线程，免 PREV 无界增长
            PREV_THREADS.keySet().retainAll(cur.keySet());
        }
        // 入环形缓冲；超 RECENT_WINDOWS 丢最旧。
        if (windowTotal > 0 && !window.isEmpty()) {
            synchronized (RECENT_LOCK) {
                // A window is stored only when the process delta and at least one thread delta
                // were positive, so every stored window has a non-zero denominator.
                RECENT.addLast(new Window(window, windowTotal));
                while (RECENT.size() > RECENT_WINDOWS) RECENT.removeFirst();
            }
        }
    }

    /**
     * 跨进程对照：ActivityManager 枚举运行中进程，取包名含本应用、pid 非本进程者，
     * 用 utime+stime 差值按进程名累计；读不到 stat 的进程跳过。
     */
    private static void sampleOtherProcesses() {
        // Runs only when samples is a multiple of 10, starting with samples 0.
        if (samples % SNAPSHOT_EVERY_SAMPLES != 0) return;
        if (appCtx == null) return;
        ActivityManager am = (ActivityManager) appCtx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return;
        String myPkg = appCtx.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo pi : procs) {
            // The current pid is skipped because sampleSelf already covers it; entries without a
            // package list are ignored.
            if (pi.pid == myPid || pi.pkgList == null) continue;
            boolean mine = false;
            // A process belongs to this app if any entry in its package list equals this package
            // name exactly.
            for (String pkg : pi.pkgList) if (pkg != null && pkg.equals(myPkg)) { mine = true; break; }
            if (!mine) continue; // 只看本应用包名下的进程
            // The stat file may be unreadable or already gone; the resulting null skips the
            // process.
            ProcStat ps = parseProcStat(readFirstLine(new File("/proc/" + pi.pid + "/stat")));
            if (ps == null) continue;
            synchronized (PROC_LOCK) {
                long[] prev = PREV_OTHER_PROCS.get(pi.processName);
                if (prev != null) { // prev = {utime, stime}
                    long d = (ps.utime - prev[0]) + (ps.stime - prev[1]);
                    if (d > 0) accumulate(OTHER_PROC_JIFFIES, pi.processName, d);
                }
                // A fresh {utime, stime} pair replaces the baseline each time, even when the delta
                // was not positive.
                PREV_OTHER_PROCS.put(pi.processName, new long[]{ps.utime, ps.stime});
            }
        }
    }

    /**
     * Get-then-put is not atomic on its own; callers either hold PROC_LOCK for the shared maps or
     * pass a map local to their method.
     */
    private static void accumulate(Map<String, Long> m, String key, long val) {
        Long old = m.get(key);
        m.put(key, old == null ? val : old + val);
    }

    private static void probeJs() {
        JsProbe p = jsProbe;
        if (p == null) return;
        long now = SystemClock.elapsedRealtime();
        // Gated on elapsedRealtime since the last probe rather than on pass count, so at most one
        // probe runs per INTERVAL_MS.
        if (now - lastJsProbeAt < INTERVAL_MS) return; // 间隔 ≥ 采样周期
        // Stamped before the probe runs, so the interval counts from the start of each call.
        lastJsProbeAt = now;
        String json = p.probe();
        applyJsMetrics(json);
    }

    /** 解析 JsProbe 返回的 JSON 并更新 JS 指标；长任务 ≥100ms 时告警。 */
    static void applyJsMetrics(String json) {
        // A null or empty result leaves every JS field at its previous value.
        if (json == null || json.isEmpty()) return;
        try {
            // fps carries a frame count, and ms the duration it was counted over.
            long frames = jsonLong(json, "fps"), ms = jsonLong(json, "ms");
            // Updated only for spans of at least 200 ms: 90 frames over 1500 ms gives 60. Shorter
            // spans keep the old value, which also rules out dividing by zero.
            if (ms >= 200) jsFps = (int) (frames * 1000 / ms);
            // A missing key reads as 0 through jsonLong, so an absent dom overwrites the old value
            // with 0.
            jsDomNodes = (int) jsonLong(json, "dom");
            jsLongTasks = (int) jsonLong(json, "lt");
            long ltMax = jsonLong(json, "ltMax"); // 最长长任务，>=100ms 即告警
            jsHeap = jsonLong(json, "heap"); // JS 堆（DOM 节点在 C++ 堆，不在此）
            // The warning uses the values just parsed, but jsFps may still hold an earlier probe's
            // rate.
            if (ltMax >= 100) PerfLog.w("PerfMonitor", "js long task " + ltMax + "ms, dom=" + jsDomNodes
                    + ", heap=" + (jsHeap / 1048576) + "MB, fps~" + jsFps);
        } catch (Exception e) { // 解析失败不应带崩采样循环
        }
    }

    /** 取 key 之后第一个冒号后的数字串；找不到则 0，非整数时抛 NumberFormatException。 */
    private static long jsonLong(String s, String key) {
        // This is a plain substring search, not JSON parsing: the first occurrence of the key text
        // wins wherever it appears.
        int i = s.indexOf(key);
        if (i < 0) return 0;
        // With no colon after the key, indexOf gives -1, so j becomes 0, which the next check
        // rejects.
        int j = s.indexOf(':', i) + 1;
        if (j <= 0 || j >= s.length()) return 0;
        int e = j;
        while (e < s.length() && "0123456789.eE+-".indexOf(s.charAt(e)) >= 0) e++;
        // Example: for "dom":1520, the scan stops at the following comma and yields 1520; a space
        // right after the colon stops the scan at once and returns 0.
        if (e <= j) return 0;
        // '.', 'e' and similar pass the scan but make Long.parseLong throw; applyJsMetrics catches
        // this, and fields already assigned keep their new values.
        return Long.parseLong(s.substring(j, e));
    }

    /**
     * One parsed stat line: the name without parentheses, plus cumulative user and system time in
     * clock ticks.
     */
    static final class ProcStat {
        final String comm;
        final long utime, stime; // 累计 jiffies
        ProcStat(String c, long u, long st) { comm = c; utime = u; stime = st; }
    }

    /**
     * 解析 `/proc/[pid]/stat`：字段 2 是 comm，括号包裹，可含空格/括号。
     * 从最后 ')' 之后往后按 token 数，避免 split 把 comm 切开。
     * 字段 14 utime、15 stime（1-based）。comm 去括号返回。
     * 解析失败返回 null。
     */
    static ProcStat parseProcStat(String line) {
        if (line == null || line.isEmpty()) return null;
        // lastIndexOf for ')' keeps a name that itself contains ')' whole; a line without '('
        // before ')' is rejected.
        int lp = line.indexOf('('), rp = line.lastIndexOf(')');
        if (lp < 0 || rp < 0 || rp <= lp) return null;
        String comm = line.substring(lp + 1, rp);
        // field counts tokens already passed; it starts at 2 because the name is field 2, so the
        // first token after ')' becomes field 3.
        int field = 2, start = -1;
        long utime = -1, stime = -1;
        int len = line.length();
        // Running to len inclusive treats the end of the line as a final separator, so the last
        // token is still closed.
        for (int i = rp + 1; i <= len; i++) {
            boolean sep = (i == len) || line.charAt(i) == ' ' || line.charAt(i) == '\n';
            if (sep) {
                // A separator closes a token only when one is open, so runs of spaces are
                // harmless.
                if (start >= 0) {
                    field++;
                    // Example: tokens "S 1 100 100 0 -1 4194560 500 0 0 0 250 75" after ')' are
                    // fields 3 to 15, giving utime 250 and stime 75.
                    if (field == 14) utime = parseLongRange(line, start, i);
                    else if (field == 15) { stime = parseLongRange(line, start, i); break; }
                    start = -1;
                }
                continue;
            }
            if (start < 0) start = i;
        }
        // Fewer than 15 fields, or non-digit text in field 14 or 15, leaves -1 and the line is
        // rejected.
        if (utime < 0 || stime < 0) return null;
        return new ProcStat(comm, utime, stime);
    }

    /** 解析 s[from, to) 纯数字为 long；非数字或 from>=to 返回 -1。免 substring 分配。 */
    private static long parseLongRange(String s, int from, int to) {
        if (from >= to) return -1;
        long v = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            // Only plain decimal digits are accepted; a sign or any other character makes the
            // whole field -1.
            if (c < '0' || c > '9') return -1;
            // Digits fold left to right, e.g. "250" gives 2, then 25, then 250.
            v = v * 10 + (c - '0');
        }
        return v;
    }

    private static String readFirstLine(File f) {
        // A missing or unreadable file gives null instead of throwing, and parseProcStat turns
        // that null into null as well.
        if (f == null || !f.canRead()) return null;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(f));
            // Only the first line is read, since the stat files used here hold their data on one
            // line.
            return r.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            // The reader is closed on every path, and close failures are ignored.
            if (r != null) try { r.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 生成多行报告。进程段：本进程 + 本应用其他进程按 CPU 占比降序；线程段：
     * 线程名按累计 jiffies 占比降序，最多 10 行（其余合计一行）。
     */
    public static String report() {
        StringBuilder sb = new StringBuilder(1024);
        // Wall time of all runs so far, used as the denominator for process percentages.
        long wall = SystemClock.elapsedRealtime() - startWall;
        // Read once so every thread percentage in this report shares one denominator.
        long total = procTotalJiffies;

        sb.append("=== TavernKeep 性能报告 ===\n");
        sb.append("运行 ").append(wall / 1000).append("s / 采样 ").append(samples).append(" 次\n");

        // 进程 CPU 占比
        sb.append("[进程 CPU]");
        // Example: 600 jiffies over 30000 ms is 600 × 10 / 30000 × 100 = 20%; work on several
        // cores at once can exceed 100%.
        appendPct(sb, "本进程", total, wall);
        // Copied into a list so sorting does not touch the live map; the largest cumulative
        // jiffies come first.
        List<Map.Entry<String, Long>> others = new ArrayList<>(OTHER_PROC_JIFFIES.entrySet());
        Collections.sort(others, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        for (Map.Entry<String, Long> e : others)
            appendPct(sb, e.getKey(), e.getValue(), wall);
        // Printed when no other process has ever gained a positive delta.
        if (others.isEmpty())
            sb.append("（渲染进程为 isolated 进程，普通应用无法枚举，未计入）");
        sb.append('\n');

        // 线程占本进程 CPU 百分比，同名线程 jiffies 累加。
        // 每行：累计（全程）+ 近30s均值 + 近30s峰值（最差窗）。
        sb.append("[线程 Top10]（累计 / 近30s均值 / 峰值，均占本进程）\n");
        sb.append("  渲染相关：RenderThread / Chrome_InProcGp / VizWebView / mali-*\n");
        sb.append("  应用相关：main / tk-prefetch-* / tk-perfmon / HeapTaskDaemon(GC)\n");
        // Computed once, under RECENT_LOCK inside recentStats, before any thread line is
        // formatted.
        Map<String, double[]> recent = recentStats();
        List<Map.Entry<String, Long>> threads = new ArrayList<>(THREAD_JIFFIES.entrySet());
        Collections.sort(threads, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        int shown = 0;
        for (Map.Entry<String, Long> e : threads) {
            if (shown >= 10) break;
            // Lifetime share of process CPU, e.g. 300 of 1200 jiffies prints 25.0%.
            double pctCum = total > 0 ? (double) e.getValue() * 100 / total : 0;
            // A thread with no positive delta in the retained windows has no entry and prints n/a.
            double[] r = recent.get(e.getKey());
            String recentInfo = (r == null) ? "  近30s   n/a    峰值   n/a"
                    : String.format(Locale.US, "  近30s%5.1f%%   峰值%5.1f%%", r[0], r[1]);
            sb.append(String.format(Locale.US, "  %-18s 累计%5.1f%%%s\n", e.getKey(), pctCum, recentInfo));
            shown++;
        }
        // Everything past the top ten by lifetime jiffies is summed into one line; with 14
        // threads, 4 go there.
        if (threads.size() > 10) {
            long rest = 0;
            for (int i = 10; i < threads.size(); i++) rest += threads.get(i).getValue();
            sb.append(String.format(Locale.US, "  ... 其余 %d 个线程合计 %5.1f%%\n",
                    threads.size() - 10, total > 0 ? 100.0 * rest / total : 0));
        }

        appendHosts(sb);

        sb.append("[热路径埋点]（p50≤/p99≤ 为直方图桶上边界：不超过该值，非精确分位）\n");
        List<Map.Entry<String, Stat>> stats = new ArrayList<>();
        // Each Stat is copied under its own lock, so the sort and the lines read values that mark()
        // can no longer change underneath them.
        for (Map.Entry<String, Stat> e : STATS.entrySet()) {
            Stat live = e.getValue(), copy = new Stat();
            synchronized (live) {
                copy.count = live.count;
                copy.totalNs = live.totalNs;
                copy.maxNs = live.maxNs;
                System.arraycopy(live.hist, 0, copy.hist, 0, HIST_BUCKETS);
            }
            stats.add(new AbstractMap.SimpleEntry<>(e.getKey(), copy));
        }
        // Sorted by totalNs, so count-only entries fall to the end, and .bytes entries rank by
        // byte totals alongside time totals.
        Collections.sort(stats, new Comparator<Map.Entry<String, Stat>>() {
            public int compare(Map.Entry<String, Stat> a, Map.Entry<String, Stat> b) {
                return Long.compare(b.getValue().totalNs, a.getValue().totalNs);
            }
        });
        for (Map.Entry<String, Stat> e : stats) {
            Stat s = e.getValue();
            if (s.count <= 0) continue;
            // totalNs holds a byte sum here, printed in KB: n=4 with 8192 bytes shows 8.0KB total
            // and 2.0KB average.
            if (e.getKey().endsWith(".bytes")) { // 字节样本：看量级
                sb.append(String.format(Locale.US, "  %-18s n=%-6d 合计=%8.1fKB avg=%8.1fKB\n",
                        e.getKey(), s.count, s.totalNs / 1024.0, (s.totalNs / 1024.0) / s.count));
                continue;
            }
            if (s.totalNs == 0) { // count-only 项
                sb.append(String.format(Locale.US, "  %-18s n=%d\n",
                        e.getKey(), s.count));
                continue;
            }
            // avg is exact, while p50 and p99 are bucket upper edges from percentileMs.
            sb.append(String.format(Locale.US, "  %-18s n=%-6d avg=%8.3fms p50≤%8.3f p99≤%9.3f max=%9.3f\n",
                    e.getKey(), s.count, s.totalNs / 1e6 / s.count,
                    percentileMs(s, 50), percentileMs(s, 99), s.maxNs / 1e6));
        }

        if (pageStarts > 0) { // 本进程页面加载次数，3+ 即提示循环重载
            sb.append("[页面] 本进程内加载 ").append(pageStarts).append(" 次 / 完成 ").append(pageFinishes).append(" 次")
              .append(pageStarts >= 3 ? " ← 在循环重载，先查扩展更新/初始化" : "").append('\n');
        }
        // These are the last values applyJsMetrics stored; they are 0 until a probe first
        // succeeds.
        sb.append(String.format(Locale.US,
                "[JS] fps~%d dom=%d longTask=%d jsHeap=%dMB（仅 JS 对象；DOM 节点在 C++ 堆，不计入）\n", jsFps, jsDomNodes, jsLongTasks, jsHeap / 1048576));
        sb.append("[设置] 帧率上限=").append(frameRateLimit > 0 ? frameRateLimit + "fps" : "系统默认")
          .append("（rAF hook=").append(rafHooked ? "已装" : "未装").append("；未装时限帧不生效）\n");
        sb.append("[WebView] ").append(webViewInfo.isEmpty() ? "未知" : webViewInfo)
          .append("（版本过旧请更新 Android System WebView）\n");
        // Java heap in use is totalMemory minus freeMemory, shown against maxMemory; native is the
        // allocated native heap, all in MB.
        sb.append(String.format(Locale.US, "[内存] javaHeap=%.1f/%.1fMB native=%.1fMB\n",
                (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576.0,
                Runtime.getRuntime().maxMemory() / 1048576.0,
                Debug.getNativeHeapAllocatedSize() / 1048576.0));
        return sb.toString();
    }

    /**
     * 线程名 → [平均%, 峰值%]，从环形 RECENT 算：
     * 平均% = 该线程各窗 jiffies 之和 / 各窗总和；
     * 峰值% = 各窗内占比最大值。环形空时返回空 map，报告显"n/a"。
     */
    private static Map<String, double[]> recentStats() {
        Map<String, double[]> out = new HashMap<>();
        synchronized (RECENT_LOCK) {
            // The map is built fresh each call; an empty ring yields an empty map.
            if (RECENT.isEmpty()) return out;
            long sumTotal = 0;
            Map<String, Long> sumThread = new HashMap<>();
            Map<String, Double> peak = new HashMap<>();
            for (Window w : RECENT) {
                // Jiffies are summed first and divided once, so busy windows weigh more: a thread
                // at 30 of 100, then 10 of 300, averages 40 / 400 = 10% with a 30% peak.
                sumTotal += w.totalJiffies;
                for (Map.Entry<String, Long> e : w.threads.entrySet()) {
                    accumulate(sumThread, e.getKey(), e.getValue());
                    // 窗内占比；totalJiffies 为 0 时取 0
                    double pct = w.totalJiffies > 0 ? (double) e.getValue() * 100 / w.totalJiffies : 0;
                    Double old = peak.get(e.getKey());
                    if (old == null || pct > old) peak.put(e.getKey(), pct);
                }
            }
            for (Map.Entry<String, Long> e : sumThread.entrySet()) {
                double avg = sumTotal > 0 ? (double) e.getValue() * 100 / sumTotal : 0;
                Double pk = peak.get(e.getKey());
                out.put(e.getKey(), new double[]{avg, pk == null ? 0 : pk});
            }
        }
        return out;
    }

    /** 输出按主机聚合的请求耗时；合计超 3s 或全部失败时标记，便于锁定是哪个地址在卡。 */
    private static void appendHosts(StringBuilder sb) {
        // No section is printed when no host was recorded.
        if (HOSTS.isEmpty()) return;
        List<Map.Entry<String, HostStat>> list = new ArrayList<>(HOSTS.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, HostStat>>() {
            public int compare(Map.Entry<String, HostStat> a, Map.Entry<String, HostStat> b) {
                return Long.compare(b.getValue().totalNs, a.getValue().totalNs);
            }
        });
        sb.append("[网络按主机]（预取路径；失败=超时/连不上/非 2xx）\n");
        for (Map.Entry<String, HostStat> e : list) {
            HostStat h = e.getValue();
            long count, totalNs, maxNs; int fails;
            // The fields are copied under the HostStat lock, so one line reflects a single
            // consistent markHost update.
            synchronized (h) { count = h.count; totalNs = h.totalNs; maxNs = h.maxNs; fails = h.fails; }
            if (count <= 0) continue;
            double totalS = totalNs / 1e9, maxS = maxNs / 1e9;
            // The flag is set when the total exceeds 3 s, or when there are at least two requests
            // and all failed; n=3 with fails=3 is flagged, n=1 with fails=1 is not.
            String mark = (totalS > 3 || (count >= 2 && fails >= count)) ? "  ← 拖时间" : "";
            String host = e.getKey();
            // Longer names are cut to 25 characters plus an ellipsis so they fit the 26-wide
            // column.
            if (host.length() > 26) host = host.substring(0, 25) + "…";
            sb.append(String.format(Locale.US, "  %-26s n=%-3d 合计%7.2fs 最高%6.2fs 失败%d%s\n",
                    host, count, totalS, maxS, fails, mark));
        }
    }

    private static void appendPct(StringBuilder sb, String name, long jiffies, long wallMs) {
        // A non-positive wall time prints -1.0% rather than dividing by zero.
        double pct = wallMs > 0 ? jiffies * (JIFFY_NS / 1e6) / wallMs * 100.0 : -1;
        sb.append(String.format(Locale.US, " %s %.1f%%", name, pct));
    }

    /**
     * Returns null for keys never passed to mark() or count(); otherwise it returns the live Stat
     * that those methods keep updating.
     */
    static Stat statFor(String key) { return STATS.get(key); }
}
