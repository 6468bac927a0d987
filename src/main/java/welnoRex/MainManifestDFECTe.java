/*
 * Command-line loader that reads up to twenty positional arguments into static fields, decodes the
 * certificate and proxy passwords, runs a blacklist lookup and then dispatches to one operation:
 * NF-e distribution query or download, an NF-e recipient event, a CT-e disagreement event, or a
 * CT-e distribution query. Each collaborator is configured through setters from the same static
 * fields right before its single call, and the JVM-wide https proxy properties are set or cleared
 * just before each network call. For the two distribution paths, the raw response is handed to
 * readXmlFromStringArquivo or its CT-e twin, which unpack every docZip entry through GzipUnpack
 * and write a summary XML named after NomeArqRetorno. The log is opened before any other step and
 * closed at the end.
 */
package welnoRex;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainManifestDFECTe {

    /**
     * Shared logger for every method here; main opens it with IniciaLOG before anything else
     * writes to it and closes it with FinalizaLOG.
     */
    static PrintLogManifest Log = new PrintLogManifest();

    static File XmlParam = null;

    /**
     * Plain certificate password, filled by descriptoGrafaArquivo from CriptoSenhaCertif and
     * passed to every service class through setSenhaCertificado.
     */
    static String DeCriptoSenhaCertif = null;

    /**
     * Certificate path after descriptoGrafaArquivo strips control characters and "&#0;" from
     * CriptoCaminhoCert.
     */
    static String DeCriptoCaminhoCert = null;

    /**
     * Request type from args[0]. It also decides how args[4] and args[6] are read. 1 means
     * distribution query, 4 download by NSU, 8 CT-e disagreement, and 2, 5, 6 or 7 an NF-e event
     * when iTipoDoc is 1.
     */
    static Integer iTipoSolic = null;

    /**
     * Base64 text of the certificate password from args[1]; only the decoded copy in
     * DeCriptoSenhaCertif is passed to the services.
     */
    static String CriptoSenhaCertif = null;

    static String CriptoCaminhoCert = null;

    /**
     * Output folder from args[3]; every response, request and summary file of the run is written
     * directly under it.
     */
    static String cPastaSalva = null;

    /**
     * Read from args[4] only when iTipoSolic is 1; for any other type that same argument becomes
     * cChaveNFe.
     */
    static Integer iIndicNFe = null;

    /**
     * Base name for output files from args[5]; for "X" the run can produce Ret_X.xml, X.xml,
     * X_cien_ret.xml or X_desacordo_ret.xml.
     */
    static String NomeArqRetorno = null;

    /**
     * Last NSU already processed, taken from args[6] only when iTipoSolic is 1.
     */
    static String NumUltNSU = null;

    static String cNumCNPJ = null;

    static String cPastaArqConf = null;

    /**
     * Raw response text of the NF-e distribution, event or disagreement call, later parsed or
     * written to disk.
     */
    static String contRetorno = null;

    static String contRetornoCTe = null;

    static String cUFEstabelec = null;

    static Integer iAmbiente = null;

    static String cChaveNFe = null;

    static Integer iCodEvento = null;

    /**
     * Attributes of the current docZip entry; overwritten on every loop pass, so after parsing
     * they hold the last entry's values.
     */
    static String cAttribElemento = null;

    static String cAttribNSU = null;

    static String cAttribSchema = null;

    /**
     * Taken from args[6] only when iTipoSolic is 4; in the CT-e path a non-null value switches the
     * query to download mode.
     */
    static String NSUDownload = null;

    static String cTipoArqRetorno = null;

    /**
     * "S" turns on the proxy. It is read with equals directly, so at least twelve arguments must
     * be given or the run stops with a NullPointerException.
     */
    static String UsaProxy = null;
    static String ServerProxy = null;
    static String PortaProxy = null;
    static String UserProxy = null;
    static String CriptoSenhaProxy = null;
    static String DeCriptoSenhaProxy = null;
    /**
     * From args[16]. In the NF-e path, null or "N" (with iTipoSolic not 4) means a plain query; in
     * the CT-e disagreement path it is the document key.
     */
    static String pChaveDownload = null;
    static String cPastaLog = null;
    /**
     * "2" marks a query run and "4" a download run; it is passed to the services and GzipUnpack,
     * and readXmlFromStringArquivo checks it when logging status 137.
     */
    static String iTipoLog = null;
    static String DescrEvento = null;
    /**
     * From args[18]; 1 selects the NF-e branches, and any other value goes to type 8 disagreement
     * or the CT-e query.
     */
    static Integer iTipoDoc = null;
    static String BlackListRetorno = null;
    static Integer iCodOperacao = null;
    /**
     * Justification text from args[19], passed to the event and disagreement calls.
     */
    static String cJustificativa = null;

    /**
     * Whole run: parse arguments, open log, decode passwords, blacklist lookup, one operation
     * chosen by iTipoDoc and iTipoSolic, close log.
     */
    public static void main(String args[]) throws Exception {

// Configurações Iniciais do Loader Manifesto DFE
        for (int i = 0; i < args.length; i++) {
            if (i == 0) {
                iTipoSolic = Integer.parseInt(args[i]);
            }
            if (i == 1) {
                CriptoSenhaCertif = args[i];
            }
            if (i == 2) {
                CriptoCaminhoCert = args[i];
            }
            if (i == 3) {
                cPastaSalva = args[i];
            }
            if (i == 4) {
                // iTipoSolic was set on the pass for index 0, so unboxing it here cannot meet
                // null.
                if (iTipoSolic == 1) {
                    iIndicNFe = Integer.parseInt(args[i]);
                } else {
                    cChaveNFe = args[i];
                }
            }
            if (i == 5) {
                NomeArqRetorno = args[i];
            }
            if (i == 6) {
                if (iTipoSolic == 1) {
                    NumUltNSU = args[i];
                } else if (iTipoSolic == 4) {
                    NSUDownload = args[i];
                } else {
                    // Any type other than 1 and 4, including 8, needs args[6] to be a numeric
                    // event code or parsing fails.
                    iCodEvento = Integer.parseInt(args[i]);
                }
            }
            if (i == 7) {
                cNumCNPJ = args[i];
            }
            if (i == 8) {
                cPastaArqConf = args[i];
            }
            if (i == 9) {
                cUFEstabelec = args[i];
            }
            if (i == 10) {
                iAmbiente = Integer.parseInt(args[i]);
            }
            if (i == 11) {
                UsaProxy = args[i];
            }
            if (i == 12) {
                ServerProxy = args[i];
            }
            if (i == 13) {
                PortaProxy = args[i];
            }
            if (i == 14) {
                UserProxy = args[i];
            }
            if (i == 15) {
                CriptoSenhaProxy = args[i];
            }
            if (i == 16) {
                pChaveDownload = args[i];
            }
            if (i == 17) {
                cPastaLog = args[i];
            }
            if (i == 18) {
                iTipoDoc = Integer.parseInt(args[i]);
            }
            if (i == 19) {
                cJustificativa = args[i];
            }
        }
        // The log folder comes from args[17]; it is opened first because every later step can
        // write to it.
        Log.IniciaLOG(cPastaLog);
        // Decoding must run before the setters below, which read DeCriptoSenhaCertif and
        // DeCriptoSenhaProxy.
        descriptoGrafaArquivo(null);

        
         // Removes proxy settings left in the JVM properties so the branch below starts from a
         // known state.
         System.clearProperty("http.proxyHost");
	                System.clearProperty("http.proxyPort");
	                System.clearProperty("https.proxyUser");
	                System.clearProperty("https.proxyPassword");

        //Executa Consulta Blacklist
        ConsultaBlackList ConsultaBLDFE = new ConsultaBlackList();
        ConsultaBLDFE.setaIdCliente(cNumCNPJ);
        ConsultaBLDFE.setaDiretorio(cPastaArqConf);
        ConsultaBLDFE.setSenhaCertificado(DeCriptoSenhaCertif);
        ConsultaBLDFE.setCaminhoCertificado(CriptoCaminhoCert);
        ConsultaBLDFE.setPastaLog(cPastaLog);
        // System properties are JVM-wide, so the https proxy settings apply to every later
        // connection made in this process until changed again.
        if (UsaProxy.equals("S")) {
            System.setProperty("https.proxyHost", ServerProxy);
            System.setProperty("https.proxyPort", PortaProxy);
            System.setProperty("https.proxyUser", UserProxy);
            System.setProperty("https.proxyPassword", DeCriptoSenhaProxy);
            ConsultaBLDFE.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("https.proxyUser");
            System.clearProperty("https.proxyPassword");
        }
        ConsultaBLDFE.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);
        Log.GeraLog("Consultando BL");
        // The lookup result only chooses which log line is written below; the requested operation
        // runs whatever value comes back.
        BlackListRetorno = ConsultaBlackList.ConsultaLista(null);
        Log.GeraLog("Consultando BL - finalizado");

        if (BlackListRetorno == "NOK") {
            Log.GeraLog("Erro ao processar DFE - Entre em contato com o SUPORTE-Fornecedor Exemplo (suporte@fornecedor.example) informando o erro 9997 no processo DF-e");
        }
        if (BlackListRetorno == "ERRO_CON") {
            Log.GeraLog("Erro ao processar DFE - Entre em contato com o SUPORTE-Fornecedor Exemplo (suporte@fornecedor.example) informando o erro 9996 no processo Download de e-mails");
        }

        // iTipoDoc is unboxed here, so fewer than nineteen arguments ends the run with a
        // NullPointerException.
        if (iTipoDoc == 1) {
            if (iTipoSolic == 1 || iTipoSolic == 4) {
                //          ***** TESTES DISTRIBUICAO DO CNPJ *****
                ConsultaDestinadas ConsultaDocDestinado = new ConsultaDestinadas();

                ConsultaDocDestinado.setSIdCliente(cNumCNPJ);
                ConsultaDocDestinado.setPastaConfig(cPastaArqConf);
                ConsultaDocDestinado.setSenhaCertificado(DeCriptoSenhaCertif);
                ConsultaDocDestinado.setCaminhoCertificado(CriptoCaminhoCert);
                ConsultaDocDestinado.setNSU(NumUltNSU);
                ConsultaDocDestinado.setUFIBGE(cUFEstabelec);
                ConsultaDocDestinado.setAmbiente(iAmbiente);
                ConsultaDocDestinado.setNSUDownload(NSUDownload);
                ConsultaDocDestinado.setChaveD(pChaveDownload);
                ConsultaDocDestinado.setPastaLog(cPastaLog);

                // Proxy properties are set again right before the distribution call, matching the
                // values passed to setDadosProxy.
                if (UsaProxy.equals("S")) {
                    System.setProperty("https.proxyHost", ServerProxy);
                    System.setProperty("https.proxyPort", PortaProxy);
                    System.setProperty("https.proxyUser", UserProxy);
                    System.setProperty("https.proxyPassword", DeCriptoSenhaProxy);
                } else {
                    System.clearProperty("https.proxyHost");
                    System.clearProperty("https.proxyPort");
                    System.clearProperty("https.proxyUser");
                    System.clearProperty("https.proxyPassword");
                }
                ConsultaDestinadas.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);
                // Example: iTipoSolic 1 with pChaveDownload "N" logs a query, sets TipoLog "2" and
                // OperaDownload 0; iTipoSolic 4, or any other key text, takes the download branch
                // with "4" and 1.
                if (iTipoSolic != 4 && (pChaveDownload == null || "N".equals(pChaveDownload))) {
                    Log.GeraLog("                ***************** Consulta Documentos NF-e **********************");
                    Log.GeraLog("           *********************** CNPJ: " + cNumCNPJ + " ***********************");
                    Log.GeraLog("    ");
                    iTipoLog = "2";
                    DescrEvento = "Consulta Doc";
                    ConsultaDocDestinado.setTipoLog(iTipoLog);
                    ConsultaDocDestinado.setOperaDownload(0);
                } else {
                    Log.GeraLog("                ***************** Download Documentos NF-e **********************");
                    Log.GeraLog("           *********************** CNPJ: " + cNumCNPJ + " ***********************");
                    Log.GeraLog("    ");
                    Log.GeraLog("Tipo de Solicitação Download");
                    Log.GeraLog("Efetuando Download da Chave: " + pChaveDownload);
                    iTipoLog = "4";
                    DescrEvento = "Download Doc";
                    ConsultaDocDestinado.setTipoLog(iTipoLog);
                    ConsultaDocDestinado.setOperaDownload(1);
                }
                try {
                    // The service returns the raw XML response, or "Error" after its own failure,
                    // in which case the log is closed here and again at the end of main.
                    contRetorno = ConsultaDestinadas.ConsultaDocumentos(null);
                    if (contRetorno == "Error") {
                        Log.FinalizaLOG("");
                    } else {
                        try {
                            // The raw response is kept in Ret_<NomeArqRetorno>.xml only while it
                            // is parsed; it is deleted afterwards whatever
                            // readXmlFromStringArquivo returns, leaving the summary file.
                            FileWriter writer = new FileWriter(new File(cPastaSalva + "/Ret_" + NomeArqRetorno + ".xml"));
                            PrintWriter saida = new PrintWriter(writer);
                            saida.print(contRetorno);
                            saida.close();
                            writer.close();

                            File nomeArqRet = new File(cPastaSalva + "/Ret_" + NomeArqRetorno + ".xml");
                            // Parses the response, unpacks its documents and writes
                            // <NomeArqRetorno>.xml; returns "OK" or "NOK".
                            String RetFuncao = readXmlFromStringArquivo(contRetorno);
                            if ("OK".equals(RetFuncao)) {
                                if (nomeArqRet.exists()) {
                                    nomeArqRet.delete();
                                }
                            } else {
                                if (nomeArqRet.exists()) {
                                    nomeArqRet.delete();
                                }
                            }
                        } catch (Exception e) {
                            // Errors writing or parsing are logged and the run still reaches
                            // FinalizaLOG.
                            Log.GeraLog(e.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.GeraLog(e.toString());
                }
            } else if (iTipoSolic == 2 || iTipoSolic == 5 || iTipoSolic == 6 || iTipoSolic == 7) {
                //          ***** TESTES REALIZAN EVENTOS DFE *****
// Código Evento
//   210200 -  Confirmacao da Operacao
//   210210 -  Ciencia da operacao
//   210220 -  Desconhecimento da Operacao
//   210240 -  Operação não Realizada
                switch (iCodEvento) {
                    // A code not listed below logs no heading, but the event is still configured
                    // and sent with that code.
                    case 210200:
                        Log.GeraLog("                ***************** Confirmação da Operação NF-e **********************");
                        Log.GeraLog("Efetuando CONFIRMACAO DA OPERACAO - " + cChaveNFe);
                        break;
                    case 210210:
                        Log.GeraLog("                ***************** Ciência Operação NF-e **********************");
                        Log.GeraLog("Efetuando CIENCIA DA OPERACAO - " + cChaveNFe);
                        break;
                    case 210220:
                        Log.GeraLog("                ***************** Desconhecimento Operação NF-e **********************");
                        Log.GeraLog("Efetuando DESCONHECIMENTO DA OPERACAO - " + cChaveNFe);
                        break;
                    case 210240:
                        Log.GeraLog("                ***************** Operação não Realizada NF-e **********************");
                        Log.GeraLog("Efetuando OPERACAO NAO REALIZADA - " + cChaveNFe);
                        break;
                }
                // CienciaOperacao is configured through static setters, so every value must be set
                // before CienciaDocumentos is called.
                CienciaOperacao.setSIdCliente(cNumCNPJ);
                CienciaOperacao.setAmbiente(iAmbiente);
                CienciaOperacao.setPastaConfig(cPastaArqConf);
                CienciaOperacao.setPastaLog(cPastaLog);
                CienciaOperacao.setSenhaCertificado(DeCriptoSenhaCertif);
                CienciaOperacao.setCaminhoCertificado(CriptoCaminhoCert);
                CienciaOperacao.setChaveDocumento(cChaveNFe);
                CienciaOperacao.setUFIBGE(cUFEstabelec);
                CienciaOperacao.setEvento(iCodEvento);
                CienciaOperacao.setJustif(cJustificativa);
                // Request and signed request go to <NomeArqRetorno>_cien.xml and _cien_ass.xml;
                // the response goes to _cien_ret.xml.
                CienciaOperacao.setArqXML(cPastaSalva + "/" + NomeArqRetorno + "_cien.xml");
                CienciaOperacao.setArqXMLAss(cPastaSalva + "/" + NomeArqRetorno + "_cien_ass.xml");
                CienciaOperacao.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);
                try {
                    // Returns the response XML, or "Error" when the service reports failure.
                    contRetorno = CienciaOperacao.CienciaDocumentos(null);
                    if (contRetorno == "Error") {
                        Log.FinalizaLOG("");
                    } else {
                        try {
                            // UTF
                            OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cPastaSalva + "/" + NomeArqRetorno + "_cien_ret.xml"), "UTF-8");
                            // The response is written with an explicit UTF-8 encoding rather than
                            // the platform default.
                            bufferOut.write(contRetorno);
                            bufferOut.close();
                            Log.GeraLog("          Arquivo Retorno Ciência " + cPastaSalva + "/" + NomeArqRetorno + "_cien_ret.xml gerado com sucesso!");
                        } catch (Exception e) {
                            Log.GeraLog(e.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.GeraLog(e.toString());
                }
            } else {
                // Reached when iTipoDoc is 1 but iTipoSolic is none of 1, 2, 4, 5, 6 or 7; nothing
                // is sent.
                Log.GeraLog("Erro no envio da Informação de Tipo de Transação - Entre em contato com a Fornecedor Exemplo");
            }
        } else if (iTipoSolic == 8) {
            //          ***** ENVIA DESACORDO OPERACAO CT-E *****
            Log.GeraLog("                ***************** Desacordo Operação CT-e **********************");
            // Type 8 takes the CT-e key from pChaveDownload (args[16]), not from cChaveNFe.
            Log.GeraLog("Efetuando DESACORDO DA OPERACAO - " + pChaveDownload);
            DesacordoCTe.setSIdCliente(cNumCNPJ);
            DesacordoCTe.setAmbiente(iAmbiente);
            DesacordoCTe.setPastaConfig(cPastaArqConf);
            DesacordoCTe.setPastaLog(cPastaLog);
            DesacordoCTe.setSenhaCertificado(DeCriptoSenhaCertif);
            DesacordoCTe.setCaminhoCertificado(CriptoCaminhoCert);
            DesacordoCTe.setChaveDocumento(pChaveDownload);
            DesacordoCTe.setUFIBGE(cUFEstabelec);
            // iCodEvento here was parsed from args[6], since type 8 falls into the else of that
            // argument.
            DesacordoCTe.setEvento(iCodEvento);
            DesacordoCTe.setJustif(cJustificativa);
            // Request and signed request files are <NomeArqRetorno>_desacordo.xml and
            // _desacordo_ass.xml.
            DesacordoCTe.setArqXML(cPastaSalva + "/" + NomeArqRetorno + "_desacordo.xml");
            DesacordoCTe.setArqXMLAss(cPastaSalva + "/" + NomeArqRetorno + "_desacordo_ass.xml");
            if (UsaProxy.equals("S")) {
                System.setProperty("https.proxyHost", ServerProxy);
                System.setProperty("https.proxyPort", PortaProxy);
                System.setProperty("https.proxyUser", UserProxy);
                System.setProperty("https.proxyPassword", DeCriptoSenhaProxy);
            } else {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
                System.clearProperty("https.proxyUser");
                System.clearProperty("https.proxyPassword");
            }
            DesacordoCTe.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);    
            try {
                // Returns the response XML, or "Error", in which case the log is closed early.
                contRetorno = DesacordoCTe.DesacordoDoc(null);
                if (contRetorno == "Error") {
                    Log.FinalizaLOG("");
                } else {
                    try {
                        // UTF
                        OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cPastaSalva + "/" + NomeArqRetorno + "_desacordo_ret.xml"), "UTF-8");
                        // Response stored as <NomeArqRetorno>_desacordo_ret.xml in UTF-8.
                        bufferOut.write(contRetorno);
                        bufferOut.close();
                        Log.GeraLog("          Arquivo Retorno Desacordo " + cPastaSalva + "/" + NomeArqRetorno + "_desacordo_ret.xml gerado com sucesso!");
                    } catch (Exception e) {
                        Log.GeraLog(e.toString());
                    }
                }
            } catch (Exception e) {
                Log.GeraLog(e.toString());
            }
        } else {
            //          ***** TESTES DISTRIBUICAO CTE *****
            ConsultaDestinadasCTe ConsultaDocDestinadoCTe = new ConsultaDestinadasCTe();
            ConsultaDocDestinadoCTe.setSIdCliente(cNumCNPJ);
            ConsultaDocDestinadoCTe.setPastaConfig(cPastaArqConf);
            ConsultaDocDestinadoCTe.setSenhaCertificado(DeCriptoSenhaCertif);
            ConsultaDocDestinadoCTe.setCaminhoCertificado(CriptoCaminhoCert);
            ConsultaDocDestinadoCTe.setNSU(NumUltNSU);
            ConsultaDocDestinadoCTe.setUFIBGE(cUFEstabelec);
            ConsultaDocDestinadoCTe.setAmbiente(iAmbiente);
            ConsultaDocDestinadoCTe.setNSUDownload(NSUDownload);
            ConsultaDocDestinadoCTe.setChaveD(pChaveDownload);
            ConsultaDocDestinadoCTe.setPastaLog(cPastaLog);

            // NSUDownload is only filled for iTipoSolic 4, so any other type runs the CT-e query
            // in plain mode.
            if (NSUDownload == null) {
                ConsultaDocDestinadoCTe.setOperaDownload(0);
            } else {
                ConsultaDocDestinadoCTe.setOperaDownload(1);
            }

            if (UsaProxy.equals("S")) {
                System.setProperty("https.proxyHost", ServerProxy);
                System.setProperty("https.proxyPort", PortaProxy);
                System.setProperty("https.proxyUser", UserProxy);
                System.setProperty("https.proxyPassword", DeCriptoSenhaProxy);
            } else {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
                System.clearProperty("https.proxyUser");
                System.clearProperty("https.proxyPassword");
            }
            ConsultaDestinadasCTe.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);

            Log.GeraLog("                ***************** Consulta Documentos CT-e **********************");
            Log.GeraLog("           *********************** CNPJ: " + cNumCNPJ + " ***********************");
            Log.GeraLog("    ");
            try {
                // Same contract as the NF-e call: raw XML or "Error".
                contRetornoCTe = ConsultaDestinadasCTe.ConsultaDocumentosCTe(null);
                if (contRetornoCTe == "Error") {
                    Log.FinalizaLOG("");
                } else {
                    try {
                        // The prefix has no separator, so NomeArqRetorno "X" gives Ret_CteX.xml.
                        FileWriter writer = new FileWriter(new File(cPastaSalva + "/Ret_Cte" + NomeArqRetorno + ".xml"));
                        PrintWriter saida = new PrintWriter(writer);
                        saida.print(contRetornoCTe);
                        saida.close();
                        writer.close();

                        File nomeArqRet = new File(cPastaSalva + "/Ret_Cte" + NomeArqRetorno + ".xml");
                        // Writes the CT-e summary to <NomeArqRetorno>.xml, the same name the NF-e
                        // path uses.
                        String RetFuncao = readXmlFromStringArquivoCTe(contRetornoCTe);
                        if ("OK".equals(RetFuncao)) {
                            if (nomeArqRet.exists()) {
                                nomeArqRet.delete();
                            }
                        } else {
                            if (nomeArqRet.exists()) {
                                nomeArqRet.delete();
                            }
                        }
                    } catch (Exception e) {
                        Log.GeraLog(e.toString());
                    }
                }
            } catch (Exception e) {
                Log.GeraLog(e.toString());
            }
        }
        // Closes the log; after an "Error" response FinalizaLOG has already been called once.
        Log.FinalizaLOG("");
    }

    /**
     * The args parameter is not read. The certificate password is decoded with Base64Coder, while
     * the certificate path is only stripped, not decoded. For both, Unicode control characters and
     * the literal text "&#0;" are removed, e.g. "abc" followed by a NUL becomes "abc".
     * CriptoSenhaCertif, CriptoCaminhoCert and UsaProxy must be non-null.
     */
    public static void descriptoGrafaArquivo(String[] args) throws IOException {
        // Base64Coder.decodeString rejects text that is not valid Base64 with an exception, which
        // stops main before any network call.
        DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif);
        DeCriptoCaminhoCert = CriptoCaminhoCert;
        //Remove os dados binários para criar uma senha válida
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");
        // The proxy password is decoded only when the proxy is on; otherwise DeCriptoSenhaProxy
        // stays null and null is what reaches setDadosProxy.
        if (UsaProxy.equals("S")) {
            DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy);
            DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");
            DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");
        }
    }

    /**
     * Reads an NF-e distribution response: takes status, message, time and NSU range from
     * retDistDFeInt, unpacks each docZip on status 138, writes the summary file and returns "OK"
     * for 138 or 137, "NOK" otherwise.
     */
    private static String readXmlFromStringArquivo(String contRetorno)
            throws ParserConfigurationException, SAXException, IOException, Exception {
        String cMotivoOFF = null;
        String cArqGZIP = null;
        String NomeArqUnzip = null;
        String ChaveDocumSAVE = null;
        String RetStatus = null;
        String RetStatusDesc = null;
        String RetTime = null;
        String UltNSURet = null;
        String MaxNSURet = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Bloqueia DOCTYPE para evitar entidades externas no retorno
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            // Trimming drops whitespace before the XML declaration, which the parser would reject.
            Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
            NodeList nlConsultaStat = strXML.getElementsByTagName("retDistDFeInt");
            // If several retDistDFeInt elements exist, the values of the last one win.
            for (int temp = 0; temp < nlConsultaStat.getLength(); temp++) {
                Node nNode = nlConsultaStat.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    RetStatus = getTagValue("cStat", eElement);
                    RetStatusDesc = getTagValue("xMotivo", eElement);
                    RetTime = getTagValue("dhResp", eElement);
                    // For a download request the NSU range is not read, so the summary holds the
                    // text "null" in UltNsu and maxNSU.
                    if (iTipoSolic != 4) {
                        UltNSURet = getTagValue("ultNSU", eElement);
                        MaxNSURet = getTagValue("maxNSU", eElement);
                    }
                }
            }
            // InfNFe ou EvenDFE
            if ("138".equals(RetStatus)) {
                // Each docZip element carries one compressed document as Base64 text plus NSU and
                // schema attributes.
                NodeList nlConsulta = strXML.getElementsByTagName("docZip");
                StringBuilder xmlDFE = new StringBuilder();
                // Header of the summary; values are appended without escaping, so a message
                // containing "<" or "&" yields malformed XML.
                xmlDFE.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<retDFE versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetornoDFE>").append("<cStat>").append(RetStatus).append("</cStat>").append("<xMotivo>").append(RetStatusDesc).append("</xMotivo>").append("<dhResp>").append(RetTime).append("</dhResp>").append("<UltNsu>").append(UltNSURet).append("</UltNsu>").append("<maxNSU>").append(MaxNSURet).append("</maxNSU>").append("</RetornoDFE>");
                for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                    Node nNode = nlConsulta.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        // Attr.toString gives name="value". Example: NSU="000123" becomes
                        // NSU_"000123", then NSU_ 000123 , then NSU_000123, and cAttribNSU becomes
                        // 000123. A missing attribute makes getAttributeNode return null, and the
                        // NullPointerException ends in the catch with "NOK".
                        cAttribElemento = eElement.getAttributeNode("NSU").toString();
                        cAttribElemento = cAttribElemento.replaceAll("NSU=", "NSU_");
                        cAttribElemento = cAttribElemento.replace('"', ' ');
                        cAttribElemento = cAttribElemento.replace(" ", "");
                        cAttribNSU = cAttribElemento.replaceAll("NSU_", "");
                        cAttribSchema = eElement.getAttributeNode("schema").toString();
                        cAttribSchema = cAttribSchema.replaceAll("schema=", "SCHEMA_");
                        cAttribSchema = cAttribSchema.replace('"', ' ');
                        cAttribSchema = cAttribSchema.replace(" ", "");
                        // The pattern is a regex, so the dot matches any character before "xsd";
                        // for example, schema="abc_v1.00.xsd" ends as SCHEMA_abc_v1.00.
                        cAttribSchema = cAttribSchema.replaceAll(".xsd", "");
                        cTipoArqRetorno = cAttribSchema.replaceAll("SCHEMA_", "");
                        cArqGZIP = nNode.getTextContent();
                        // Example target: <folder>/NFEDownload_NSU_000123.xml.
                        NomeArqUnzip = cPastaSalva + "/NFEDownload_" + cAttribElemento + ".xml";
                        GzipUnpack.setArquivoGrava(NomeArqUnzip);
                        GzipUnpack.setPastaGrava(cPastaSalva);
                        GzipUnpack.setPrefixo(cAttribNSU);
                        GzipUnpack.setTipoDoc("DFE");
                        GzipUnpack.setSIdCliente(cNumCNPJ);
                        GzipUnpack.setPastaLog(cPastaLog);
                        GzipUnpack.setTipoLog(iTipoLog);
                        // GzipUnpack is configured through static setters that must all precede
                        // main; it receives the Base64 text and returns the document key used in
                        // the summary's NomeArqSave.
                        ChaveDocumSAVE = GzipUnpack.main(cArqGZIP);
                        xmlDFE.append("<DFE>").append("<NSU>").append(cAttribElemento.replaceAll("NSU_", "")).append("</NSU>").append("<DadoRetorno>").append(cAttribSchema.replaceAll("SCHEMA_", "")).append("</DadoRetorno>").append("<ChaveDoc>").append(ChaveDocumSAVE).append("</ChaveDoc>").append("<NomeArqSave>").append("DFE_" + cAttribNSU + "_" + ChaveDocumSAVE).append("</NomeArqSave>").append("<pastaSave>").append(cPastaSalva).append("</pastaSave>").append("</DFE>");
                    }
                }
                xmlDFE.append("</retDFE>");
                // The summary always goes to <folder>/<NomeArqRetorno>.xml, replacing any earlier
                // file of that name.
                File returnDFE = new File(cPastaSalva + "/" + NomeArqRetorno + ".xml");
                if ((returnDFE.exists()) && (returnDFE.isFile())) {
                    returnDFE.delete();
                }
                FileWriter writer = new FileWriter(returnDFE);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlDFE);
                saida.close();
                writer.close();

                // "OK" tells main the response was handled; main deletes the raw Ret_ file in both
                // cases.
                return "OK";
            }
            StringBuilder xmlDFE = new StringBuilder();
            // Any status other than 138 still gets a summary, with only the header block.
            xmlDFE.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<retDFE versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetornoDFE>").append("<cStat>").append(RetStatus).append("</cStat>").append("<xMotivo>").append(RetStatusDesc).append("</xMotivo>").append("<dhResp>").append(RetTime).append("</dhResp>").append("<UltNsu>").append(UltNSURet).append("</UltNsu>").append("<maxNSU>").append(MaxNSURet).append("</maxNSU>").append("</RetornoDFE>").append("</retDFE>");
            File returnDFE = new File(cPastaSalva + "/" + NomeArqRetorno + ".xml");
            if ((returnDFE.exists()) && (returnDFE.isFile())) {
                returnDFE.delete();
            }
            FileWriter writer = new FileWriter(returnDFE);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlDFE);
            saida.close();
            writer.close();
            // Status 137 counts as success and logs its message; every other status returns "NOK".
            if ("137".equals(RetStatus)) {

                // For a query run ("2") the message is logged with a "Finalizada" prefix;
                // otherwise with its status code.
                if ("2".equals(iTipoLog)) {
                    Log.GeraLog(" Finalizada - " + RetStatusDesc);
                } else {
                    Log.GeraLog(RetStatus.trim() + "-" + RetStatusDesc);
                }
                Log.GeraLog(RetStatus + "-" + RetStatusDesc);
                return "OK";
            }
            Log.GeraLog(RetStatus + "-" + RetStatusDesc);
            return "NOK";

        } catch (Exception e) {
            // Any parse, attribute or file error is logged and reported as "NOK"; cMotivoOFF is
            // never assigned, so the last line logs null.
            Log.GeraLog(e.toString());
            Log.GeraLog("Função readXmlFromStringStat");
            Log.GeraLog(cMotivoOFF);
            return "NOK";
        }
    }

    /**
     * Same steps as readXmlFromStringArquivo for a CT-e response, but the summary uses retCFE,
     * RetornoCFE and CFE elements, files are named CTEDownload_, and GzipUnpack gets type "CFE".
     */
    private static String readXmlFromStringArquivoCTe(String contRetorno)
            throws ParserConfigurationException, SAXException, IOException, Exception {
        String cMotivoOFF = null;
        String cArqGZIP = null;
        String NomeArqUnzip = null;
        String ChaveDocumSAVE = null;
        String RetStatus = null;
        String RetStatusDesc = null;
        String RetTime = null;
        String UltNSURet = null;
        String MaxNSURet = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Bloqueia DOCTYPE para evitar entidades externas no retorno
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
            NodeList nlConsultaStat = strXML.getElementsByTagName("retDistDFeInt");
            for (int temp = 0; temp < nlConsultaStat.getLength(); temp++) {
                Node nNode = nlConsultaStat.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    RetStatus = getTagValue("cStat", eElement);
                    RetStatusDesc = getTagValue("xMotivo", eElement);
                    RetTime = getTagValue("dhResp", eElement);
                    if (iTipoSolic != 4) {
                        UltNSURet = getTagValue("ultNSU", eElement);
                        MaxNSURet = getTagValue("maxNSU", eElement);
                    }
                }
            }
            // InfNFe ou EvenDFE
            if ("138".equals(RetStatus)) {
                NodeList nlConsulta = strXML.getElementsByTagName("docZip");
                StringBuilder xmlDFE = new StringBuilder();
                // Only the element names differ from the NF-e header; the namespace text is the
                // same.
                xmlDFE.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<retCFE versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetornoCFE>").append("<cStat>").append(RetStatus).append("</cStat>").append("<xMotivo>").append(RetStatusDesc).append("</xMotivo>").append("<dhResp>").append(RetTime).append("</dhResp>").append("<UltNsu>").append(UltNSURet).append("</UltNsu>").append("<maxNSU>").append(MaxNSURet).append("</maxNSU>").append("</RetornoCFE>");
                for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                    Node nNode = nlConsulta.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        cAttribElemento = eElement.getAttributeNode("NSU").toString();
                        cAttribElemento = cAttribElemento.replaceAll("NSU=", "NSU_");
                        cAttribElemento = cAttribElemento.replace('"', ' ');
                        cAttribElemento = cAttribElemento.replace(" ", "");
                        cAttribNSU = cAttribElemento.replaceAll("NSU_", "");
                        cAttribSchema = eElement.getAttributeNode("schema").toString();
                        cAttribSchema = cAttribSchema.replaceAll("schema=", "SCHEMA_");
                        cAttribSchema = cAttribSchema.replace('"', ' ');
                        cAttribSchema = cAttribSchema.replace(" ", "");
                        cAttribSchema = cAttribSchema.replaceAll(".xsd", "");
                        cTipoArqRetorno = cAttribSchema.replaceAll("SCHEMA_", "");
                        cArqGZIP = nNode.getTextContent();
                        // Example target: <folder>/CTEDownload_NSU_000123.xml.
                        NomeArqUnzip = cPastaSalva + "/CTEDownload_" + cAttribElemento + ".xml";
                        GzipUnpack.setArquivoGrava(NomeArqUnzip);
                        GzipUnpack.setPastaGrava(cPastaSalva);
                        GzipUnpack.setPrefixo(cAttribNSU);
                        GzipUnpack.setTipoDoc("CFE");
                        GzipUnpack.setSIdCliente(cNumCNPJ);
                        GzipUnpack.setPastaLog(cPastaLog);
                        GzipUnpack.setTipoLog(iTipoLog);
                        ChaveDocumSAVE = GzipUnpack.main(cArqGZIP);
                        // NomeArqSave is built as CFE_<NSU>_<key>, e.g. CFE_000123_<key>.
                        xmlDFE.append("<CFE>").append("<NSU>").append(cAttribElemento.replaceAll("NSU_", "")).append("</NSU>").append("<DadoRetorno>").append(cAttribSchema.replaceAll("SCHEMA_", "")).append("</DadoRetorno>").append("<ChaveDoc>").append(ChaveDocumSAVE).append("</ChaveDoc>").append("<NomeArqSave>").append("CFE_" + cAttribNSU + "_" + ChaveDocumSAVE).append("</NomeArqSave>").append("<pastaSave>").append(cPastaSalva).append("</pastaSave>").append("</CFE>");
                    }
                }
                xmlDFE.append("</retCFE>");
                // Same summary path as the NF-e parser, so a CT-e run with the same NomeArqRetorno
                // replaces an NF-e summary.
                File returnDFE = new File(cPastaSalva + "/" + NomeArqRetorno + ".xml");
                if ((returnDFE.exists()) && (returnDFE.isFile())) {
                    returnDFE.delete();
                }
                FileWriter writer = new FileWriter(returnDFE);
                PrintWriter saida = new PrintWriter(writer);
                saida.print(xmlDFE);
                saida.close();
                writer.close();

                return "OK";
            }
            StringBuilder xmlDFE = new StringBuilder();
            xmlDFE.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<retCFE versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">").append("<RetornoCFE>").append("<cStat>").append(RetStatus).append("</cStat>").append("<xMotivo>").append(RetStatusDesc).append("</xMotivo>").append("<dhResp>").append(RetTime).append("</dhResp>").append("<UltNsu>").append(UltNSURet).append("</UltNsu>").append("<maxNSU>").append(MaxNSURet).append("</maxNSU>").append("</RetornoCFE>").append("</retCFE>");
            File returnDFE = new File(cPastaSalva + "/" + NomeArqRetorno + ".xml");
            if ((returnDFE.exists()) && (returnDFE.isFile())) {
                returnDFE.delete();
            }
            FileWriter writer = new FileWriter(returnDFE);
            PrintWriter saida = new PrintWriter(writer);
            saida.print(xmlDFE);
            saida.close();
            writer.close();
            // Status 137 returns "OK" and logs as in the NF-e parser; other non-138 statuses
            // return "NOK".
            if ("137".equals(RetStatus)) {

                if ("2".equals(iTipoLog)) {
                    Log.GeraLog(" Finalizada - " + RetStatusDesc);
                } else {
                    Log.GeraLog(RetStatus.trim() + "-" + RetStatusDesc);
                }
                Log.GeraLog(RetStatus + "-" + RetStatusDesc);
                return "OK";
            }
            Log.GeraLog(RetStatus + "-" + RetStatusDesc);
            return "NOK";

        } catch (Exception e) {
            // Failures are logged with this method's label and answered with "NOK".
            Log.GeraLog(e.toString());
            Log.GeraLog("Função readXmlFromStringStatCTe");
            Log.GeraLog(cMotivoOFF);
            return "NOK";
        }
    }

    /**
     * Returns the text of the first child of the first descendant named sTag, e.g. "138" for
     * <cStat>138</cStat>. A missing tag or an empty element throws a NullPointerException, which
     * is logged with the tag name, and null is returned.
     */
    private static String getTagValue(String sTag, Element eElement)
            throws IOException, Exception {
        String cRetorno = null;
        try {
            NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
            Node nValue = nlList.item(0);
            cRetorno = nValue.getNodeValue();
        } catch (Exception e) {
            Log.GeraLog(e.toString());
            Log.GeraLog("Função getTagValue - TAG: " + sTag);
        }
        return cRetorno;
    }
}
