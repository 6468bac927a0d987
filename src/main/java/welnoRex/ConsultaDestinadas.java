/*
 * Builds a distDFeInt request for the national NF-e distribution web service, sends it over a TLS
 * connection that authenticates with the client's certificate, and returns the service's answer as
 * XML text. All configuration sits in static fields filled by the setters and setDadosProxy, and
 * ConsultaDocumentos reads them, so a call uses whatever values any caller set last. The method
 * loads a PKCS#12 keystore, takes its key entry, checks the certificate's dates, registers an
 * "https" protocol backed by SocketFactoryDinamico, then builds the XML and calls
 * NFeDistribuicaoDFeStub. Exceptions are logged through Log and reported as the string "Error"
 * instead of being thrown.
 */
package welnoRex;

import br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Essa API retorna os documentos Fiscais da Empresa conforme CNPJ
 * do Federal ou CPF
 */
public class ConsultaDestinadas {

    /**
     * Default port given to the "https" protocol that ConsultaDocumentos registers.
     */
    private static int SSL_PORT = 443;
    /**
     * Static, so it holds the last successful answer across calls; ConsultaDocumentos assigns it
     * just before returning it.
     */
    private static String ResultList = null;

    private static String pIdCliente;
    private static String cPastaConfig;
    private static String senhaDoCertificadoDoCliente;
    private static String caminhoDoCertificadoDoCliente;
    private static String NumberUltNSU;
    private static String NumberNSUDownload;
    private static Integer TipoDownload;
    private static String UFIBGE;
    private static Integer indTipoAmbiente;
    /**
     * Single shared logger that receives the message of every failure ConsultaDocumentos reports.
     */
    static PrintLogManifest Log = new PrintLogManifest();
    /**
     * Stays null until setDadosProxy runs; ConsultaDocumentos calls equals on it, so without that
     * setter the call throws, is logged, and returns "Error".
     */
    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;
    private static String ChaveDownload = null;
    private static String cPastaGravaLog = null;
    private static String cTipoGravaLog = null;

    /**
     * Static, unlike the other setters; proxy data reaches the socket factory only when
     * UtilizaProxy is exactly "S".
     */
    public static void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    /**
     * These setters are instance methods, but they write static fields. Every instance therefore
     * shares one configuration, and all of it must be set before ConsultaDocumentos runs.
     */
    public void setSIdCliente(String idCliente) {
        pIdCliente = idCliente;
    }

    public void setPastaConfig(String pastaConfig) {
        cPastaConfig = pastaConfig;
    }

    public void setSenhaCertificado(String senhaCertificado) {
        senhaDoCertificadoDoCliente = senhaCertificado;
    }

    public void setCaminhoCertificado(String caminhoCertificado) {
        caminhoDoCertificadoDoCliente = caminhoCertificado;
    }

    public void setNSU(String nsu) {
        NumberUltNSU = nsu;
    }

    public void setNSUDownload(String nsuDownload) {
        NumberNSUDownload = nsuDownload;
    }

    public void setOperaDownload(Integer operaDownload) {
        TipoDownload = operaDownload;
    }

    public void setUFIBGE(String ufIBGE) {
        UFIBGE = ufIBGE;
    }

    public void setAmbiente(Integer ambiente) {
        indTipoAmbiente = ambiente;
    }

    public void setChaveD(String chaveDownload) {
        // "0" means no key was given; null makes ConsultaDocumentos fall back to an NSU request,
        // as does the value "N".
        if ("0".equals(chaveDownload)) {
            ChaveDownload = null;
        } else {
            ChaveDownload = chaveDownload;
        }
    }

    public void setPastaLog(String pastaLog) {
        cPastaGravaLog = pastaLog;
    }

    public void setTipoLog(String tipoLog) {
        cTipoGravaLog = tipoLog;
    }

    /**
     * Queries the national NF-e distribution service for documents of pIdCliente. Returns the
     * response XML as text, or "Error" after logging any failure. args is not read.
     */
    public static String ConsultaDocumentos(String[] args) throws IOException, Exception {

        try {
            String urlAdress = "https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
            URL url = new URL(urlAdress);

            // Trust store file in the config folder, handed to the socket factory to verify the
            // service's certificate.
            String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsAll";

            // A missing certificate file throws here, is caught by the outermost catch, and yields
            // "Error".
            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            char[] senha = senhaDoCertificadoDoCliente.toCharArray();

            KeyStore ks = KeyStore.getInstance("pkcs12");
            try {
                // A wrong password surfaces from load as an IOException, so it gets its own
                // message; other load failures reach the outer catch.
                ks.load(entrada, senha);
            } catch (IOException e) {
                Log.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
                return "Error";
            }

            //pegando o certificado (cert) e a sua chave privada (pvk) do .pfx 
            String alias = "";
            // Stops at the first alias that holds a key; if none does, alias ends as the last
            // alias listed, or "" for an empty store.
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }

            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            // The key is read with the same password as the keystore itself.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            //testando se o certificado é valido
            try {
                // Only expiry has its own message; a certificate not yet valid throws a different
                // exception that the outer catch logs generically.
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                Log.GeraLog(" Certificado Expirado!");
                return "Error";
            }

            try {

                SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
                socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
                if (UsaProxy.equals("S")) {
                    socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
                }
                Protocol protocol = new Protocol("https", socketFactoryDinamico, ConsultaDestinadas.SSL_PORT);
                // Replaces the process-wide "https" handler of commons-httpclient, so later https
                // calls in this JVM present this certificate until it is registered again.
                Protocol.registerProtocol("https", protocol);

            } catch (Exception e) {
                Log.GeraLog(e.toString());
                return "Error";
            }

            // indTipoAmbiente 1 yields <tpAmb>2</tpAmb>; any other value, such as 2, yields
            // <tpAmb>1</tpAmb>.
            String DadosNFe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\">"
                    + "<tpAmb>" + (indTipoAmbiente == 1 ? 2 : 1) + "</tpAmb><cUFAutor>"
                    + UFIBGE + "</cUFAutor>";
            // An id starting with "000" is sent as CPF without those three characters.
            String InicioId = pIdCliente.substring(0, 3);
            if (InicioId.equals("000")) {
                DadosNFe = DadosNFe + "<CPF>" + pIdCliente.substring(3) + "</CPF>";
            } else {
                DadosNFe = DadosNFe + "<CNPJ>" + pIdCliente + "</CNPJ>";
            }
            // Download by access key when one was given, else by NSU; query mode asks from the last NSU.
            if (TipoDownload == 1 && ChaveDownload != null && !"N".equals(ChaveDownload)) {
                DadosNFe = DadosNFe + "<consChNFe><chNFe>" + ChaveDownload + "</chNFe></consChNFe>";
            } else if (TipoDownload == 1) {
                DadosNFe = DadosNFe + "<consNSU><NSU>" + NumberNSUDownload + "</NSU></consNSU>";
            } else {
                DadosNFe = DadosNFe + "<distNSU><ultNSU>" + NumberUltNSU + "</ultNSU></distNSU>";
            }
            DadosNFe = DadosNFe + "</distDFeInt>";

            //Cria OMElement a partir do XML da NF-e
            OMElement omeNFe = AXIOMUtil.stringToOM(DadosNFe);
            try {

                // The parsed request travels as the extra element of nfeDadosMsg inside the
                // nfeDistDFeInteresse body.
                NFeDistribuicaoDFeStub.NfeDadosMsg_type0 dadosMsg = new NFeDistribuicaoDFeStub.NfeDadosMsg_type0();
                dadosMsg.setExtraElement(omeNFe);
                NFeDistribuicaoDFeStub.NfeDistDFeInteresse distDFeInteresse = new NFeDistribuicaoDFeStub.NfeDistDFeInteresse();
                distDFeInteresse.setNfeDadosMsg(dadosMsg);

                //Instanciando o NFeDistribuicaoDFeStub com a URL
                NFeDistribuicaoDFeStub stub = new NFeDistribuicaoDFeStub(url.toString());
                //Realizando a consulta na SEFAZ
                NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse result = stub.nfeDistDFeInteresse(distDFeInteresse);
                // The answer's extra element is serialized back to text; that string is the
                // method's only success result.
                ResultList = result.getNfeDistDFeInteresseResult().getExtraElement().toString();

            } catch (Exception e) {
                Log.GeraLog(e.toString());
                return "Error";
            }

            return ResultList;

        } catch (Exception e) {
            // Catches what the inner blocks do not: a missing certificate file, a certificate not
            // yet valid, an id shorter than three characters, or XML that stringToOM cannot parse.
            Log.GeraLog(e.toString());
            return "Error";
        }

    }

}
