/*
 * Limits requests per client IP with a fixed one-minute window: each IP's bucket keeps a counter
 * and the window start, and tryAcquire counts or rejects each call.
 */
package com.fentelix.corelink.security;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IP 기준 분당 요청 수 제한.
 * 실패 여부와 무관하게 모든 요청을 카운트합니다.
 */
public class ApiRateLimiter {
    private static class RateBucket {
        AtomicInteger count = new AtomicInteger(0);
        long resetTimeMs;
        RateBucket(long resetTimeMs) { this.resetTimeMs = resetTimeMs; }
    }

    private final ConcurrentHashMap<String, RateBucket> buckets = new ConcurrentHashMap<>();
    private final int maxRequestsPerMinute;

    public ApiRateLimiter(int maxRequestsPerMinute) {
        this.maxRequestsPerMinute = maxRequestsPerMinute;
    }

    /** 요청 허용 여부 확인 및 카운트 증가. 허용 시 true. */
    public boolean tryAcquire(String ip) {
        // A limit of zero or less disables limiting.
        if (maxRequestsPerMinute <= 0) return true;
        long now = System.currentTimeMillis();
        RateBucket bucket = buckets.computeIfAbsent(ip, k -> new RateBucket(now));
        synchronized (bucket) {
            // Limit 3: calls at 0s, 1s and 2s pass, one at 3s fails, and one 60s after the window
            // start opens a fresh window counted as 1.
            if (now - bucket.resetTimeMs >= 60_000) {
                bucket.count.set(1);
                bucket.resetTimeMs = now;
                return true;
            }
            if (bucket.count.get() < maxRequestsPerMinute) {
                bucket.count.incrementAndGet();
                return true;
            }
            return false;
        }
    }
}
