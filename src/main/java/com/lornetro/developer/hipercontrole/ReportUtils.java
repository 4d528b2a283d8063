/*
 * Static helpers behind the monthly reports and backups. The per-weekday averages for valor, km,
 * sumByType totals, hours and consumption each start by narrowing a Jornada array with
 * filterByWeekday. Like weekdayFlags, that method maps a final date in dd/MM/yyyy to 0 for Sunday
 * through 6 for Saturday, so the flags and the averages agree on indexes. Movimentacao lists
 * travel as text through serializeEntries and parseEntries, and whole backups through
 * encodeBackup, decodeBackup and restoreBackup. The date and time helpers share two static
 * formatters, dd/MM/yyyy and HH:mm:ss, in the default time zone.
 */
package com.lornetro.developer.hipercontrole;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import com.lornetro.developer.hipercontrole.data.Jornada;
import com.lornetro.developer.hipercontrole.data.Movimentacao;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ReportUtils {
    /**
     * Shared by filterByWeekday, weekdayFlags, currentDate and currentDateTag. parse reads from
     * the start of the text, so anything after the date, such as the "|" in currentDateTag output,
     * is ignored.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Mean of getValor over the jornadas ending on weekday dayId, so values 10 and 20 give 15; no
     * matches gives 0.
     */
    public static double averageForDay(Jornada[] jornadaList, int dayId) {
        jornadaList = filterByWeekday(jornadaList, dayId);
        double valor = 0;

        if (jornadaList == null || jornadaList.length == 0) return 0;

        for (Jornada j: jornadaList) {
            valor += j.getValor();
        }
        valor /= jornadaList.length;

        return valor;
    }

    // Keeps only the jornadas whose final date falls on the given weekday (0 = Sunday)
    private static Jornada[] filterByWeekday(Jornada[] jornadaList, int dayId) {
        // Sized for the case where every jornada matches. Matches are packed from index 0, so the
        // first empty slot marks how many there are.
        Jornada[] result = new Jornada[jornadaList.length];
        int ii = 0;

        for (Jornada j : jornadaList) {
            String date = j.getDataFinal();
            // The literal text "null" marks a jornada without a final date, which is skipped; a
            // date that fails to parse is printed and skipped as well.
            if (date.equals("null")) {
                continue;
            }

            try {
                Date actualJornadaDate = dateFormat.parse(date);
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTime(actualJornadaDate);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 gives the
                // same 0 to 6 indexes that weekdayFlags uses.
                int weekIndex = gregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK) - 1;

                if (weekIndex == dayId) {
                    result[ii] = j;
                    ii++;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Trims the array to the match count: with 3 matches out of 5, slot 3 is the first null
        // and Arrays.copyOf keeps 3 entries. When every slot is filled, the array is returned as
        // is.
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) return Arrays.copyOf(result, i);
        }

        return result;
    }

    /**
     * Mean of sumByType(entrada) over the weekday's jornadas, or 0 when there are none.
     */
    public static double averageForDayFiltered(Jornada[] jornadaList, int dayId, Boolean entrada) {
        jornadaList = filterByWeekday(jornadaList, dayId);
        double valor = 0;
        int listSize = 0;

        if (jornadaList == null || jornadaList.length == 0) return 0;

        for (Jornada j: jornadaList) {
            valor += j.sumByType(entrada);
            listSize++;
        }
        valor /= listSize;

        return valor;
    }

    /**
     * Total of sumByType(entrada) over every jornada, with no weekday filter; an empty array gives
     * 0.
     */
    public static float sumFlagged(Jornada[] jornadaList, boolean entrada) {
        float valor = 0;
        for (Jornada j : jornadaList) {
            valor += j.sumByType(entrada);
        }
        return valor;
    }

    /**
     * 1-based position of mes in R.array.Meses, found by exact, case-sensitive match, so the third
     * entry gives 3; an unknown name gives 0.
     */
    public static int monthNumber(String mes, Resources resources) {
        String[] meses = resources.getStringArray(R.array.Meses);
        for(int i = 0; i < meses.length; i++) {
            if (meses[i].equals(mes)) return i + 1;
        }

        return 0;
    }

    /**
     * Total km of all jornadas, leaving out any with a negative getKmRodados, so 120, -5 and 30
     * sum to 150.
     */
    public static int sumNonNegative(Jornada[] j) {
        int sum = 0;
        for(Jornada jornada : j) {
            if (jornada.getKmRodados() < 0) continue;
            sum += jornada.getKmRodados();
        }
        return sum;
    }

    /**
     * Today's date as dd/MM/yyyy followed by "|", the date form that totalDuration expects before
     * the time.
     */
    public static String currentDateTag() {
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);

        Date localTime = calendar.getTime();
        return dateFormat.format(localTime) + "|";
    }

    /**
     * Reverse of monthNumber: 1 gives the first entry of R.array.Meses, while 0 or a value past
     * the array length throws ArrayIndexOutOfBoundsException.
     */
    public static String monthName(int monthNumber, Resources resources) {
        return resources.getStringArray(R.array.Meses)[monthNumber - 1];
    }

    /**
     * Joins the five fields with "&.&" and ends the record with "<", the two separators
     * parseEntries splits on. %f writes valor with six decimals in the default locale, which can
     * use a comma, so 12.5 may become 12,500000; parseEntries turns the comma back into a point.
     */
    @SuppressLint("DefaultLocale")
    public static String serializeEntry(Movimentacao entry) {
        return String.format("%s&.&%s&.&%s&.&%f&.&%b", entry.nome, entry.details, entry.hora, entry.valor, entry.marcado) + "<";
    }

    /**
     * Records are simply concatenated, since each already ends with its "<"; an empty list gives
     * an empty string.
     */
    public static String serializeEntries(List<Movimentacao> entries) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < entries.size(); i++)
            stringBuilder.append(serializeEntry(entries.get(i)));
        return stringBuilder.toString();
    }

    /**
     * Splitting on "<" drops the empty text after the last terminator. A record that does not
     * split into exactly five parts is skipped. A fourth part that is not a number makes
     * Float.parseFloat throw out of the method. A fifth part other than true (ignoring case) reads
     * as false.
     */
    public static ArrayList<Movimentacao> parseEntries(String data) {
        ArrayList<Movimentacao> movimentacoes = new ArrayList<>();
        String[] movimentacoesRaw = data.split("<");
        String[] partes;
        if (movimentacoesRaw.length != 0) {
            for (int i = 0; i <= movimentacoesRaw.length-1;i++) {
                partes = movimentacoesRaw[i].split("&.&");
                if (partes.length != 5) continue;
                movimentacoes.add(new Movimentacao(partes[0], partes[1], partes[2], Float.parseFloat(partes[3].replace(",", ".")), Boolean.valueOf(partes[4].replace("<", ""))));
            }
        }
        return movimentacoes;
    }

    /**
     * The backup text must hold the jornadas part, then "##split##", then the taxas part. Both
     * parts are extracted before any import, so text without the separator throws at index 1 and
     * nothing is imported; jornadas are imported before taxas.
     */
    public static void restoreBackup(String backupFile, Context context) {
        TaxaDatabaseHelper databaseHelper = new TaxaDatabaseHelper(context);
        String jornadas = backupFile.split("##split##")[0];
        String taxas = backupFile.split("##split##")[1];

        databaseHelper.importJornadas(jornadas);
        databaseHelper.importTaxas(taxas);
    }

    /**
     * Mean duration in hours for weekday dayId, taken from the summed span that totalDuration
     * formats.
     */
    public static double averageHours(Jornada[] jornadaList, int dayId) {
        jornadaList = filterByWeekday(jornadaList, dayId);
        String time = totalDuration(jornadaList);

        // totalDuration returns "null" for a lone jornada whose final time is "null", and "" when
        // the summed span is zero, which includes an empty list; both count as 0 hours.
        if (time.equals("null") || time.equals("")) return 0;

        // Converts the "HH:mm:ss" total to decimal hours and drops the seconds, so "02:30:45"
        // gives 2.5, then divides by the weekday's jornadas for the mean.
        return (Double.parseDouble(time.split(":")[0]) + Double.parseDouble(time.split(":")[1]) / 60.0) / jornadaList.length;
    }

    /**
     * Same as currentDateTag without the trailing "|".
     */
    public static String currentDate() {
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);

        Date localTime = calendar.getTime();

        return dateFormat.format(localTime);
    }

    // Shortens the field names, then gzips and Base64-encodes the backup
    public static String encodeBackup(String backup) {
        // DataFinal and DataInicio are replaced before Data so they keep their own tokens; in the
        // other order they would be stored as -DM-Final and -DM-Inicio.
        String tokenizedData = backup.replace("DataFinal", "-DF-")
                .replace("DataInicio", "-DI-")
                .replace("KMFinal", "-KMF-")
                .replace("KMInicio", "-KMI-")
                .replace("Data", "-DM-")
                .replace("Horario", "-H-")
                .replace("Nome", "-N-")
                .replace("Tipo", "-T-")
                .replace("Valor", "-V-")
                .replace(":true", "-+-")
                .replace(":false", "---");

        // On an IOException the message is printed, and the tokenized but uncompressed text is
        // returned, still with the suffix. Base64.DEFAULT wraps the output in lines.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzos = new GZIPOutputStream(baos);
            gzos.write(tokenizedData.getBytes("UTF-8"));
            gzos.close();
            tokenizedData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        // The "--isbackup" suffix is appended after encoding and is not removed by decodeBackup.
        return String.format("%s--isbackup", tokenizedData);
    }

    @SuppressLint("DefaultLocale")
    public static String totalDuration(Jornada[] jornadaList) {
        if (jornadaList.length == 1 && jornadaList[0].getHoraFinal().equals("null")) return "null";

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy| HH:mm:ss");
        long totalDuration = 0;

        for (Jornada jornada : jornadaList) {
            if (jornada.getDataFinal().equals("null")) continue;

            String dataFinal = jornada.getDataFinal();
            String dateInicio = jornada.getDataInicio();
            try {
                Date timeFinal = formatter.parse(String.format("%s %s", dataFinal, jornada.getHoraFinal()));
                Date dataInicial = formatter.parse(String.format("%s %s", dateInicio, jornada.getHoraInicial()));
                long diff = (timeFinal.getTime() - dataInicial.getTime());
                // Absolute value, so an end earlier than its start still adds a positive span.
                diff = diff < 0 ? diff * -1 : diff;
                totalDuration += diff;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // No usable span, including an empty array, gives "" rather than "00:00:00".
        if (totalDuration == 0) return "";

        // For 08:00:00 to 10:30:15 on one day, the total is 9015000 ms: 9015000 / 3600000 = 2
        // hours, and the remainder 1815000 gives 30 minutes and 15 seconds, so the result is
        // "02:30:15".
        long hora = totalDuration / 3600000;
        long resto = totalDuration % 3600000;
        long minutos = resto / 60000;
        long seconds = resto % 60000 / 1000;

        return String.format("%02d:%02d:%02d", hora, minutos, seconds);
    }

    /**
     * Mean of getKmRodados over weekday dayId, with negative values included, unlike
     * sumNonNegative; no matches gives 0.
     */
    public static double averageKm(Jornada[] jornadaList, int dayId) {
        jornadaList = filterByWeekday(jornadaList, dayId);
        double valor = 0;
        int listSize = 0;

        if (jornadaList == null || jornadaList.length == 0) return 0;

        for(Jornada j : jornadaList) {
            valor+=j.getKmRodados();
            listSize++;
        }
        valor /= listSize;

        return valor;
    }

    /**
     * Total getValor of all jornadas, with no weekday filter; an empty array gives 0.
     */
    public static float sumAmount(Jornada[] jornadaList) {
        float valor = 0;
        for(Jornada j : jornadaList) {
            valor+=j.getValor();
        }
        return valor;
    }

    /**
     * Current time as 24-hour HH:mm:ss.
     */
    public static String currentTime() {
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);

        Date localTime = calendar.getTime();

        return timeFormat.format(localTime);
    }

    // Reverses encodeBackup
    public static String decodeBackup(String backupFile) {
        // Starts as the raw input, so when gzip reading fails with an IOException, the token
        // replacement below runs on the input itself.
        String decoded = backupFile;
        try {
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(decoded, Base64.DEFAULT)));
            BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

            StringBuilder outStr = new StringBuilder();
            String line;

            // Lines are appended without separators, so any line breaks inside the decompressed
            // text are dropped.
            while ((line = bf.readLine()) != null) {
                outStr.append(line);
            }

            decoded = outStr.toString();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }

        // Maps each token back to the name that encodeBackup replaced.
        decoded = decoded
                .replace("-DF-", "DataFinal")
                .replace("-DI-", "DataInicio")
                .replace("-KMF-", "KMFinal")
                .replace("-KMI-", "KMInicio")
                .replace("-DM-", "Data")
                .replace("-H-", "Horario")
                .replace("-N-", "Nome")
                .replace("-T-", "Tipo")
                .replace("-V-", "Valor")
                .replace("-+-", ":true")
                .replace("---", ":false");

        System.out.println(decoded);

        return decoded;
    }

    /**
     * Gathers, in order across the weekday's jornadas, the movimentacoes named
     * TaxaDatabaseHelper.taxaKey. For each neighbouring pair where both are marcado, it divides
     * the km driven by the units bought, then averages over those pairs. Pairs overlap and may
     * cross from one jornada into the next.
     */
    public static double averageConsumption(Jornada[] jornadaList, int dayId) {
        jornadaList = filterByWeekday(jornadaList, dayId);
        List<Movimentacao> filteredMovimentacoes = new ArrayList<>();
        double consumption = 0;
        int dividir = 0;

        if (jornadaList == null || jornadaList.length == 0) return 0;

        for(Jornada jornada : jornadaList) {
            List<Movimentacao> movimentacoes = jornada.getMovimentacoes();
            for (int i = 0; i < movimentacoes.size(); i++) {
                if (movimentacoes.get(i).nome.equals(TaxaDatabaseHelper.taxaKey)) filteredMovimentacoes.add(movimentacoes.get(i));
            }
        }

        for(int i = 0; i < filteredMovimentacoes.size(); i++) {
            int nextPos = i + 1;
            // The last element has no successor, so the loop stops there; a list of zero or one
            // item never forms a pair.
            if (nextPos >= filteredMovimentacoes.size() || i >= filteredMovimentacoes.size()) break;
            if (filteredMovimentacoes.size() <= 1) break;

            if (filteredMovimentacoes.get(i).marcado && filteredMovimentacoes.get(nextPos).marcado) {
                Movimentacao m1 = filteredMovimentacoes.get(i);
                Movimentacao m2 = filteredMovimentacoes.get(nextPos);

                // details holds two numbers separated by "RR": a unit price and a km reading
                int km1 = Integer.parseInt(m1.details.split("RR")[1]);
                // A details without "RR", or with a non-integer km part, throws here and is not
                // caught.
                int km2 = Integer.parseInt(m2.details.split("RR")[1]);

                int kmDiff = km2 - km1;

                // Units bought are m2.valor divided by the price in m2's details, so valor 150 at
                // price 5.0 is 30 units; km readings 1000 then 1300 give 300 / 30 = 10.
                double calculation = kmDiff / (m2.valor / Float.parseFloat(m2.details.split("RR")[0]));

                consumption += calculation;
                dividir++;
            }
        }

        // Dividing by 1 when no pair qualified keeps the result at 0 instead of NaN.
        return consumption / (dividir == 0 ? 1 : dividir);
    }

    /**
     * Parses MM/yyyy, steps back one month and formats the result the same way, so a January input
     * gives December of the previous year. An unparsable input is printed and leaves date null,
     * and setTime then throws a NullPointerException.
     */
    public static String previousMonth(String MesAno) {
        SimpleDateFormat ft = new SimpleDateFormat ("MM/yyyy");
        Date date = null;
        try {
            date = ft.parse(MesAno);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -1);

        return ft.format(calendar.getTime());
    }

    /**
     * Seven entries, one per weekday with 0 for Sunday, all false until a jornada's final date
     * falls on that day. Final dates of "null" or ones that fail to parse are skipped, so an empty
     * array gives all false.
     */
    public static Boolean[] weekdayFlags(Jornada[] jornadas) {
        Boolean[] booleans = new Boolean[7];

        booleans[0] = false;
        booleans[1] = false;
        booleans[2] = false;
        booleans[3] = false;
        booleans[4] = false;
        booleans[5] = false;
        booleans[6] = false;

        for (Jornada jornada : jornadas) {
            String date = jornada.getDataFinal();
            if (date.equals("null")) continue;

            try {
                Date actualJornadaDate = dateFormat.parse(date);
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTime(actualJornadaDate);
                int weekIndex = gregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
                booleans[weekIndex - 1] = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return booleans;
    }
}
