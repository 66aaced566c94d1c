// Plain stand-in for the host platform: JSON text of an object.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
