/*
 * Stand-in for androidx.viewbinding (not served here in any version): the interface the cropper's
 * generated bindings (CropImageActivity, CropImageView) implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {

    View getRoot();
}
