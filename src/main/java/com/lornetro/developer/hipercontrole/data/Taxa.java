package com.lornetro.developer.hipercontrole.data;

/**
 * A fee applied to a corrida or despesa: a percentage of the value or a fixed amount.
 */
public class Taxa {
    public String nome;
    public float valor;
    public boolean porcentagem;

    public Taxa(String nome, float valor, boolean porcentagem) {
        this.nome = nome;
        this.valor = valor;
        this.porcentagem = porcentagem;
    }

    /**
     * The TIPO column: 1 for a percentage, 0 for a fixed value.
     */
    public int getTipo() {
        return porcentagem ? 1 : 0;
    }
}
