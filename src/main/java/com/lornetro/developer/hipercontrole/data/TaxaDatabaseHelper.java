/*
 * Keeps the app's data in three SQLite tables: jornada rows with dates, times, kilometres and a
 * text column of serialized movements; taxas with name, type flag and value; and movement names
 * split by a type flag. A jornada is open while its DATA_FINAL holds the literal text "null", and
 * starting, appending to and ending a jornada all act only on the last row. Most readers select
 * every jornada and filter in Java by substring tests on the date text. exportData and the two
 * import methods exchange data as JSON lists of JSON strings through Gson.
 */
package com.lornetro.developer.hipercontrole.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornetro.developer.hipercontrole.R;
import com.lornetro.developer.hipercontrole.ReportUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaxaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set to true only by onCreate, when the tables have just been made; nothing here resets it.
     */
    public static boolean created = false;
    /**
     * Name of the movement that findTaxaByKey looks for.
     */
    public static String taxaKey = "Q29tYnVzdGl2ZWw=";
    private Context context;


    public TaxaDatabaseHelper(Context c)
    {
        // Opens or creates "banco.db" at schema version 5; onCreate runs only when the database is
        // first created.
        super(c, "banco.db",null,5);
        context = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The column order fixes the indexes the readers use: 0 ID, 1 DATA_INICIO, 2 DATA_FINAL, 3
        // ARRAY, 4 KM_INICIAL, 5 KM_FINAL, 6 HORA_INICIAL, 7 HORA_FINAL.
        String table_query = "CREATE TABLE jornada("
                +"ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"DATA_INICIO TEXT,"
                +"DATA_FINAL TEXT,"
                +"ARRAY TEXT,"
                +"KM_INICIAL INTEGER,"
                +"KM_FINAL INTEGER,"
                +"HORA_INICIAL TEXT,"
                +"HORA_FINAL TEXT)";
        // Read back by index as 1 NOME, 2 TIPO and 3 VALOR.
        String table_query_taxa = "CREATE TABLE taxas("
                +"ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"NOME TEXT,"
                +"TIPO INTEGER,"
                +"VALOR REAL)";
        // No AUTOINCREMENT here. SQLite numbers the rows that replaceMovementNames inserts.
        String table_query_nomes = "CREATE TABLE nomeMovimentacao("
                +"ID INTEGER PRIMARY KEY,"
                +"NOME TEXT,"
                +"TIPO INTEGER)";

        db.execSQL(table_query);
        db.execSQL(table_query_taxa);
        db.execSQL(table_query_nomes);

        // Seeds one rate with TIPO 1 and value 0.
        ContentValues cv = new ContentValues();
        cv.put("NOME",context.getResources().getString(R.string.Dinheiro));
        cv.put("TIPO",1);
        cv.put("VALOR",0);
        db.insert("taxas",null, cv);

        // Seeds one name with the explicit ID 0 and TIPO 1, so loadMovementNames(true) returns it
        // until replaceMovementNames(true) deletes it.
        ContentValues cv0 = new ContentValues();
        cv0.put("ID",0);
        cv0.put("NOME",context.getResources().getString(R.string.Outros));
        cv0.put("TIPO",1);
        db.insert("nomeMovimentacao",null,cv0);

        created = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void insertTaxa(Taxa t)
    /*
    * Insere uma taxa em taxas
    * */
    {
        // Each call asks for the writable database, and replaceTaxas calls this once per rate.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("NOME",t.nome);
        // loadTaxas reads the stored TIPO back as a boolean, with any nonzero value meaning true.
        cv.put("TIPO",t.getTipo());
        cv.put("VALOR",t.valor);
        db.insert("taxas",null,cv);
    }

    public ArrayList<Taxa> loadTaxas()
    /*
    * Lê todas as taxas da tabela taxas em um ArrayList
    * */
    {
        ArrayList<Taxa> taxas = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM taxas", null);

        // On an empty table moveToFirst is false, the loop is skipped and an empty list is
        // returned.
        if(cursor.moveToFirst())
        {
            do
            {
                String nome = cursor.getString(1);
                Boolean tipo = cursor.getInt(2) != 0;
                float valor = cursor.getFloat(3);

                Taxa t = new Taxa(nome,valor,tipo);
                taxas.add(t);
            } while(cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return taxas;
    }

    public ArrayList<String> loadMovementNames(boolean type)
    /*
    * Lê os nomes de movimentação cadastrados cujo tipo corresponda a type
    * */
    {
        String query = "SELECT * FROM nomeMovimentacao";
        SQLiteDatabase movdbLogica = this.getReadableDatabase();

        Cursor movnamesC = movdbLogica.rawQuery(query,null);

        ArrayList<String> names = new ArrayList<>();
        if(movnamesC.moveToFirst())
            do {
                // type true keeps rows with TIPO 1, and type false keeps every other value. For
                // example, the seeded row is returned only for true.
                if((movnamesC.getInt(2) == 1) == type)
                    names.add(movnamesC.getString(1));
            } while (movnamesC.moveToNext());
        movnamesC.close();
        return names;
    }

    public List<String> loadJornadaNamesFiltered(String filter)
    /*
    * Lê, sem repetições, os nomes dos meses das jornadas encerradas cuja data final contenha a string filter
    * */
    {
        String month;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM jornada",null);
        // On the first pass the cursor is moved to the first row again, where it already is, so no
        // row is skipped. The loop ends when moveToNext fails; with a single row the isFirst test
        // ends it before moveToNext is called.
        boolean skipped_header = false;
        List<String> names = new ArrayList<>();
        if(cursor.moveToFirst())
            do
            {
                if(!skipped_header)
                {
                    cursor.moveToFirst();
                    skipped_header = true;
                }
                String temp_name = cursor.getString(2);
                // Open jornadas have no end date and are left out; continue goes to the loop
                // condition, which still advances the cursor.
                if(temp_name.equals("null"))
                    continue;
                // Only the end date from its seventh character on is tested against filter.
                if(!temp_name.substring(6,temp_name.length()).contains(filter))
                    continue;
                // The month number is the text from the fourth character up to five before the
                // end, with "|" and "/" removed, turned into a name by ReportUtils.monthName. A
                // part that is not a number makes parseInt throw.
                month = ReportUtils.monthName(Integer.parseInt(temp_name.substring(3, temp_name.length() - 5).replace("|", "").replace("/", "")), context.getResources());
                // Keeps the first occurrence of each month name, in the order the rows are met.
                if(names.size() != 0)
                {
                    boolean itemoncontains = false;
                    for(int i = 0; i < names.size(); i++)
                        if(names.get(i).equals(month))
                        {
                            itemoncontains = true;
                            break;
                        }
                    if(itemoncontains)
                        continue;
                }
                names.add(month);

            } while ((!cursor.isFirst() || cursor.getCount() != 1) && cursor.moveToNext());

        cursor.close();
        return names;
    }

    public void appendToLastJornada(Movimentacao m)
    {
        String query = "SELECT * FROM jornada";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query,null);
        db = this.getWritableDatabase();
        ContentValues cvPresente = new ContentValues();
        // Only an open last row takes the movement; with no rows, or a closed last row, the call
        // changes nothing.
        if(cursor.moveToLast())
            if(cursor.getString(2).equals("null"))
            {
                String jornadaData = cursor.getString(3);
                // Movements are kept as concatenated serializeEntry strings, the same form
                // replaceJornadas writes and the readers pass to parseEntries.
                String newData = jornadaData + ReportUtils.serializeEntry(m);
                cvPresente.put("ARRAY",newData);
                // The row to update is picked by the ID read from the cursor.
                db.update("jornada", cvPresente,"ID = '" + cursor.getInt(0) + "'", null);
            }

        cursor.close();
    }

    public void replaceTaxas(ArrayList<Taxa> taxas)
    /*
    * Apaga todas as taxas da tabela atual e insere as informadas
    * */
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // Every rate is deleted before inserting, so the table ends up holding just the given
        // list; an empty list leaves it empty.
        db.execSQL("DELETE FROM taxas");
        for(int i = 0; i < taxas.size(); i++)
        {
            insertTaxa(taxas.get(i));
        }
    }

    public void replaceMovementNames(ArrayList<String> names, Boolean tipo)
    /*
    * Substitui os nomes presentes no banco pelos informados
    * */
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Boolean.compareTo(false) gives 1 for true and 0 for false, the same numbers TIPO holds.
        int bbool = tipo.compareTo(false);
        // Only the rows of this tipo are deleted, so the names of the other tipo stay.
        db.execSQL("DELETE FROM nomeMovimentacao WHERE TIPO = ?", new Object[]{bbool});

        for(int i = 0; i < names.size(); i++)
        {
            ContentValues cv = new ContentValues();
            cv.put("NOME",names.get(i));
            cv.put("TIPO",bbool);
            db.insert("nomeMovimentacao",null,cv);
        }

    }

    public void replaceJornadas(Jornada[] Jornadas)
    /*
    * Apaga as jornadas encerradas na data atual e as abertas, e insere as informadas
    * */
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes rows whose end date contains ReportUtils.currentDate and every open row. Closed
        // rows of other days stay, and the given jornadas are added after them.
        db.execSQL("DELETE FROM jornada WHERE DATA_FINAL LIKE '%" + ReportUtils.currentDate() + "%'");
        db.execSQL("DELETE FROM jornada WHERE DATA_FINAL = 'null'");
        for(Jornada j_loop : Jornadas) {
            ContentValues cv = new ContentValues();
            cv.put("DATA_INICIO", j_loop.getDataInicio());
            cv.put("DATA_FINAL", j_loop.getDataFinal());

            StringBuilder ar = new StringBuilder();
            // Each movement is cast to Movimentacao and serialized in list order.
            for (int a = 0; a < j_loop.getMovimentacoes().size(); a++) {
                ar.append(ReportUtils.serializeEntry((Movimentacao) j_loop.getMovimentacoes().get(a)));
            }

            cv.put("ARRAY", ar.toString());
            cv.put("KM_INICIAL", j_loop.kmInicial);
            cv.put("KM_FINAL", j_loop.kmFinal);
            cv.put("HORA_INICIAL", j_loop.getHoraInicial());
            cv.put("HORA_FINAL", j_loop.getHoraFinal());

            db.insert("jornada", null, cv);

        }
    }

    public boolean startJornada(int KM_INICIAL)
    /*
    * Inicia uma jornada, se não houver uma aberta
    * */
    {
        String query = "SELECT * FROM jornada";
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteDatabase dbw;
        Cursor c = db.rawQuery(query, null);
        String date = ReportUtils.currentDateTag();


        // Only the last row is checked; if it is open, no second jornada is started and false is
        // returned.
        if(c.moveToLast())
        {
            String tmp = c.getString(2);
            if(tmp.equals("null"))
            {
                c.close();
                return false;
            }
            else
            {
                ContentValues cv = new ContentValues();
                dbw = this.getWritableDatabase();
                cv.put("DATA_INICIO",date);
                cv.put("KM_INICIAL",KM_INICIAL);
                // The literal "null" in DATA_FINAL and HORA_FINAL marks the row as open for the
                // other methods here. KM_FINAL 0 and the empty ARRAY are filled later by
                // endJornada and appendToLastJornada.
                cv.put("DATA_FINAL","null");
                cv.put("ARRAY","");
                cv.put("KM_FINAL",0);
                cv.put("HORA_INICIAL", ReportUtils.currentTime());
                cv.put("HORA_FINAL","null");
                dbw.insert("jornada",null,cv);
                c.close();
                return true;
            }
        }
        else
        {
            // An empty table gets the same first row as the branch above.
            ContentValues cv = new ContentValues();
            dbw = this.getWritableDatabase();
            cv.put("DATA_INICIO",date);
            cv.put("KM_INICIAL",KM_INICIAL);
            cv.put("DATA_FINAL","null");
            cv.put("ARRAY","");
            cv.put("KM_FINAL",0);
            cv.put("HORA_INICIAL", ReportUtils.currentTime());
            cv.put("HORA_FINAL","null");
            dbw.insert("jornada",null,cv);
            c.close();
            return true;
        }
    }

    public Movimentacao findTaxaByKey()
    /*
    * Procura a movimentação cujo nome é taxaKey; se a última encontrada não estiver ativa, ou se não houver, retorna uma vazia
    * */
    {
        Jornada[] jornadas = loadJornadas(false);
        // A placeholder named "vazio", returned when no marked match is found.
        Movimentacao mov_taxa = new Movimentacao("vazio","","",0f,false);
        for(Jornada j_loop : jornadas)
        {
            List<Movimentacao> array_temp = j_loop.getMovimentacoes();
            // Every jornada from loadJornadas(false) is scanned, and a later match replaces an
            // earlier one. For example, a marked match followed by an unmarked one yields the
            // placeholder.
            for(int b = 0; b < array_temp.size(); b++)
            {
                if(array_temp.get(b).nome.equals(TaxaDatabaseHelper.taxaKey))
                {
                    if(array_temp.get(b).marcado)
                        mov_taxa = array_temp.get(b);
                    else
                        mov_taxa = new Movimentacao("vazio","","",0f,false);
                }
            }
        }
        return mov_taxa;
    }

    public boolean endJornada(int KM_FINAL)
    /*
    * Encerra a última jornada, se ela estiver aberta
    * */
    {
        String query = "SELECT * FROM jornada";
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteDatabase dbw;
        Cursor c = db.rawQuery(query, null);
        String date = ReportUtils.currentDateTag();

        // Only the last row can be closed, and only while its DATA_FINAL is "null"; an empty table
        // or a closed last row returns false with no change.
        if(c.moveToLast())
        {
            String tmp = c.getString(2);
            if(tmp.equals("null"))
            {
                ContentValues cv = new ContentValues();
                dbw = this.getWritableDatabase();
                cv.put("DATA_FINAL",date);
                cv.put("KM_FINAL",KM_FINAL);
                cv.put("HORA_FINAL",ReportUtils.currentTime());
                dbw.update("jornada",cv,"ID = '" + c.getInt(0) + "'",null);
                c.close();
                return true;
            }
            else
            {
                c.close();
                return false;
            }
        }
        else
        {
            c.close();
            return false;
        }
    }

    public Jornada[] findJornadas(String propriedade)
    /*
    * Encontra as jornadas cuja data final contenha propriedade, ou que estejam abertas e cuja data inicial a contenha
    * */
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM jornada",null);
        Jornada j;
        c.moveToFirst();
        // The array is sized for every row and filled from index 0 in row order, so its first null
        // marks how many rows matched.
        Jornada[] jornadas = new Jornada[c.getCount()];
        int count = 0;
        if(c.moveToFirst())
            do
            {
                j = new Jornada(c.getString(1), c.getString(2), ReportUtils.parseEntries(c.getString(3)), c.getInt(4), c.getInt(5),c.getString(6),c.getString(7));
                // A closed row matches when its end date contains propriedade; an open row matches
                // when its start date does.
                if(j.getDataFinal().contains(propriedade) || (j.getDataInicio().contains(propriedade) && j.getDataFinal().equals("null")))
                {
                    jornadas[count] = j;
                    count++;
                }

            } while(c.moveToNext());

        // Example: with 5 rows and 2 matches, index 2 is the first null and the array is cut to
        // length 2. With no matches it becomes empty; when all rows match, no null is found and it
        // is kept whole.
        for(int i = 0; i < jornadas.length; i++) if(jornadas[i] == null) {jornadas = Arrays.copyOf(jornadas, i);break;}

        c.close();
        return jornadas;
    }

    public Jornada[] loadJornadas(boolean isToday)
    /*
    * Lê as jornadas abertas e as encerradas
    * isToday = somente as encerradas na data atual
    * */
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String date = ReportUtils.currentDate();
        Cursor c = db.rawQuery("SELECT * FROM jornada",null);
        c.moveToFirst();
        Jornada[] jornadas = new Jornada[c.getCount()];
        Jornada j;
        int count = 0;

        // With isToday false the filter is "/", which every closed date written with slashes
        // contains, so all closed rows and all open rows are kept.
        if(!isToday)
            date = "/";

        // Loops by row count from the first row placed above, stepping with moveToNext at the end
        // of each pass.
        for(int i = 0; i < c.getCount(); i++)
        {
            j = new Jornada(c.getString(1),c.getString(2),ReportUtils.parseEntries(c.getString(3)),c.getInt(4),c.getInt(5),c.getString(6),c.getString(7));
            if (j.getDataFinal().contains(date) || j.getDataFinal().equals("null"))
            {
                jornadas[count] = j;
                count++;
            }
            c.moveToNext();
        }

        // Cuts off the unused tail, as findJornadas does.
        for(int i = 0; i < jornadas.length; i++) if(jornadas[i] == null) {jornadas = Arrays.copyOf(jornadas, i);break;}


        c.close();
        return jornadas;

    }

    public void importJornadas(String s)
    /*
    * Substitui todas as jornadas pelas lidas da string em json
    * */
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // All jornadas are deleted before s is parsed.
        db.execSQL("DELETE FROM jornada");
        Gson converter = new Gson();
        // s must be a JSON list of strings, each holding one Jornada as JSON; this is the first
        // part of what exportData writes.
        List<String> sArray = converter.fromJson(s, List.class);
        Jornada[] jornadas = new Jornada[sArray.size()];
        for(int i = 0; i < sArray.size(); i++)
        {
            jornadas[i] = converter.fromJson(sArray.get(i), Jornada.class);
        }

        for(Jornada j_loop : jornadas)
        {
            ContentValues cv = new ContentValues();
            cv.put("DATA_INICIO",j_loop.getDataInicio());
            cv.put("DATA_FINAL",j_loop.getDataFinal());
            // Movements are turned back into ARRAY text through serializeEntries.
            cv.put("ARRAY", ReportUtils.serializeEntries(j_loop.getMovimentacoes()));
            cv.put("KM_INICIAL", j_loop.kmInicial);
            cv.put("KM_FINAL", j_loop.kmFinal);
            cv.put("HORA_INICIAL",j_loop.getHoraInicial());
            cv.put("HORA_FINAL",j_loop.getHoraFinal());

            db.insert("jornada",null,cv);
        }
    }

    public boolean hasOpenJornada()
    /*
    * Verifica se há alguma jornada aberta atualmente com sua data de finalização marcada como 'null'
    * */
    {
        String query = "SELECT * FROM jornada";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);
        // Only the last row decides, and an empty table has no open jornada.
        if(c.moveToLast())
        {
            String dataFinal = c.getString(2);
            if(dataFinal.equals("null"))
            {
                c.close();
                return true;
            }
            else
            {
                c.close();
                return false;
            }
        }
        else
        {
            c.close();
            return false;
        }
    }

    public boolean hasMatchingJornada(boolean isToday)
    /*
    * Com isToday, verifica se há jornada aberta ou encerrada na data atual; sem isToday, se há qualquer jornada
    * */
    {
        String query = "SELECT * FROM jornada";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);
        String date = ReportUtils.currentDate();
        Boolean foind = false;
        c.moveToFirst();
        // With isToday, rows are scanned until one is open or its end date contains currentDate;
        // without it, any row at all gives true.
        if(isToday)
        {
            for (int aind = 0; aind < c.getCount(); aind++)
            {
                Jornada tmp = new Jornada(c.getString(1), c.getString(2), ReportUtils.parseEntries(c.getString(3)), c.getInt(4), c.getInt(5), c.getString(6),c.getString(7));
                if (tmp.getDataFinal().contains(date) || tmp.getDataFinal().equals("null"))
                {
                    foind = true;
                    break;
                }
                foind = false;
                c.moveToNext();
            }
        }
        else
        {
            if(c.getCount() == 0)
                foind = false;
            else
                foind = true;
        }
        c.close();
        return foind;
    }

    public String lastJornadaArray()
    /*
    * Último array de movimentações
    * */
    {
        String query = "SELECT * FROM jornada";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // Returns the string "null", not a Java null, when the table is empty.
        String result = "null";
        if(cursor.moveToLast())
            result = cursor.getString(3);

        cursor.close();
        return result;
    }

    public void importTaxas(String s)
    /*
    * Substitui todas as taxas pelas lidas da string em json
    * */
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Every rate is deleted before s is parsed.
        db.execSQL("DELETE FROM taxas");
        Gson converter = new Gson();
        // The same list-of-JSON-strings shape, here the second part of exportData.
        List<String> sArray = converter.fromJson(s, List.class);
        List<Taxa> taxas = new ArrayList<>();
        for(int i = 0; i < sArray.size(); i++)
        {
            taxas.add(converter.fromJson(sArray.get(i), Taxa.class));
        }
        for(int i = 0; i < taxas.size(); i++)
        {
            insertTaxa(taxas.get(i));
        }
    }

    public List<String> loadDistinctJornadaNames()
    /*
    * Lê, sem repetições, o trecho da data final das jornadas encerradas a partir do sétimo caractere
    * */
    {
        String monthMemory;
        String fullCache;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM jornada",null);
        List<String> names = new ArrayList<>();
        if(cursor.moveToFirst())
            do
            {
                fullCache = cursor.getString(2);
                // Open jornadas are skipped.
                if(fullCache.equals("null")) continue;
                // Everything from the seventh character on, with "|" removed, is the key, so two
                // end dates that differ only in their first six characters give one entry.
                monthMemory = fullCache.substring(6, fullCache.length()).replace("|","");
                if(names.size() != 0)
                {
                    boolean itemoncontains = false;
                    for(int i = 0; i < names.size(); i++)
                        if(names.get(i).equals(monthMemory))
                        {
                            itemoncontains = true;
                            break;
                        }
                    if(itemoncontains) continue;
                }
                names.add(monthMemory);
            } while (cursor.moveToNext());

        cursor.close();
        return names;
    }

    public String exportData()
    /*
    * Exporta as jornadas e as taxas para uma string em json
    * */
    {
        // loadJornadas(false) returns both the open and the closed jornadas.
        Jornada[] jornadas = loadJornadas(false);
        List<Taxa> taxas = loadTaxas();
        Gson converter = new Gson();
        List<String> sArray = new ArrayList<>();
        List<String> sArray1 = new ArrayList<>();
        for(Jornada j_loop:jornadas)
        {
            sArray.add(converter.toJson(j_loop));
        }

        for(int i = 0; i < taxas.size(); i++)
        {
            sArray1.add(converter.toJson(taxas.get(i)));
        }

        // Joins the two JSON lists with "##split##". Each side has the shape that importJornadas
        // and importTaxas take, so the text is split on that marker before each part is imported.
        return String.format("%s##split##%s",converter.toJson(sArray),converter.toJson(sArray1));
    }

}
