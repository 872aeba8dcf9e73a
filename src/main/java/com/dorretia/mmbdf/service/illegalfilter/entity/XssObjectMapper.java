/*
 * A Jackson mapper whose String serializer runs every string value through a configured chain of
 * checkers before writing it. Each checker name from the constructor list is trimmed, looked up in
 * the ESAPI security configuration under "ESAPI." plus the name, and built with ObjFactory.make.
 * The checkers then run in list order, each one receiving the previous one's output. A nested
 * deserializer is also defined; it HTML-escapes incoming string values.
 */
package com.dorretia.mmbdf.service.illegalfilter.entity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;

import java.io.IOException;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.util.ObjFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

public class XssObjectMapper extends ObjectMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(XssObjectMapper.class);

    private static final long serialVersionUID = -3448961813323784217L;

    public XssObjectMapper(List<String> checkers) {
        //转译html字符
        SimpleModule simpleModule = new SimpleModule("XssStringJsonSerializer");
        // Registered for String, so each String value this mapper writes goes through the checker
        // chain.
        simpleModule.addSerializer(new JsonHtmlXssSerializer(String.class, checkers));
        this.registerModule(simpleModule);
    }

    class JsonHtmlXssSerializer extends JsonSerializer<String> {

        /**
         * The list as passed to the constructor; its order sets the order in which the checkers
         * run.
         */
        private List<String> checkerList;

        public JsonHtmlXssSerializer(Class<String> type, List<String> checkers) {
            // The type argument is not stored, because handledType always reports String.
            this.checkerList = checkers;
        }

        @Override
        public Class<String> handledType() {
            return String.class;
        }

        @Override
        public void serialize(String value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // A null value makes this method write nothing.
            if (value != null) {
                if (checkerList != null && checkerList.size() > 0) {
                    for (String t : checkerList) {
                        // Trimming lets names come from a list such as "a, b" and still match
                        // configuration keys.
                        t = t.trim();
                        // For a name " foo ", the property read is "ESAPI.foo", and its value is
                        // handed to ObjFactory.make along with the trimmed name.
                        IIllegalChecker obj = ObjFactory.make(ESAPI.securityConfiguration().getStringProp("ESAPI." + t), t);
                        // A lookup that yields no checker is skipped, so the value passes on
                        // unchanged to the next name.
                        if (obj == null) {
                            continue;
                        }
                        // Reassigning value chains the checkers: the second checker sees the first
                        // checker's result.
                        value = obj.doCheck(value);
                        LOGGER.debug("处理器：{}, 处理后的值：【{}】", t, value);
                    }
                }
                jsonGenerator.writeString(value);
            }
        }
    }

    class JsonHtmlXssDeserializer extends JsonDeserializer<String> {

        public JsonHtmlXssDeserializer(Class<String> type) {
        }

        @Override
        public Class<String> handledType() {
            return String.class;
        }

        @Override
        public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            String value = jsonParser.getValueAsString();
            if (value != null) {
                // Escapes HTML special characters, so "<b>" is returned as "&lt;b&gt;".
                return HtmlUtils.htmlEscape(value);
            }
            return value;
        }
    }
}
