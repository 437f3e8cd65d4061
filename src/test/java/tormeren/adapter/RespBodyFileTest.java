/*
 * Checks how RespBodyFile saves a response body to a file named from its Content-Disposition
 * header. body() builds a ResponseBody that has only that header and the given UTF-8 content. Each
 * test parses it, with or without setDir, and inspects the location, name and bytes of the
 * returned File.
 */
package tormeren.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tormeren.Headers;
import tormeren.ResponseBody;

public class RespBodyFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static ResponseBody body(String disposition, String content) {
        Headers headers = new Headers(Collections.singletonMap("content-disposition",
                Collections.singletonList(disposition)));
        return new ResponseBody(headers, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void savesUnderTheHeaderName() throws Exception {
        File file = new RespBodyFile().setDir(tmp.getRoot())
                .parse(body("attachment; filename=\"catalogo.csv\"", "codigo,nombre\n"));
        assertEquals(new File(tmp.getRoot(), "catalogo.csv"), file);
        assertEquals("codigo,nombre\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // When both parameters are present, the RFC 5987 filename* wins. Its percent-encoded UTF-8
        // bytes C3 B1 are ñ, giving año.csv rather than ano.csv.
        file = new RespBodyFile().setDir(tmp.getRoot())
                .parse(body("attachment; filename*=UTF-8''a%C3%B1o.csv; filename=\"ano.csv\"", ""));
        assertEquals("año.csv", file.getName());
    }

    @Test
    public void refusesNamesOutsideTheDir() throws Exception {
        // The name .. would point outside the directory, so it is replaced by a generated
        // file_<digits>.download inside it.
        File file = new RespBodyFile().setDir(tmp.getRoot()).parse(body("attachment; filename=\"..\"", "x"));
        assertEquals(tmp.getRoot(), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("file_\\d+\\.download"));

        // A name with parent steps keeps only its last segment, so x.csv lands directly in the
        // chosen directory.
        file = new RespBodyFile().setDir(tmp.getRoot()).parse(body("attachment; filename=\"../../x.csv\"", "x"));
        assertEquals(new File(tmp.getRoot(), "x.csv"), file);
    }

    @Test
    public void withoutDirAShortNameGoesToATempFile() throws Exception {
        // Without setDir the body goes to a temp file whose name keeps the prefix a and the .csv
        // suffix around a generated middle.
        File file = new RespBodyFile().parse(body("attachment; filename=\"a.csv\"", "x"));
        // TemporaryFolder does not own this file, so it is removed when the JVM exits.
        file.deleteOnExit();
        assertTrue(file.getName(), file.getName().startsWith("a__") && file.getName().endsWith(".csv"));
        assertEquals("x", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
