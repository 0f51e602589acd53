// Stand-in for the JSON helper of the GIS plug-in that Hop loads beside this one; it is not served
// by Maven Central, so this small version hands the work on to Jackson.
package com.atolcd.hop.gis.geometry.codec;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

public final class JsonSupport {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonSupport() {
    }

    public enum Token { START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, VALUE }

    public static JsonReader open(Reader reader) throws IOException {
        return new JsonReader(MAPPER.createParser(reader));
    }

    /** Parses JSON text into maps, lists, strings, numbers and booleans. */
    public static Object parse(String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }

    public static String stringify(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    /** A streaming reader; each value token is followed by readValue or skipValue. */
    public static final class JsonReader implements AutoCloseable {
        private final JsonParser parser;

        private JsonReader(JsonParser parser) {
            this.parser = parser;
        }

        /** Gives the next token, or null at the end of input. */
        public Token next() throws IOException {
            JsonToken token = parser.nextToken();
            if (token == null) {
                return null;
            }
            return token == JsonToken.FIELD_NAME ? Token.PROPERTY_NAME
                    : token.isScalarValue() ? Token.VALUE : Token.valueOf(token.name());
        }

        public String name() throws IOException {
            return parser.currentName();
        }

        public void skipValue() throws IOException {
            parser.skipChildren();
        }

        public Object readValue() throws IOException {
            return MAPPER.readValue(parser, Object.class);
        }

        @Override
        public void close() throws IOException {
            parser.close();
        }
    }
}
