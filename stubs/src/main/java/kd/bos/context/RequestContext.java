// Plain stand-in for the host platform: the current request's user, org, account and client.
package kd.bos.context;

public class RequestContext {
    /**
     * One context with fixed defaults is shared by every thread here, whereas the host's
     * RequestContext.get() gives each thread the context of its own request.
     */
    private static RequestContext current = new RequestContext();
    private long userId = 1L;
    private String userName = "admin";
    private long orgId = 100L;
    private String client = "web";
    private String accountId = "1";
    private String tenantId = "tenant";

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
