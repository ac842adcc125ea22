/*
 * Exercises the media screens with real files in MyApplication.mPath. BrowseSelActivity opens
 * BrowseActivity in photo or video mode, where the grid lists, selects and deletes files, and taps
 * open PhotoPreviewActivity or StreamActivity; SetActivity's result is checked on its own. Each
 * activity the test opens is tracked in opened and destroyed afterwards. Decoding is strict, so a
 * file that isn't an image keeps the grid's placeholder. Cells are checked through fresh adapter
 * views, which reflect the current data.
 */
package com.melbelio.jinxingda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    /**
     * Activities opened through open, destroyed after each test in the order they were opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void decodeOnlyImages() {
        // as on a device: a missing file or one that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @After
    public void closeAll() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The intent may be null, as for BrowseSelActivity.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void idle() {
        // Runs one second of main-looper time so posted work, such as refreshing after a delete or
        // a finished animation, completes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Writes a real JPEG (also used as a .thm), or other bytes when image is false. */
    private static File file(String name, boolean image) throws IOException {
        // Paths are under mPath, and missing subfolders are created. An image file is a 216x174
        // JPEG.
        File f = new File(MyApplication.mPath, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (image) {
                Bitmap.createBitmap(216, 174, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write("not an image".getBytes());
            }
        }
        return f;
    }

    /** Opens BrowseActivity the way BrowseSelActivity's button does. */
    private BrowseActivity browse(int button) {
        // Goes through BrowseSelActivity so its extras are part of the test. Each call opens a new
        // pair of activities.
        BrowseSelActivity sel = open(BrowseSelActivity.class, null);
        sel.findViewById(button).performClick();
        Intent intent = shadowOf(sel).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        return open(BrowseActivity.class, intent);
    }

    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.GridView);
    }

    private static View cell(Activity a, int position) {
        GridView g = grid(a);
        // A null convertView makes the adapter build a new cell from its current data.
        return g.getAdapter().getView(position, null, g);
    }

    /** The cell's name, and whether its thumbnail is a decoded bitmap rather than the placeholder. */
    private static String shown(Activity a, int position) {
        View v = cell(a, position);
        ImageView thumb = (ImageView) v.findViewById(R.id.ImgThumb);
        // Matching ConstantState means the drawable came from the videothumb resource; any other
        // drawable counts as a decoded thumbnail.
        boolean placeholder = thumb.getDrawable().getConstantState()
                == a.getApplication().getDrawable(R.drawable.videothumb).getConstantState();
        return ((TextView) v.findViewById(R.id.Name)).getText() + (placeholder ? "" : "+thumb");
    }

    private static Intent tap(Activity a, int position) {
        GridView g = grid(a);
        // Calls the grid's item-click listener and returns whatever activity that started, or
        // null.
        g.performItemClick(cell(a, position), position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void longPress(Activity a, int position) {
        GridView g = grid(a);
        // Calls the grid's long-click listener directly with a freshly built cell.
        g.getOnItemLongClickListener().onItemLongClick(g, cell(a, position), position, position);
    }

    private static boolean selecting(Activity a) {
        // A visible delete button marks selection mode.
        return a.findViewById(R.id.BtnDelete).getVisibility() == View.VISIBLE;
    }

    @Test
    public void setActivityReturnsDefinitionAndSpliceWithCode1() {
        SetActivity set = open(SetActivity.class, new Intent().putExtra("mDefinition", 9));
        CheckBox smooth = set.findViewById(R.id.smooth_cb);
        CheckBox low = set.findViewById(R.id.low_cb);
        CheckBox high = set.findViewById(R.id.high_cb);
        CheckBox splice = set.findViewById(R.id.splic_cb);
        // Definition 9 starts with only high checked, and splice starts unchecked.
        assertTrue(high.isChecked() && !low.isChecked() && !smooth.isChecked() && !splice.isChecked());

        // Checking smooth clears the other two definition boxes; splice toggles on its own.
        smooth.performClick();
        splice.performClick();
        assertTrue(smooth.isChecked() && !low.isChecked() && !high.isChecked() && splice.isChecked());

        set.findViewById(R.id.set_back).performClick();
        assertTrue(set.isFinishing());
        // The screen finishes with result code 1, and smooth comes back as definition 1.
        assertEquals(1, shadowOf(set).getResultCode());
        Intent result = shadowOf(set).getResultIntent();
        assertEquals(1, result.getIntExtra("definition", 0));
        assertTrue(result.getBooleanExtra("splic", false));
    }

    @Test
    public void browseSelOpensPhotoOrVideoMode() {
        BrowseActivity photos = browse(R.id.BtnBrowsePhoto);
        assertEquals("Photo", photos.getIntent().getStringExtra("Mode"));
        assertEquals(photos.getString(R.string.picture), ((TextView) photos.findViewById(R.id.TvTitle)).getText());
        BrowseActivity videos = browse(R.id.BtnBrowseVideo);
        assertEquals("Video", videos.getIntent().getStringExtra("Mode"));
        assertEquals(videos.getString(R.string.video), ((TextView) videos.findViewById(R.id.TvTitle)).getText());
    }

    @Test
    public void browsePhotosSelectAndDelete() throws IOException {
        File p1 = file("p1.jpg", true);
        file("p3.JPG", true);
        file("p2.jpg", false);
        file("x.png", true);
        file("clip.mp4", false);
        file("sub/p4.jpg", true);
        // Only .jpg files directly in the folder are listed, in any letter case; x.png, clip.mp4
        // and sub/p4.jpg are left out.
        BrowseActivity b = browse(R.id.BtnBrowsePhoto);
        assertEquals(3, grid(b).getCount());
        // The order p3, p2, p1 is descending by name, not the creation order p1, p3, p2.
        assertEquals("p3.JPG+thumb", shown(b, 0));
        // p2.jpg is listed, but its bytes aren't an image, so it keeps the placeholder.
        assertEquals("p2.jpg", shown(b, 1));
        assertEquals("p1.jpg+thumb", shown(b, 2));

        longPress(b, 1);
        assertTrue(selecting(b));
        assertEquals(View.VISIBLE, cell(b, 1).findViewById(R.id.iv_selected).getVisibility());
        TextView all = b.findViewById(R.id.btn_select_all);
        // Each click flips the label; after select-all and then inverse nothing is selected, so
        // delete only shows a toast and opens no dialog.
        all.performClick();
        assertEquals(b.getString(R.string.inverse), all.getText());
        all.performClick();
        assertEquals(b.getString(R.string.select_all), all.getText());
        b.findViewById(R.id.BtnDelete).performClick();
        assertEquals(b.getString(R.string.dialog_select), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // In selection mode a tap selects p1.jpg. Confirming the dialog deletes it, leaves
        // selection mode, and shrinks the grid to 2.
        tap(b, 2);
        b.findViewById(R.id.BtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(p1.exists());
        assertEquals(2, grid(b).getCount());
        assertEquals("p3.JPG+thumb", shown(b, 0));
        assertEquals("p2.jpg", shown(b, 1));
        assertFalse(selecting(b));

        // Cancel leaves selection mode. Back does the same without finishing, and only a second
        // back finishes the screen.
        longPress(b, 0);
        b.findViewById(R.id.BtnCancel).performClick();
        assertFalse(selecting(b));
        longPress(b, 0);
        b.onBackPressed();
        assertFalse(selecting(b) || b.isFinishing());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void browseVideosWithThumbsAndDeleteTheirThm() throws IOException {
        File a = file("a.mp4", false);
        File thm = file("a.thm", true);
        // a.thm is a JPEG sharing a.mp4's base name, which gives a.mp4 its thumbnail. b.AVI has no
        // .thm and keeps the placeholder. c.jpg isn't a video and isn't listed.
        file("b.AVI", false);
        file("c.jpg", true);
        BrowseActivity v = browse(R.id.BtnBrowseVideo);
        assertEquals(2, grid(v).getCount());
        assertEquals("b.AVI", shown(v, 0));
        assertEquals("a.mp4+thumb", shown(v, 1));
        // Video cells show the play mark.
        assertEquals(View.VISIBLE, cell(v, 1).findViewById(R.id.iv_play).getVisibility());

        longPress(v, 1);
        v.findViewById(R.id.BtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting a video also removes its .thm.
        assertFalse(a.exists() || thm.exists());
        assertEquals(1, grid(v).getCount());

        // a missing folder given by the "path" preference gives an empty grid
        android.preference.PreferenceManager.getDefaultSharedPreferences(v).edit()
                .putString("path", MyApplication.mPath + "none/").commit();
        // The "path" preference replaces the folder listed; a missing folder gives an empty grid
        // rather than an error.
        assertEquals(0, grid(browse(R.id.BtnBrowsePhoto)).getCount());
    }

    @Test
    public void photoPreviewCountsSwipesAndTogglesTopBar() throws IOException {
        file("p1.jpg", true);
        file("p2.jpg", true);
        file("p3.jpg", true);
        BrowseActivity b = browse(R.id.BtnBrowsePhoto);
        // Tapping the second of three photos gives "2/3": the position counts from 1, out of the
        // listed count.
        Intent intent = tap(b, 1);
        assertEquals(PhotoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        PhotoPreviewActivity p = open(PhotoPreviewActivity.class, intent);
        TextView label = p.findViewById(R.id.tv_photo_size);
        assertEquals("2/3", label.getText().toString());

        ViewPager pager = p.findViewById(R.id.pager);
        // A swipe from 80% to 10% of the width turns to the next page.
        swipe(pager, 0.8f, 0.1f);
        assertEquals("3/3", label.getText().toString());

        View top = p.findViewById(R.id.top_layout);
        // Tapping a page slides the top bar up by its own height, and tapping again brings it
        // back; idle lets each animation finish.
        pager.getChildAt(0).performClick();
        idle();
        assertTrue(top.getHeight() > 0);
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.5f);
        pager.getChildAt(0).performClick();
        idle();
        assertEquals(0f, top.getTranslationY(), 0.5f);
    }

    private static void swipe(View v, float fromX, float toX) {
        // Sends a down, five evenly spaced moves 10 ms apart, and an up at 60 ms along the view's
        // middle row, then idles so the pager settles. For example, a 1000-pixel view going from
        // 0.8 to 0.1 moves x from 800 to 100 in steps of 140.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, x0 = v.getWidth() * fromX, x1 = v.getWidth() * toX;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
        idle();
    }

    @Test
    public void streamPlaysTheTappedVideo() throws IOException {
        File a = file("a.avi", false);
        Intent intent = tap(browse(R.id.BtnBrowseVideo), 0);
        assertEquals(StreamActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file://" + a.getAbsolutePath(), intent.getStringExtra("url"));
        StreamActivity s = open(StreamActivity.class, intent);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
        // The stream screen's content is a VideoView; it is set to that URL and already started.
        VideoView video = (VideoView) ((android.view.ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + a.getAbsolutePath(), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
