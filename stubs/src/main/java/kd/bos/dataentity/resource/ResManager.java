// Plain stand-in for the host platform: resource texts come back unchanged.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String resKey, String resourceId, Object... args) {
        return defaultText;
    }
}
