/*
 * Stand-in for androidx.viewbinding (not served here in any version): the lookup the cropper's
 * generated CropImageViewBinding.bind calls to find the views under its root.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {

    private ViewBindings() {
    }

    // Searches below the root only, not the root itself; null when no child holds the id.
    public static <T extends View> T findChildViewById(View rootView, int id) {

        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
