// Stand-in for Moov's USSD debit API, which can't be reached here; not Moov's code. Run with the
// JDK alone: java stubs/MoovStub.java [settings file]. It checks the Basic credentials and the
// USSD_PARAM form, then answers unpaid ("Solde insuffisant"), as a billing stand-in must.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Serves moov.url's port and path, checking each posted form in order: the Basic credentials from
 * moov.username and moov.password, SessionOp equal to "new", then a ten-field star-separated
 * USSD_PARAM ending in moov.usercode. A credential mismatch gets a bodiless 401; every other
 * request gets an "Echec" line, so no debit ever succeeds here.
 */
public class MoovStub {

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader in = new FileReader(args.length > 0 ? args[0] : "001_moov/config/application.properties",
                StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        URI url = URI.create(settings.getProperty("moov.url"));
        String basic = "Basic " + Base64.getEncoder().encodeToString(
            (settings.getProperty("moov.username") + ":" + settings.getProperty("moov.password"))
                .getBytes(StandardCharsets.UTF_8));
        String usercode = settings.getProperty("moov.usercode");

        HttpServer server = HttpServer.create(new InetSocketAddress(url.getPort() == -1 ? 80 : url.getPort()), 0);
        server.createContext(url.getPath().isEmpty() ? "/" : url.getPath(), exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String msisdn = form.get("msisdn");
            String ussdParam = form.get("USSD_PARAM");
            String[] fields = ussdParam == null ? new String[0] : ussdParam.split("\\*", -1);
            String answer;
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = null;
            } else if (!"new".equals(form.get("SessionOp"))) {
                answer = "Echec|10|SessionOp invalide : " + form.get("SessionOp");
            } else if (fields.length != 10 || !fields[9].equals(usercode)) {
                answer = "Echec|11|USSD_PARAM invalide : " + ussdParam;
            } else {
                answer = "Echec|12|Solde insuffisant pour le debit de " + fields[1] + " FCFA sur " + msisdn;
            }
            System.out.println("msisdn=" + msisdn + " USSD_PARAM=" + ussdParam + " SessionOp="
                + form.get("SessionOp") + " -> " + (answer == null ? "401" : answer));
            reply(exchange, answer);
        });
        server.start();
        System.out.println("Moov stand-in listening on " + url);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A null answer is a 401 with no body. */
    private static void reply(HttpExchange exchange, String answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
