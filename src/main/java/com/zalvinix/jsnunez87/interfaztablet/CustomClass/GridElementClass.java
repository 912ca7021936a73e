/*
 * Builds a grid cell model from one of two enums: a bus status or a reason for not boarding. Each
 * constructor switches on the given value and fills in a drawable resource, a display label and a
 * code string. Only the status constructor also sets type, so a cell built from an attendance
 * reason keeps type null.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import com.zalvinix.jsnunez87.interfaztablet.R;

public class GridElementClass
{
    /**
     * Drawable resource id taken from R.drawable; it stays 0 if no case matches.
     */
    public int imageCode;
    public String description;
    /**
     * Code string paired with the label; for Normal it is just "-", and every attendance code is
     * upper case.
     */
    public String codeDescription;

    public enum BusStatusType {Normal,Trafico,Cambio_Movil,Demora_Inicio,Falla_Mecanica,Accidente_Via,Colision_Leve,Colision_Fuerte}
    /**
     * Set only by the bus status constructor, always to the constant that was passed in.
     */
    public BusStatusType type;

    public enum AttendanceMsgType {Viaje,Cita_Medica,Cita_Externa,Enfermedad,Otro,OtroParadero,Tarde}

    //Constructor para Estado de unidad
    public GridElementClass(BusStatusType ConType)
    {
        // A null argument makes this switch throw NullPointerException; the default branch is
        // never reached, because every BusStatusType constant has its own case.
        switch (ConType)
        {
            case Normal:
                imageCode = R.drawable.status_normal;
                description = "En Funcionamiento";
                codeDescription = "-";
                type = BusStatusType.Normal;
                break;

            case Trafico:
                imageCode = R.drawable.status_traffic;
                description = "Tráfico";
                codeDescription = "Trafico";
                type = BusStatusType.Trafico;
                break;

            case Cambio_Movil:
                imageCode = R.drawable.status_bus_change;
                description = "Cambio Móvil";
                codeDescription = "cambioruta";
                type = BusStatusType.Cambio_Movil;
                break;

            case Demora_Inicio:
                imageCode = R.drawable.status_late_start;
                description = "Demora Inicio";
                codeDescription = "demora";
                type = BusStatusType.Demora_Inicio;
                break;

            case Falla_Mecanica:
                imageCode = R.drawable.status_mechanic_failure;
                description = "Falla Mecánica";
                codeDescription = "Falla";
                type = BusStatusType.Falla_Mecanica;
                break;

            case Accidente_Via:
                imageCode = R.drawable.status_accident_on_way;
                description = "Accidente en la Vía";
                codeDescription = "Accidente";
                type = BusStatusType.Accidente_Via;
                break;

            case Colision_Leve:
                imageCode = R.drawable.status_soft_collision;
                description = "Colisión Leve";
                codeDescription = "choqueleve";
                type = BusStatusType.Colision_Leve;
                break;

            case Colision_Fuerte:
                imageCode = R.drawable.status_crash;
                // The label and code for Colision_Fuerte do not repeat the constant name, so look
                // up this case rather than deriving either string from the enum.
                description = "Choqué Grave";
                codeDescription = "accidenteruta";
                type = BusStatusType.Colision_Fuerte;
                break;

            default:
                break;
        }
    }

    //Constructor para Estatus de No Abordaje
    public GridElementClass(AttendanceMsgType type)
    {
        // Uses the same mapping pattern for the seven no-boarding reasons; this constructor leaves
        // type untouched, and a null argument throws as above.
        switch (type)
        {
            case Viaje:
                imageCode = R.drawable.motivo_viaje;
                description = "Viaje";
                codeDescription = "VIAJE";
                break;

            case Cita_Medica:
                imageCode = R.drawable.motivo_citamedica;
                description = "Cita Médica";
                codeDescription = "CITAMEDICA";
                break;

            case Cita_Externa:
                imageCode = R.drawable.motivo_citaexterna;
                description = "Cita Externa";
                codeDescription = "CITAEXTERNA";
                break;

            case Enfermedad:
                imageCode = R.drawable.motivo_enfermedad;
                description = "Enfermedad";
                codeDescription = "ENFERMEDAD";
                break;

            case Otro:
                imageCode = R.drawable.motivo_otro;
                description = "Otro";
                codeDescription = "OTRO";
                break;

            // Tarde is labelled as leaving late and coded RETARDO, so here too the code differs
            // from the constant name.
            case Tarde:
                imageCode = R.drawable.motivo_tarde;
                description = "Salió tarde";
                codeDescription = "RETARDO";
                break;

            // OtroParadero is declared before Tarde in the enum but handled last; the order of the
            // cases does not affect the result.
            case OtroParadero:
                imageCode = R.drawable.motivo_otroparadero;
                description = "Abordó en otra Parada";
                codeDescription = "OTROPARADERO";
                break;

            default:
                break;
        }
    }
}
