/*
 * Signs the first infEvento element of an XML file with the key and certificate from a PKCS#12
 * store, then writes the whole signed document to a second file. All inputs are static fields
 * filled by the setters, which must run before main; CienciaOperacao sets them and then reads the
 * output file. Each step (opening the store, choosing the key entry, parsing, building and
 * inserting the signature, serializing) runs inside one try. Any exception there is logged, so
 * main returns normally whether or not a signed file was written.
 */
package welnoRex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs the infEvento element of the event XML at CaminhoXML with the client certificate and
 * writes the signed document to CaminhoXMLNovo. A failure is logged and writes no signed file.
 */
public class AssinarXMLCTe {

    /**
     * The fields are static and shared by every caller, so one signing must finish before the
     * setters are called for the next. cIdFeder and cChaveDoc only label the log line written on
     * failure.
     */
    private static String cCaminhoXML;
    private static String cPastaLog;
    private static String cIdFeder;
    private static String cChaveDoc;
    private static String cCaminhoXMLNovo;
    private static String cCertificado;
    private static String cSenhaCertificado;

    public static void setCaminhoXML(String caminhoXML) {
        cCaminhoXML = caminhoXML;
    }

    public static void setPastaLog(String pastaLog) {
        cPastaLog = pastaLog;
    }

    public static void setIdFeder(String idFeder) {
        cIdFeder = idFeder;
    }

    public static void setChaveDoc(String chaveDoc) {
        cChaveDoc = chaveDoc;
    }

    public static void setCaminhoXMLNovo(String caminhoXMLNovo) {
        cCaminhoXMLNovo = caminhoXMLNovo;
    }

    public static void setCertificado(String caminhoCertificado) {
        cCertificado = caminhoCertificado;
    }

    public static void setSenhaCertificado(String senhaCertificado) {
        cSenhaCertificado = senhaCertificado;
    }

    public static void main(String[] args) throws Exception {
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try (InputStream entrada = new FileInputStream(cCertificado)) {
                ks.load(entrada, cSenhaCertificado.toCharArray());
            }
            // The first alias that holds a private key is used. If none does, alias ends as the
            // last alias enumerated, or "" for an empty store; the key lookup then gives no usable
            // key, so a later step fails and the failure is logged.
            String alias = "";
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, cSenhaCertificado.toCharArray());

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the wildcard-namespace lookup of infEvento below.
            // Input that carries a DOCTYPE makes parse throw.
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(cCaminhoXML);
            // Only the first infEvento in any namespace is signed. A file without one makes
            // item(0) null, and the next line throws.
            Element infEvento = (Element) doc.getElementsByTagNameNS("*", "infEvento").item(0);
            // Marking Id as an ID attribute lets the "#" URI of the reference resolve to this
            // element. The non-validating parse, with no DOCTYPE allowed, declares no ID
            // attributes of its own.
            infEvento.setIdAttribute("Id", true);

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The reference digests infEvento with SHA-1 after the enveloped-signature transform
            // and inclusive canonicalization. SignedInfo is canonicalized inclusively and signed
            // with RSA-SHA1, which requires an RSA private key.
            Reference ref = fac.newReference("#" + infEvento.getAttribute("Id"),
                    fac.newDigestMethod(DigestMethod.SHA1, null),
                    Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // KeyInfo carries only the signing certificate, not a chain.
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
            // A assinatura fica no pai de infEvento, logo depois dele
            DOMSignContext dsc = infEvento.getNextSibling() == null
                    ? new DOMSignContext(privateKey, infEvento.getParentNode())
                    : new DOMSignContext(privateKey, infEvento.getParentNode(), infEvento.getNextSibling());
            // sign computes the digest and the signature value, then inserts the Signature element
            // at the place chosen in dsc.
            fac.newXMLSignature(si, ki).sign(dsc);

            // The identity transform writes the signed tree in UTF-8. The output file is opened
            // only after signing succeeded, so failures in earlier steps create no file.
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            try (OutputStream out = new FileOutputStream(cCaminhoXMLNovo)) {
                trans.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (Exception e) {
            // Every failure ends here. It is logged with the document key and id and is not
            // rethrown to the caller.
            PrintLogManifest.GeraLog("Assinatura XML - Chave " + cChaveDoc + " - Id " + cIdFeder + " - " + e);
        }
    }
}
