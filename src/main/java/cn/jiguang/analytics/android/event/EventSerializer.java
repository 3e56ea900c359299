/*
 * Turns an Event into a JSONObject by reflection over fields that carry the EVENTFIELD annotation.
 * It walks from the event's runtime class up through its superclasses and stops after Event
 * itself. Annotated fields declared below Event go into a nested custom object, while fields
 * declared on Event go into the top-level object, except that a Map field on Event is merged into
 * the custom object. The custom object starts from the event's ext map and is attached under one
 * fixed key at the end. equals and hashCode depend only on the wrapped event.
 */
package cn.jiguang.analytics.android.event;

import android.text.TextUtils;

import cn.jiguang.analytics.android.api.Currency;
import cn.jiguang.analytics.android.api.EVENTFIELD;
import cn.jiguang.analytics.android.api.Event;
import cn.jiguang.analytics.android.log.Logger;
import cn.jiguang.analytics.android.util.JsonUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event事件上报序列化类
 */
public final class EventSerializer implements EventSource {

    /**
     * Read only by toString. Nothing in this class changes it from 1.
     */
    private int level = 1; //事件等级
    /**
     * Never assigned in this class, so it stays 0 and is only printed by toString.
     */
    private int type;

    /**
     * May be null, in which case toJson returns an empty object.
     */
    private Event event;  //待序列化的事件对象
    private int stateFlag; //状态字段

    /**
     * 获取事件对象
     *
     * @return event
     */
    public Event getEvent() {
        return event;
    }

    /**
     * 设置状态字段 传入的参数未使用 固定置为1
     *
     * @param level 未使用
     */
    public void setLevel(int level) {
        // stateFlag only ever moves from 0 to 1 and is read only by toString.
        this.stateFlag = 1;
    }

    /**
     * 设置Event
     *
     * @param event Event
     */
    public void setEvent(Event event) {
        this.event = event;
    }


    /**
     * 返回事件对象的json类型
     *
     * @return 事件的json对象
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (event != null) { //事件
                // The ext map is converted first, so annotated subclass fields written later
                // overwrite ext entries that use the same key.
                JSONObject customJson = JsonUtils.mapToJson(event.getExtMap()); //得到map类型并添加到json中
                // An empty result, as judged by JsonUtils, is replaced with a fresh object so the
                // puts below always have a target.
                if (JsonUtils.isJsonEmpty(customJson)) {
                    customJson = new JSONObject();
                }
                Class<?> clazz = event.getClass();
                // Visits the runtime class first, then each superclass. Example: for B extends A
                // extends Event, the fields of B are written, then A, then Event, after which the
                // loop breaks.
                while (clazz != null) {
                    Logger.debug(strings[3], strings[6] + clazz.getCanonicalName());
                    // Compares canonical names rather than Class objects. It is true only at the
                    // Event level, which switches where values are written and ends the walk.
                    boolean isEventSuper = Event.class.getCanonicalName().equals(clazz.getCanonicalName());
                    // getDeclaredFields returns only this level's own fields, including private
                    // ones. That is why setAccessible is called and why the superclass walk is
                    // needed.
                    Field[] fields = clazz.getDeclaredFields();//得到所有的属性字段
                    for (Field f : fields) {
                        f.setAccessible(true);
                        EVENTFIELD eventField = f.getAnnotation(EVENTFIELD.class); //得到注解对象 获取@EVENTFIELD注解对象
                        if (eventField != null) { //如果注解不为空
                            String key = eventField.value();
                            Logger.debug(strings[3], strings[1] + key);
                            // An annotation with an empty value is skipped, so that field never
                            // appears in the output.
                            if (TextUtils.isEmpty(key)) {
                                continue;
                            }
                            //把这些值存入到Object中 每个属性和每个值每次都存入到json前都做为空判断
                            Object fieldValue = f.get(event);
                            // A null String field is written as an empty string, so its key is
                            // still present. Null fields of any other type are left out.
                            if (fieldValue == null) {
                                Logger.debug(strings[3], strings[8] + f.getName() + strings[5] + f.getType());
                                if (f.getType().equals(String.class)) {
                                    Logger.debug(strings[3], strings[0]);
                                    fieldValue = ""; //防止为空
                                } else {
                                    continue;
                                }
                            }
                            // A Map value is merged only when declared on Event. A Map field
                            // declared on a subclass is dropped.
                            if (fieldValue instanceof Map) {
                                if (isEventSuper) {
                                    JsonUtils.mergeMapIntoJson(customJson, (Map) fieldValue);
                                }

                            } else {
                                try {
                                    // Subclass fields go into the custom object, with a Currency
                                    // written as its name(). Event-level fields go to the top
                                    // level unchanged. Example: a subclass field "price" = 9.9
                                    // gives custom {"price":9.9}.
                                    if (!isEventSuper) {
                                        if (fieldValue instanceof Currency) {
                                            customJson.put(key, ((Currency) fieldValue).name());
                                        } else {
                                            customJson.put(key, fieldValue);
                                        }
                                    } else {
                                        json.put(key, fieldValue);
                                    }
                                } catch (Exception e) {
                                    // A value that JSONObject.put rejects, such as a non-finite
                                    // double, is logged and skipped; the other fields are still
                                    // written.
                                    Logger.warn(strings[3], strings[2] + fieldValue.getClass().getCanonicalName());
                                }
                                Logger.debug(strings[3], strings[9] + f.getName());
                            }
                        } else {
                            Logger.debug(strings[3], strings[7] + f.getName());
                        }
                    }
                    if (isEventSuper) {
                        break;
                    }
                    clazz = clazz.getSuperclass();
                }

                // Nested under one key only after the walk finishes, so the custom object holds
                // entries from every level.
                json.put(strings[4], customJson);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a reflection or JSON failure, whatever was built so far is returned, possibly
        // without the nested custom object.
        return json;
    }


    /**
     * Event事件封装序列化方法equals
     *
     * @param o Event事件 经过注解后EventSerializer 对象
     * @return 是否相等
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Serializers of different classes are never equal; otherwise equality falls to the
        // wrapped events.
        if (o == null || getClass() != o.getClass()) return false;

        EventSerializer serializer = (EventSerializer) o;
        return event.equals(serializer.event);

    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal serializers always produce equal hashes.
        return event.hashCode();
    }

    @Override
    public String toString() {
        return strings[10] + event + strings[13] + level + strings[11] + type + strings[12] +
                stateFlag +
                '}';
    }


    /**
     * Holds fourteen entries, filled by the static block below and read by index for log text, the
     * nested key and toString.
     */
    private static final String[] strings;

    static {
        // Fills one slot per outer pass, with state choosing the next index. Starting from -1, the
        // default branch fills slot 0; state 12 fills slot 13 and publishes the array.
        String[] decoded = new String[14];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            if (length <= 1) {
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int next = pos;
                    while (true) {
                        char ch = chars[pos];
                        int keyIndex = next % 5;
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 95 : 104 : 75 : 101 : 44));
                        next++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = next;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            encoded = "";
                            state = 3;
                            index = 4;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            encoded = "";
                            state = 4;
                            index = 5;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            encoded = "";
                            state = 5;
                            index = 6;
                            continue outer;
                        case 5:
                            decoded[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            continue outer;
                        case 6:
                            decoded[index] = value;
                            encoded = "";
                            state = 7;
                            index = 8;
                            continue outer;
                        case 7:
                            decoded[index] = value;
                            encoded = "";
                            state = 8;
                            index = 9;
                            continue outer;
                        case 8:
                            decoded[index] = value;
                            encoded = "";
                            state = 9;
                            index = 10;
                            continue outer;
                        case 9:
                            decoded[index] = value;
                            encoded = "";
                            state = 10;
                            index = 11;
                            continue outer;
                        case 10:
                            decoded[index] = value;
                            encoded = "";
                            state = 11;
                            index = 12;
                            continue outer;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue outer;
                        case 12:
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            continue outer;
                    }
                }
                pending = 1;
            }
        }
    }
}
