/*
 * Presents the driver's main menu of cards and sends each tap to a screen or a dialog. onCreate
 * reads the user id and school id from "PreferenciasUsuario" and starts the app-version check and
 * the driver lookup. It starts a location-data sync only when a network is connected. Three cards
 * build an AdminBusIdLinked list of the driver's routes. With more than one route, a single-choice
 * dialog writes the tapped position into indexSelectedBusId and the positive button reads it back;
 * otherwise the list is indexed directly. Starting a trip saves the chosen bus and school ids to
 * "MyPrefsFile", raises a static flag on MainActivity and closes this activity.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.GetDriverInfo;
import com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection.CheckConnectivity;
import com.zalvinix.jsnunez87.interfaztablet.Config.AdminBusIdLinked;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.CheckAppVersionUpdate;
import com.zalvinix.jsnunez87.interfaztablet.MessagesModule.MessageModuleActivity;
import com.zalvinix.jsnunez87.interfaztablet.ReviewAttendanceModule.ReviewAttendanceReportActivity;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationDatabaseInitializer;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationLogDataTransaction;

public class ModuleSelectorActivity extends Activity
    implements LocationLogDataTransaction {
  public final String LOG_TAG = ModuleSelectorActivity.class.getSimpleName();
  /**
   * Shared by the route dialogs. Each dialog resets it to 0 before it shows its list, and the
   * list's click listener overwrites it with the tapped position. Because it is a field, its value
   * outlives any one dialog.
   */
  public int indexSelectedBusId = 0;
  /**
   * Read once in onCreate, and an empty string when nothing is stored. It is passed with the
   * chosen bus id to the trip and reorder flows.
   */
  private String schoolId;

  /**
   * Reassigned to the "MyPrefsFile" store each time morningTripHasEnded runs.
   */
  SharedPreferences pref;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cardview_selector);

    // Listeners are attached after setContentView, because findViewById needs the
    // cardview_selector views to exist.
    setClickListeners();

    // Empty string when no user id has been saved; it is only handed to CheckAppVersionUpdate.
    String uid = getSharedPreferences("PreferenciasUsuario", MODE_PRIVATE).getString("uid", "");

    schoolId = getSharedPreferences("PreferenciasUsuario", MODE_PRIVATE).getString("Id_Colegio", "");
    new CheckAppVersionUpdate(this,uid);

    new GetDriverInfo(this);

    // Offline, only a toast is shown and neither the connectivity check nor the sync is started.
    if(!isNetworkAvailable()) {
      Ctes.showToastLong(getApplicationContext(),getString(R.string.check_internet_connection));
    }else {

      Ctes.showToastShortOk(this,"Iniciando sincronización de datos");
      CheckConnectivity.getInstance().isNetworkAvailable(this);
      // This activity is passed both as the context and as the LocationLogDataTransaction
      // listener, whose single method is implemented at the end of the class.
      LocationDatabaseInitializer.checkForOldData(LocationAppDatabase.getAppDatabase(this),this,this);
    }

  }

  /**
   * getActiveNetworkInfo returns null when no network is active, so the null test comes before
   * isConnected.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * Returns true only when "RecorridoAMPM" is "AM" and "RecorridoFueIniciado" is false. A missing
   * mode reads as "NA", so with nothing stored the result is false. For example, "PM" gives false,
   * and "AM" with the trip flag set also gives false.
   */
  private boolean morningTripHasEnded() {

    boolean recorridoFueIniciado;
    pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    recorridoFueIniciado = pref.getBoolean("RecorridoFueIniciado", false);

    if (pref.getString("RecorridoAMPM", "NA").equals("AM") && !recorridoFueIniciado) {
      return true;
    } else {
      return false;
    }
  }

  private void setClickListeners() {
    ConstraintLayout inicioRutaCard = findViewById(R.id.cv_inicioRuta);
    ConstraintLayout motivoInasistenciaCard = findViewById(R.id.cv_motivoInasistencia);
    ConstraintLayout reordenarRutasCard = findViewById(R.id.cv_reordenarRutas);
    ConstraintLayout novedadesCard = findViewById(R.id.cv_novedades);
    ConstraintLayout actualizarAppCard = findViewById(R.id.cv_actualizar_app);

    inicioRutaCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectBusIdToStartTravel();
      }
    });

    motivoInasistenciaCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        confirmarMotivoInasistencia();
      }
    });

    reordenarRutasCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        confirmarReordenarRutas();
      }
    });

    novedadesCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openAttendanceNews();
      }
    });

    actualizarAppCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkIfUpdateAppIsAvailable();
      }
    });
  }
  /**
   * Compares the installed versionCode with the "max_version_code" saved in "PreferenciasUsuario",
   * which reads as 0 when missing. The update dialog appears only when the saved value is strictly
   * greater. For example, installed 12 with saved 13 offers the update, while a saved 12 or 0
   * shows the up-to-date dialog.
   */
  private void checkIfUpdateAppIsAvailable() {
    PackageInfo pInfo = null;
    try {
      // If the lookup of the own package throws, pInfo stays null and neither dialog is shown.
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (pInfo != null) {
      int version = pInfo.versionCode;
      int max_version = getSharedPreferences("PreferenciasUsuario", MODE_PRIVATE).getInt("max_version_code",0);
      if (max_version > version) {
        showUpdateAvailableDialog();
      } else {
        showCancelDialog();
      }
    }
  }

  /**
   * The negative button only closes the dialog, and a tap outside also dismisses it because it is
   * cancelable.
   */
  private void showUpdateAvailableDialog() {
    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
      .setTitle("Actualización Disponible")
      .setMessage("Deseas actualizar el App de Bus esCool?")
      .setPositiveButton("¡Si, Actualizar!", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          openGooglePlayForUpdate();
        }
      })
      .setNegativeButton("No!", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      })
      .setCancelable(true)
      .show();
  }

  private void showCancelDialog() {
    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
      .setTitle("Ya estas al día!")
      .setMessage("Ya tienes la última versión disponible. Gracias por estar al día!")
      .setPositiveButton("¡Entendido!", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      })
      .setCancelable(true)
      .show();
  }

  public void openGooglePlayForUpdate() {
    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (android.content.ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }

  /**
   * Uses the same route-selection flow as selectBusIdToStartTravel, but the chosen route goes
   * straight to the reorder screen with no confirmation step.
   */
  private void confirmarReordenarRutas() {
    AdminBusIdLinked adminRutas = new AdminBusIdLinked(this);
    adminRutas.obtenerRutasAsociadas();

    // Any list that does not hold more than one route goes to the else branch, which reads
    // availableBusIds[0], so at least one entry must exist there.
    if (adminRutas.availableBusIds.length>1) {
      indexSelectedBusId = 0;
      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle("Reordenar mis paraderos, selecciona la ruta:")
        .setSingleChoiceItems(adminRutas.descripcionesRutas, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            indexSelectedBusId = which;
          }
        })
        .setPositiveButton(getResources().getString(R.string.Listo), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // indexSelectedBusId holds the last tapped item. If the driver confirms without
            // tapping, it stays 0, which matches the item preselected by setSingleChoiceItems.
            iniciarOrdenParadero(schoolId, adminRutas.availableBusIds[indexSelectedBusId]);
          }
        })
        .setNegativeButton("Cancelar", null)
        .setCancelable(true)
        .show();
    } else {
      iniciarOrdenParadero(schoolId,adminRutas.availableBusIds[0]);
    }
  }

  /**
   * Both ids are handed to ReorderStudentListActivity under the same key names that
   * confirmStartTravelPressed uses in preferences.
   */
  private void iniciarOrdenParadero(String schoolId, String busID) {
    Intent intent = new Intent(this,ReorderStudentListActivity.class);
    intent.putExtra("KEY_PRESELECTED_SCHOOL_ID", schoolId);
    intent.putExtra("KEY_PRESELECTED_BUS_ID", busID);

    startActivity(intent);
  }

  /**
   * Both ids are saved before the dialog appears, so they remain in "MyPrefsFile" even if the
   * driver answers No.
   */
  private void confirmStartTravelPressed(String schoolId, String busId) {
    // Two separate editors are used, and each is applied on its own; apply writes to disk
    // asynchronously.
    getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
      .edit()
      .putString("KEY_PRESELECTED_BUS_ID",busId)
      .apply();
    getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
      .edit()
      .putString("KEY_PRESELECTED_SCHOOL_ID",schoolId)
      .apply();

    // Not cancelable, so the driver must pick one of the two buttons.
    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
      .setTitle("Iniciar Recorrido")
      .setMessage("Deseas iniciar el Recorrido de la Ruta escolar?")
      .setPositiveButton("¡Si, Iniciar!", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          // The static flag on MainActivity is raised just before this activity closes; nothing in
          // this class clears it.
          MainActivity.needToShowMainActivity = true;
          retornarMainActivity();
        }
      })
      .setNegativeButton("No!", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      })
      .setCancelable(false)
      .show();
  }

  /**
   * Rebuilds the route list on every tap. It then either asks which route to use or goes straight
   * to the start confirmation.
   */
  private void selectBusIdToStartTravel() {
    AdminBusIdLinked adminRutas = new AdminBusIdLinked(this);
    adminRutas.obtenerRutasAsociadas();
    // stores in adminRutas.availableBusIds
    final String[] availableBusIds = adminRutas.availableBusIds;
    final String KEY_RUTAS_DISPONIBLES = "RutasDisponibles ";
    Log.d(KEY_RUTAS_DISPONIBLES, String.valueOf(availableBusIds));

    if (availableBusIds.length >1) {
      // Reset so a position left by an earlier dialog does not carry over to this list.
      indexSelectedBusId = 0;

      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle("Selecciona la ruta para iniciar recorrido")
        .setSingleChoiceItems(adminRutas.descripcionesRutas, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            indexSelectedBusId = which;
          }
        })
        .setPositiveButton(getResources().getString(R.string.Listo), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            // availableBusIds is a final local, so the listener indexes the same array whose
            // descriptions were shown.
            confirmStartTravelPressed(schoolId, availableBusIds[indexSelectedBusId]);
          }
        })
        .setCancelable(false)
        .setNegativeButton("Cancelar", null)
        .show();
    } else {
      // Single-route case: the confirmation dialog still follows, so the ids are saved before the
      // driver answers.
      confirmStartTravelPressed(schoolId, availableBusIds[0]);
    }


  }

  /**
   * The report screen opens only from the positive button of this dialog.
   */
  private void confirmarMotivoInasistencia() {
    // The absence report dialog is offered only when morningTripHasEnded is true; otherwise a toast
    // explains that no data is available.
    if(!morningTripHasEnded()) {
      Ctes.showToastShort(ModuleSelectorActivity.this,"No hay información disponible de asistencia en este momento");
    } else {
      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle("Reporte de Inasistencia :")
        .setMessage("Deseas revisar el listado y motivos de inasistencia en la jornada de hoy?")
        .setPositiveButton("¡Si, Revisar!", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            iniciarListadoMotivoInasistencia();
          }
        })
        .setNegativeButton("No!", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .setCancelable(true)
        .setNegativeButton("Cancelar", null)
        .show();
    }
  }

  /**
   * Opens the report screen with no extras.
   */
  private void iniciarListadoMotivoInasistencia() {
    startActivity(new Intent(this, ReviewAttendanceReportActivity.class));
  }

  /**
   * Uses the same route-selection flow but ends in MessageModuleActivity. This dialog has no
   * cancel button and is not cancelable, so a route must be confirmed.
   */
  private void openAttendanceNews() {
    AdminBusIdLinked adminRutas = new AdminBusIdLinked(this);
    adminRutas.obtenerRutasAsociadas();
    // stores in adminRutas.availableBusIds
    final String[] availableBusIds = adminRutas.availableBusIds;
    final String KEY_RUTAS_DISPONIBLES = "RutasDisponibles ";
    Log.d(KEY_RUTAS_DISPONIBLES, String.valueOf(availableBusIds));

    if (availableBusIds.length >1) {
      indexSelectedBusId = 0;

      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle("Selecciona la Ruta para revisar Novedades")
        .setSingleChoiceItems(adminRutas.descripcionesRutas, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            indexSelectedBusId = which;
          }
        })
        .setPositiveButton(getResources().getString(R.string.Listo), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            initMessageActivity(availableBusIds[indexSelectedBusId]);
          }
        })
        .setCancelable(false)
        .show();
    } else {
      // Single-route branch: shows a short toast, then opens the messages for the entry at
      // indexSelectedBusId.
      Ctes.showToastShortOk(this,"Solo una rutas");
      initMessageActivity(availableBusIds[indexSelectedBusId]);
    }
  }

  private void initMessageActivity(String rutaSeleccionada) {
    Intent intent = new Intent(this,MessageModuleActivity.class);
    // The route id is passed to MessageModuleActivity under the "IDRUTA" extra.
    intent.putExtra("IDRUTA",rutaSeleccionada);
    startActivity(intent);
  }

  /**
   * Closes this activity after the trip start has been confirmed.
   */
  public void retornarMainActivity() {
    finish();
    super.finish();
  }

  /**
   * Only logs, whatever value wasCompleted holds.
   */
  @Override
  public void onBackUpLocationLogCompleted(boolean wasCompleted) {
    Log.d("LocationDatabase", "onBackUpLocationLogCompleted: ");
  }
}
