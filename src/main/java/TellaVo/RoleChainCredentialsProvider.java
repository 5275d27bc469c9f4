/*
 * Obtains temporary credentials for a chain of roles by assuming each role in turn through
 * StsCredentialsProvider, with each request signed by the previous role's credentials. A leading
 * part of the chain can be restored from the token stored under "_persist_credentialstoken" in the
 * connection context, so only the remaining roles are requested. The last role's credentials
 * become this provider's keys. The whole chain is written back into serializedChain in the same
 * key=value; layout that parseChain reads.
 */
package TellaVo;

import java.util.HashMap;

/**
 * Credentials provider that chains one or more role ARNs, separated by ";",
 * resolving each in order and reusing credentials persisted from an earlier
 * request where they still apply.
 */
public class RoleChainCredentialsProvider extends CredentialsProvider {

    /**
     * Result of the last successful retrieveCredentials; null before the first call.
     */
    private String serializedChain;

    /**
     * Builds a serialized text that contains the credentials of every role in
     * the chain as well as the credentials of the last role.
     */
    @Override
    public void retrieveCredentials(ConnectionContext context, ConnectionProperties provider) throws ScriptException {
        // The role to assume may be a chain of ARNs separated by ";".
        // Credentials from the previous request are reused where the chain still matches.
        String rolesArg = provider.get("RoleARN");
        String[] roleArns = splitRoleArns(rolesArg);
        // splitRoleArns returns an empty array for null, and that case reports the raw argument in
        // the error.
        if (roleArns.length == 0) {
            throw CredentialsErrors.create(
                "Unable to retrieve temporary credentials with Role: [{0}].", new Object[]{rolesArg});
        }
        String serializedCredentials = context.getProperty("_persist_credentialstoken");
        RoleChain prevChain = parseChain(serializedCredentials, roleArns);
        RoleChain chain = new RoleChain();
        // The first reuse entries of the previous chain are copied as they are. For example, with
        // ARNs A;B;C and reuse 2, only C is requested, signed with B's stored credentials.
        int reuse = prevChain.countReusable(roleArns);
        for (int i = 0; i < reuse; i++) {
            chain.add(prevChain.get(i));
        }
        for (int i = reuse; i < roleArns.length; i++) {
            ConnectionProperties role = PropertiesFactory.create();
            // Every provider setting is copied first, so the per-role overrides below win over any
            // same-named settings.
            StringUtil.copyProperties(provider, role, false);
            role.set("RoleARN", roleArns[i]);
            role.set("TemporaryCredentials", "true");
            // When i > 0 the chain holds exactly i entries, because reuse entries were copied and
            // each earlier iteration added one or threw. chain.get(i - 1) is therefore the
            // immediately preceding role.
            if (i > 0) {
                // Update with prior role credentials
                RoleCredentials prev = chain.get(i - 1);
                role.set("AccessKey", prev.getAccessKey());
                role.set("SecretKey", prev.getSecretKey());
                role.set("SecurityToken", prev.getSessionToken());
            }
            StsCredentialsProvider sts = new StsCredentialsProvider();
            sts.retrieveCredentials(context, role);
            // A missing key aborts the whole call with that role's ARN; the provider's keys and
            // serializedChain keep their earlier values.
            if (StringUtil.isNullOrEmpty(sts.getAccessKey()) || StringUtil.isNullOrEmpty(sts.getSecretKey())) {
                throw CredentialsErrors.create(
                    "Unable to retrieve temporary credentials with Role: [{0}].",
                    new Object[]{roleArns[i]});
            } else {
                RoleCredentials credentials = new RoleCredentials(roleArns[i],
                    sts.getAccessKey(), sts.getSecretKey(), sts.getSessionToken(), sts.getExpires());
                chain.add(credentials);
            }
        }
        RoleCredentials last = chain.last();
        if (last != null) {
            accessKey = last.getAccessKey();
            secretKey = last.getSecretKey();
            sessionToken = last.getSessionToken();
            expires = last.getExpires();
        }
        serializedChain = serializeChain(chain);
    }

    public String getSerializedChain() {
        return serializedChain;
    }

    public static String[] splitRoleArns(String rolesArg) {
        if (rolesArg == null) {
            return new String[0];
        }
        return StringUtil.split(rolesArg, true, ";", true);
    }

    private static String serializeChain(RoleChain chain) {
        StringBuilder ser = new StringBuilder();
        // With two roles the text is "_role_chain_count=2;" followed by the index-0 and index-1
        // key groups. The last role is then repeated with unsuffixed keys in the layout
        // parseSingleRole reads.
        ser.append("_role_chain_count").append("=").append(chain.size()).append(";");
        for (int i = 0; i < chain.size(); i++) {
            ser.append(formatRoleCredentials(i, chain.get(i))).append(";");
        }
        RoleCredentials last = chain.last();
        if (last != null) {
            ser.append(formatCredentials(last));
        }
        return ser.toString();
    }

    /**
     * Decode role chain from serialized credentials. Returns an empty chain
     * if no credentials can be deserialized.
     *
     * @param serializedCredentials
     * @param roleArns
     */
    private static RoleChain parseChain(String serializedCredentials, String[] roleArns) throws ScriptException {
        RoleChain chain = new RoleChain();
        if (StringUtil.isNullOrEmpty(serializedCredentials)) {
            return chain;
        }
        HashMap<String, String> existing = new HashMap<String, String>();

        // Only the first '=' splits key from value, so values may contain '='. A key that appears
        // twice keeps its later value.
        for (String s : StringUtil.splitOnChar(serializedCredentials, true, ';')) {
            int pos = s.indexOf('=');
            if (pos > 0) {
                existing.put(s.substring(0, pos), s.substring(pos + 1));
            }
        }
        // A missing or non-numeric count falls back to 0 and selects the single-role layout.
        int chainedRolesCount = StringUtil.parseInt(
            existing.get("_role_chain_count"), 0);
        // We have a single available credential
        if (chainedRolesCount <= 0) {
            return parseSingleRole(existing, roleArns);
        }
        // We have a role chain
        for (int i = 0; i < chainedRolesCount; i++) {
            String accessKey = existing.get("_accesskey_" + i);
            String secretKey = existing.get("_secretkey_" + i);
            String sessionToken = existing.get("_sessiontoken_" + i);
            String expires = existing.get("_expires_" + i);
            String role = existing.get("_role_arn_" + i);

            // Incomplete entries are skipped, not kept as gaps. With a count of 3 and entry 1
            // lacking a secret key, stored entries 0 and 2 end up at positions 0 and 1.
            if (StringUtil.isNullOrEmpty(accessKey) || StringUtil.isNullOrEmpty(secretKey)) {
                continue;
            }
            RoleCredentials credentials = new RoleCredentials(role, accessKey, secretKey, sessionToken, expires);
            chain.add(credentials);
        }
        return chain;
    }

    private static RoleChain parseSingleRole(HashMap<String, String> existing, String[] roleArns) throws ScriptException {
        RoleChain chain = new RoleChain();

        // The single-role layout stores no ARN, so it is used only when exactly one ARN is
        // configured, and that ARN is attached to it.
        if (roleArns == null || roleArns.length != 1) {
            return chain;
        }

        String accessKey = existing.get("_accesskey");
        String secretKey = existing.get("_secretkey");
        String sessionToken = existing.get("_sessiontoken");
        String expires = existing.get("_expires");

        // Unlike chain entries, which need only access and secret keys, this layout needs all four
        // values.
        if (StringUtil.isNullOrEmpty(accessKey) || StringUtil.isNullOrEmpty(secretKey) || StringUtil.isNullOrEmpty(sessionToken) || StringUtil.isNullOrEmpty(expires)) {
            return chain;
        }

        RoleCredentials credentials = new RoleCredentials(roleArns[0], accessKey, secretKey, sessionToken, expires);
        chain.add(credentials);
        return chain;
    }

    private static String formatCredentials(RoleCredentials credentials) {
        return StringUtil.format(
            "_accesskey={0};_secretkey={1};_sessiontoken={2};_expires={3}",
            new String[]{credentials.getAccessKey(), credentials.getSecretKey(),
                credentials.getSessionToken(), credentials.getExpires()});
    }

    private static String formatRoleCredentials(int i, RoleCredentials credentials) {
        // The index fills {0} in every key name, keeping the five keys for one role together.
        return StringUtil.format(
            "_accesskey_{0}={1};_secretkey_{0}={2};_sessiontoken_{0}={3};_expires_{0}={4};_role_arn_{0}={5}",
            new String[]{
                StringUtil.intToString(i), credentials.getAccessKey(),
                credentials.getSecretKey(), credentials.getSessionToken(),
                credentials.getExpires(), credentials.getRoleArn()});
    }

}
