/*
 * Answers requests on 127.0.0.1. /nic/update checks Basic credentials against the accounts given
 * to the constructor and records each listed host's address. Any other path gets an address-check
 * page naming the caller.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the DNS provider's servers, which can't be reached here: answers the address check
 * and dyndns2 update requests, keeping the hosts' addresses in memory. The app reaches it through
 * Java's proxy setting (http.proxyHost / http.proxyPort).
 *
 * <pre>java -cp target/classes updateserver.UpdateServer PORT USER:PASSWORD:HOST[,HOST...]...</pre>
 */
public class UpdateServer {

    private static final Pattern FQDN = Pattern.compile("([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}");

    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, Set<String>> mHosts = new HashMap<String, Set<String>>();
    private final Map<String, String> mAddresses = new ConcurrentHashMap<String, String>();

    /**
     * @param pPort the port on 127.0.0.1, or 0 for any free one
     * @param pAccounts each USER:PASSWORD:HOST[,HOST...]
     */
    public UpdateServer(int pPort, String... pAccounts) throws IOException {
        for (String account : pAccounts) {
            String[] parts = account.split(":", 3);
            mPasswords.put(parts[0], parts[1]);
            mHosts.put(parts[0], new HashSet<String>(Arrays.asList(parts[2].toLowerCase().split(","))));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** @return the address recorded for a host, or null */
    public String getAddress(String pHostname) {
        return mAddresses.get(pHostname.toLowerCase());
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange pExchange) throws IOException {
        String from = pExchange.getRemoteAddress().getAddress().getHostAddress();
        String answer;
        if ("/nic/update".equals(pExchange.getRequestURI().getPath())) {
            answer = update(pExchange.getRequestHeaders().getFirst("Authorization"),
                    query(pExchange.getRequestURI().getRawQuery()), from);
        } else {
            answer = "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                    + from + "</body></html>\n";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        pExchange.sendResponseHeaders(200, body.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String update(String pAuthorization, Map<String, String> pQuery, String pFrom) {
        String user = null;
        if (pAuthorization != null && pAuthorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(pAuthorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(mPasswords.get(credentials[0]))) {
                user = credentials[0];
            }
        }
        if (user == null) {
            return "badauth\n";
        }
        String hostnames = pQuery.get("hostname");
        if (hostnames == null) {
            return "notfqdn\n";
        }
        String address = pQuery.containsKey("myip") ? pQuery.get("myip") : pFrom;
        StringBuilder answer = new StringBuilder();
        // Only badauth, notfqdn, nohost, nochg and good come back here. The dyndns2 protocol also
        // defines answers such as numhost, abuse, badagent, dnserr and 911, which this server
        // never sends.
        for (String hostname : hostnames.toLowerCase().split(",")) {
            if (!FQDN.matcher(hostname).matches()) {
                answer.append("notfqdn\n");
            } else if (!mHosts.get(user).contains(hostname)) {
                answer.append("nohost\n");
            } else if (address.equals(mAddresses.put(hostname, address))) {
                answer.append("nochg ").append(address).append('\n');
            } else {
                answer.append("good ").append(address).append('\n');
            }
        }
        return answer.toString();
    }

    private static Map<String, String> query(String pRawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (pRawQuery != null) {
            for (String pair : pRawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    public static void main(String[] pArgs) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(pArgs[0]),
                Arrays.copyOfRange(pArgs, 1, pArgs.length));
        System.out.println("update server on 127.0.0.1:" + server.getPort());
    }
}
