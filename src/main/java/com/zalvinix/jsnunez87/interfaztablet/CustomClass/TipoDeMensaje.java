package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

/**
 * Kinds of push alerts sent to the parents of a route.
 */
public enum TipoDeMensaje {
    alertaAccidente, alertaAccidenteSafe, cambioDeRuta
}
