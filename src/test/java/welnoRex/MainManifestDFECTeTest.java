package welnoRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the loader as its users do, each run in a JVM of its own, against the stand-in of stubs/.
 */
public class MainManifestDFECTeTest {

    static final String NFE1 = "35261211222333000181550010000012341000012345";
    static final String NFE2 = "35261244555666000172550010000056781000056789";
    static final String CTE1 = "35261277888999000163570010000001111000001119";
    static final String CTE2 = "43261266777888000154570010000002221000002228";
    static final String STUB = "target/stub";
    static Process stub;
    static String port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File out;
    File log;
    String senha = "MTIzNDU2";
    String certificado = STUB + "/cliente.pfx";
    String proxy = "S";
    String config = STUB + "/config";
    String uf = "35";

    @BeforeClass
    public static void iniciaStub() throws Exception {
        assertTrue(new ProcessBuilder("bash", "stubs/gera-certificados.sh", STUB).inheritIO().start().waitFor() == 0);
        try (ServerSocket s = new ServerSocket(0)) {
            port = String.valueOf(s.getLocalPort());
        }
        stub = new ProcessBuilder("java", "stubs/SefazStub.java", port, "stubs/docs", STUB + "/servidor.p12", "stubpass")
                .redirectErrorStream(true).start();
        BufferedReader saida = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        saida.readLine();
        new Thread(() -> saida.lines().count()).start();
    }

    @AfterClass
    public static void paraStub() {
        stub.destroy();
    }

    /** Runs main with the arguments 0, 4, 6, 16, 18 (and 19) of a job; returns the run's log. */
    String roda(String tipo, String arg4, String arg6, String chave, String doc, String... justif) throws Exception {
        out = tmp.newFolder();
        log = tmp.newFolder();
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                "welnoRex.MainManifestDFECTe", tipo, senha, certificado, out.getPath(), arg4, "ret01", arg6,
                "12345678000195", config, uf, "1", proxy, "localhost", port, "usuario", "c2VuaGE=",
                chave, log.getPath(), doc));
        cmd.addAll(Arrays.asList(justif));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(log, "saida.txt")).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String texto = ler(new File(log, "NFDestinadasDFE.log"));
        assertTrue(texto, texto.contains("Iniciando Processamento") && texto.trim().endsWith("Fim Processamento ***************"));
        return texto;
    }

    static String ler(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    void documento(String prefixo, String nsu, String chave, String amostra) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File("stubs/docs/" + amostra).toPath()),
                Files.readAllBytes(new File(out, prefixo + "_" + nsu + "_" + chave + ".xml").toPath()));
        assertTrue(ler(new File(out, "ret01.xml")).contains("<NomeArqSave>" + prefixo + "_" + nsu + "_" + chave + "</NomeArqSave>"));
    }

    @Test
    public void nfeDistribuicaoPorUltimoNSUComBlackListRecusada() throws Exception {
        String texto = roda("1", "0", "0", "N", "1");
        documento("DFE", "000000000000001", NFE1, "nfe/01.xml");
        documento("DFE", "000000000000002", NFE2, "nfe/02.xml");
        assertTrue(ler(new File(out, "ret01.xml")).contains("<cStat>138</cStat>"));
        assertFalse(new File(out, "Ret_ret01.xml").exists());
        assertTrue(texto.contains("informando o erro 9997"));
    }

    @Test
    public void nfeDownloadPorNSU() throws Exception {
        roda("4", "0", "2", "N", "1");
        documento("DFE", "000000000000002", NFE2, "nfe/02.xml");
        assertFalse(new File(out, "DFE_000000000000001_" + NFE1 + ".xml").exists());
    }

    @Test
    public void nfeDownloadPorChave() throws Exception {
        roda("1", "0", "0", NFE2, "1");
        documento("DFE", "000000000000002", NFE2, "nfe/02.xml");
        assertFalse(new File(out, "DFE_000000000000001_" + NFE1 + ".xml").exists());
    }

    @Test
    public void nfeEventoOperacaoNaoRealizada() throws Exception {
        String texto = roda("7", NFE1, "210240", "N", "1", "Devolvida & recusada");
        assertTrue(ler(new File(out, "ret01_cien.xml")).contains("<xJust>Devolvida &amp; recusada</xJust>"));
        assertTrue(ler(new File(out, "ret01_cien_ass.xml")).contains("<Reference URI=\"#ID210240" + NFE1 + "01\">"));
        String ret = ler(new File(out, "ret01_cien_ret.xml"));
        assertTrue(ret, ret.contains("<cStat>135</cStat>") && ret.contains("<chNFe>" + NFE1 + "</chNFe>"));
        assertTrue(texto.contains("ret01_cien_ret.xml gerado com sucesso!"));
    }

    @Test
    public void cteDesacordo() throws Exception {
        roda("8", "0", "610110", CTE1, "2", "Valor cobrado errado");
        assertTrue(ler(new File(out, "ret01_desacordo_ass.xml")).contains("<Reference URI=\"#ID610110" + CTE1 + "01\">"));
        String ret = ler(new File(out, "ret01_desacordo_ret.xml"));
        assertTrue(ret, ret.contains("<cStat>135</cStat>") && ret.contains("<chCTe>" + CTE1 + "</chCTe>"));
        uf = "15"; // Pará, served by the shared virtual authorizer
        roda("8", "0", "610110", CTE1, "2", "x");
        assertTrue(ler(new File(out, "ret01_desacordo_ret.xml")).contains("<cStat>135</cStat>"));
        uf = "99"; // no state: nothing is sent and no answer is written
        assertTrue(roda("8", "0", "610110", CTE1, "2", "x").contains("MalformedURLException"));
        assertFalse(new File(out, "ret01_desacordo_ret.xml").exists());
    }

    @Test
    public void cteDistribuicaoPorUltimoNSU() throws Exception {
        roda("1", "0", "0", "N", "2");
        documento("CFE", "000000000000001", CTE1, "cte/01.xml");
        documento("CFE", "000000000000002", CTE2, "cte/02.xml");
        assertTrue(ler(new File(out, "ret01.xml")).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><retCFE"));
    }

    @Test
    public void cteDownloadPorNSU() throws Exception {
        roda("4", "0", "2", "N", "2");
        documento("CFE", "000000000000002", CTE2, "cte/02.xml");
        assertFalse(new File(out, "CFE_000000000000001_" + CTE1 + ".xml").exists());
    }

    @Test
    public void senhaDoCertificadoIncorreta() throws Exception {
        senha = "ZXJyYWRh";
        assertTrue(roda("1", "0", "0", "N", "1").contains("Senha do Certificado Digital esta incorreta"));
        assertFalse(new File(out, "ret01.xml").exists());
    }

    @Test
    public void certificadoExpirado() throws Exception {
        certificado = STUB + "/expirado.pfx";
        assertTrue(roda("8", "0", "610110", CTE1, "2", "x").contains("Desacordo CT-e - Certificado Expirado!"));
        assertFalse(new File(out, "ret01_desacordo.xml").exists());
    }

    @Test
    public void tipoDeSolicitacaoNFeDesconhecido() throws Exception {
        assertTrue(roda("3", NFE1, "210210", "N", "1").contains("Erro no envio da Informação de Tipo de Transação"));
    }

    @Test
    public void respostaSemDocumentos137() throws Exception {
        String texto = roda("1", "0", "2", "N", "1");
        assertTrue(ler(new File(out, "ret01.xml")).contains("<cStat>137</cStat>"));
        assertTrue(texto.contains("137-Nenhum documento localizado"));
        assertFalse(new File(out, "Ret_ret01.xml").exists());
    }

    @Test
    public void assinaturaRejeitadaPeloServico() throws Exception {
        // lerXML joins the signed file's lines, so a line break in the observation breaks the digest.
        roda("8", "0", "610110", CTE1, "2", "linha um\nlinha dois");
        assertTrue(ler(new File(out, "ret01_desacordo_ret.xml")).contains("<cStat>297</cStat>"));
    }

    @Test
    public void eventoQueNaoSePodeAssinar() throws Exception {
        // A control character is no valid XML: signing fails, so nothing is sent.
        String texto = roda("8", "0", "610110", CTE1, "2", "obs\u0001");
        assertTrue(texto, texto.contains("Assinatura XML - Chave " + CTE1 + " - Id 12345678000195"));
        assertFalse(new File(out, "ret01_desacordo_ass.xml").exists());
        assertFalse(new File(out, "ret01_desacordo_ret.xml").exists());
    }

    @Test
    public void servidorForaDoTrustStore() throws Exception {
        KeyStore cliente = KeyStore.getInstance("pkcs12");
        cliente.load(new FileInputStream(certificado), "123456".toCharArray());
        KeyStore outro = KeyStore.getInstance("JKS");
        outro.load(null, null);
        outro.setCertificateEntry("outro", cliente.getCertificate(cliente.aliases().nextElement()));
        config = tmp.newFolder().getPath();
        outro.store(new FileOutputStream(config + "/NFeCacertsAll"), "changeit".toCharArray());
        String texto = roda("1", "0", "0", "N", "2");
        assertTrue(texto, texto.contains("PKIX path building failed"));
        assertFalse(new File(out, "ret01.xml").exists());
    }

    @Test
    public void servicoInacessivelSemProxy() throws Exception {
        proxy = "N";
        String texto = roda("1", "0", "0", "N", "2");
        assertTrue(texto.contains("informando o erro 9996"));
        assertTrue(texto.contains("AxisFault"));
        assertFalse(new File(out, "ret01.xml").exists());
    }
}
