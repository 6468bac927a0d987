/*
 * Writes timestamped lines to an append-mode NFDestinadasDFE.log in the given folder. The single
 * static writer is shared by every instance and by static GeraLog. Calls must follow IniciaLOG,
 * then GeraLog, then FinalizaLOG, which closes the writer.
 */
package welnoRex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintLogManifest {

    private static PrintWriter arquivoLog;

    public void IniciaLOG(String PastaDestino) throws IOException {
        // Passing true to FileWriter appends to an existing log instead of truncating it.
        arquivoLog = new PrintWriter(new FileWriter(PastaDestino + "/" + "NFDestinadasDFE.log", true));
        Date dateTime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
        arquivoLog.println(format.format(dateTime) + " ************ Iniciando Processamento - Distribuição de DF-e de Interesse - V.035 ************");
        arquivoLog.println(format.format(dateTime));
    }

    public void FinalizaLOG(String cParte) throws IOException {
        Date dateTime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
        arquivoLog.println(format.format(dateTime) + " " + cParte);
        arquivoLog.println(format.format(dateTime) + " *************** Fim Processamento ***************");
        // After close, GeraLog writes to a closed writer until IniciaLOG runs again.
        arquivoLog.close();
    }

    public static String GeraLog(String mensagem) throws IOException {
        Date dateTime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
        arquivoLog.println(format.format(dateTime) + " " + mensagem);
        // Always returns null; callers use it only for the write.
        return null;
    }
}
