/*
 * Lists the folios of the warehouse given by the "id_almacen" extra and opens a tapped folio in
 * ESMovimiento. onPostCreate loads the warehouse and finishes the activity when no record matches.
 * onResume then refills the list, so changes made on other screens show on return.
 */
package com.belviria.movil.movilpost.app.es;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.HtmlAdapter;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;

import java.util.List;

public class ESFolios extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = ESFolios.class.getSimpleName();
	Almacen almacen;
	HtmlAdapter<AlmacenFolio.View> listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_s_folios);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Rows are AlmacenFolio.View items supplied by refrescarLista.
		listAdapter = new HtmlAdapter<>(this);

		ListView listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		long id_almacen = getIntent().getLongExtra("id_almacen", 0);
		// onPostCreate runs before onResume, which needs almacen for refrescarLista.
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
		refrescarLista();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button closes this screen directly.
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	void refrescarLista() {
		// Reloads the whole list on every resume; this screen has no paging.
		List<AlmacenFolio.View> items = almacen.view_folios();
		listAdapter.setItems(items);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlmacenFolio folio = (AlmacenFolio) parent.getItemAtPosition(position);
		// The intent carries the warehouse and the folio's operacion, the same keys the
		// ESExistencias buttons use, plus id_almacen_folio.
		Intent intent = new Intent(this, ESMovimiento.class);
		intent.putExtra("id_almacen", almacen.id);
		intent.putExtra("operacion", folio.operacion);
		intent.putExtra("id_almacen_folio", folio.id);
		startActivity(intent);
	}
}
