package com.belviria.movil.movilpost.app.conf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.CodigoReg;
import com.belviria.movil.movilpost.app.FTPLoginAct;
import com.belviria.movil.movilpost.app.GoogleDriveActivity;

/**
 * The settings screens: printer, FTP sync, Google Drive sync and licence.
 */
public class ConfMenu extends AppCompatActivity {
    /** In the order of R.array.conf_menu. */
    static final Class<?>[] PANTALLAS = {ConfImpresoraAct.class, FTPLoginAct.class, GoogleDriveActivity.class, CodigoReg.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_menu);
        setSupportActionBar(findViewById(R.id.toolbar));
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.conf_menu)));
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, PANTALLAS[position])));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
