package app.elvodex.multimodule.library.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a float from a number, a numeric text or a percentage such as "12.5%" (0.125); an empty text gives null.
 */
public class PercentageFloatDeserializer extends JsonDeserializer<Float> {

    @Override
    public Float deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        if (parser.currentToken() != JsonToken.VALUE_STRING) {
            return parser.getFloatValue();
        }
        String text = parser.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.endsWith("%")) {
            return (float) (Double.parseDouble(text.substring(0, text.length() - 1).trim()) / 100);
        }
        return Float.parseFloat(text);
    }
}
