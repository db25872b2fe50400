/*
 * Stand-in for the CRM server, not part of the app: it serves the one call that the app makes,
 * POST /crm/file/uploadFileImg.do with PhotoUploadTask's multipart form (commons-fileupload parses it).
 * It stores the "file" part under its own folder and answers {"status", "errorMsg", "filePath"}.
 */
package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;

public class CrmStub {
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/crm/file/uploadFileImg.do", exchange -> upload(exchange, folder));
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange, File folder) throws IOException {
        String status = "fail", errorMsg = "", filePath = "";
        try {
            Map<String, List<FileItem>> form = new FileUpload(new DiskFileItemFactory()).parseParameterMap(context(exchange));
            FileItem file = form.containsKey("file") ? form.get("file").get(0) : null;
            FileItem clientId = form.containsKey("clientId") ? form.get("clientId").get(0) : null;
            if (file == null || file.getSize() == 0) {
                errorMsg = "file is missing";
            } else if (clientId == null || clientId.getString().isEmpty()) {
                errorMsg = "clientId is missing";
            } else {
                folder.mkdirs();
                File stored = new File(folder, System.nanoTime() + "-" + new File(file.getName()).getName());
                file.write(stored);
                status = "success";
                filePath = stored.getAbsolutePath();
            }
        } catch (Exception e) {
            errorMsg = e.toString();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("status", status).put("errorMsg", errorMsg).put("filePath", filePath);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static RequestContext context(HttpExchange exchange) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return null;
            }

            public int getContentLength() {
                return -1;
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
    }
}
