/*
 * Checks the byte layout of HttpPost's multipart body, and how its callback reports success and
 * failure, against a JDK HttpServer on a loopback port. The server's handler saves the
 * Content-Type header and body of each request and answers "ok\nfim", with status 500 for the
 * /recusa path. The same four fields go to both paths, and the body checked afterwards is the one
 * from the last request.
 */
package com.elravex.bet.appbetx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elravex.bet.appbetx.HttpRequest.HttpPost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTest extends Fluxo {

    @Test
    public void corpoMultipartComoOServidorRecebe() throws Exception {
        // One-slot arrays let the handler lambda store results that the test reads later.
        byte[][] corpo = {null};
        String[] tipo = {null};
        // Port 0 picks a free port, which is read back through getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            tipo[0] = ex.getRequestHeaders().getFirst("Content-Type");
            corpo[0] = ex.getRequestBody().readAllBytes();
            byte[] r = "ok\nfim".getBytes(UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/recusa") ? 500 : 200, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        s.start();
        File foto = File.createTempFile("foto", ".png");
        // A NUL, 0xff and CR LF in the file show that the bytes are sent unchanged.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, '\r', '\n'};
        Files.write(foto.toPath(), bytes);
        String[] saida = new String[2];
        for (String caminho : new String[] {"/api", "/recusa"}) {
            // Reset so that the wait below is met only by this request's callback.
            saida[0] = null;
            HttpPost p = new HttpPost("http://127.0.0.1:" + s.getAddress().getPort() + caminho) {
                @Override
                public void onRequestOutput(String resposta, int codigo) {
                    saida[0] = resposta;
                    saida[1] = "" + codigo;
                }
            };
            p.addField("nome", "João ✓");
            // A null field leaves no part in the body, as the expected bytes show.
            p.addField("nulo", null);
            p.addFile("img_perfil", foto);
            p.addField("n", "2");
            p.send();
            espera(() -> saida[0]);
            if (caminho.equals("/api"))
                assertEquals("ok\nfim\n 200", saida[0] + " " + saida[1]);
        }
        // Failure arrives through the same callback, with "Erro request" as the text and 500 as
        // the code.
        assertEquals("Erro request 500", saida[0] + " " + saida[1]);
        s.stop(0);

        assertEquals("multipart/form-data;boundary=*****", tipo[0]);
        ByteArrayOutputStream esperado = new ByteArrayOutputStream();
        esperado.write(("--*****\r\nContent-Disposition: form-data; name=\"nome\"\r\nContent-Type:text/plain; charset=utf-8\r\n\r\n"
                + "João ✓\r\n--*****\r\nContent-Disposition: form-data; name=\"img_perfil\";filename=\"" + foto.getName()
                + "\"\r\n\r\n").getBytes(UTF_8));
        esperado.write(bytes);
        // Text parts carry a plain-text UTF-8 type while the file part has none. After the last
        // part, an extra CR LF comes before the closing boundary.
        esperado.write(("\r\n--*****\r\nContent-Disposition: form-data; name=\"n\"\r\nContent-Type:text/plain; charset=utf-8\r\n\r\n"
                + "2\r\n\r\n--*****--\r\n").getBytes(UTF_8));
        assertArrayEquals(esperado.toByteArray(), corpo[0]);
    }
}
