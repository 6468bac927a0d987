/*
 * Creates the sockets that commons-httpclient uses for https. Each socket connects directly or
 * through an HTTP CONNECT tunnel. TLS is then layered on top with a new context that offers the
 * one client certificate and trusts the servers in the store file. The certificate and key are
 * fixed at construction. setFileCacerts must be called before the first socket is created, and
 * setDadosProxy is optional.
 */
package welnoRex;

import biz.source_code.base64Coder.Base64Coder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Socket factory registered as the https protocol of commons-httpclient. Every socket is a TLS
 * client socket that presents the given certificate and trusts the servers of the trust store
 * file. With proxy data and UsaProxy "S" it tunnels through the proxy with HTTP CONNECT.
 */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    /**
     * Path of the JKS trust store, read again for every socket created.
     */
    private String fileCacerts;
    /**
     * Only "S" routes connections through ServerProxy:PortaProxy.
     */
    private String UsaProxy = null;
    private String ServerProxy = null;
    private String PortaProxy = null;
    private String UserProxy = null;
    private String SenhaProxy = null;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
    }

    public void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    /**
     * Without params the connect timeout is 0, which waits without limit.
     */
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, null, 0, null);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(host, port, localAddress, localPort, null);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        boolean proxy = "S".equals(UsaProxy);
        Socket socket = new Socket();
        if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, localPort));
        }
        // The TCP connection goes to the proxy when one is set, otherwise to the target. A
        // non-numeric PortaProxy throws NumberFormatException.
        socket.connect(proxy ? new InetSocketAddress(ServerProxy, Integer.parseInt(PortaProxy))
                : new InetSocketAddress(host, port), timeout);
        if (proxy) {
            // The tunnel must be open before TLS starts, so that the handshake runs end to end
            // with the target through it.
            abreTunel(socket, host, port);
        }
        // TLS wraps the connected socket, using host and port for the session. The true argument
        // makes closing the TLS socket also close the plain one.
        SSLSocket ssl = (SSLSocket) criaSSLContext().getSocketFactory().createSocket(socket, host, port, true);
        // Handshaking here makes certificate and trust errors surface from createSocket rather
        // than on the first write.
        ssl.startHandshake();
        return ssl;
    }

    // Pede ao proxy um tunel CONNECT ate host:port e exige a resposta 200
    private void abreTunel(Socket socket, String host, int port) throws IOException {
        String pedido = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
        if (UserProxy != null && !UserProxy.isEmpty()) {
            // Basic credentials are user:password in Base64. No header is sent for a null or empty
            // user.
            pedido += "Proxy-Authorization: Basic " + Base64Coder.encodeString(UserProxy + ":" + SenhaProxy) + "\r\n";
        }
        OutputStream out = socket.getOutputStream();
        // The extra CRLF ends the request header block.
        out.write((pedido + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = socket.getInputStream();
        String status = leLinha(in);
        // Header lines are read up to the blank line, which leaves the stream at the first byte
        // after the proxy reply.
        while (!leLinha(in).isEmpty()) {
            // descarta os cabecalhos da resposta do proxy
        }
        // Accepts HTTP/1.0 or 1.1 with status 200, for example "HTTP/1.1 200 Connection
        // established". A reply such as "HTTP/1.1 407 Proxy Authentication Required" closes the
        // socket and throws.
        if (!status.matches("HTTP/1\\.[01] 200( .*)?")) {
            socket.close();
            throw new IOException("Proxy " + ServerProxy + ":" + PortaProxy + " recusou o tunel: " + status);
        }
    }

    /**
     * Reads one byte at a time so that no bytes past the line are consumed, since those belong to
     * the TLS stream. CR is dropped, and each byte becomes one char.
     */
    private static String leLinha(InputStream in) throws IOException {
        StringBuilder linha = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Proxy fechou a conexao");
            }
            if (c != '\r') {
                linha.append((char) c);
            }
        }
        return linha.toString();
    }

    private SSLContext criaSSLContext() throws IOException {
        try {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(fileCacerts)) {
                trustStore.load(in, null);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // The key manager is the inner class below, and the null random source leaves the
            // default in place.
            context.init(new KeyManager[]{new ChaveCliente()}, tmf.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            // An IOException passes through unchanged and any other exception is wrapped, so
            // createSocket only has to declare IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // Apresenta sempre o certificado e a chave privada do cliente
    private class ChaveCliente implements X509KeyManager {

        /**
         * The same alias is chosen whatever the key type or issuers, and the lookups below ignore
         * the alias argument.
         */
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return "cliente";
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{certificate};
        }

        public PrivateKey getPrivateKey(String alias) {
            return privateKey;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{"cliente"};
        }

        /**
         * The server-side methods return null.
         */
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
