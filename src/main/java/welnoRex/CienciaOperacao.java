/*
 * Builds one envEvento XML for a recipient event on an NF-e key and writes it to cArqvXML.
 * AssinarXMLCTe then signs it into cArqvXMLAssinado, and the signed file is read back and sent
 * through the generated NFeRecepcaoEvento4 stub. Every input is a static field, so all setters,
 * setDadosProxy included, must run before CienciaDocumentos. The https protocol registered along
 * the way is global, so it also governs later commons-httpclient https calls. Any failure is
 * logged and becomes the result "Error".
 */
package welnoRex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;

import br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.NFeRecepcaoEvento4Stub;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Sends an NF-e recipient manifestation event (210200, 210210, 210220 or 210240) for one NF-e,
 * signed with the client certificate, to the national event service. All inputs are static
 * fields set beforehand.
 */
public class CienciaOperacao {

    /**
     * Port given to the https protocol registered in CienciaDocumentos.
     */
    private static int SSL_PORT = 443;
    /**
     * Holds the last successful response. Every failure path returns "Error" before reaching the
     * final return, so a leftover value is never returned for a failed call.
     */
    private static String ResultList = null;

    private static String pIdCliente;
    private static String cPastaConfig;
    private static String cPastaSalvaLog;
    private static String senhaDoCertificadoDoCliente;
    private static String caminhoDoCertificadoDoCliente;
    private static String cChaveDocumento;
    private static String UFIBGE;
    private static Integer indTipoAmbiente;
    private static Integer intTipoEvento;
    private static String cArqvXML;
    private static String cArqvXMLAssinado;

    /**
     * Reused to clear the unsigned path and the signed output path before each is written.
     */
    static File f = null;

    /**
     * Only "S" enables the proxy. UsaProxy must be set before the call: a null value makes the
     * equals call in CienciaDocumentos throw, which ends in the logged "Error".
     */
    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;
    /**
     * Sent as xJust only when the event code is 210240.
     */
    private static String cJustifNOper = null;

    public static void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    public static void setSIdCliente(String idCliente) {
        pIdCliente = idCliente;
    }

    public static void setPastaConfig(String pastaConfig) {
        cPastaConfig = pastaConfig;
    }

    public static void setPastaLog(String pastaLog) {
        cPastaSalvaLog = pastaLog;
    }

    public static void setSenhaCertificado(String senhaCertificado) {
        senhaDoCertificadoDoCliente = senhaCertificado;
    }

    public static void setCaminhoCertificado(String caminhoCertificado) {
        caminhoDoCertificadoDoCliente = caminhoCertificado;
    }

    public static void setChaveDocumento(String chaveDocumento) {
        cChaveDocumento = chaveDocumento;
    }

    public static void setArqXML(String arqXML) {
        cArqvXML = arqXML;
    }

    public static void setArqXMLAss(String arqXMLAss) {
        cArqvXMLAssinado = arqXMLAss;
    }

    public static void setUFIBGE(String ufIBGE) {
        UFIBGE = ufIBGE;
    }

    public static void setAmbiente(Integer ambiente) {
        indTipoAmbiente = ambiente;
    }

    public static void setEvento(Integer evento) {
        intTipoEvento = evento;
    }

    public static void setJustif(String justificativa) {
        cJustifNOper = justificativa;
    }

    /**
     * Returns the service response XML as text, or "Error" after a logged failure. args is not read.
     */
    public static String CienciaDocumentos(String[] args) throws IOException {
        try {

            // The endpoint is fixed and does not change with indTipoAmbiente, which only selects
            // the tpAmb value.
            URL url = new URL("https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx");

            // Trust store of server certificates handed to SocketFactoryDinamico.
            String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsAll";

            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            char[] senha = senhaDoCertificadoDoCliente.toCharArray();

            KeyStore ks = KeyStore.getInstance("pkcs12");
            try {
                // A wrong password or an unreadable file makes load throw IOException. It is
                // caught here so that a specific message is logged.
                ks.load(entrada, senha);
            } catch (IOException e) {
                PrintLogManifest.GeraLog("Ciência Operação - Senha do Certificado Digital esta incorreta ou Certificado inválido.");
                return "Error";
            }

            //pegando o certificado (cert) e a sua chave privada (pvk) do .pfx 
            String alias = "";
            // The first alias that has a private key is used. Without one, the certificate or key
            // below is unusable and the call ends in the outer catch.
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }

            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            //testando se o certificado é valido
            try {
                // Only expiry gets its own message. A certificate that is not yet valid throws
                // another exception, which the outer catch logs.
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                PrintLogManifest.GeraLog("Ciência Operação - Certificado Expirado!");
                return "Error";
            }

            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
            socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
            if (UsaProxy.equals("S")) {
                socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
            }
            Protocol protocol = new Protocol("https", socketFactoryDinamico, CienciaOperacao.SSL_PORT);
            // Registration replaces the https handler for all of commons-httpclient in this JVM.
            // This client certificate therefore stays in use until another class registers its
            // own.
            Protocol.registerProtocol("https", protocol);

            // A client id shorter than three characters makes substring throw, and the call
            // returns "Error".
            String InicioId = pIdCliente.substring(0, 3);
            // Codes 210200, 210210 and 210220 get their own text. Every other code, 210240
            // included, is described as "Operacao nao Realizada".
            String descEvento = intTipoEvento == 210200 ? "Confirmacao da Operacao"
                    : intTipoEvento == 210210 ? "Ciencia da Operacao"
                    : intTipoEvento == 210220 ? "Desconhecimento da Operacao" : "Operacao nao Realizada";

            StringBuilder xml = new StringBuilder();
            Date dateTime = new Date();

            // The Id attribute joins "ID", the event code, the key and "01"; for example, event
            // 210210 with key K gives "ID210210K01". AssinarXMLCTe references this Id when
            // signing. idLote and nSeqEvento are fixed at 1.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
                    .append("<idLote>1</idLote>")
                    .append("<evento versao=\"1.00\">")
                    .append("<infEvento Id=\"ID" + intTipoEvento + cChaveDocumento + "01\">")
                    .append("<cOrgao>91</cOrgao>");

            // indTipoAmbiente 1 sends tpAmb 2, and any other value sends 1. A null value throws on
            // unboxing and ends in "Error".
            if (indTipoAmbiente == 1) {
                xml.append("<tpAmb>2</tpAmb>");
            } else {
                xml.append("<tpAmb>1</tpAmb>");
            }

            // An id starting with "000" is sent as CPF without that prefix; for example,
            // "00012345678901" gives CPF 12345678901. Any other id is sent whole as CNPJ.
            if (InicioId.equals("000")) {
                xml.append("<CPF>" + pIdCliente.substring(3) + "</CPF>");
            } else {
                xml.append("<CNPJ>" + pIdCliente + "</CNPJ>");
            }

            xml.append("<chNFe>" + cChaveDocumento + "</chNFe>")
               .append("<dhEvento>" + DesacordoCTe.retornaDataNfe(dateTime) + "</dhEvento>")
               .append("<tpEvento>" + intTipoEvento + "</tpEvento>")
               .append("<nSeqEvento>1</nSeqEvento>")
               .append("<verEvento>1.00</verEvento>")
               .append("<detEvento versao=\"1.00\">")
               .append("<descEvento>" + descEvento + "</descEvento>");
            // Only event 210240 carries a justification.
            if (intTipoEvento == 210240) {
                xml.append("<xJust>" + DesacordoCTe.escapaXml(cJustifNOper) + "</xJust>");
            }
            xml.append("</detEvento>")
               .append("</infEvento>")
               .append("</evento>")
               .append("</envEvento>");

            // A directory at this path is left in place, and the write below then fails.
            f = new File(cArqvXML);
            if (f.exists()) {
                if (f.isFile()) {
                    f.delete();
                }
            }

            // Written as UTF-8 to match the declaration at the start of the text.
            OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cArqvXML), "UTF-8");
            bufferOut.write(xml.toString());
            bufferOut.close();

            /* chamada da classe que assina o documento xml */
            AssinarXMLCTe.setCaminhoXML(cArqvXML);
            AssinarXMLCTe.setPastaLog(cPastaSalvaLog);
            AssinarXMLCTe.setIdFeder(pIdCliente);
            AssinarXMLCTe.setChaveDoc(cChaveDocumento);

            // AssinarXMLCTe.main catches its own errors, so clearing the old signed file matters.
            // If signing fails, reading the signed path throws instead of sending a file left by
            // an earlier call.
            f = new File(cArqvXMLAssinado);
            if (f.exists()) {
                if (f.isFile()) {
                    f.delete();
                }
            }

            AssinarXMLCTe.setCaminhoXMLNovo(cArqvXMLAssinado);
            AssinarXMLCTe.setCertificado(caminhoDoCertificadoDoCliente);
            AssinarXMLCTe.setSenhaCertificado(senhaDoCertificadoDoCliente);

            // AssinarXMLCTe.main does not read args, so null is passed.
            AssinarXMLCTe.main(null);

            //Carrega o arquivo XML assinado e cria o OMElement
            OMElement ome = AXIOMUtil.stringToOM(new String(Files.readAllBytes(Paths.get(cArqvXMLAssinado)), "UTF-8"));

            // The signed envEvento element becomes the message payload as it is.
            NFeRecepcaoEvento4Stub.NfeDadosMsg dadosMsg = new NFeRecepcaoEvento4Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(ome);
            NFeRecepcaoEvento4Stub stub = new NFeRecepcaoEvento4Stub(url.toString());

            //Enviando o evento para a SEFAZ
            NFeRecepcaoEvento4Stub.NfeRecepcaoEventoNFResult result = stub.nfeRecepcaoEvento(dadosMsg);
            // The response element is turned back into XML text and kept in ResultList.
            ResultList = result.getExtraElement().toString();

        } catch (Exception e) {
            // Any other failure is logged and returns "Error". This includes a missing signed file
            // and a failed service call.
            PrintLogManifest.GeraLog("Ciência Operação - " + e);
            return "Error";
        }
        return ResultList;
    }
}
