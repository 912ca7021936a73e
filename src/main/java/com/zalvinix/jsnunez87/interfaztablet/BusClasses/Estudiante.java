/*
 * Holds one student of a route: identity, stop position, push tokens and flags decoded from short
 * codes, plus attendance details filled in later. The estado flag is what enviarAlertaPapas uses
 * to pick which students get alerts.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

public class Estudiante {

    //Student variables
    public String nombres;
    public String apellidos;
    public String nombreCompleto;
    public String id;
    public String motivo;
    public String direccion;
    public boolean inasistencia = false;
    public boolean estado = false;
    public boolean pushOneStop = false;
    public boolean pushCloseStop = false;
    public boolean pushConfirmation = false;
    public boolean pushOnStop = false;
    public String stopPushKey;
    public String logStatus;
    public double lat;
    public double lon;

    public short index;
    public short paradero;

    //Push tokens
    public String tokensAndroid;
    public String tokensApple;

    /**
     * Each sec* short counts as true only when it equals 1: secConf 1 sets pushConfirmation, while
     * 0 or 2 leave it false. nombreCompleto joins the names with one space, so "A" and "B" give "A
     * B". An absent student is always inactive, whatever secEstado says.
     */
    public Estudiante(short index, String Nombres, String Apellidos, String Id, double Lat, double Lon, short Paradero, String Direccion, String androidTokens, String appleTokens, boolean inasistencia, short secConf, short secCierre, short secUnaMas, short secParada, short secEstado){

        //Set the student variables
        this.index = index;
        this.nombres = Nombres;
        this.apellidos = Apellidos;
        this.id = Id;
        this.lat = Lat;
        this.lon = Lon;
        this.paradero = Paradero;
        this.tokensAndroid = androidTokens;
        this.tokensApple = appleTokens;
        this.inasistencia = inasistencia;
        this.nombreCompleto = Nombres + " " + Apellidos;
        this.direccion = Direccion;

        //Configuration of push notifications
        pushOneStop = secUnaMas == 1;
        pushCloseStop = secCierre == 1;
        pushConfirmation = secConf == 1;
        pushOnStop = secParada == 1;

        //Active status of the student
        estado = secEstado == 1;

        //If student is absent, then set the state to inactive
        if (inasistencia) estado = false;
    }

    /**
     * stopPushKey, logStatus and motivo are set only here, so they stay null until this is called.
     */
    public void setAttendanceInformation(String pushKey, String status, String description) {
        this.stopPushKey = pushKey;
        this.logStatus = status;
        this.motivo = description;
    }
}
