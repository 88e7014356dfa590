package com.fentelix.corelink.security;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * IP 기준 인증 실패 브루트포스 제한.
 * maxAttempts회 실패 시 일정 시간 차단. 실패마다 딜레이 삽입.
 */
public class RateLimiter {
    private final ConcurrentHashMap<String, AtomicInteger> failCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> blockExpiry = new ConcurrentHashMap<>();

    private final int maxAttempts;
    private final long delayMs;
    private final long blockMs;

    public RateLimiter(int maxAttempts, long delayMsPerAttempt, long blockDurationSeconds) {
        this.maxAttempts = maxAttempts;
        this.delayMs = delayMsPerAttempt;
        // The duration is given in seconds and stored as milliseconds.
        this.blockMs = blockDurationSeconds * 1000;
    }

    /** IP가 현재 차단 상태인지 확인 */
    public boolean isBlocked(String ip) {
        AtomicLong expiry = blockExpiry.get(ip);
        if (expiry == null) return false;
        if (System.currentTimeMillis() < expiry.get()) return true;
        // 만료 → 카운터 초기화
        blockExpiry.remove(ip);
        failCounts.remove(ip);
        return false;
    }

    /**
     * 인증 실패 처리: 딜레이 + 실패 카운트 증가.
     * maxAttempts 도달 시 blockDurationSeconds 동안 차단.
     */
    public void recordFailure(String ip) {
        // The delay blocks the calling thread before counting. If interrupted, the interrupt flag
        // is restored and the failure is still counted.
        try { Thread.sleep(delayMs); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

        AtomicInteger count = failCounts.computeIfAbsent(ip, k -> new AtomicInteger(0));
        int attempts = count.incrementAndGet();
        // With maxAttempts 5, the 5th failure blocks. Any later failure before the counter is
        // cleared pushes the expiry a full blockMs forward again.
        if (attempts >= maxAttempts) {
            blockExpiry.put(ip, new AtomicLong(System.currentTimeMillis() + blockMs));
        }
    }

    /** 인증 성공 시 IP 상태 초기화 */
    public void recordSuccess(String ip) {
        failCounts.remove(ip);
        blockExpiry.remove(ip);
    }

    /** 차단 해제까지 남은 초 (차단 중이 아니면 0) */
    public long blockRemainingSeconds(String ip) {
        AtomicLong expiry = blockExpiry.get(ip);
        if (expiry == null) return 0;
        // Integer division truncates, so 1999 ms left gives 1. Under 1000 ms it gives 0 while
        // isBlocked is still true.
        long remaining = (expiry.get() - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }
}
