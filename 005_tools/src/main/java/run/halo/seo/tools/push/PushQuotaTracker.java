/*
 * Tracks daily push quota in memory: Google successes are counted against a fixed limit of 200,
 * and Baidu's remaining figure is kept as last reported. Every public method calls checkAndReset
 * first, so the first call on a new local date zeroes the Google count and clears the Baidu value
 * before anything is read or written.
 */
package run.halo.seo.tools.push;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class PushQuotaTracker {

    private static final int GOOGLE_DAILY_LIMIT = 200;

    /** Google 今日已成功推送数 */
    private final AtomicInteger googleDailyCount = new AtomicInteger(0);

    /** Baidu 剩余量，null 表示今日尚未设置 */
    private volatile Integer baiduRemain = null;

    /** 日期，用于检测跨天重置 */
    private volatile LocalDate currentDate = LocalDate.now();

    /**
     * 记录一次 Google 推送成功
     */
    public void recordGoogleSuccess() {
        checkAndReset();
        googleDailyCount.incrementAndGet();
    }

    /**
     * 获取 Google 今日剩余配额
     */
    public Integer getGoogleRemaining() {
        checkAndReset();
        // The count is not capped when recorded, so the result is clamped instead. For example,
        // after 205 successes the remaining quota is -5 and becomes 0.
        int remaining = GOOGLE_DAILY_LIMIT - googleDailyCount.get();
        return Math.max(remaining, 0);
    }

    /**
     * 设置 Baidu 剩余量
     */
    public void setBaiduRemain(int remain) {
        checkAndReset();
        this.baiduRemain = remain;
    }

    /**
     * 获取 Baidu 剩余量，null 表示今日尚未设置
     */
    public Integer getBaiduRemain() {
        checkAndReset();
        return baiduRemain;
    }

    /**
     * 跨天时重置配额
     */
    private void checkAndReset() {
        LocalDate today = LocalDate.now();
        // Double-checked: the unlocked test keeps the same-day path free of locking. The repeated
        // test inside the lock stops two threads that both see the new date from resetting twice,
        // which could discard an increment made between the two resets.
        if (!today.equals(currentDate)) {
            synchronized (this) {
                if (!today.equals(currentDate)) {
                    currentDate = today;
                    googleDailyCount.set(0);
                    baiduRemain = null;
                }
            }
        }
    }
}
