/*
 * Checks the JSON body adapters from JacksonFactoryAdapter. A JSON response is read into Item, and
 * Item is written back as a JSON request. body() wraps the JSON in a stream whose close() sets the
 * closed field. The tests check that field after parsing, whether parsing succeeds or fails.
 */
package tormeren.adapter.jackson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

import tormeren.Headers;
import tormeren.RequestBody;
import tormeren.ResponseBody;

public class JacksonAdapterTest {

    public static class Item {
        public String codigo;
        public double cant;
    }

    final JacksonFactoryAdapter factory = new JacksonFactoryAdapter(new ObjectMapper());
    /**
     * Set only by the stream built in body(). JUnit makes a new instance for each test, so it
     * starts false every time.
     */
    boolean closed;

    ResponseBody body(String json) {
        return new ResponseBody(new Headers(Collections.emptyMap()),
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public void close() {
                        closed = true;
                    }
                });
    }

    @Test
    public void readsAndWritesAValue() throws Exception {
        String json = "{\"codigo\":\"A-1\",\"cant\":2.5}";
        Item item = factory.newOtherRespBodyAdapter(Item.class).parse(body(json));
        assertEquals("A-1", item.codigo);
        assertEquals(2.5, item.cant, 0);
        // The adapter closes the response body itself once parsing is done.
        assertTrue(closed);

        RequestBody req = factory.newOtherReqBodyAdapter(Item.class).parse(item);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        req.writeTo(out);
        assertEquals("application/json; charset=UTF-8", req.mediaType);
        // The written JSON equals the input exactly, field order included: codigo, then cant.
        assertEquals(json, out.toString("UTF-8"));
    }

    @Test
    public void badJsonFailsAndClosesTheBody() throws Exception {
        try {
            // Truncated JSON. The Jackson exception is passed through as is, and the body is still
            // closed.
            factory.newOtherRespBodyAdapter(Item.class).parse(body("{\"codigo\":"));
            fail();
        } catch (JsonProcessingException expected) {
            assertTrue(closed);
        }
    }
}
