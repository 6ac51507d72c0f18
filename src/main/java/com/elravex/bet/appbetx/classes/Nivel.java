/*
 * Fixed set of user levels, each carrying a display label.
 */
package com.elravex.bet.appbetx.classes;

public enum Nivel {
    ADMINISTRADOR("Administrador"),
    GERENTE("Gerente"),
    SUPERVISOR("Supervisor"),
    CAMBISTA("Cambista");
    private final String nivel;

    Nivel(String nivel) {
        this.nivel = nivel;
    }

    public String getNivel() {
        return nivel;
    }

    /**
     * Maps lowercase server keys to levels, case-sensitively, so "admin" gives ADMINISTRADOR; any
     * other key throws IllegalArgumentException, and a null key throws NullPointerException from
     * the switch.
     */
    public static Nivel getNivel(String nivel) {
        switch (nivel) {
            case "admin":
                return ADMINISTRADOR;
            case "gerente":
                return GERENTE;
            case "supervisor":
                return SUPERVISOR;
            case "cambista":
                return CAMBISTA;
        }
        throw new IllegalArgumentException("Nível inválido");
    }
}
