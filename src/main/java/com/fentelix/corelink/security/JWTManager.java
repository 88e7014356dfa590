/*
 * Issues and checks HS256-signed token pairs: issue builds a short-lived access token and a
 * long-lived refresh token carrying the same scope keys and optional bound IP, and validate
 * returns a payload or null. refresh validates a refresh token, blacklists its jti and issues a
 * new pair with the same scopes and IP. The signing key and the blacklist live only in this
 * instance, so tokens from another instance fail verification and revocations are lost with it.
 */
package com.fentelix.corelink.security;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.fentelix.corelink.model.JwtPayload;
import com.fentelix.corelink.model.PermissionScope;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class JWTManager {

    /**
     * Access tokens last 900 seconds; refresh tokens last 604,800 seconds (seven days).
     */
    private static final long ACCESS_LIFETIME_SEC  = 15 * 60;
    private static final long REFRESH_LIFETIME_SEC = 7 * 24 * 60 * 60;

    /** 철회된 jti의 인메모리 블랙리스트 */
    private final Set<String> blacklistedJtis =
            Collections.synchronizedSet(new HashSet<>());

    // 인스턴스 생성마다 새로 생성되는 HMAC-SHA256 시크릿 (이전 시크릿으로 서명된 JWT는 무효)
    private final byte[] secret;

    public JWTManager() {
        byte[] s = new byte[32];
        new SecureRandom().nextBytes(s);
        this.secret = s;
    }

    // --- 토큰 쌍 반환 ---

    public static class TokenPair {
        private final String accessToken;
        private final String refreshToken;
        private final long expiresIn;

        public TokenPair(String accessToken, String refreshToken, long expiresIn) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }

        public String accessToken() { return accessToken; }
        public String refreshToken() { return refreshToken; }
        public long expiresIn() { return expiresIn; }
    }

    // --- 발급 ---

    public TokenPair issue(List<PermissionScope> scopes, String bindIp) throws JOSEException {
        // Times are epoch seconds here; buildToken multiplies by 1000 for Date.
        long now = System.currentTimeMillis() / 1000;
        String accessJti = UUID.randomUUID().toString();
        String refreshJti = UUID.randomUUID().toString();
        List<String> scopeNames = scopes.stream().map(PermissionScope::getKey).collect(Collectors.toList());

        String accessToken = buildToken(accessJti, scopeNames, bindIp, now, now + ACCESS_LIFETIME_SEC, false);
        String refreshToken = buildToken(refreshJti, scopeNames, bindIp, now, now + REFRESH_LIFETIME_SEC, true);

        // expiresIn reports the access lifetime, 900, not the refresh one.
        return new TokenPair(accessToken, refreshToken, ACCESS_LIFETIME_SEC);
    }

    private String buildToken(String jti, List<String> scopes, String bindIp, long iat, long exp, boolean isRefresh) throws JOSEException {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .jwtID(jti)
                .issueTime(new Date(iat * 1000))
                .expirationTime(new Date(exp * 1000))
                .claim("scopes", scopes)
                .claim("refresh", isRefresh);

        // With no bind IP the claim is left out, so validate skips the IP check for that token.
        if (bindIp != null && !bindIp.isEmpty()) {
            builder.claim("bind_ip", bindIp);
        }

        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), builder.build());
        jwt.sign(new MACSigner(secret));
        return jwt.serialize();
    }

    // --- 검증 ---

    public JwtPayload validate(String token, String clientIp) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            // The signature is verified before any claim is trusted; a token signed with another
            // secret yields null.
            if (!jwt.verify(new MACVerifier(secret))) return null;

            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            String jti = claims.getJWTID();
            if (blacklistedJtis.contains(jti)) return null;

            long exp = claims.getExpirationTime().getTime() / 1000;
            long now = System.currentTimeMillis() / 1000;
            // Expiry is compared in whole seconds, and a token is still accepted in the second
            // equal to exp.
            if (now > exp) return null;

            String bindIp = (String) claims.getClaim("bind_ip");
            if (bindIp != null && !bindIp.equals(clientIp)) return null;

            @SuppressWarnings("unchecked")
            List<String> scopeNames = (List<String>) claims.getClaim("scopes");
            List<PermissionScope> scopes = new ArrayList<>();
            if (scopeNames != null) {
                for (String s : scopeNames) {
                    PermissionScope ps = PermissionScope.fromKey(s);
                    // Scope keys that fromKey does not recognise are dropped, not rejected.
                    if (ps != null) scopes.add(ps);
                }
            }

            // A missing or non-boolean refresh claim counts as an access token.
            boolean isRefresh = Boolean.TRUE.equals(claims.getClaim("refresh"));
            long iat = claims.getIssueTime().getTime() / 1000;

            return new JwtPayload(jti, bindIp, scopes, iat, exp, isRefresh);
        } catch (Exception e) {
            // Any parse error or missing claim, such as a null expiration, ends here as null
            // rather than an exception.
            return null;
        }
    }

    // --- 리프레시 ---

    public TokenPair refresh(String refreshToken, String clientIp) throws Exception {
        JwtPayload payload = validate(refreshToken, clientIp);
        // An access token passed here is rejected even if it is otherwise valid.
        if (payload == null || !payload.isRefresh) throw new Exception("Invalid refresh token");

        // 기존 리프레시 토큰 철회; only the first of two concurrent refreshes gets to add the jti.
        if (!blacklistedJtis.add(payload.jti)) throw new Exception("Invalid refresh token");

        return issue(payload.scopes, payload.bindIp);
    }

    // --- 철회 ---

    public void revoke(String jti) {
        // Blacklisted jtis are never removed; validate rejects them for the rest of this
        // instance's life.
        blacklistedJtis.add(jti);
    }

}
