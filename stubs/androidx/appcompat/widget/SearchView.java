// Stand-in for androidx.appcompat (not served by any registry here), built on the framework: only the members this app calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * A framework SearchView (a menu's android:actionViewClass). Its query field also carries the
 * app's own id search_src_text, when the app declares one.
 */
public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
        View query = findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
        int appId = context.getResources().getIdentifier("search_src_text", "id", context.getPackageName());
        if (query != null && appId != 0) query.setId(appId);
    }
}
