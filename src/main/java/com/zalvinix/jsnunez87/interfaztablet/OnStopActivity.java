/*
 * Runs a countdown while the bus waits at a student's stop and records whether the student
 * boarded. onCreate picks the wait length from the "config_tiempo_espera" setting and offsets the
 * display by the time already spent at the stop. It then starts CuentaRegresiva, which adds to
 * timeInStop on each tick. The two buttons log the stop through MainActivity.mLocationService and
 * close the screen with "BusParado" false; leaving any other way rolls back "NumeroEstudiante" in
 * onPause. Opening the multiple-students screen sets isMultipleStudentsOpen, so onPause skips the
 * rollback and onResume then finishes the stop.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.ProgressWheel;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Tutorial;
import com.zalvinix.jsnunez87.interfaztablet.MultipleStudentsByStop.MultipleStudentsByStopActivity;

import java.util.Calendar;

public class OnStopActivity extends Activity {

  private CountDownTimer mCountDownTimer;
  private ImageView mRetornar;
  private ProgressWheel mProgressCounter;
  private TextView mTextContador;
  private int contador = 25;
  /**
   * One second in milliseconds. onCreate multiplies it by the chosen entry of tiempos to get the
   * full wait.
   */
  private long tiempoInicial = 1000;
  private final long intervalo = 1000;
  /**
   * Set only by endActivity. onPause reads it to decide whether to undo the stop.
   */
  private boolean stopWasRegister = false;
  private SharedPreferences pref = null;
  /**
   * Seconds spent at the stop. It starts at 1, gains the initial delay once and then 1 per tick,
   * and is cast back to short on each update.
   */
  private short timeInStop = 1;
  private boolean isMultipleStudentsOpen = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences prefsGlobalPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    Integer tiempos[] = { 1000, 45, 30 } ;

    Integer escogencia = Integer.parseInt(prefsGlobalPreferences.getString("config_tiempo_espera","-1")) ;
    // The setting is shifted by one to index tiempos. "-1" (also the default) picks 1000, "0"
    // picks 45 and "1" picks 30, so tiempoInicial becomes 1000000, 45000 or 30000 ms.
    tiempoInicial = tiempoInicial * tiempos[escogencia+1];
    setContentView(R.layout.activity_contador_parada);

    Intent intent = getIntent();
    String nombreEst = intent.getStringExtra("com.example.appuser.interfaztablet.MESSAGE");

    mTextContador = (TextView) findViewById(R.id.text_nombre_estudiante);
    mTextContador.setText(nombreEst);

    mProgressCounter =(ProgressWheel) findViewById(R.id.progressCounterWheel);
    mProgressCounter.resetCount();
    initPreferences();
    SharedPreferences.Editor mEditorPref = pref.edit();

    // When no start time is stored, the current time is used as the default, which makes deltaTime
    // 0.
    int initTime = pref.getInt("KEY_TIME_INIT_STOP",Ctes.getUnixTime());
    long deltaTime = Ctes.getUnixTime() - initTime;

    mCountDownTimer = new CuentaRegresiva(tiempoInicial,intervalo,deltaTime);
    // Shows the full wait in seconds before the first tick; for example, 45000 ms shows "45".
    mProgressCounter.setText(String.valueOf(tiempoInicial/1000));
    mCountDownTimer.start();

    Button botonNoAbordar = (Button) findViewById(R.id.boton_noabordar);
    Button botonAbordar = (Button) findViewById(R.id.boton_abordar);

    // Clears the boarding answer each time this screen opens.
    mEditorPref.putString("SubioNoSubio","NA");
    mEditorPref.apply();

    Calendar c = Calendar.getInstance();
    int cHora = c.get(Calendar.HOUR_OF_DAY);

    // After the hour in Ctes.horaCambioManana_Tarde, both buttons are relabeled with the
    // got-off-at-stop strings.
    if (cHora > Ctes.horaCambioManana_Tarde) {
      botonNoAbordar.setText(getString(R.string.estudiante_no_bajo_en_parada));
      botonAbordar.setText(getString(R.string.estudiante_bajo_en_parada));
    }

    if(MainActivity.demoMode) {
      Tutorial.setTutorialContadorParada(this);
    }

    // Cancels the timer held in MainActivity.timeonpause and clears the reference while this
    // screen is active.
    if(MainActivity.timeonpause != null) {
      MainActivity.timeonpause.cancel();
      MainActivity.timeonpause = null;
    }
    this.isMultipleStudentsOpen = false;
    setMultipleStudents();
  }

  void setMultipleStudents() {
    // The button and its subtitle keep their layout visibility unless "allow_multiple_stops" is
    // true.
    boolean allow_multiple = pref.getBoolean("allow_multiple_stops", false);
    if (allow_multiple) {
      findViewById(R.id.multiple_students_by_stop_button).setVisibility(View.VISIBLE);
      findViewById(R.id.multiple_stops_subtitle).setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving without a registered stop (back, home, another activity) rolls the stop back through
    // cancelParada. The multiple-students screen registers the stop itself, so opening it does not.
    if (!stopWasRegister && !isMultipleStudentsOpen) {
      cancelParada();
      Log.d("StopTap","RetornarAlMAin");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // On return from the multiple-students screen, endActivity marks the stop as registered and
    // finishes. The flag is then cleared.
    if(this.isMultipleStudentsOpen) {
      endActivity();
      this.isMultipleStudentsOpen = false;
    }
  }

  public void initPreferences() {
    if(pref==null) {
      pref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_contador_parada, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public void retornarMainActivity(View v) {
    finish();
    super.finish();
  }

  /**
   * Undoes the stop: it steps "NumeroEstudiante" back by one (a missing value gives -1), clears
   * "BusParado" and the answer, and stops the timer.
   */
  private void cancelParada() {
    initPreferences();
    SharedPreferences.Editor editor = pref.edit();
    int mIndexEstudiante = pref.getInt("NumeroEstudiante",0)-1;

    editor.putInt("NumeroEstudiante",mIndexEstudiante);
    editor.putBoolean("BusParado",false);
    editor.putString("SubioNoSubio","NA");
    editor.apply();
    mCountDownTimer.cancel();
  }

  public void subioAlBus(View v) {
    registrarParada("S", true);
  }

  public void noSubioAlBus(View v) {
    registrarParada("N",false);
  }

  /**
   * The stop is logged to the location service before endActivity sets the registered flag and
   * finishes.
   */
  private void registrarParada(String subioNoSubio, boolean primeraparada) {
    logStopInfo(subioNoSubio,primeraparada);
    endActivity();
  }

  private void endActivity() {
    stopWasRegister = true;
    initPreferences();
    SharedPreferences.Editor editor = pref.edit();

    editor.putBoolean("BusParado",false);
    editor.putString("SubioNoSubio","S");
    // commit writes synchronously, before finish runs. Both buttons store "S" here.
    editor.commit();
    mCountDownTimer.cancel();
    finish();
    super.finish();
  }

  private void logStopInfo(String subioNoSubio, boolean primeraparada) {
    // The static service on MainActivity and its route must exist when a button is pressed.
    Estudiante mEstudiante = MainActivity.mLocationService.ruta.getCurrentStudent();
    String mStatus = null;
    // "S" maps to "abordo" and "N" to "noabordo"; any other code leaves the status null.
    if(subioNoSubio.equals("S")) {
      mStatus = "abordo";
    } else if (subioNoSubio.equals("N")) {
      mStatus = "noabordo";
    }

    // Built from the current student, the seconds counted in timeInStop and the flag, which only
    // the boarded button sets to true.
    final String mEstado = Ctes.buildStatus(mEstudiante,timeInStop,primeraparada);
    MainActivity.mLocationService.checkForPush(mStatus, mEstudiante.id);
    MainActivity.mLocationService.setCurrentLogStatus("-");

    MainActivity.mLocationService.saveLocationInFB(mEstado);
  }

  public void multipleStudents(View view) {
    this.isMultipleStudentsOpen = true;
    Intent i = new Intent(this, MultipleStudentsByStopActivity.class);
    // Passes the seconds counted so far as the int extra "initialTime".
    i.putExtra("initialTime",(int)timeInStop);
    startActivity(i);
  }

  private int getIndexEstudiante() {
    return pref.getInt("NumeroEstudiante",0)-1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after the default back handling; onPause also rolls back the stop unless it was
    // registered.
    mCountDownTimer.cancel();
  }

  public class CuentaRegresiva extends CountDownTimer {
    long initialDelay = 0;
    public CuentaRegresiva(long millisInFuture, long countDownInterval, long mInitialDelay) {
      super(millisInFuture,countDownInterval);
      initialDelay = mInitialDelay;
      // The delay computed in onCreate is added to timeInStop once, when the timer is built.
      timeInStop = (short) (timeInStop + initialDelay);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Integer division truncates to whole seconds. For example, with a 45000 ms wait, 40000 ms
      // left and a 3 s delay, the text reads "8s".
      int progress = (int) millisUntilFinished;
      // elapsed seconds plus the time already spent at the stop
      mProgressCounter.setText(Math.round((float) initialDelay + (tiempoInicial / 1000 - progress / 1000)) + "s");
      // Progress grows 6 units per elapsed second, so 5 seconds gives 30.
      mProgressCounter.setProgress(Math.round((tiempoInicial / 1000 - progress / 1000) * 6.0F));
      timeInStop = (short) (timeInStop + 1);
    }

    @Override
    public void onFinish() {
      // When the wait runs out, the wheel empties and turns red, but the activity stays open until
      // a button is pressed or the driver leaves.
      mProgressCounter.setProgress(0);
      mProgressCounter.setText(getString(R.string.fin));
      mProgressCounter.setTextColor(getResources().getColor(R.color.busescool_rojo));

      Toast.makeText(getApplicationContext(),"Continua el tiempo de espera",Toast.LENGTH_LONG).show();
    }
  }
}
