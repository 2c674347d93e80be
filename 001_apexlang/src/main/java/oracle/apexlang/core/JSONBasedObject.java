package oracle.apexlang.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSONBasedObject provides foundation methods that expose parsed json data as typed objects
 */
public class JSONBasedObject {
    /**
     * Starts as an empty immutable map; createInstance replaces it with the parsed JSON object.
     */
    private Map<String, Object> map = Map.of();
    private final Map<String, Object> cache = new HashMap<>();
    private JSONBasedObject parent;

    /**
     * @return parent JSONBasedObject
     */
    public final JSONBasedObject __getParent() {
        return parent;
    }

    /**
     * Injects values into cache
     * @param key 
     * @param value 
     */
    protected final void __setValue(String key, Object value) {
        cache.put(key, value);
    }

    /**
     * @param <T> 
     * @param clz
     * @param key property key
     * @return object of a given type
     */
    protected final <T> T __getValue(Class<T> clz, String key) {
        if (!cache.containsKey(key)) {
            Object val = map.get(key);
            if (val != null && !clz.isAssignableFrom(val.getClass())) {
                if (Map.class.isAssignableFrom(val.getClass()) && JSONBasedObject.class.isAssignableFrom(clz)) {
                    cache.put(key, createInstance(clz, (Map) val, this));
                } else {
                    throw new IllegalStateException("Value of " + key + " is not " + clz.getSimpleName());
                }
            } else {
                cache.put(key, val);
            }
        }
        return (T) cache.get(key);
    }

    /**
     * @param <T> 
     * @param clz 
     * @param key property key 
     * @return list of objects JSONBasedObject type
     */
    protected final <T extends JSONBasedObject> List<T> __getChildren(Class<T> clz, String key) {
        if (!cache.containsKey(key)) {
            Object val = map.get(key);
            if (val == null) {
                cache.put(key, null);
            } else if (val instanceof List) {
                List<JSONBasedObject> list = new ArrayList<>();
                for (Object entry : (List) val) {
                    if (entry instanceof Map) {
                        T jsonObject = createInstance(clz, (Map) entry, this);
                        list.add(jsonObject);
                    }
                }
                cache.put(key, list);
            } else {
                throw new IllegalStateException("Value of " + key + " is not List");
            }
        }
        return (List<T>) cache.get(key);
    }

    /**
     * @param <T> 
     * @param clz 
     * @param key property key 
     * @return Arrays of objects JSONBasedObject type
     */
    protected final <T extends JSONBasedObject> T[] __getChildrenAsArray(Class<T> clz, String key) {
        // If the key is missing, __getChildren returns null and an empty list is
        // used instead.
        List<T> list = __getChildren(clz, key);
        if (list == null) {
            list = List.of();
        }
        T[] array = (T[]) Array.newInstance(clz, list.size());
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * @param <T> 
     * @param clz 
     * @param key 
     * @return map of objects JSONBasedObject type
     */
    protected final <T extends JSONBasedObject> Map<String, T> __getDictionaryObject(Class<T> clz, String key) {
        if (!cache.containsKey(key)) {
            Map childMap = __getValue(Map.class, key);

            // When the key is missing, childMap is null and an empty map is used
            // instead.
            if (childMap == null) {
                childMap = Map.of();
            }
            JSONBasedObject dictionary = createInstance(JSONBasedObject.class, childMap, this);

            Map<String, T> dictionaryMap = new HashMap<>();
            childMap.keySet().stream().forEach(k -> dictionaryMap.put((String) k, dictionary.__getValue(clz, (String) k)));

            cache.put(key, dictionaryMap);
        }

        return (Map<String, T>) cache.get(key);
    }

    /**
     * @param <T>
     * @param clz 
     * @param jsonContent to be processed
     * @return object instance of a given type
     */
    public static <T extends JSONBasedObject> T createInstance(Class<T> clz, String jsonContent) {

        ObjectMapper mapper = new ObjectMapper();
        Map map = null;
        try {
            map = mapper.readValue(jsonContent, Map.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return createInstance(clz, map, null);
    }

    /**
     * @param <T>
     * @param clz 
     * @param map 
     * @param parent 
     * @return object instance of a given type
     */
    private static <T> T createInstance(Class<T> clz, Map map, JSONBasedObject parent) {
        T ret = null;
        if (!JSONBasedObject.class.isAssignableFrom(clz)) {
            throw new IllegalStateException();
        }

        try {
            ret = clz.getConstructor().newInstance();
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException ex) {
            throw new IllegalStateException(ex);
        }

        ((JSONBasedObject) ret).map = map;
        ((JSONBasedObject) ret).parent = parent;

        return ret;
    }
}
