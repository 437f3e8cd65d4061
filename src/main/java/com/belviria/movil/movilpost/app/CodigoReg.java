/*
 * Runs the license activation screen. The user enters an activation code (typed, read by a
 * key-based scanner or scanned with the camera) and an email, and Route sends them to the server.
 * On a positive reply, KeyGen derives a key from the device id, the key is checked and, if
 * accepted, stored in Regedit before returning to Login. Deactivation asks the server first, then
 * clears the stored key. The layout switches between active and inactive modes from
 * keyGen.llave_activa() on every onResume, and a shared Timer bounces the buy button until
 * onDestroy cancels it.
 */
package com.belviria.movil.movilpost.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.apirest.Route;
import com.belviria.movil.movilpost.widget.Dialogs;
import com.belviria.movil.movilpost.widget.ScanKeyListener;
import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Utils;

import tormeren.HttpCallback;

import java.net.InetAddress;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import juno.concurrent.Call;
import juno.concurrent.Dispatcher;
import juno.text.Formats;
import juno.util.Util;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONObject;

public class CodigoReg extends AppCompatActivity {
	public static final String TAG = "CodigoReg";

	Regedit regedit = Regedit.get();
	KeyGen keyGen = KeyGen.get();
	Route route = Route.getRoute();

	/**
	 * When the listener on the code field reports a completed read, focus moves on to the email
	 * field so the next input lands there.
	 */
	ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
		@Override
		public void onRead(String code) {
			editEmail.requestFocus();
		}
	};

	ProgressBar progressBar;
	TextView txtMsgLicencia;
	TextView txtMacAddr;
	TextView txtActivaciones;
	EditText editCodActiva;
	EditText editEmail;
	CheckBox checkPromociones;
	View btnPrueba;
	View btnActivar;
	View btnDesactivar;
	View btnComprar;
	View imgScan;
	View imgCopy;
	ScanKeyListener keyListener;

	/**
	 * A single timer is shared by every task that didTapButtonDelay schedules; onDestroy cancels
	 * it so no task touches views after the activity is gone.
	 */
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codigo_reg);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);


		progressBar = findViewById(R.id.progressBar);
		txtMsgLicencia = findViewById(R.id.txtMsgLicencia);
		txtMacAddr = findViewById(R.id.txtMacAddr);
		txtActivaciones = findViewById(R.id.txtActivaciones);
		editCodActiva = findViewById(R.id.editCodActiva);
		// Attached right after the code field is found, so scanner input is captured from the
		// moment the layout exists.
		keyListener = ScanKeyListener.of(editCodActiva, readListener);
		editEmail = findViewById(R.id.editEmail);
		checkPromociones = findViewById(R.id.checkBoxPromociones);
		btnPrueba = findViewById(R.id.btnPrueba);
		btnPrueba.setOnClickListener(this::btnPrueba_click);
		btnActivar = findViewById(R.id.btnActivar);
		btnActivar.setOnClickListener(this::btnActivar_click);
		btnDesactivar = findViewById(R.id.btnDesactivar);
		btnDesactivar.setOnClickListener(this::btnDesactivar_click);
		btnComprar = findViewById(R.id.btnComprar);
		btnComprar.setOnClickListener(view -> openPayments());
		imgScan = findViewById(R.id.imgScan);
		imgScan.setOnClickListener(view -> escanearConCamara());
		imgCopy = findViewById(R.id.imgCopy);
		imgCopy.setOnClickListener(view -> imgCopy_click(view));

		// The bounce on the buy button only starts while no active key exists; onCreateOptionsMenu
		// hides the same button when one does.
		if (!keyGen.llave_activa())
			didTapButtonDelay(btnComprar);
		if (getIntent().getBooleanExtra("openPayments", false)) {
			if (Util.isEmpty(regedit.codAct)){

			}
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Restoring fields here, after onCreate has bound every view, keeps the views non-null.
		txtMacAddr.setText(Regedit.get().deviceId());


		// The marker key tells a rebuilt activity, which reuses the user's typed values, apart
		// from a fresh launch, which loads the saved code and email from Regedit.
		if (savedInstanceState != null && savedInstanceState.getBoolean("mSaveInstanceState")) {
			editCodActiva.setText(savedInstanceState.getCharSequence("codActiva"));
			editEmail.setText(savedInstanceState.getCharSequence("email"));
			checkPromociones.setSelected(savedInstanceState.getBoolean("boxPromociones"));
		} else {
			editCodActiva.setText(regedit.codAct);
			editEmail.setText(regedit.emailCli);
			checkPromociones.setSelected(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("mSaveInstanceState", true);
		savedInstanceState.putCharSequence("codActiva", editCodActiva.getText());
		savedInstanceState.putCharSequence("email", editEmail.getText());
		savedInstanceState.putBoolean("boxPromociones", checkPromociones.isSelected());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	/**
	 * Called from onResume, so the layout follows changes made while another screen was in front.
	 * An active key locks both inputs and offers only deactivation, copying and the device id.
	 */
	void updateUI() {
		if (keyGen.llave_activa()) {
			imgScan.setVisibility(View.GONE);
			imgCopy.setVisibility(View.VISIBLE);
			txtMsgLicencia.setVisibility(View.GONE);
			editCodActiva.setEnabled(false);
			editEmail.setEnabled(false);
			checkPromociones.setVisibility(View.GONE);
			btnPrueba.setVisibility(View.GONE);
			btnActivar.setVisibility(View.GONE);
			btnDesactivar.setVisibility(View.VISIBLE);
		} else {
			imgScan.setVisibility(View.VISIBLE);
			imgCopy.setVisibility(View.GONE);
			txtMsgLicencia.setVisibility(View.VISIBLE);
			checkPromociones.setSelected(true);
			btnPrueba.setEnabled(keyGen.puedeProbar());
			btnActivar.setVisibility(View.VISIBLE);
			btnDesactivar.setVisibility(View.GONE);
		}
		// A count of -1 means the server never sent one (see optInt's default in
		// activarEnServidor), so the label keeps its layout text.
		if (regedit.activaciones != -1)
			txtActivaciones.setText(getString(R.string.cod_reg_activaciones_restantes, String.valueOf(regedit.activaciones)));
	}

	public void btnPrueba_click(View view) {
		close(true);
	}

	public void btnActivar_click(View view) {
		do_activar();
	}

	public void btnDesactivar_click(View view) {
		// Confirmation is required because deactivation clears the stored key and leaves this
		// screen.
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_confirmar)
				.setMessage(R.string.cod_reg_quieres_desactivar)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> desactivarEnServidor())
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}

	void imgCopy_click(View view) {

		App.copiarEnPortapapeles(editCodActiva.getText().toString());

	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing Login in the back stack instead of stacking a
	 * new one, and the result tells the caller whether registration succeeded.
	 */
	void irAMenuPrincipal(boolean fromRegister) {
		Intent myIntent = new Intent(getApplicationContext(), Login.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);

		close(fromRegister);
	}

	void close(boolean resultOk) {
		setResult(resultOk ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	/**
	 * The code is checked before the email, so at most one field shows an error and gets focus per
	 * attempt.
	 */
	private boolean isInputValid() {
		if (Util.isEmpty(editCodActiva.getText())) {
			editCodActiva.setError(getString(R.string.input_required_Field));
			editCodActiva.requestFocus();
			return false;
		} else if (Utils.notIsEmail(editEmail.getText())) {
			editEmail.setError(getString(R.string.input_it_is_not_a_valid_mail));
			editEmail.requestFocus();
			return false;
		}
		return true;
	}

	public void do_activar() {
		if (isInputValid())
			activarEnServidor();
	}

	void setError(CharSequence message) {
		editCodActiva.setError(message == null ? "unknown error" : message);
		editCodActiva.requestFocus();
	}

	/**
	 * Touches are blocked while the request runs. On a reply, activate=true carries an expiry in
	 * year-month-day form that is parsed into a Date; otherwise the server message is shown as the
	 * field error.
	 */
	public void activarEnServidor() {
		showProgress(true);
		route.activar(editCodActiva.getText().toString(), editEmail.getText().toString(), checkPromociones.isSelected())
				.execute(new HttpCallback<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) throws Exception {
						json.optString("respuesta");
						String message = json.optString("message");
						int activaciones = json.optInt("activaciones", -1);
						if (json.optBoolean("activate")) {
							Date vigencia = Formats.datef("yyyy-MM-dd").parse(json.optString("vigencia"));
							activarLocalmente(true, activaciones, vigencia, message);
						} else
							activarLocalmente(false, activaciones, null, message);
						showProgress(false);
					}

					@Override
					public void onFailure(Exception e) {
						e.printStackTrace();
						showProgress(false);
						Dialogs.showError(CodigoReg.this, e);
					}
				});
	}

	void desactivarEnServidor() {
		showProgress(true);
		route.desactivar(editCodActiva.getText().toString())
				.execute(new HttpCallback<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) throws Exception {
						// Zeroing the key and saving it before leaving means the next
						// llave_activa() check sees the device as unregistered; the result sent
						// back is cancelled.
						regedit.llave = 0;
						regedit.guardar();
						irAMenuPrincipal(false);
					}

					@Override
					public void onFailure(Exception e) {
						e.printStackTrace();
						showProgress(false);
						Dialogs.showError(CodigoReg.this, e);
						App.showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				});
	}


	/**
	 * A refusal only shows the server message. An acceptance builds the key from the device id and
	 * only navigates away if guardarActivacion stores it.
	 */
	private void activarLocalmente(boolean activate, int activaciones, Date vigencia, String message) throws Exception {
		Log.w(TAG, "activarLocalmente");
		if (!activate) {
			setError(message);
			return;
		}

		long key = keyGen.key(regedit.deviceId());
		if (guardarActivacion(key, activaciones, vigencia)) {

			App.showToast(message, Toast.LENGTH_LONG);
			irAMenuPrincipal(true);
		}
	}

	private boolean guardarActivacion(long llave, int activaciones, Date vigencia) {
		Log.w(TAG, "guardarActivacion");
		// This default is the error shown when the key fails keyGen.isKey; otherwise it is
		// replaced by keyGen.errors().
		String message = "c\u00f3digo incorrecto";
		if (keyGen.isKey(llave)) {
			Log.w(TAG, "isKey " + Formats.datetime());
			regedit.versionAct = "3.4.0";

			// The start of the license is Regedit.today() in milliseconds, and the end is the
			// server's expiry date.
			long now = Regedit.today().getTimeInMillis();


			regedit.fecha_inicio = now;
			regedit.fecha_fin = vigencia.getTime();
			// Any positive usage date is reset to 0 by a new activation.
			if (regedit.fecha_uso > 0)
				regedit.fecha_uso = 0;

			// The trimmed values are written to the in-memory Regedit before keyGen.errors() is
			// consulted; only guardar() persists them, and it runs only when errors() returns
			// null.
			regedit.codAct = editCodActiva.getText().toString().trim();
			regedit.emailCli = editEmail.getText().toString().trim();
			regedit.activaciones = activaciones;
			regedit.llave = llave;

			message = keyGen.errors();
			if (message == null) {
				regedit.guardar();
				return true;
			}
		}
		setError(message);
		return false;
	}

	/**
	 * The scan result comes back through onActivityResult under REQUEST_CODE_SCAN.
	 */
	void escanearConCamara() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		Intent intent = integrator.createScanIntent();
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}

	private void handleEscanearConCamara(Intent data) {
		// The value arrives in the "SCAN_RESULT" extra of the scanner's result intent.
		String scanValue = data.getStringExtra("SCAN_RESULT");
		editCodActiva.setText(scanValue);
		editEmail.requestFocus();
	}


	public static final int REQUEST_CODE_SCAN = 101;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, String.format("onActivityResult requestCode:%s resultCode:%s", requestCode, resultCode));
		switch (requestCode) {
			case REQUEST_CODE_SCAN:
				// A cancelled scan or a missing intent leaves the field unchanged.
				if (resultCode == RESULT_OK && data != null)
					handleEscanearConCamara(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns a deferred call rather than blocking, since the network lookup must not run on the
	 * UI thread. The time is the server's transmit timestamp, with a five-second timeout, and the
	 * client is closed in finally even when the lookup throws.
	 */
	public static Call<Date> currentTimeNetwork() {
		return Dispatcher.newCall(() -> {
			NTPUDPClient timeClient = new NTPUDPClient();
			timeClient.setDefaultTimeout(5000);
			try {
				InetAddress inetAddress = InetAddress.getByName("ntp02.oal.ul.pt");
				TimeInfo timeInfo = timeClient.getTime(inetAddress);
				long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
				return new Date(returnTime);
			} finally {
				timeClient.close();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		getSupportActionBar().setSubtitle("v3.4.0");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Kept in step with onCreate: the buy button is visible only while no key is active.
		btnComprar.setVisibility(keyGen.llave_activa() ? View.GONE : View.VISIBLE);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow closes with RESULT_CANCELED rather than navigating to a parent.
			case android.R.id.home:
				close(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	void openPayments() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://payment.shop.example/main/3")));
	}

	/**
	 * FLAG_NOT_TOUCHABLE makes the window ignore touches, so buttons cannot be pressed again while
	 * a request is pending; each true call is paired with a false in the callbacks.
	 */
	public void showProgress(boolean show) {
		if (show) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	//region Static

	public static void show(Context context) {
		// The "openPayments" extra is read in onCreate; startActivity is called on whatever
		// Context is passed in.
		context.startActivity(new Intent(context, CodigoReg.class).putExtra("openPayments", true));
	}

	//endregion

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * The task runs on the timer's own thread, so the animation is posted with runOnUiThread. Zero
	 * delay and a 4000 ms period give a bounce at once and then every four seconds until the timer
	 * is cancelled.
	 */
	public void didTapButtonDelay(View button) {
		final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
		MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
		myAnim.setInterpolator(interpolator);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				CodigoReg.this.runOnUiThread(() -> {
					Log.d(TAG, "didTapButtonDelay");
					button.startAnimation(myAnim);
				});
			}
		}, 0, 4000);
	}

	public void didTapButton(View button) {
		final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
		MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
		myAnim.setInterpolator(interpolator);
		button.startAnimation(myAnim);
	}


	//region MyBounceInterpolator

	class MyBounceInterpolator implements android.view.animation.Interpolator {
		/**
		 * These defaults are always overwritten, because the only constructor assigns both fields.
		 */
		private double mAmplitude = 1;
		private double mFrequency = 10;

		MyBounceInterpolator(double amplitude, double frequency) {
			mAmplitude = amplitude;
			mFrequency = frequency;
		}

		/**
		 * Computes 1 − e^(−t/amplitude)·cos(frequency·t), a damped oscillation around 1. With
		 * amplitude 0.2 and frequency 20 it gives 0 at t=0, about 1.46 at t≈0.157 (where cos is −1
		 * and e^−0.785≈0.456), and about 0.997 at t=1, so the view overshoots and then settles.
		 */
		public float getInterpolation(float time) {
			return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
					Math.cos(mFrequency * time) + 1);
		}
	}
	//endregion
}
