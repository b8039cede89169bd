/*
 * Stand-in for SxCalc's sync server, which cannot be had: it answers the HTTP POST forms that
 * unnamed.SheetManager sends (cmd=LIST|LOAD|SAVE|DELETE, name, id, pwd in hex, data in hex) with
 * a three-digit code (000 done, 101 system error, 102 wrong id or password) and the data asked
 * for. Each user's password and sheets are kept as files in the data folder; the first SAVE of
 * an id sets its password. It has no quota, so it never answers 103.
 *
 * Start: java stubs/SyncServer.java <port> <data folder>   (listens on 127.0.0.1 only)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyncServer {
    public static void main(String[] args) throws IOException {
        File data = new File(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try {
                body = answer(data, readForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.ISO_8859_1)));
            } catch (Exception e) {
                e.printStackTrace();
                body = "101".getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("SyncServer on 127.0.0.1:" + server.getAddress().getPort() + ", data in " + data);
    }

    static Map<String, String> readForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static synchronized byte[] answer(File data, Map<String, String> form) throws IOException {
        String name = form.get("name");
        File user = new File(data, "u" + hex(form.get("id").getBytes(StandardCharsets.UTF_8)));
        File password = new File(user, "password");
        String pwd = form.get("pwd");
        if (password.exists() && !Files.readString(password.toPath()).equals(pwd)) {
            return "102".getBytes();
        }
        File sheet = new File(user, name == null ? "-" : hex(name.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("000".getBytes());
        switch (form.get("cmd")) {
            case "LIST":
                String[] files = user.list();
                StringBuilder list = new StringBuilder();
                SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                for (int i = 0; files != null && i < files.length; i++) {
                    if (!files[i].equals("password") && (name == null || files[i].equals(sheet.getName()))) {
                        list.append(list.length() == 0 ? "" : ",")
                                .append(URLEncoder.encode(new String(unhex(files[i]), StandardCharsets.UTF_8), StandardCharsets.UTF_8))
                                .append(',').append(dates.format(new Date(new File(user, files[i]).lastModified())));
                    }
                }
                out.write(list.toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "LOAD":
                out.write(Files.readAllBytes(sheet.toPath()));
                break;
            case "SAVE":
                user.mkdirs();
                if (!password.exists()) {
                    Files.writeString(password.toPath(), pwd);
                }
                Files.write(sheet.toPath(), unhex(form.get("data")));
                break;
            case "DELETE":
                Files.delete(sheet.toPath());
                break;
            default:
                return "101".getBytes();
        }
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
