/*
 * Sends a "service rendered in disagreement" event for one CT-e and returns the service's response
 * XML as text, or "Error" after logging. Every input lives in static fields filled by the static
 * setters, which must all run before DesacordoDoc. The method picks the event endpoint from
 * UFIBGE, loads and checks the PKCS#12 certificate, and registers an https socket factory. It then
 * builds the event XML, writes it to cArqvXML, and has AssinarXMLCTe sign it into
 * cArqvXMLAssinado. It reads that signed file back and posts it through the generated stub with a
 * header carrying the same state code. Any exception is logged through PrintLogManifest.GeraLog
 * and turned into "Error".
 */
package welnoRex;

import br.inf.portalfiscal.www.cte.wsdl.cterecepcaoevento.CteRecepcaoEventoStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class DesacordoCTe {

    private static int SSL_PORT = 443;
    /**
     * Response text from the last successful send; being static, it survives between calls.
     */
    private static String ResultList = null;

    private static String pIdCliente;
    private static String cPastaConfig;
    /**
     * Log folder handed on to the signer; this class writes its own messages through GeraLog
     * instead.
     */
    private static String cPastaSalvaLog;
    private static String senhaDoCertificadoDoCliente;
    private static String caminhoDoCertificadoDoCliente;
    private static String cChaveDocumento;
    private static String UFIBGE;
    private static Integer indTipoAmbiente;
    /**
     * Used three times in the event: in the Id attribute, in tpEvento, and nowhere else as a
     * number, so it is concatenated as written.
     */
    private static Integer intTipoEvento;
    /**
     * Path of the unsigned event file written here, then passed to the signer as its input.
     */
    private static String cArqvXML;
    /**
     * Path the signer is told to write to; it is read back and sent.
     */
    private static String cArqvXMLAssinado;

    static PrintLogManifest Log = new PrintLogManifest();
    /**
     * Shared File handle reused for both output paths; it is static, so concurrent calls would
     * share it.
     */
    static File f = null;

    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;
    private static Integer pCodOperacaoEvento = null;
    /**
     * Free text placed in xObs after escaping; a null value yields the text "null" inside the
     * element.
     */
    private static String cJustifNOper = null;

    /**
     * Proxy values are stored as given and used only when UtilizaProxy is exactly "S".
     */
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
    public static String DesacordoDoc(String[] args) throws IOException {
        // cOrgao is taken from UFIBGE, so cOrgao in the body and cUF in the header always carry
        // the same code.
        String cOrgao = null;
        try {

            String urlAdress = null;

            cOrgao = UFIBGE;

            // UFIBGE is the two-digit state code. A code matched by no branch leaves urlAdress
            // null, so new URL throws and the outer catch logs it and returns "Error".
            if (UFIBGE.equals("31")) {
                urlAdress = "https://cte.fazenda.mg.gov.br/cte/services/RecepcaoEvento";
            }
            if (UFIBGE.equals("35")) {
                urlAdress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteRecepcaoEvento.asmx";
            }
            if (UFIBGE.equals("43")) {
                urlAdress = "https://cte.svrs.rs.gov.br/ws/cterecepcaoevento/cterecepcaoevento.asmx";

            }
            if (UFIBGE.equals("50")) {
                urlAdress = "https://producao.cte.ms.gov.br/ws/CteRecepcaoEvento";

            }

            if (UFIBGE.equals("51")) {
                urlAdress = "https://cte.sefaz.mt.gov.br/ctews2/services/CteRecepcaoEvento?wsdl";
            }
            if (UFIBGE.equals("41")) {
                urlAdress = "https://cte.fazenda.pr.gov.br/cte/CteRecepcaoEvento?wsdl";
            }
            if (UFIBGE.equals("26") || UFIBGE.equals("14") || UFIBGE.equals("16")) {
                urlAdress = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteRecepcaoEvento.asmx";
            }
            if (UFIBGE.equals("27") || UFIBGE.equals("13") || UFIBGE.equals("29")
                    || UFIBGE.equals("23") || UFIBGE.equals("32") || UFIBGE.equals("52")
                    || UFIBGE.equals("21") || UFIBGE.equals("25") || UFIBGE.equals("22")
                    || UFIBGE.equals("33") || UFIBGE.equals("24") || UFIBGE.equals("11")
                    || UFIBGE.equals("42") || UFIBGE.equals("28") || UFIBGE.equals("17")
                    || UFIBGE.equals("12") || UFIBGE.equals("53") || UFIBGE.equals("15")) {
                urlAdress = "https://cte.svrs.rs.gov.br/ws/cterecepcaoevento/cterecepcaoevento.asmx";
            }

            URL url = new URL(urlAdress);

            // Trust-store path for the socket factory, always NFeCacertsAll in the configured
            // folder.
            String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsAll";

            /* aqui teremos a chamada e a validação do certificado digital */
            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            char[] senha = senhaDoCertificadoDoCliente.toCharArray();

            // A bad password or file makes load throw IOException, which returns "Error" before
            // anything is written or sent.
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try {
                ks.load(entrada, senha);
            } catch (IOException e) {
                PrintLogManifest.GeraLog("Desacordo CT-e - Senha do Certificado Digital esta incorreta ou Certificado inválido.");
                return "Error";
            }

            //pegando o certificado (cert) e a sua chave privada (pvk) do .pfx 
            String alias = "";
            // Takes the first alias holding a private key; with none, alias ends as the last
            // listed alias, or "" if the store is empty.
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }

            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            // The private key is opened with the store password.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            //testando se o certificado é valido
            try {
                // Only an expired certificate is handled here; a not-yet-valid one reaches the
                // outer catch and also returns "Error".
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                PrintLogManifest.GeraLog("Desacordo CT-e - Certificado Expirado!");
                return "Error";
            }

            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
            socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
            if (UsaProxy.equals("S")) {
                socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
            }
            PrintLogManifest.GeraLog("Fim verificações");

            Protocol protocol = new Protocol("https", socketFactoryDinamico, DesacordoCTe.SSL_PORT);
            // Replaces the https handler for all of commons-httpclient in this JVM; it must come
            // before the stub is used, and it stays in effect for later https calls.
            Protocol.registerProtocol("https", protocol);

            // A leading "000" marks a CPF, sent without those three characters; any other id is
            // sent whole as CNPJ. An id under three characters throws and ends in "Error".
            String InicioId = pIdCliente.substring(0, 3);

            StringBuilder xml = new StringBuilder();
            Date dateTime = new Date();

            // The Id attribute joins "ID", the event type, the document key and a fixed "01"; for
            // type T and key K it reads "IDTK01". The trailing "01" matches the fixed nSeqEvento
            // of 1 below.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                    .append("<eventoCTe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">")
                    .append("<infEvento Id=\"ID" + intTipoEvento + cChaveDocumento + "01\">")
                    .append("<cOrgao>"+cOrgao+"</cOrgao>");
                    
            // An ambiente of 1 writes tpAmb 2; every other value writes 1.
            if (indTipoAmbiente == 1) {
                xml.append("<tpAmb>2</tpAmb>");
            } else {
                xml.append("<tpAmb>1</tpAmb>");
            }

            if (InicioId.equals("000")) {
                xml.append("<CPF>" + pIdCliente.substring(3) + "</CPF>");
            } else {
                xml.append("<CNPJ>" + pIdCliente + "</CNPJ>");
            }

            // The timestamp is taken once above and formatted by retornaDataNfe. Only the
            // justification is escaped; the key and ids are inserted as given.
            xml.append("<chCTe>" + cChaveDocumento + "</chCTe>")
               .append("<dhEvento>" + retornaDataNfe(dateTime) + "</dhEvento>")
               .append("<tpEvento>" + intTipoEvento + "</tpEvento>")
               .append("<nSeqEvento>1</nSeqEvento>")
               .append("<detEvento versaoEvento=\"3.00\">")
                    .append("<evPrestDesacordo>")
                    .append("<descEvento>Prestação do Serviço em Desacordo</descEvento>")
                    .append("<indDesacordoOper>1</indDesacordoOper>")
                    .append("<xObs>" + escapaXml(cJustifNOper) + "</xObs>");

            xml.append("</evPrestDesacordo>")
               .append("</detEvento>")
               .append("</infEvento>")
               .append("</eventoCTe>");

            /* vamos gerar o xml e assinar o mesmo */
            f = new File(cArqvXML);
            // The unsigned file is removed before writing. FileOutputStream would truncate it
            // anyway, so only a directory at this path is left untouched.
            if (f.exists()) {
                if (f.isFile()) {
                    f.delete();
                }
            }

            // Preparando o XML a ser enviado para o ser validado  
            // Written as UTF-8 to match the declaration in the XML header.
            OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cArqvXML), "UTF-8");
            bufferOut.write(xml.toString());
            bufferOut.close();

            /* chamada da classe que assina o documento xml */
            AssinarXMLCTe.setCaminhoXML(cArqvXML);
            AssinarXMLCTe.setPastaLog(cPastaSalvaLog);
            AssinarXMLCTe.setIdFeder(pIdCliente);
            AssinarXMLCTe.setChaveDoc(cChaveDocumento);

            // Preparando o XML Assinado a ser enviado para o ser validado  
            f = new File(cArqvXMLAssinado);
            // An old signed file is removed so that, if signing writes nothing, lerXML fails with
            // "Error" instead of resending a previous event.
            if (f.exists()) {
                if (f.isFile()) {
                    f.delete();
                }
            }

            AssinarXMLCTe.setCaminhoXMLNovo(cArqvXMLAssinado);
            AssinarXMLCTe.setCertificado(caminhoDoCertificadoDoCliente);
            AssinarXMLCTe.setSenhaCertificado(senhaDoCertificadoDoCliente);
            
            // Runs the signer in this thread; the code reads cArqvXMLAssinado right after, so the
            // signed file is expected to exist once main returns.
            AssinarXMLCTe.main(null);
            
            try {

                //Carrega o arquivo XML.
                String xmlEnvEvento = lerXML(cArqvXMLAssinado);

                //Cria OMElement a partir do XML assinado
                OMElement ome = AXIOMUtil.stringToOM(xmlEnvEvento);

                CteRecepcaoEventoStub.CteDadosMsg dadosMsg = new CteRecepcaoEventoStub.CteDadosMsg();
                dadosMsg.setExtraElement(ome);
                CteRecepcaoEventoStub.CteCabecMsg cteCabecMsg = new CteRecepcaoEventoStub.CteCabecMsg();
                // The header's state code and data version repeat UFIBGE and the 3.00 versions
                // used in the body.
                cteCabecMsg.setCUF(UFIBGE);
                cteCabecMsg.setVersaoDados("3.00");
                CteRecepcaoEventoStub.CteCabecMsgE cteCabecMsgE = new CteRecepcaoEventoStub.CteCabecMsgE();
                cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

                //Instanciando o CteRecepcaoEventoStub com a URL
                CteRecepcaoEventoStub stub = new CteRecepcaoEventoStub(url.toString());

                //Enviando o evento para a SEFAZ
                CteRecepcaoEventoStub.CteRecepcaoEventoResult result = stub.cteRecepcaoEvento(dadosMsg, cteCabecMsgE);

                // The response element is serialized back to XML text; a missing element throws
                // and ends in "Error".
                ResultList = result.getExtraElement().toString();

            } catch (Exception e) {
                PrintLogManifest.GeraLog(e.toString());
                return "Error";
            }

        } catch (Exception e) {
            PrintLogManifest.GeraLog(e.toString());
            return "Error";
        }
        // Reached only when both try blocks complete, so ResultList here is the response from this
        // call.
        return ResultList;
    }

    // escapa os caracteres especiais do XML em texto informado pelo usuario
    static String escapaXml(String texto) {
        if (texto == null) {
            return null;
        }
        // "&" is replaced first, so the entities added afterwards are not escaped again: "a<b"
        // becomes "a&lt;b", not "a&amp;lt;b". Null input returns null.
        return texto.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Builds an XML date-time from the given Date in the JVM's default time zone, so the text
     * carries that zone's offset.
     */
    public static String retornaDataNfe(Date dataASerFormatada) throws IOException, Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(dataASerFormatada);
        XMLGregorianCalendar xmlCalendar = null;
        try {
            xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(
                    calendar);

            // Integer.MIN_VALUE is the XMLGregorianCalendar "undefined" marker, so toString prints
            // seconds and offset with no fractional part.
            xmlCalendar.setMillisecond(Integer.MIN_VALUE);
            return xmlCalendar.toString();
        } catch (DatatypeConfigurationException ex) {
            PrintLogManifest.GeraLog("Ciência Operação - Erro na funçao Formata Data");
            // A factory configuration failure is logged and null is returned, so the caller
            // inserts the text "null" as dhEvento.
            return null;
        }
    }

    /**
     * Reads the file as UTF-8, matching how DesacordoDoc writes it, and appends lines without
     * separators, so line breaks in the signed file are dropped before parsing.
     */
    private static String lerXML(String fileXML) throws IOException {
        String linha = "";
        StringBuilder xml = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML), "UTF-8"));

        while ((linha = in.readLine()) != null) {
            xml.append(linha);
        }
        in.close();

        return xml.toString();
    }

}
