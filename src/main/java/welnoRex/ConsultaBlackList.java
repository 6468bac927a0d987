/*
 * Loads the client certificate and registers a TLS protocol that presents it. It then sends an
 * HTTP GET carrying the client id to an address read from the config folder and maps the reply to
 * "OK", "NOK" or "ERRO_CON". The instance setters and the static setDadosProxy all write shared
 * static fields that ConsultaLista reads, so they must be called first.
 */
package welnoRex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Asks the vendor's blacklist service whether the company id is blocked. The service address is
 * the first line of the file BlackListURL.txt in the config folder. Returns "OK", "NOK" (refused)
 * or "ERRO_CON" (service not reached or no address set).
 */
public class ConsultaBlackList {

    private static int SSL_PORT = 443;

    private static String pIdCliente;
    private static String cPastaConfig;
    private static String senhaDoCertificadoDoCliente;
    private static String caminhoDoCertificadoDoCliente;
    private static String cPastaGravaLog;
    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;

    public static void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    /**
     * An instance setter that writes a static field, so every instance shares the value.
     */
    public void setaIdCliente(String idCliente) {
        pIdCliente = idCliente;
    }

    public void setaDiretorio(String diretorio) {
        cPastaConfig = diretorio;
    }

    public void setSenhaCertificado(String senhaCertificado) {
        senhaDoCertificadoDoCliente = senhaCertificado;
    }

    public void setCaminhoCertificado(String caminhoCertificado) {
        caminhoDoCertificadoDoCliente = caminhoCertificado;
    }

    public void setPastaLog(String pastaLog) {
        cPastaGravaLog = pastaLog;
    }

    public static String ConsultaLista(String[] args) throws Exception {
        try {
            // Only the first line counts, trimmed. A missing or empty file throws and yields
            // "ERRO_CON".
            String urlAdress = Files.readAllLines(Paths.get(cPastaConfig, "BlackListURL.txt")).get(0).trim();

            KeyStore ks = KeyStore.getInstance("pkcs12");
            try (InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente)) {
                ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
            }
            // The first alias that holds a private key is used. If none does, the last alias
            // enumerated is kept.
            String alias = "";
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
            socketFactoryDinamico.setFileCacerts(cPastaConfig + "/NFeCacertsAll");
            // This comparison is null-safe, so a null UsaProxy simply means no proxy.
            if ("S".equals(UsaProxy)) {
                socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
            }
            // Replaces the JVM-wide https handler of commons-httpclient, so the GET below presents
            // this certificate.
            Protocol.registerProtocol("https", new Protocol("https", socketFactoryDinamico, ConsultaBlackList.SSL_PORT));

            GetMethod consulta = new GetMethod(urlAdress);
            // The id is the only query parameter, for example "?id=12345678000199".
            consulta.setQueryString(new NameValuePair[]{
                new NameValuePair("id", pIdCliente)});
            int status = new HttpClient().executeMethod(consulta);
            String resposta = consulta.getResponseBodyAsString().trim();
            // The body has already been read into resposta before the connection is released.
            consulta.releaseConnection();
            // Both conditions must hold. Status 200 with body "NOK", or status 500 with body "OK",
            // both give "NOK".
            if (status == 200 && "OK".equals(resposta)) {
                PrintLogManifest.GeraLog("BlackList - " + pIdCliente + " liberado");
                return "OK";
            }
            PrintLogManifest.GeraLog("BlackList - " + pIdCliente + " recusado: " + status + " " + resposta);
            return "NOK";
        } catch (Exception e) {
            PrintLogManifest.GeraLog("BlackList - servico nao acessado: " + e);
            return "ERRO_CON";
        }
    }
}
