// Stand-in for androidx.viewbinding's ViewBinding (not served here): the interface the app's
// generated-style binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
