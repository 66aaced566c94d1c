// Plain stand-in for the host platform: metadata read from metadata/<key>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType t = CACHE.get(entityNumber);
        if (t == null) {
            t = load(entityNumber);
            CACHE.put(entityNumber, t);
        }
        return t;
    }

    public static boolean exists(String entityNumber) {
        return CACHE.containsKey(entityNumber)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityNumber + ".json") != null;
    }

    /** The entity whose metadata declares this "tableId". */
    public static TableDefine loadTableDefine(Long tableId) {
        for (String key : allKeys()) {
            Long id = getDataEntityType(key).getSpec().getLong("tableId");
            if (tableId != null && tableId.equals(id)) {
                return new TableDefine(tableId, key);
            }
        }
        return null;
    }

    private static TreeSet<String> allKeys() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    for (Enumeration<JarEntry> e = c.getJarFile().entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            keys.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json"))
                                .forEach(n -> keys.add(n.substring(0, n.length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    private static MainEntityType load(String key) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + key);
            }
            JSONObject spec = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MainEntityType type = new BillEntityType(key, spec.getString("name"), spec.getString("table"), spec);
            addFields(type, spec.getJSONObject("fields"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, "id"));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) f.getValue();
                EntityType item = new EntityType(name, entry.getString("name"), entry.getString("table"));
                addFields(item, entry.getJSONObject("entry"));
                type.addProperty(new EntryProp(name, entry.getString("name"), item));
                continue;
            }
            String[] captionSplit = f.getValue().toString().split("\\|", 2);
            String[] typeSplit = captionSplit[0].split(":", 2);
            type.addProperty(new DynamicProperty(name, typeSplit[0], typeSplit.length > 1 ? typeSplit[1] : null,
                    captionSplit.length > 1 ? captionSplit[1] : null));
        }
    }
}
