// Plain stand-in for the host platform: id generation.
package kd.bos.orm;

import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return Store.genId();
    }
}
