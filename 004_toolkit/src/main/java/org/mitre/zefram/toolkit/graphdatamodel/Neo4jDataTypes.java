package org.mitre.zefram.toolkit.graphdatamodel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.HashSet;

import org.neo4j.graphdb.spatial.Point;

/**
 * The data types allowed by Neo4j.
 *
 */
public class Neo4jDataTypes
{
    /**
     * A collection of data types. Care must be taken when adding Java types to
     * ensure that the number and group of allowed types align to Neo4j.
     * <ul>
     * <li>Both object and primitive equivalents should be checked!</li>
     * </ul>
     */
    public static final HashSet<Class> ALLOWED_DATA_TYPES = new HashSet<>();
    
    static {
        ALLOWED_DATA_TYPES.add(boolean.class);
        ALLOWED_DATA_TYPES.add(Boolean.class);
        ALLOWED_DATA_TYPES.add(byte.class);
        ALLOWED_DATA_TYPES.add(Byte.class);
        ALLOWED_DATA_TYPES.add(short.class);
        ALLOWED_DATA_TYPES.add(Short.class);
        ALLOWED_DATA_TYPES.add(int.class);
        ALLOWED_DATA_TYPES.add(Integer.class);
        ALLOWED_DATA_TYPES.add(long.class);
        ALLOWED_DATA_TYPES.add(Long.class);
        ALLOWED_DATA_TYPES.add(float.class);
        ALLOWED_DATA_TYPES.add(Float.class);
        ALLOWED_DATA_TYPES.add(double.class);
        ALLOWED_DATA_TYPES.add(Double.class);
        ALLOWED_DATA_TYPES.add(char.class);
        ALLOWED_DATA_TYPES.add(Character.class);
        ALLOWED_DATA_TYPES.add(String.class);
        ALLOWED_DATA_TYPES.add(Point.class);
        ALLOWED_DATA_TYPES.add(LocalDate.class);
        ALLOWED_DATA_TYPES.add(OffsetTime.class);
        ALLOWED_DATA_TYPES.add(LocalTime.class);
        ALLOWED_DATA_TYPES.add(ZonedDateTime.class);
        ALLOWED_DATA_TYPES.add(LocalDateTime.class);
        ALLOWED_DATA_TYPES.add(TemporalAmount.class);
    }
}
