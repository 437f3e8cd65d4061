/*
 * Offline backend that uses the files bundled under the drive assets folder as the catalog, with
 * no connection and no upload. readFiles lists those assets, openFile opens them from the assets,
 * and the inherited sync handles the rest. syncIfNecessary runs it on the calling thread only
 * while no backend name has been saved.
 */
package com.belviria.movil.movilpost.sync;

import android.content.res.AssetManager;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.FileManager;

import java.io.InputStream;
import java.util.List;

public class LocalAssetsFileSync extends FileSyncTask {

  private static final String TAG = LocalAssetsFileSync.class.getSimpleName();

  @Override public InputStream openFile(FileSync file) throws Exception {
    final AssetManager assets = App.getAppContext().getAssets();
    return assets.open("drive/" + file.name);
  }

  @Override public void readFiles() throws Exception {
    Log.d(TAG, "readFiles");
    final AssetManager assets = App.getAppContext().getAssets();
    final String[] files = assets.list("drive");
    for (String name : files) {
      String ext = FileManager.ext(name);
      // The asset name serves as both id and name. The timestamp is 0, the fourth field is empty,
      // and the extension is taken from the name.
      add(new FileSync(name, name, 0L, "", ext));
    }
  }

  @Override public void onResponse(List<FileSync> files) throws Exception {
    // Overrides the base completion, so no notification is shown and super.onResponse is not
    // called.
    Log.d(TAG, "onResponse[" + files.size() + "]");
  }

  public static void syncIfNecessary() {
    final String name = App
        .getSharedPreferences("SyncTask") //
        .getString("name", "none");
    if (name.equals("none")) {
      try {
        Log.d(TAG, "sync");
        // doInBackground is called directly, so it blocks the caller, skips execute's cancellation
        // of other tasks and never reaches onResponse. Errors are only printed. A successful run
        // saves the name "local", so later calls do nothing.
        new LocalAssetsFileSync().doInBackground();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override public String name() {
    return "local";
  }
}
