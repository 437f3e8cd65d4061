// Stand-in for androidx.core (not served by any registry here), built on the framework: only the members this app calls.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        // This needs API 23, unlike ContextCompat, which also works below it.
        return context.getColor(id);
    }
}
