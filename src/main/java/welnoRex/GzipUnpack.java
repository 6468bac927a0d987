/*
 * Decodes one Base64 GZIP document and writes the unpacked bytes to cArquivoGrava. It then reads
 * the access key from that file and moves it to its final name in cPastaGrava. State comes from
 * static fields that the setters fill before main. Failures are logged and return null instead of
 * a key.
 */
package welnoRex;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Unpacks one docZip of a distribution answer (Base64 of a GZIP stream), saves the document as
 * <PastaGrava>/<TipoDoc>_<Prefixo>_<key>.xml and returns its access key, or null when it fails.
 */
public class GzipUnpack {

    /**
     * Scratch path for the unpacked XML. main overwrites its content and moves the file away on
     * success.
     */
    private static String cArquivoGrava;
    private static String cPastaGrava;
    private static String cPrefixo;
    private static String cTipoDoc;
    private static String pIdCliente;
    private static String cPastaLog;
    private static String cTipoLog;

    public static void setArquivoGrava(String arquivoGrava) {
        cArquivoGrava = arquivoGrava;
    }

    public static void setPastaGrava(String pastaGrava) {
        cPastaGrava = pastaGrava;
    }

    public static void setPrefixo(String prefixo) {
        cPrefixo = prefixo;
    }

    public static void setTipoDoc(String tipoDoc) {
        cTipoDoc = tipoDoc;
    }

    public static void setSIdCliente(String idCliente) {
        pIdCliente = idCliente;
    }

    public static void setPastaLog(String pastaLog) {
        cPastaLog = pastaLog;
    }

    public static void setTipoLog(String tipoLog) {
        cTipoLog = tipoLog;
    }

    public static String main(String docZip) throws Exception {
        try {
            File arquivo = new File(cArquivoGrava);
            // decodeLines accepts Base64 split over several lines. The whole unpacked document is
            // held in memory before it is written.
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64Coder.decodeLines(docZip)))) {
                Files.write(arquivo.toPath(), gzip.readAllBytes());
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(arquivo);
            // Type "CFE" reads chCTe and any other type reads chNFe. Only the first match is used;
            // when there is none, item(0) is null, and the resulting exception is caught and gives
            // null.
            NodeList chave = doc.getElementsByTagName("CFE".equals(cTipoDoc) ? "chCTe" : "chNFe");
            String key = chave.item(0).getTextContent();
            // For example, type NFE, prefix 123 and key K give NFE_123_K.xml in cPastaGrava.
            File destino = new File(cPastaGrava, cTipoDoc + "_" + cPrefixo + "_" + key + ".xml");
            // A file already saved under that name is overwritten.
            Files.move(arquivo.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PrintLogManifest.GeraLog(("4".equals(cTipoLog) ? "Download " : "Documento ") + cTipoDoc + " NSU " + cPrefixo
                    + " - " + pIdCliente + " - gravado " + destino.getPath());
            return key;
        } catch (Exception e) {
            PrintLogManifest.GeraLog("Erro ao descompactar " + cTipoDoc + " NSU " + cPrefixo + " - " + e);
            return null;
        }
    }
}
