/*
 * Turns JSON into graph node and relationship objects through a Gson instance built once per pair
 * of node and relationship factories. Gson hands each node or relationship object to a custom
 * deserializer. That deserializer creates the object from its factory using the JSON id fields,
 * then fills it with labels and a decoded properties map. The map decoder walks the JSON tree
 * recursively. It turns primitives into Long, Double, Boolean or String, and uniform primitive
 * arrays into Java primitive arrays. Objects shaped like dates, date-times or pairs become
 * LocalDate, LocalDateTime or Pair, and any other object becomes a nested HashMap.
 */
package org.mitre.zefram.toolkit.websockets.datamodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationshipFactory;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;

/**
 * Central Gson class, builds Gson to handle Node/Rel deserialization.
 *
 * @param <N> node type
 * @param <R> relationship type
 */
public class ZeframGson<N extends ZeframNode, R extends ZeframRelationship> {
    private static final Logger LOG = LogManager.getLogger(ZeframGson.class);

    /**
     * Both flags read the logger level once, when the class loads, so changing the log level later
     * does not change what these checks see.
     */
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    /**
     * The detailed per-value tracing needs trace logging plus the supertrace setting parsed as
     * true from either the environment or a system property; with trace alone it stays off.
     */
    private static final boolean SUPERTRACE = TRACE
            && (Boolean.parseBoolean(System.getenv("supertrace"))
            || Boolean.parseBoolean(System.getProperty("supertrace")));

    /**
     * Used only inside the constructor to register the three adapters before building gson.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder();
    private final ZeframNodeFactory<N> nodeFactory;


    /**
     * Built once at the end of the constructor with every adapter registered, so callers decode
     * with it, for example gson.fromJson(text, the factory's implementing class).
     */
    public final Gson gson;
    /**
     * Shared by both object deserializers for their properties and also registered for Map.class;
     * it only delegates to decodeMap.
     */
    final private JsonDeserializer<Map> mapDeserializer;

    /**
     * Constructor.
     */
    public ZeframGson(final ZeframNodeFactory<N> nodeFactory,
                      final ZeframRelationshipFactory<R> relFactory) {
        // The two deserializers below read mapDeserializer when they run, not when they are
        // created, so assigning it after them is enough as long as all three exist before
        // gson.create() at the end.
        this.nodeFactory = nodeFactory;

        if (SUPERTRACE) {
            LOG.trace(getClass().getSimpleName() + " for "
                    + nodeFactory.getImplementingClass().getSimpleName());
        }

        // Json deserializer for nodes.
        final JsonDeserializer<N> nodeDeserializer = new JsonDeserializer<N>() {

            // The Type argument is ignored; the factory always decides the concrete class, and the
            // JSON must carry id, labels and properties.
            @Override
            public N deserialize(JsonElement json, Type type,
                                 JsonDeserializationContext jdc)
                    throws JsonParseException {

                if (SUPERTRACE) {
                    LOG.trace("Decoding a "
                            + nodeFactory.getImplementingClass().getSimpleName()
                            + " node...");
                }

                // The element must be a JSON object, otherwise Gson's getAsJsonObject throws
                // IllegalStateException.
                final JsonObject jObj = json.getAsJsonObject();

                // Create an empty object.
                final long id = jObj.get("id").getAsLong();
                // The factory builds the object from the id alone; labels and properties are added
                // afterwards, in that order.
                final N node = nodeFactory.create(id);

                // Hook up the labels.
                final JsonArray labels = jObj.get("labels").getAsJsonArray();
                // Labels are added in array order, and every entry is read as a string.
                for (final JsonElement label : labels) {
                    node.addLabel(Label.label(label.getAsString()));
                }

                // Decode the properties object as a map.
                final Map<String, Object> properties
                        = mapDeserializer.deserialize(jObj.get("properties"),
                        new TypeToken<Map>() {
                        }.getType(), jdc);
                // Each decoded value is stored as it stands, so a property may be a Long, Double,
                // Boolean, String, primitive array, ArrayList, LocalDate, LocalDateTime, Pair or
                // nested Map.
                for (final Map.Entry<String, Object> property
                        : properties.entrySet()) {
                    node.setProperty(property.getKey(), property.getValue());
                }

                if (SUPERTRACE) {
                    LOG.trace("Built " + node + " " + properties.keySet());
                }
                return node;
            }
        };

        // Relationships need id, type, startNodeId and endNodeId, and unlike nodes they may omit
        // properties and carry no labels.
        final JsonDeserializer<R> relDeserializer = new JsonDeserializer<R>() {

            @Override
            public R deserialize(JsonElement json, Type type,
                                 JsonDeserializationContext jdc)
                    throws JsonParseException {

                if (SUPERTRACE) {
                    LOG.trace("Decoding a "
                            + relFactory.getImplementingClass().getSimpleName()
                            + " rel...");
                }

                final JsonObject jObj = json.getAsJsonObject();

                // Create an empty object.
                final long id = jObj.get("id").getAsLong();
                // The type string becomes a RelationshipType by name, and the two node ids are
                // passed to the factory as plain longs.
                final String relType = jObj.get("type").getAsString();
                final long startNodeId = jObj.get("startNodeId").getAsLong();
                final long endNodeId = jObj.get("endNodeId").getAsLong();
                final R rel
                        = relFactory.create(
                        id,
                        RelationshipType.withName(relType),
                        startNodeId, endNodeId);

                // Decode the properties object as a map.
                if (jObj.has("properties")) {
                    // Only reached when the properties key is present; without it the relationship
                    // is returned with no properties set.
                    final Map<String, Object> properties
                            = mapDeserializer.deserialize(
                            jObj.get("properties"),
                            new TypeToken<Map>() {
                            }.getType(), jdc);
                    for (final Map.Entry<String, Object> property
                            : properties.entrySet()) {
                        rel.setProperty(property.getKey(), property.getValue());
                    }

                    if (SUPERTRACE) {
                        LOG.trace("Built " + rel + " " + properties.keySet());
                    }
                } else {
                    if (SUPERTRACE) {
                        LOG.trace("Built " + rel);
                    }
                }

                return rel;
            }
        };

        // Handles any JSON object given as Map, so both the Map.class registration and the two
        // object deserializers share the same recursive decoding.
        mapDeserializer = new JsonDeserializer<Map>() {
            @Override
            public Map deserialize(JsonElement json, Type type,
                                   JsonDeserializationContext jdc)
                    throws JsonParseException {
                return decodeMap(json);
            }
        };
        // registerTypeAdapter binds each adapter to the exact class given, here Map and the two
        // implementing classes the factories report.
        gsonBuilder.registerTypeAdapter(Map.class, mapDeserializer);

        gsonBuilder.registerTypeAdapter(nodeFactory
                        .getImplementingClass(),
                nodeDeserializer);
        gsonBuilder.registerTypeAdapter(relFactory
                        .getImplementingClass(),
                relDeserializer);
        // The builder is not used again after this, so adapters must be registered before this
        // line.
        gson = gsonBuilder.create();
    }


    /**
     * Classification results for JSON primitives; the constant names match the Java types each one
     * is decoded into.
     */
    private enum PrimitiveType {
        Long, Double, Boolean, String
    }

    // Get the primitive type of an element, or null if not primitive.
    private PrimitiveType getPrimitiveType(final JsonElement e) {
        // A null element or any non-primitive, such as an array, object or JSON null, gives null.
        if (e != null && e.isJsonPrimitive()) {
            final JsonPrimitive primitive = e.getAsJsonPrimitive();
            // A number counts as Long when its double and long readings are equal: 7 gives 7.0 and
            // 7, so Long, while 2.5 gives 2.5 and 2, so Double.
            if (primitive.isNumber()) {
                // Are we a long or a double?
                if (e.getAsDouble() == e.getAsLong()) {
                    return PrimitiveType.Long;
                } else {
                    return PrimitiveType.Double;
                }
            } else if (primitive.isString()) {
                return PrimitiveType.String;
            } else if (primitive.isBoolean()) {
                return PrimitiveType.Boolean;
            }

            return null;
        }

        return null;
    }

    /**
     * Only called on elements already known to be primitives, so the switch always matches one
     * case and returns the boxed value.
     */
    private Object decodePrimitive(final JsonElement e) {

        final PrimitiveType type = getPrimitiveType(e);
        if (SUPERTRACE) {
            LOG.trace("\tThis is a " + type);
        }

        switch (type) {
            case Boolean -> {
                boolean booleanValue = e.getAsBoolean();
                if (SUPERTRACE) {
                    LOG.trace("\tIts " + booleanValue);
                }
                return booleanValue;
            }
            case Long -> {
                long longValue = e.getAsLong();
                if (SUPERTRACE) {
                    LOG.trace("\tIts " + longValue);
                }
                return longValue;
            }
            case Double -> {
                double doubleValue = e.getAsDouble();
                if (SUPERTRACE) {
                    LOG.trace("\tIts " + doubleValue);
                }
                return doubleValue;
            }
            case String -> {
                String stringValue = e.getAsString();
                if (SUPERTRACE) {
                    LOG.trace("\tIts " + stringValue);
                }
                return stringValue;
            }
        }

        return null;
    }

    /**
     * Arrays are typed by their first element: primitives become a typed primitive array, arrays
     * become a list of decoded arrays, and objects become a list of decoded objects.
     */
    private Object decodeArray(final JsonElement e) {
        // Convert array to an arraylist/array of objects.
        final JsonArray array = e.getAsJsonArray();
        // An empty array carries no element type, so it is always returned as an empty int array.
        if (array.size() == 0) {
            // You can't tell with an empty array if its a long, char, String,
            // boolean, etc, so make it an int.
            return new int[] { };
        }

        // Sniff the first element of the array.
        final JsonElement arrayE = array.get(0);
        // Only the first element picks the branch, so later elements are expected to share its
        // kind.
        if (arrayE.isJsonPrimitive()) {
            // Primitive array. Verify all the elements are primitives of the same
            // datatype.
            boolean allLong = true;
            boolean allDouble = true;
            boolean allBoolean = true;
            boolean allString = true;

            // Each element clears the flags of the types it rules out, and one non-primitive
            // clears all four. A Long clears only String and Boolean and leaves allDouble set, so
            // [1, 2.5] ends with only allDouble true and decodes as double[]{1.0, 2.5}.
            for (final JsonElement ae : array) {
                PrimitiveType p = getPrimitiveType(ae);
                if (p == null) {
                    allLong = false;
                    allDouble = false;
                    allBoolean = false;
                    allString = false;
                } else {
                    switch (p) {
                        case Boolean:
                            allLong = false;
                            allDouble = false;
                            allString = false;
                            break;
                        case Long:
                            allString = false;
                            allBoolean = false;
                            break;
                        case Double:
                            allString = false;
                            allLong = false;
                            allBoolean = false;
                            break;
                        case String:
                            allDouble = false;
                            allLong = false;
                            allBoolean = false;
                            break;
                    }
                }
            }

            // Long is tested before Double because an all-integer array leaves both flags true;
            // [1, 2] therefore becomes long[]{1, 2}.
            if (allLong) {
                if (SUPERTRACE) {
                    LOG.trace("\tIts a long array.");
                }

                long[] l = new long[array.size()];

                // Starting at -1 and pre-incrementing fills slots 0 through size-1 in array order.
                int index = -1;
                for (final JsonElement ae : array) {
                    long longValue = ae.getAsLong();
                    l[++index] = longValue;
                    if (SUPERTRACE) {
                        LOG.trace("\t\tAdding long " + longValue);
                    }
                }

                return l;
            } else if (allDouble) {
                if (SUPERTRACE) {
                    LOG.trace("\tIts a double array.");
                }

                double[] d = new double[array.size()];

                int index = -1;
                for (final JsonElement ae : array) {
                    double doubleValue = ae.getAsDouble();
                    d[++index] = doubleValue;
                    if (SUPERTRACE) {
                        LOG.trace("\t\tAdding double " + doubleValue);
                    }
                }

                return d;
            } else if (allBoolean) {
                if (SUPERTRACE) {
                    LOG.trace("\tIts a boolean array.");
                }

                boolean[] b = new boolean[array.size()];

                int index = -1;
                for (final JsonElement ae : array) {
                    boolean booleanValue = ae.getAsBoolean();
                    b[++index] = booleanValue;
                    if (SUPERTRACE) {
                        LOG.trace("\t\tAdding boolean " + booleanValue);
                    }
                }

                return b;
            } else if (allString) {
                if (SUPERTRACE) {
                    LOG.trace("\tIts a string array.");
                }

                String[] s = new String[array.size()];

                int index = -1;
                for (final JsonElement ae : array) {
                    String stringValue = ae.getAsString();
                    s[++index] = stringValue;
                    if (SUPERTRACE) {
                        LOG.trace("\t\tAdding string " + stringValue);
                    }
                }

                return s;
            }
        } else if (arrayE.isJsonArray()) {
            // Array of arrays. Define as an arraylist of the decoded inner
            // arrays.
            if (SUPERTRACE) {
                LOG.trace("\tIts an array of arrays...");
            }

            // Each inner array is decoded recursively by the same rules, so [[1,2],["a"]] gives a
            // list holding long[]{1,2} and String[]{"a"}; every element must itself be an array,
            // or getAsJsonArray throws.
            final ArrayList<Object> lists = new ArrayList<>();
            for (final JsonElement ae : array) {
                lists.add(decodeArray(ae));
            }

            return lists;
        } else if (arrayE.isJsonObject()) {
            // Array of Objects. Define as an arraylist<Object>.
            if (SUPERTRACE) {
                LOG.trace("\tIts an array of objects...");
            }
            // Each element goes through decodeObject, so the list may mix dates, pairs and maps;
            // every element must be an object.
            final ArrayList<Object> objects = new ArrayList<>();
            for (final JsonElement ae : array) {
                objects.add(decodeObject(ae));
            }
            return objects;
        }

        // Reached when the primitives are of mixed kinds, such as [1, "a"], when a primitive array
        // holds a JSON null, or when the first element is JSON null; the caller then stores null.
        return null;
    }

    /**
     * Tries the recognisable shapes before falling back to a generic map.
     */
    private Object decodeObject(final JsonElement json) {

        final JsonObject jsonObject = json.getAsJsonObject();

        // LocalDate is encoded as year/month/day.
        final LocalDate localDate = decodeLocalDate(jsonObject);
        // Each test checks an exact key count and key names, so at most one shape can match. A
        // shape whose values are invalid, such as month 13, yields null here and falls through to
        // the map decoding.
        if (localDate != null) {
            return localDate;
        }

        // LocalDateTime is underneath encoded as date/time.
        final LocalDateTime localDateTime = decodeLocalDateTime(jsonObject);
        if (localDateTime != null) {
            return localDateTime;
        }

        // Pairs are encoded as first/second.
        final Pair<Object, Object> pair = decodePair(jsonObject);
        if (pair != null) {
            return pair;
        }

        // Unknown shape, so decode it as an anonymous map.
        return decodeMap(json);
    }

    /**
     * Keys go into a HashMap, so the JSON key order is not kept.
     */
    private Map<String, Object> decodeMap(final JsonElement json) {
        final Map<String, Object> map = new HashMap<>();

        final JsonObject jsonObject = json.getAsJsonObject();

        if (SUPERTRACE) {
            LOG.trace("Deserializing an object with keys "
                    + jsonObject.keySet() + "...");
        }

        for (final String key : jsonObject.keySet()) {
            if (SUPERTRACE) {
                LOG.trace("Decoding key: " + key);
            }

            final JsonElement e = jsonObject.get(key);
            // A JSON null value matches none of the three branches, so its key is left out of the
            // map rather than mapped to null.
            if (e.isJsonPrimitive()) {
                map.put(key, decodePrimitive(e));
            } else if (e.isJsonArray()) {
                map.put(key, decodeArray(e));
            } else if (e.isJsonObject()) {
                map.put(key, decodeObject(e));
            }
        }

        if (SUPERTRACE) {
            LOG.trace("Returning map " + map);
        }

        return map;
    }

    /**
     * A date-time is an object with exactly two keys, date and time. The nested date needs year,
     * month and day, and the time needs hour, minute, second and nano.
     */
    private LocalDateTime decodeLocalDateTime(final JsonObject jObj) {
        // An object with exactly two keys date and time can never be a LocalDate, which needs
        // three keys, so the earlier date test does not take it.
        if (jObj.size() == 2) {
            if (jObj.has("date") && jObj.has("time")) {
                // Grab the local date fields.
                final JsonObject dateEntry = jObj.getAsJsonObject("date");
                final int year = dateEntry.get("year").getAsInt();
                final int month = dateEntry.get("month").getAsInt();
                final int day = dateEntry.get("day").getAsInt();

                // Pull the time off.
                final JsonObject timeEntry = jObj.getAsJsonObject("time");
                final int hour = timeEntry.get("hour").getAsInt();
                final int minute = timeEntry.get("minute").getAsInt();
                final int second = timeEntry.get("second").getAsInt();
                final int nano = timeEntry.get("nano").getAsInt();

                // LocalDateTime.of rejects out-of-range fields with DateTimeException, for example
                // hour 24; that gives null, so the object is then tried as a pair and finally
                // decoded as a map.
                try {
                    final LocalDateTime theDateTime
                            = LocalDateTime.of(year, month, day, hour,
                            minute, second, nano);
                    if (SUPERTRACE) {
                        LOG.trace("Got a localdatetime " + theDateTime);
                    }
                    return theDateTime;
                } catch (DateTimeException e) {
                    if (SUPERTRACE) {
                        LOG.trace("Error parsing date: " + e);
                    }
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Matches only an object with exactly the three keys year, month and day; a fourth key sends
     * it to the later checks.
     */
    private LocalDate decodeLocalDate(final JsonObject jObj) {
        if (jObj.size() == 3) {
            // A date will have three entries, year month and day
            if (jObj.has("year")
                    && jObj.has("month")
                    && jObj.has("day")) {

                // Unpack the members.
                int year = jObj.get("year").getAsInt();
                int month = jObj.get("month").getAsInt();
                int dayOfMonth = jObj.get("day").getAsInt();

                // An impossible combination such as month 2, day 30 throws DateTimeException
                // inside LocalDate.of and gives null instead of an error.
                try {
                    final LocalDate theDate
                            = LocalDate.of(year, month, dayOfMonth);
                    if (SUPERTRACE) {
                        LOG.trace("Got a local date " + theDate);
                    }
                    return theDate;
                } catch (DateTimeException e) {
                    if (SUPERTRACE) {
                        LOG.trace("Error parsing date: " + e);
                    }
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Matches an object with exactly two keys named first and second; both halves are decoded with
     * the same recursive rules as map values.
     */
    private Pair<Object, Object> decodePair(final JsonObject jObj) {
        if (jObj.size() == 2) {
            if (jObj.has("first") && jObj.has("second")) {
                // Both halves start as null, so a JSON null on either side, which matches no
                // branch below, leaves that half null.
                final Pair<Object, Object> pair = new Pair<>(null, null);

                final JsonElement first = jObj.get("first");
                if (SUPERTRACE) {
                    LOG.trace("\tWorking on first element of the pair...");
                }

                // A nested object goes through decodeObject, so a pair can hold dates, other pairs
                // or maps.
                if (first.isJsonPrimitive()) {
                    pair.setFirst(decodePrimitive(first));
                } else if (first.isJsonArray()) {
                    pair.setFirst(decodeArray(first));
                } else if (first.isJsonObject()) {
                    pair.setFirst(decodeObject(first));
                }

                final JsonElement second = jObj.get("second");
                if (SUPERTRACE) {
                    LOG.trace("\tWorking on second element of the pair...");
                }

                if (second.isJsonPrimitive()) {
                    pair.setSecond(decodePrimitive(second));
                } else if (second.isJsonArray()) {
                    pair.setSecond(decodeArray(second));
                } else if (second.isJsonObject()) {
                    pair.setSecond(decodeObject(second));
                }

                return pair;
            }
        }

        return null;
    }
}
