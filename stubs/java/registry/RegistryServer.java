// Stand-in for the carriers' device-registry web pages (MCI, MTN and Rightel), which can't be
// reached from here. It answers the requests of the app's MCI, MTN and Rightel classes in the
// form each of them parses, for the numbers in registry/numbers.txt. The app reaches it as its
// HTTP proxy (http.proxyHost/http.proxyPort), so requests keep the carriers' addresses.
package registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class RegistryServer
{
    static final String[] ROOTS = {"/mcci-dms-scw/", "/mtn_ir-dms-scw/", "/tamin_ir-dms-scw/"};
    // The app's classes drop the first 44 characters of the captcha image's src.
    static final String SRC_PREFIX = "../../resources/wicket.captcha/CaptchaImage/";
    static final int PAGE_SIZE = 5;
    static final Pattern COOKIE_SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");

    static class Session
    {
        String captcha;
        List<String> models;
        int shown;
    }

    private static RegistryServer running;
    private final HttpServer server;
    // A number mapped to null has GPRS off.
    private final Map<String, List<String>> numbers = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> pictureRequests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private RegistryServer(int port) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RegistryServer.class.getResourceAsStream("numbers.txt"), StandardCharsets.UTF_8)))
        {
            for (String line; (line = reader.readLine()) != null; )
            {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0)
                    continue;
                String models = line.substring(eq + 1).trim();
                numbers.put(line.substring(0, eq).trim(), models.equals("GPRS-OFF") ? null
                        : models.isEmpty() ? new ArrayList<String>() : Arrays.asList(models.split("\\s*,\\s*")));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try
            {
                handle(exchange);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Starts the server on this port once per JVM and returns it. */
    public static synchronized RegistryServer start(int port) throws IOException
    {
        if (running == null)
            running = new RegistryServer(port);
        return running;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.getInteger("registry.port", 18089);
        start(port);
        System.out.println("Carriers' registry stand-in listening on 127.0.0.1:" + port);
    }

    /** The text drawn on the captcha of this session, or null. */
    public String captchaText(String sessionId)
    {
        Session session = sessions.get(sessionId);
        return session == null ? null : session.captcha;
    }

    /** How often the picture of this model was fetched. */
    public int pictureRequests(String model)
    {
        return pictureRequests.getOrDefault(model, 0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String root = null;
        for (String candidate : ROOTS)
            if (path.startsWith(candidate))
                root = candidate;
        if (root == null)
        {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (path.startsWith(root + "img/"))
        {
            String model = path.substring(root.length() + 4).replaceAll("\\.png$", "");
            pictureRequests.merge(model, 1, Integer::sum);
            reply(exchange, 200, "image/png", picture(model));
            return;
        }
        Session session = sessions.get(sessionId(exchange, path));
        if (exchange.getRequestMethod().equals("POST"))
        {
            Map<String, String> form = form(exchange);
            if (form.containsKey("number"))
                numberReply(exchange, root, session, form.get("number"));
            else
                resultReply(exchange, root, session, form.get("captcha"));
        }
        else if (path.endsWith("/captcha.png") && session != null && session.captcha != null)
            reply(exchange, 200, "image/png", captchaImage(session.captcha));
        else if (session == null)
        {
            String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
            sessions.put(id, new Session());
            html(exchange, "<html><body><a href=\"" + root + "page/;jsessionid=" + id
                    + "?wicket:interface=:0:1:::\">start</a></body></html>");
        }
        else if (session.shown == 0)
            html(exchange, "<html><body><form id=\"numberForm\"><input name=\"number\"/></form></body></html>");
        else
            html(exchange, ajax(devices(exchange, root, session)));
    }

    private void numberReply(HttpExchange exchange, String root, Session session, String number) throws IOException
    {
        if (number.length() == 12 && number.startsWith("98"))
            number = number.substring(2);
        if (session == null || !numbers.containsKey(number))
            html(exchange, ajax("<span class=\"feedbackPanelERROR\">Sorry, invalid or unknown phone number</span>"));
        else if (numbers.get(number) == null)
            html(exchange, ajax("<span class=\"feedbackPanelERROR\">Sorry, your GPRS service is not enabled</span>"));
        else
        {
            session.models = numbers.get(number);
            session.shown = 0;
            session.captcha = String.valueOf(10000 + random.nextInt(90000));
            System.out.println("Captcha for " + number + ": " + session.captcha);
            String id = root.startsWith("/mtn") ? "id14" : "id13";
            // MCI cuts the src out by offsets: 20 characters after "<img id=" up to 14 before "</form>".
            html(exchange, ajax("<form id=\"captchaForm\"><p><img id=\"" + id + "\" src=\"" + SRC_PREFIX
                    + "captcha.png\" alt=\"\"/></p></form>"));
        }
    }

    private void resultReply(HttpExchange exchange, String root, Session session, String captcha) throws IOException
    {
        if (session == null || session.captcha == null || !session.captcha.equals(captcha))
            html(exchange, ajax("<span class=\"feedbackPanelERROR\">Sorry, the code you entered is wrong</span>"));
        else if (session.models.isEmpty())
            html(exchange, ajax("<p>The search found 0 device(s)</p>"));
        else
            html(exchange, ajax("<p>We have " + session.models.size() + " device(s) registered on this number</p>"
                    + devices(exchange, root, session)));
    }

    /** The session's next page of models. */
    private String devices(HttpExchange exchange, String root, Session session)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder html = new StringBuilder();
        int end = Math.min(session.shown + PAGE_SIZE, session.models.size());
        for (String model : session.models.subList(session.shown, end))
            html.append("<div class=\"deviceItem\"><img class=\"deviceImage\" src=\"http://").append(host)
                    .append(root).append("img/").append(model).append(".png\" alt=\"").append(model)
                    .append("\"/><span>").append(model).append("</span></div>");
        session.shown = end;
        return html.toString();
    }

    private static String sessionId(HttpExchange exchange, String path)
    {
        int idx = path.indexOf(";jsessionid=");
        if (idx >= 0)
            return path.substring(idx + 12);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = COOKIE_SESSION.matcher(cookie == null ? "" : cookie);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String ajax(String markup)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ajax-response><component id=\"content\"><![CDATA["
                + markup + "]]></component></ajax-response>";
    }

    private static byte[] captchaImage(String text) throws IOException
    {
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString(text, 20, 36);
        g.dispose();
        return png(image);
    }

    /** A solid picture whose colour follows the model's name. */
    private static byte[] picture(String model) throws IOException
    {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((model.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void html(HttpExchange exchange, String body) throws IOException
    {
        reply(exchange, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
