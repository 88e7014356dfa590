/*
 * Checks three security parts directly, with no running server: JWTManager token validation,
 * RateLimiter failure blocking and ApiRateLimiter per-key counting. Two tests use reflection to
 * reach private state. One reads the JWT secret so it can sign tokens with a chosen expiry. The
 * other moves a bucket's reset time back so the window expires without a minute's wait.
 */
package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.security.ApiRateLimiter;
import com.fentelix.corelink.security.JWTManager;
import com.fentelix.corelink.security.RateLimiter;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules under jobs 2-4: token expiry and signature, brute-force delay and block expiry, rate-limit window. */
class SecurityRulesTest {

    // Job 4: an expired access token or one signed by another key is refused.
    @Test
    void expiredOrForeignTokensAreRejected() throws Exception {
        JWTManager jwt = new JWTManager();
        // The test reads the private "secret" field so its own tokens are signed with the key the
        // manager verifies against. If that field is renamed or stops being a byte[], the test
        // fails at once.
        Field f = JWTManager.class.getDeclaredField("secret");
        f.setAccessible(true);
        byte[] secret = (byte[]) f.get(jwt);
        long now = System.currentTimeMillis();
        // A token that expires a minute from now must validate to a non-null result for the given
        // IP string.
        assertNotNull(jwt.validate(signed(secret, now + 60_000), "127.0.0.1"));
        // The same kind of token, expired five seconds ago, must be refused with null.
        assertNull(jwt.validate(signed(secret, now - 5_000), "127.0.0.1"));
        // The token comes from a second manager instance, so the refusal below holds only if two
        // JWTManager instances do not share a secret.
        String foreign = new JWTManager().issue(List.of(PermissionScope.API_SERVER), null).accessToken();
        assertNull(jwt.validate(foreign, "127.0.0.1"));
    }

    /**
     * Builds an HS256 access-token-shaped JWT with scopes ["api_server"] and refresh false. The
     * issue time is 900_000 ms (15 min) before expiry: for expMillis = now + 60_000 it was issued
     * 14 minutes ago.
     */
    static String signed(byte[] secret, long expMillis) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().jwtID("t").issueTime(new Date(expMillis - 900_000))
                .expirationTime(new Date(expMillis)).claim("scopes", List.of("api_server")).claim("refresh", false).build();
        SignedJWT s = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        // Nimbus MACSigner rejects a secret shorter than 256 bits, so this also needs the
        // manager's secret to be at least that long.
        s.sign(new MACSigner(secret));
        return s.serialize();
    }

    // Job 2: each failure is delayed, the block is per IP, lifts after its duration and resets the count.
    @Test
    void bruteForceDelaysBlocksPerIpAndExpires() throws Exception {
        RateLimiter r = new RateLimiter(3, 60, 1);
        long start = System.nanoTime();
        r.recordFailure("a");
        r.recordFailure("a");
        // The two failures together must take at least 120 ms, which proves recordFailure delays
        // the caller before returning.
        assertTrue(System.nanoTime() - start >= 120_000_000L);
        assertFalse(r.isBlocked("a"));
        // The third failure for "a" is the one that turns on the block.
        r.recordFailure("a");
        assertTrue(r.isBlocked("a"));
        // The block is kept per key, so "b" is untouched by the failures of "a".
        assertFalse(r.isBlocked("b"));
        assertTrue(r.blockRemainingSeconds("a") <= 1);
        // The test polls every 50 ms for up to 2 s instead of sleeping a fixed time, so it ends as
        // soon as the one-second block lifts.
        long end = System.currentTimeMillis() + 2_000;
        while (r.isBlocked("a") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse(r.isBlocked("a"));
        // After the block lifts, one new failure must not block again. This shows the count
        // restarted at zero rather than staying at three.
        r.recordFailure("a");
        assertFalse(r.isBlocked("a"));
    }

    // Job 4: the per-minute count is per IP and starts again when the minute is over.
    @Test
    void apiRateLimitCountsPerIpAndResetsAfterTheWindow() throws Exception {
        // At most three acquisitions per window for each key.
        ApiRateLimiter l = new ApiRateLimiter(3);
        for (int i = 0; i < 3; i++) assertTrue(l.tryAcquire("a"));
        assertFalse(l.tryAcquire("a"));
        assertTrue(l.tryAcquire("b"));
        // The test reaches into the private "buckets" map, which is keyed by IP. It moves the
        // "resetTimeMs" of the "a" bucket 60 s into the past, so the next tryAcquire sees an ended
        // window.
        Field f = ApiRateLimiter.class.getDeclaredField("buckets");
        f.setAccessible(true);
        Object bucket = ((Map<?, ?>) f.get(l)).get("a");
        Field reset = bucket.getClass().getDeclaredField("resetTimeMs");
        reset.setAccessible(true);
        reset.setLong(bucket, reset.getLong(bucket) - 60_000);
        assertTrue(l.tryAcquire("a"));
        // The second success after the reset shows a fresh count began, not just one extra pass.
        assertTrue(l.tryAcquire("a"));
    }
}
