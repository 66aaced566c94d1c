// Plain stand-in for the host platform: reads referenced data; basedata values here resolve lazily from the store.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        // references are read from the store when first used
    }
}
