/*
 * Shows per-product stock for one warehouse, whose id arrives in the "id_almacen" intent extra,
 * with totals, a paged list and a search box. onPostCreate loads the warehouse before onResume
 * first fills the list. After that, every list change goes through refrescarLista or
 * siguientePagina, which share the query and index fields under the activity's lock. Typing is
 * debounced by DelayedOnQueryTextListener and run as a TaskSearch, and scrolling to the last row
 * loads the next page the same way. Only one task is kept in search, so starting a new one cancels
 * the previous.
 */
package com.belviria.movil.movilpost.app.es;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.ProductoExistenciaAdapter;
import com.belviria.movil.movilpost.app.CodigoReg;
import com.belviria.movil.movilpost.utils.Formato;
import com.belviria.movil.movilpost.lib.Sonidos;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.reporte.ReportesCsv;

import java.util.List;

import juno.concurrent.AsyncCall;
import juno.util.Util;

public class ESExistencias extends AppCompatActivity implements AbsListView.OnScrollListener {
	private static final String TAG = ESExistencias.class.getSimpleName();
	/**
	 * Rows fetched per query, and also the step between page offsets.
	 */
	private static final int LIMIT = 30;
	ProgressBar progressBar;
	Almacen almacen;

	SearchView searchView;
	/**
	 * Offset of the last page added to the list; set back to 0 on each refresh.
	 */
	int index = 0;
	/**
	 * Trimmed text of the current search, reused by siguientePagina so that later pages match the
	 * first one.
	 */
	String query;
	ProductoExistenciaAdapter listAdapter;
	ListView listView;
	TextView txtC, txtE, txtS, txtSF, txtExis;
	/**
	 * Latest search or paging task, kept so that the next task can cancel it.
	 */
	AsyncCall search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_s_existencias);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		listAdapter = new ProductoExistenciaAdapter(getApplicationContext());
		listView = findViewById(R.id.listView);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(this);

		progressBar = findViewById(R.id.progressBar);
		// Hidden at start; it is shown only while a search or page task runs.
		closeProgressBar();

		txtC = findViewById(R.id.txtC);
		txtE = findViewById(R.id.txtE);
		txtS = findViewById(R.id.txtS);
		txtSF = findViewById(R.id.txtSF);
		txtExis = findViewById(R.id.txtExis);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Releasing Enter here only plays a warning sound.
			case KeyEvent.KEYCODE_ENTER:
				Sonidos.getSonidos().warning();
				break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		long id_almacen = getIntent().getLongExtra("id_almacen", 0);
		// onPostCreate runs after onCreate and before onResume, so almacen is set before
		// refrescarLista reads almacen.id.
		almacen = Almacen.dao().findById(id_almacen);

		if (almacen != null) {
			getSupportActionBar().setSubtitle(almacen.nombre);
		} else {
			Log.e(TAG, "No se encontró el registro con el id = " + id_almacen);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs with an empty query, so coming back from another screen clears any search and
		// reloads the counts.
		refrescarLista("", false);
        // Re-runs onPrepareOptionsMenu so that the report items follow the current key state.
        invalidateOptionsMenu();
	}

	/**
	 * The entry and exit buttons open the same movement screen; only the operacion extra differs.
	 */
	public void btnSum_click(View view) {
		Intent intent = new Intent(getApplicationContext(), ESMovimiento.class);
		intent.putExtra("id_almacen", almacen.id);
		intent.putExtra("operacion", AlmacenFolio.ENTRADA);
		startActivity(intent);
	}

	public void btnMin_click(View view) {
		Intent intent = new Intent(getApplicationContext(), ESMovimiento.class);
		intent.putExtra("id_almacen", almacen.id);
		intent.putExtra("operacion", AlmacenFolio.SALIDA);
		startActivity(intent);
	}

	private void seleccionarTodo() {
		// Uses the SearchView's inner text field so the whole query is highlighted and the next
		// key typed replaces it.
		EditText editText = searchView.findViewById(R.id.search_src_text);

		if (editText != null) {
			editText.selectAll();
		}
	}

	/**
	 * Queries run on the calling thread, which is a background task for searches and the UI thread
	 * from onResume. Only the view updates are posted to the UI thread. The totals cover the whole
	 * almacen and ignore the query. It holds the same lock as siguientePagina, so a page that is
	 * still loading is not added to the new list.
	 */
	synchronized void refrescarLista(String query, boolean select) {
		this.query = Util.trim(query);
		// Resetting to 0 makes the next scroll page start at LIMIT again.
		index = 0;

		List<ProductoExistencia.View> items = ProductoExistencia.list_view(almacen.id, this.query, index, LIMIT);
		ProductoExistencia.Cantidades cantidades = ProductoExistencia.cantidades(almacen.id);

		runOnUiThread(() -> {
			txtC.setText(Formato.fnum(cantidades.codigos));
			txtE.setText(Formato.fnum(cantidades.entradas));
			txtS.setText(Formato.fnum(cantidades.salidas));
			txtSF.setText(Formato.fnum(cantidades.salidas_rf));
			txtExis.setText(Formato.fnum(cantidades.existencias));

			listAdapter.setItems(items);

			if (select) {
				seleccionarTodo();
			}
		});
	}

	private synchronized void siguientePagina() {
		// Example: with index 30 and LIMIT 30, this asks for rows starting at offset 60.
		int offset = this.index + LIMIT;
		List<ProductoExistencia.View> items = ProductoExistencia.list_view(almacen.id, query, offset, LIMIT);

		// index advances only when rows came back, so at the end of the list each further scroll
		// repeats the same offset and adds nothing.
		if (!items.isEmpty()) {
			this.index = offset;

			runOnUiThread(() -> {
				// Shows the offset of the page just added.
				App.showToast(String.valueOf(offset), Toast.LENGTH_SHORT);
				listAdapter.addItems(items);
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With threshold 1, the next page loads once the last row is visible, e.g. position 29 of
		// 30 rows.
		int threshold = 1;
		int count = listView.getCount();

		// Checked only when scrolling stops, not on every scroll event.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (listView.getLastVisiblePosition() >= count - threshold) {
				// TaskSearch hides the bar again when the page task returns or fails.
				showProgressBar();
				siguientePaginaAsync();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void closeProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// searchView stays null until the options menu is built, hence the check. An open search
		// is collapsed before the activity is left.
		if (searchView != null && !searchView.isIconified()) {
			searchView.setIconified(true);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getMenuInflater().inflate(R.menu.menu_es_existencias, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// Sets the field that onBackPressed, the home button and seleccionarTodo use.
		searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getString(R.string.es_buscar_producto));
		searchView.setOnQueryTextListener(new DelayedOnQueryTextListener());
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // With an active key, the real movements report is offered. Otherwise only the demo item
        // is shown, and it calls CodigoReg.show.
        boolean canRegister = KeyGen.get().llave_activa();
        menu.findItem(R.id.action_report_movimientos).setVisible(canRegister);
        menu.findItem(R.id.action_report_movimientos_demo).setVisible(!canRegister);

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				if (searchView != null && !searchView.isIconified()) {
					searchView.setIconified(true);
				} else {
					onBackPressed();
				}

				return true;
			}
			case R.id.action_report_existencias:
				// Builds the report for this warehouse and hands it to enviarCorreo with this
				// activity.
				ReportesCsv.existencias(almacen).enviarCorreo(ESExistencias.this);
				return true;
			case R.id.action_report_movimientos:
				ReportesCsv.movimientos(almacen).enviarCorreo(ESExistencias.this);
				return true;
			case R.id.action_report_movimientos_demo:
				CodigoReg.show(this);
				return true;
			case R.id.action_folios:
				abrirFolios();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created in onCreateOptionsMenu on the UI thread, so its Handler posts there. The delayed
	 * runnable only starts a background task.
	 */
	public class DelayedOnQueryTextListener implements SearchView.OnQueryTextListener {
		private Handler handler = new Handler();
		private Runnable runnable;
		int delayMillis = 10;

		@Override
		public boolean onQueryTextSubmit(String query) {
			showProgressBar();

			// Dropping the pending text-change runnable keeps an older search from running after a
			// submit; select true highlights the query once results arrive.
			handler.removeCallbacks(runnable);
			runnable = () -> onDelayedQueryTextChange(query, true);
			handler.post(runnable);

			// Returning false leaves SearchView's own submit handling in place.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String query) {
			showProgressBar();

			handler.removeCallbacks(runnable);
			runnable = () -> onDelayedQueryTextChange(query, false);
			// Only the first change waits 10 ms. Every later keystroke restarts a 1000 ms wait, so
			// typing "abc" quickly runs one search, for "abc".
			handler.postDelayed(runnable, delayMillis);
			delayMillis = 1000;

			return true;
		}

		public void onDelayedQueryTextChange(String query, boolean select) {
			refrescarListaAsync(query, select);
		}
	}

	/**
	 * Base for both background tasks: subclasses put their work in exec, and the progress bar is
	 * hidden whether exec returns or throws.
	 */
	class TaskSearch extends AsyncCall<Void> {
		@Override
		public Void doInBackground() throws Exception {
			exec();
			return null;
		}

		public void exec() {}

		@Override
		public void onResponse(Void result) throws Exception {
			closeProgressBar();
		}

		@Override
		public void onFailure(Exception e) {
			closeProgressBar();
		}
	}

	private void refrescarListaAsync(String query, boolean select) {
		if (search != null) {
			// Cancels either a search or a page load, since both share this field.
			search.cancel(true);
		}

		// The anonymous subclass captures query and select for use in exec.
		search = new TaskSearch() {
			@Override
			public void exec() {
				refrescarLista(query, select);
			}
		};

		search.execute();
	}

	private void siguientePaginaAsync() {
		if (search != null) {
			search.cancel(true);
		}

		search = new TaskSearch() {
			@Override
			public void exec() {
				siguientePagina();
			}
		};

		search.execute();
	}

	private void abrirFolios() {
		Intent intent = new Intent(this, ESFolios.class);
		intent.putExtra("id_almacen", almacen.id);
		startActivity(intent);
	}
}
