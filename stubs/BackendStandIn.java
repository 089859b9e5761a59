// Stand-in for the app's PHP backend (getData.php, updateData.php, getBeneficiaries.php and
// uploadAssistance.php under /AppCensoConectividad/), which can't be had here. A plain-JDK HTTPS
// server that answers from figuras.tsv and beneficiarios.tsv and keeps the attendances uploaded
// to it in a folder: one record per CURP and date, and the photo when one is sent.
// Usage: java BackendStandIn.java <keystore> <storepass> <data folder> <uploads folder> [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * main loads both TSV files into static fields before the server starts, so each request is
 * answered from memory. atender decodes the form-encoded body and picks a handler by the end of
 * the path. It always replies with status 200 and JSON, and a failure shows only as success false.
 */
public class BackendStandIn {
    // The columns of figuras.tsv after curp and contrasena, named as the app reads them.
    static final String[] CAMPOS = {"nombre", "apellidoPaterno", "apellidoMaterno", "idFigura", "nombreFigura",
            "idEstado", "nombreEstado", "sostenimiento", "idZona", "nombreZona", "idModulo", "nombreModulo",
            "servicio", "idMunicipio", "nombreMunicipio", "idLocalidad", "nombreLocalidad"};
    static final Map<String, String[]> figuras = new HashMap<>();
    static final List<String[]> beneficiarios = new ArrayList<>();
    static Path uploads;

    public static void main(String[] args) throws Exception {
        for (String[] fila : leer(Path.of(args[2], "figuras.tsv"))) {
            figuras.put(fila[0], fila);
        }
        beneficiarios.addAll(leer(Path.of(args[2], "beneficiarios.tsv")));
        uploads = Files.createDirectories(Path.of(args[3]));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream(args[0]), args[1].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/AppCensoConectividad/", BackendStandIn::atender);
        server.start();
        System.out.println("Backend stand-in on port " + port);
    }

    static List<String[]> leer(Path archivo) throws IOException {
        List<String[]> filas = new ArrayList<>();
        for (String linea : Files.readAllLines(archivo)) {
            if (!linea.isBlank() && !linea.startsWith("#")) {
                filas.add(linea.split("\t", -1));
            }
        }
        return filas;
    }

    static void atender(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String par : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String ruta = exchange.getRequestURI().getPath();
        String respuesta;
        if (ruta.endsWith("/getData.php")) {
            String[] figura = figuras.get(p.get("username"));
            respuesta = figura == null || !figura[1].equals(p.get("password"))
                    ? error("Usuario o contraseña incorrectos.")
                    : datos(figura, false) + "," + lista(figura[14]) + "}";
        } else if (ruta.endsWith("/updateData.php")) {
            String[] figura = figuras.get(p.get("curp"));
            respuesta = figura == null ? error("No existe la figura.") : datos(figura, true) + "}";
        } else if (ruta.endsWith("/getBeneficiaries.php") && p.containsKey("servicio")) {
            respuesta = "{\"success\":true," + lista(p.get("servicio")) + "}";
        } else if (ruta.endsWith("/uploadAssistance.php")) {
            respuesta = asistencia(p);
        } else {
            respuesta = error("Petición no válida.");
        }
        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    // The photo's name starts with the CURP of its figure; one attendance a figure a day.
    static String asistencia(Map<String, String> p) throws IOException {
        String nombre = p.getOrDefault("nombre", "");
        String carga = p.getOrDefault("carga", "");
        String curp = nombre.split("_")[0];
        if (!figuras.containsKey(curp)) {
            return error("No existe la figura.");
        }
        if (!carga.matches("\\d{4}-\\d{2}-\\d{2} .*") || !p.containsKey("latitud") || !p.containsKey("longitud")
                || !p.containsKey("imagen") || nombre.contains("/")) {
            return error("Datos incompletos.");
        }
        Path registro = uploads.resolve(curp + "_" + carga.substring(0, 10) + ".txt");
        if (Files.exists(registro)) {
            return error("Ya existe un registro con esa fecha.");
        }
        if (!p.get("imagen").equals("0")) {
            Files.write(uploads.resolve(nombre), Base64.getMimeDecoder().decode(p.get("imagen")));
        }
        Files.writeString(registro, String.join("\t", nombre, p.get("latitud"), p.get("longitud"), carga) + "\n");
        return "{\"success\":true,\"message\":\"Asistencia registrada.\"}";
    }

    static String datos(String[] figura, boolean contrasena) {
        StringBuilder json = new StringBuilder("{\"success\":true");
        if (contrasena) {
            json.append(",\"contrasena\":").append(texto(figura[1]));
        }
        for (int i = 0; i < CAMPOS.length; i++) {
            json.append(",\"").append(CAMPOS[i]).append("\":").append(texto(figura[i + 2]));
        }
        return json.toString();
    }

    static String lista(String servicio) {
        StringBuilder json = new StringBuilder();
        int total = 0;
        for (String[] b : beneficiarios) {
            if (b[0].equals(servicio)) {
                json.append(",\"").append(total++).append("\":{\"curpBeneficiario\":").append(texto(b[1]))
                        .append(",\"nombreBeneficiario\":").append(texto(b[2]))
                        .append(",\"apellidopaternoBeneficiario\":").append(texto(b[3]))
                        .append(",\"apellidomaternoBeneficiario\":").append(texto(b[4])).append("}");
            }
        }
        return "\"total\":\"" + total + "\"" + json;
    }

    static String error(String mensaje) {
        return "{\"success\":false,\"message\":" + texto(mensaje) + "}";
    }

    // An empty column is JSON null, as the backend sends a figure without servicio.
    static String texto(String valor) {
        return valor.isEmpty() ? "null" : "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
