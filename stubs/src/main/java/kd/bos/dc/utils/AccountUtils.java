// Plain stand-in for the host platform: the account of the data centre.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account();
    }
}
