// Plain stand-in for the host platform: the account of the data centre; its database instances are read
// from the data file named by system property dc.data (default: dc/dbinstances.json on the classpath).
package kd.bos.dc.utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(instances(accountId));
    }

    /** The configured database instances of a data centre, empty when it is unknown. */
    public static JSONArray instances(String dataCenterId) {
        String file = System.getProperty("dc.data");
        try (InputStream in = file == null ? AccountUtils.class.getClassLoader().getResourceAsStream("dc/dbinstances.json")
                : Files.newInputStream(Paths.get(file))) {
            JSONArray list = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(dataCenterId);
            return list == null ? new JSONArray() : list;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
