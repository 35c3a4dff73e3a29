package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.ResidenceType;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson serializers for values whose default Gson form the server does not expect.
 */
public class GsonHelper {

    /**
     * Writes a residence type as its int id.
     */
    public static class ResidenceTypeSerializer implements JsonSerializer<ResidenceType> {
        @Override
        public JsonElement serialize(ResidenceType src, Type typeOfSrc, JsonSerializationContext context) {
            // Gson writes a null value itself and does not call this serializer for it.
            return new JsonPrimitive(src.getId());
        }
    }

    /**
     * Writes a date as local time "yyyy-MM-dd'T'HH:mm:ss".
     */
    public static class DateTimeSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // A new format per call, since SimpleDateFormat is not thread safe.
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(src));
        }
    }
}
