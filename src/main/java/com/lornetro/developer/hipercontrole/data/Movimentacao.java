package com.lornetro.developer.hipercontrole.data;

/**
 * One movement of a jornada, in the order ReportUtils.serializeEntry writes it. A fuel record is
 * named TaxaDatabaseHelper.taxaKey, keeps price + "RR" + km in details, and is marcado when the
 * tank was filled; for a corrida or despesa, marcado tells a corrida.
 */
public class Movimentacao {
    public String nome;
    public String details;
    public String hora;
    public float valor;
    public boolean marcado;

    public Movimentacao(String nome, String details, String hora, float valor, boolean marcado) {
        this.nome = nome;
        this.details = details;
        this.hora = hora;
        this.valor = valor;
        this.marcado = marcado;
    }
}
