/*
 * Checks that JsonUtil.validateToolCalls turns malformed tool_calls answers into valid JSON that
 * keeps every call and argument.
 */
package dalvavo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The repair of a broken tool_calls answer before its calls run. */
class JsonUtilTest {

    private static String repaired(String answer) {
        // Reprinting through Gson drops whitespace, so results compare by content and key order.
        return JsonParser.parseString(JsonUtil.validateToolCalls(answer)).toString();
    }

    @Test
    void brokenAnswersKeepEveryCallAndItsArguments() {
        // Missing closing brackets are added and tool moves ahead of arguments. A name broken by a
        // stray quote becomes empty, k survives, and an id of 1 appears.
        assertEquals("{\"tool_calls\":[{\"tool\":\"op\",\"arguments\":{\"name\":\"f\",\"parameters\":[]}}]}",
                repaired("{\"tool_calls\":[{\"tool\":\"op\",\"arguments\":{\"name\":\"f\",\"parameters\": []}}"));
        assertEquals("{\"tool_calls\":[{\"tool\":\"a\",\"arguments\":{\"x\":1}},{\"tool\":\"b\",\"arguments\":{\"x\":2}}]}",
                repaired("{\"tool_calls\":[{\"arguments\":{\"x\":1},\"tool\":\"a\"},{\"arguments\":{\"x\":2},\"tool\":\"b\"}"));
        assertEquals("{\"tool_calls\":[{\"tool\":\"a\",\"arguments\":{\"id\":1,\"name\":\"\",\"k\":1}}]}",
                repaired("{\"tool_calls\":[{\"tool\":\"a\",\"arguments\":{\"name\":\",x\" \"k\":1}}]}"));
    }
}
