package com.lornetro.developer.hipercontrole.data;

import java.util.ArrayList;

/**
 * A workday. Dates are stored as ReportUtils.currentDateTag writes them and the text "null" marks
 * an end not reached yet.
 */
public class Jornada {
    private String dataInicio, dataFinal, horaInicial, horaFinal;
    private ArrayList<Movimentacao> movimentacoes;
    public int kmInicial, kmFinal;

    public Jornada(String dataInicio, String dataFinal, ArrayList<Movimentacao> movimentacoes, int kmInicial, int kmFinal, String horaInicial, String horaFinal) {
        this.dataInicio = dataInicio;
        this.dataFinal = dataFinal;
        this.movimentacoes = movimentacoes;
        this.kmInicial = kmInicial;
        this.kmFinal = kmFinal;
        this.horaInicial = horaInicial;
        this.horaFinal = horaFinal;
    }

    public String getDataInicio() {
        return dataInicio;
    }

    public String getDataFinal() {
        return dataFinal;
    }

    public String getHoraInicial() {
        return horaInicial;
    }

    public String getHoraFinal() {
        return horaFinal;
    }

    public ArrayList<Movimentacao> getMovimentacoes() {
        return movimentacoes;
    }

    public int getKmRodados() {
        return kmFinal - kmInicial;
    }

    /**
     * With entrada true, the sum of the corridas (marcado movements that are not fuel records);
     * with false, the sum of everything else.
     */
    public float sumByType(boolean entrada) {
        float total = 0;
        for (Movimentacao m : movimentacoes) {
            if ((m.marcado && !m.nome.equals(TaxaDatabaseHelper.taxaKey)) == entrada) total += m.valor;
        }
        return total;
    }

    /**
     * The net: corridas less everything else.
     */
    public float getValor() {
        return sumByType(true) - sumByType(false);
    }
}
