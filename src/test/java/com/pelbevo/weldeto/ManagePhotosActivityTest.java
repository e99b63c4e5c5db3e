/*
 * Exercises ManagePhotosActivity and its photo grid for seeded accounts. open saves a session,
 * builds the activity and waits until the swipe container stops refreshing, which marks the first
 * photo list as loaded. Helpers let layout run before cells are read, follow the camera permission
 * request as the system screen would start and answer it, and perform a real pull-to-refresh
 * gesture. The tests then compare the grid with the server's photo records after listing,
 * refreshing, uploading a cropped picture, deleting a selected photo and being sent to subscribe.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.utils.GetUriForFileKt;
import com.pelbevo.weldeto.host.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import standin.StandInRule;

/** ManagePhotosActivity and its GalleryAdapter against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManagePhotosActivityTest {

    /**
     * Its server holds each account's photos and type, records requests, and is closed to make
     * requests fail.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Saves the user's session before building, so the first photo load runs as that user;
     * returning only after refreshing stops means the list has been loaded.
     */
    private ManagePhotosActivity open(String username) {

        TestSupport.saveSession(standIn.server(), username);
        ManagePhotosActivity activity = Robolectric.buildActivity(ManagePhotosActivity.class).setup().get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        TestSupport.idleUntil(() -> !swipe.isRefreshing());
        return activity;
    }

    /** The grid, its cells laid out. */
    private static RecyclerView grid(Activity activity) {

        // Advancing the main looper 100 ms lets pending layout and binding run, so
        // findViewHolderForAdapterPosition finds the cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.findViewById(R.id.recycler_view);
    }

    private static View overlay(RecyclerView grid, int position) {

        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, so
        // callers obtain the grid through grid() first.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pendingOverlay);
    }

    /** The system's permission screen, opened for the camera alone. */
    private static Intent cameraAsked(Activity activity) {

        // The request shows up as a started activity with the permission action; the Intent is
        // returned so answer can reply to that same request.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        // Exactly CAMERA is requested, and nothing else with it.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return asked;
    }

    /** The user's answer, as the system's permission screen returns it. */
    private static void answer(Activity activity, Intent asked, int result) {

        // The result code is RESULT_OK even for a refusal; grant or denial travels in the results
        // extra, one entry per name in the names extra.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void listsPhotosMarksPendingOnesAndPullRefreshes() throws Exception {

        ManagePhotosActivity activity = open("sophie");
        RecyclerView grid = grid(activity);
        // The list holds both seeded photos.
        assertEquals(2, grid.getAdapter().getItemCount());
        // With photos listed, the empty-state text stays hidden.
        assertEquals(View.GONE, activity.noContentTextView.getVisibility());
        // Seeded: photo 2 validated, photo 3 pending.
        assertEquals(View.GONE, overlay(grid, 0).getVisibility());
        assertEquals(View.VISIBLE, overlay(grid, 1).getVisibility());
        assertTrue(TestSupport.texts(grid).contains(activity.getString(R.string.photo_pending)));
        // A cell that showed the validated photo and then the pending one shows the overlay.
        RecyclerView.ViewHolder cell = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(cell, 0);
        grid.getAdapter().bindViewHolder(cell, 1);
        assertEquals(View.VISIBLE, cell.itemView.findViewById(R.id.pendingOverlay).getVisibility());

        // Moderation validates photo 3, then the user pulls the grid down: reloaded, not doubled.
        synchronized (standIn.server().lock()) {
            standIn.server().photos("sophie").forEach(p -> p.status = "validated");
        }
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // Created before the pull so that the refresh's changes to the adapter are taken in;
        // assertMatch checks them after the reload.
        TestSupport.AnnouncedRows rows = new TestSupport.AnnouncedRows(grid.getAdapter());
        pull(swipe);
        // Waits for a second GET of /account/photos (the first came from open) and for the spinner
        // to stop, so the reloaded list is in place.
        TestSupport.idleUntil(() -> standIn.server().requests().stream()
                .filter(r -> r.path.equals("/account/photos")).count() == 2 && !swipe.isRefreshing());
        rows.assertMatch();
        // Taken again after idling, so that cells rebound with the new statuses are found.
        grid = grid(activity);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Once every photo is validated, no pending label remains.
        assertFalse(TestSupport.texts(grid).contains(activity.getString(R.string.photo_pending)));
    }

    /** A finger dragging the grid down past the refresh distance, then the spinner's frames drawn. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {

        // All events share one timestamp: down at y 10, thirty moves in 20-pixel steps from 30 to
        // 610, then up at 610, a 600-pixel drag.
        long t = SystemClock.uptimeMillis();
        // The horizontal centre of the layout, so the touch lands inside it.
        float x = swipe.getWidth() / 2f;
        ShadowView.setUseRealViewAnimations(true); // the spinner's animation runs as on a device
        try {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 30; y <= 610; y += 20) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 610, 0));
            // The refresh is announced when the spinner's settle animation ends, which only a drawn
            // frame reports; Robolectric draws none by itself, so its frames are drawn here.
            Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
            drawChild.setAccessible(true);
            // An off-screen bitmap the size of the layout gives the draws a target.
            Canvas canvas = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
            View spinner = swipe.getChildAt(1);
            // At most 40 frames 50 ms apart, about 2 s, stopping as soon as the child at index 1
            // has no animation left.
            for (int frame = 0; frame < 40 && spinner.getAnimation() != null; frame++) {
                // The clock moves 50 ms before each draw, so the animation sees time pass and can
                // finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                drawChild.invoke(swipe, canvas, spinner, SystemClock.uptimeMillis());
            }
        } finally {
            // Restored even if a step throws, so later tests keep Robolectric's default of not
            // running real view animations.
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    @Test
    public void addsACroppedPictureAfterTheCameraPermission() throws Exception {

        ManagePhotosActivity activity = open("claire");
        // This account starts with no photos, so the empty-state text shows.
        assertEquals(View.VISIBLE, activity.noContentTextView.getVisibility());

        activity.findViewById(R.id.fab).performClick();
        Intent asked = cameraAsked(activity);
        // The grant is also recorded on the shadow application, so later permission checks read it
        // as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(activity, asked, PackageManager.PERMISSION_GRANTED);

        // The cropper opens, offering gallery and camera, with a square crop.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        CropImageOptions options = started.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)
                .getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        assertTrue(options.imageSourceIncludeGallery && options.imageSourceIncludeCamera && options.fixAspectRatio);

        // The cropper answers as it does: its cropped file in the cache, by its file provider's Uri.
        File cropped = new File(activity.getCacheDir(), "cropped1.jpg");
        // A 300 by 300 solid bitmap written as JPEG at quality 90 gives a real image file to
        // upload.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        // The result carries no original Uri and no error; the crop points and rectangle span the
        // whole 300 by 300 image.
        Rect whole = new Rect(0, 0, 300, 300);
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null,
                GetUriForFileKt.getUriForFile(activity, cropped), null, new float[]{0, 0, 300, 0, 300, 300, 0, 300},
                whole, 0, whole, 1));
        TestSupport.AnnouncedRows rows = new TestSupport.AnnouncedRows(grid(activity).getAdapter());
        // Answered on the Intent the cropper was started with, so the activity's handler for that
        // request receives it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);

        // The upload goes over the network, so the looper is idled until the success dialog
        // appears.
        TestSupport.idleUntil(() -> TestSupport.dialogShows(activity.getString(R.string.photo_upload_success_title)));
        rows.assertMatch();
        // The cropped file's content travels in the image parameter of the POST.
        String sent = standIn.server().lastRequest("POST", "/photo/add-from-apps").params.get("image");
        assertTrue(sent.startsWith("/9j/")); // base64 of a JPEG's first bytes
        // A new upload is pending on the server, and its cell in the grid shows the overlay.
        assertEquals("pending", standIn.server().photos("claire").get(0).status);
        RecyclerView grid = grid(activity);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, overlay(grid, 0).getVisibility());
        assertEquals(View.GONE, activity.noContentTextView.getVisibility());

        // Another upload with the server gone: the progress turns into the error.
        standIn.server().close();
        // The same cropper result again starts a second upload, which now fails.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Please retry in few minutes"));
    }

    @Test
    public void refusedCameraIsExplainedThenAskedAgain() {

        ManagePhotosActivity activity = open("claire");
        activity.findViewById(R.id.fab).performClick();
        Intent first = cameraAsked(activity);
        answer(activity, first, PackageManager.PERMISSION_DENIED);
        // A denial starts nothing after the permission screen.
        assertNull(shadowOf(activity).getNextStartedActivity()); // no cropper

        // After a refusal the system wants the reason shown before asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.fab).performClick();
        // The rationale is looked for in the activity window's view tree, not in a Dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        assertTrue(TestSupport.texts(root).contains(activity.getString(R.string.photo_permission_required_dialog_text)));
        // The permission is not asked again until the rationale is acknowledged.
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestSupport.clickText(root, activity.getString(R.string.ok));
        // Tapping OK issues a new request, an Intent different from the first one.
        assertNotSame(first, cameraAsked(activity));
    }

    @Test
    public void tapSelectsAPhotoThatTheMenuDeletes() throws Exception {

        ManagePhotosActivity activity = open("sophie");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Nothing selected: the action asks nothing.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertFalse(TestSupport.dialogShows(activity.getString(R.string.photo_delete_confirm_title)));

        // Position 1 is the pending photo 3, which the tap selects.
        grid(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnail).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertTrue(TestSupport.dialogShows(activity.getString(R.string.photo_delete_confirm_text)));
        TestSupport.clickDialogButton(activity.getString(R.string.photo_delete_confirm_button));

        TestSupport.idleUntil(() -> TestSupport.dialogShows("Photo deleted"));
        // Deletion is a GET with the photo id in the path.
        assertNotNull(standIn.server().lastRequest("GET", "/photo/delete/3"));
        assertEquals(1, standIn.server().photos("sophie").size());
        RecyclerView grid = grid(activity);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, overlay(grid, 0).getVisibility()); // the validated photo 2 stays
        // The selection is cleared after deleting, so the menu no longer targets the removed
        // photo.
        assertNull(activity.getPhotoSelected());

        // Deleting it with the server gone: the progress turns into the error.
        standIn.server().close();
        // Selects the one photo left, then deletes it with the server closed.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        TestSupport.clickDialogButton(activity.getString(R.string.photo_delete_confirm_button));
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Please retry in few minutes"));
    }

    @Test
    public void freeAccountWithAPhotoIsSentToSubscribe() {

        ManagePhotosActivity activity = open("sophie");
        activity.findViewById(R.id.fab).performClick();
        // Before the account is made premium, the add button opens SubscribeActivity and asks for
        // no permission.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A premium account adds another photo: the camera permission is asked.
        standIn.server().makePremium("sophie");
        // Both the server's record and the accountType preference change before a second activity
        // is opened.
        activity.getSharedPreferences("com.pelbevo.weldeto", 0).edit().putString("accountType", "premium").commit();
        ManagePhotosActivity premium = open("sophie");
        premium.findViewById(R.id.fab).performClick();
        // cameraAsked asserts the request itself, so reaching it proves the premium account may
        // add another photo.
        cameraAsked(premium);
    }
}
