// Stand-in, for tests and examples on this machine only: it stands for the SEFAZ web services
// (NF-e and CT-e distribution, NF-e and CT-e event reception) and the vendor's blacklist service.
// The loader reaches it as its HTTPS proxy: it answers CONNECT, then serves TLS itself with the
// server key store, asks for the client certificate and answers each SOAP request from the
// documents folder (<docs>/nfe and <docs>/cte) and from the event's XML signature. It answers as
// the homologation environment: a request whose tpAmb is not 2 gets 252.
// Start: java stubs/SefazStub.java <port> <docs folder> <server key store (PKCS#12)> <store password>
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;
import javax.xml.crypto.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class SefazStub {
    static Path docs;
    static SSLContext tls;
    static final String AMBIENTE = "Rejeicao: Ambiente informado diverge do Ambiente de recebimento";

    public static void main(String[] args) throws Exception {
        docs = Paths.get(args[1]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            ks.load(in, args[3].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[3].toCharArray());
        // Every client certificate is accepted: the stand-in only checks that one is presented.
        X509TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), new TrustManager[]{anyClient}, null);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("SefazStub listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket plain) {
        try (plain) {
            InputStream in = plain.getInputStream();
            String connect = line(in);
            while (!line(in).isEmpty()) { }
            if (!connect.startsWith("CONNECT ")) {
                plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            String target = connect.split(" ")[1];
            // Whatever host the CONNECT names, the same server key store answers for it, and every
            // proxy credential is accepted. A real proxy would open a tunnel to the named SEFAZ
            // host, which presents its own certificate.
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(plain, target.split(":")[0], plain.getPort(), true);
            s.setUseClientMode(false);
            s.setNeedClientAuth(true);
            in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request;
            while (!(request = line(in)).isEmpty()) {
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = line(in)).isEmpty(); ) {
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
                }
                byte[] body = body(in, headers);
                String type = "application/soap+xml; charset=utf-8";
                String answer;
                if (request.startsWith("GET ")) {
                    answer = "NOK"; // the vendor's blacklist: its stand-in always refuses
                    type = "text/plain";
                } else {
                    answer = soap(body);
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes());
                out.write(bytes);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("SefazStub: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if (!"chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
            b.write(in.readNBytes(n));
        }
        while (!line(in).isEmpty()) { }
        return b.toByteArray();
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(in);
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagNameNS("*", tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    // Answers one SOAP 1.2 request inside the result element of the operation that was called.
    static String soap(byte[] request) throws Exception {
        Element body = (Element) parse(new ByteArrayInputStream(request)).getElementsByTagNameNS("*", "Body").item(0);
        Element op = (Element) body.getElementsByTagNameNS("*", "*").item(0);
        String ns = op.getNamespaceURI(), name = op.getLocalName(), result;
        String inner;
        // The operation is chosen only from the local name of the first element in the SOAP body.
        // The URL path and the SOAP action are ignored, and any request that is not a distribution
        // query is handled as an event. The real services each sit on their own endpoint.
        if (name.endsWith("DistDFeInteresse")) {
            inner = distribuicao((Element) body.getElementsByTagNameNS("*", "distDFeInt").item(0));
            result = "<" + name + "Response xmlns=\"" + ns + "\"><" + name + "Result>" + inner + "</" + name + "Result></" + name + "Response>";
        } else {
            inner = evento(body);
            String res = ns.contains("/cte/") ? "cteRecepcaoEventoResult" : "nfeRecepcaoEventoNFResult";
            result = "<" + res + " xmlns=\"" + ns + "\">" + inner + "</" + res + ">";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + result + "</soap:Body></soap:Envelope>";
    }

    static String distribuicao(Element req) throws Exception {
        String ns = req.getNamespaceURI();
        boolean nfe = ns.endsWith("/nfe");
        File[] files = docs.resolve(nfe ? "nfe" : "cte").toFile().listFiles((d, n) -> n.endsWith(".xml"));
        Arrays.sort(files);
        List<Integer> found = new ArrayList<>();
        String ult = text(req, "ultNSU"), nsu = text(req, "NSU"), chave = text(req, "chNFe");
        for (int i = 0; i < files.length; i++) {
            Element doc = parse(new FileInputStream(files[i])).getDocumentElement();
            // A document's NSU is its position plus one in the sorted file list, so adding or
            // renaming a file in the folder renumbers the documents after it. A key query matches
            // only a chNFe element inside the document.
            if ((ult != null && i + 1 > Long.parseLong(ult) && found.size() < 50)
                    || (nsu != null && i + 1 == Long.parseLong(nsu))
                    || (chave != null && chave.equals(text(doc, "chNFe")))) {
                found.add(i);
            }
        }
        StringBuilder r = new StringBuilder("<retDistDFeInt xmlns=\"" + ns + "\" versao=\"" + req.getAttribute("versao") + "\">")
                .append("<tpAmb>").append(text(req, "tpAmb")).append("</tpAmb><verAplic>STUB</verAplic>");
        if (!"2".equals(text(req, "tpAmb"))) {
            found.clear();
            r.append("<cStat>252</cStat><xMotivo>" + AMBIENTE + "</xMotivo>");
        } else if (found.isEmpty()) {
            r.append("<cStat>137</cStat><xMotivo>Nenhum documento localizado</xMotivo>");
        } else {
            r.append("<cStat>138</cStat><xMotivo>Documento localizado</xMotivo>");
        }
        r.append("<dhResp>").append(OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)).append("</dhResp>");
        String last = found.isEmpty() ? (ult != null ? ult : "0") : String.valueOf(found.get(found.size() - 1) + 1);
        r.append("<ultNSU>").append(String.format("%015d", Long.parseLong(last))).append("</ultNSU>")
                .append("<maxNSU>").append(String.format("%015d", files.length)).append("</maxNSU>");
        if (!found.isEmpty()) {
            r.append("<loteDistDFeInt>");
            for (int i : found) {
                byte[] xml = Files.readAllBytes(files[i].toPath());
                Element root = parse(new ByteArrayInputStream(xml)).getDocumentElement();
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
                    z.write(xml);
                }
                r.append("<docZip NSU=\"").append(String.format("%015d", i + 1)).append("\" schema=\"")
                        .append(root.getLocalName()).append("_v").append(root.getAttribute("versao")).append(".xsd\">")
                        .append(Base64.getEncoder().encodeToString(gz.toByteArray())).append("</docZip>");
            }
            r.append("</loteDistDFeInt>");
        }
        return r.append("</retDistDFeInt>").toString();
    }

    // Verifies the signature over infEvento with the certificate of its KeyInfo: 135 when valid, 297 when not.
    static String evento(Element dados) throws Exception {
        // The event is verified as a document of its own, as the service receives it, out of the SOAP envelope.
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element body = (Element) d.appendChild(d.importNode(dados.getElementsByTagNameNS("*", "*").item(1), true));
        Element inf = (Element) body.getElementsByTagNameNS("*", "infEvento").item(0);
        boolean cte = inf.getNamespaceURI().endsWith("/cte");
        String id = inf.getAttribute("Id");
        inf.setIdAttribute("Id", true);
        boolean valido = false;
        NodeList sigs = body.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (sigs.getLength() > 0) {
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
                    for (Object o : ki.getContent()) {
                        if (o instanceof X509Data) {
                            for (Object x : ((X509Data) o).getContent()) {
                                if (x instanceof X509Certificate) return () -> ((X509Certificate) x).getPublicKey();
                            }
                        }
                    }
                    throw new KeySelectorException("no X509 certificate in KeyInfo");
                }
            }, sigs.item(0));
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the layouts require SHA-1
            try {
                XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
                Reference ref = (Reference) sig.getSignedInfo().getReferences().get(0);
                // Only the digest and the signature are checked, against the key of the
                // certificate embedded in KeyInfo. The certificate's chain, validity dates and
                // owner go unchecked, and so does the event's cOrgao, all of which the real
                // service checks before answering 135.
                valido = ref.getURI().equals("#" + id) && sig.validate(ctx);
            } catch (Exception e) {
                System.out.println("SefazStub: signature: " + e);
            }
        }
        String doc = cte ? "CTe" : "NFe", chave = text(inf, "ch" + doc), tp = text(inf, "tpEvento");
        String ns = cte ? "http://www.portalfiscal.inf.br/cte" : "http://www.portalfiscal.inf.br/nfe";
        boolean homologacao = "2".equals(text(inf, "tpAmb"));
        valido = valido && homologacao;
        String r = "<infEvento><tpAmb>" + text(inf, "tpAmb") + "</tpAmb><verAplic>STUB</verAplic><cOrgao>" + text(inf, "cOrgao") + "</cOrgao>"
                + (!homologacao ? "<cStat>252</cStat><xMotivo>" + AMBIENTE + "</xMotivo>" : valido ? "<cStat>135</cStat><xMotivo>Evento registrado e vinculado a " + doc + "</xMotivo>"
                        : "<cStat>297</cStat><xMotivo>Rejeicao: Assinatura difere do calculado</xMotivo>")
                + "<ch" + doc + ">" + chave + "</ch" + doc + "><tpEvento>" + tp + "</tpEvento><nSeqEvento>" + text(inf, "nSeqEvento") + "</nSeqEvento>"
                + "<dhRegEvento>" + OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "</dhRegEvento>"
                + (valido ? "<nProt>" + String.format("%015d", Math.abs((chave + tp + System.nanoTime()).hashCode())) + "</nProt>" : "")
                + "</infEvento>";
        if (cte) {
            return "<retEventoCTe versao=\"3.00\" xmlns=\"" + ns + "\">" + r + "</retEventoCTe>";
        }
        return "<retEnvEvento versao=\"1.00\" xmlns=\"" + ns + "\"><idLote>" + text(body, "idLote") + "</idLote><tpAmb>" + text(inf, "tpAmb")
                + "</tpAmb><verAplic>STUB</verAplic><cOrgao>91</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>"
                + "<retEvento versao=\"1.00\">" + r + "</retEvento></retEnvEvento>";
    }
}
